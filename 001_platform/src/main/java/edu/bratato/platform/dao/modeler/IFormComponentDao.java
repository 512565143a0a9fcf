/*
 * Declares the persistence operations for form components: lookups by id, name, group or
 * condition, and add, delete and update, where add returns a string and update returns a
 * component.
 */
package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.FormComponentDO;

import java.util.List;

public interface IFormComponentDao {
	public List<FormComponentDO> getAll();
	public List<FormComponentDO> getAll(boolean inGroup);
	public FormComponentDO getById(String id);
	public FormComponentDO getByName(String name);
	
	public List<FormComponentDO> getByGroupId(String groupId);
	public List<FormComponentDO> getByGroupId(String groupId, boolean withSub);
	public List<FormComponentDO> getByCondition(String condition);
	/**
	 * The boolean overloads add a flag whose effect each implementation defines.
	 */
	public List<FormComponentDO> getByCondition(String condition, boolean identifierType);
	
	public String add(FormComponentDO formComponent);
	public boolean delete(String id);
	public boolean delete(FormComponentDO formComponent);
	public FormComponentDO update(FormComponentDO formComponent);
}
