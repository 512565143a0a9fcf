/*
 * Declares persistence operations for form component groups: lookup by id or name, listing with an
 * optional flag, add returning a string, delete by id or object, and update.
 */
package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.FormComponentGroupDO;

import java.util.List;

public interface IFormComponentGroupDao {
	public List<FormComponentGroupDO> getAll();
	public List<FormComponentGroupDO> getAll(boolean withSub);
	public FormComponentGroupDO getById(String id);
	public FormComponentGroupDO getByName(String name);
	
	public String add(FormComponentGroupDO formComponentGroup);	
	public boolean delete(String id);
	public boolean delete(FormComponentGroupDO formComponentGroup);
	public FormComponentGroupDO update(FormComponentGroupDO formComponentGroup);
}
