/*
 * Declares persistence operations for script codes keyed by name: create, list, fetch, update,
 * delete and getIdByName, where create and update each return a ScriptCodeDO.
 */
package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.ScriptCodeDO;

import java.util.List;

public interface IScriptCodeDao {
	
	public ScriptCodeDO createScriptCode(ScriptCodeDO scriptCode);

	public List<ScriptCodeDO> getAllScriptCodes();
	
	public ScriptCodeDO getScriptCodeByName(String scriptCodeName);
	
	
	public ScriptCodeDO updateScriptCode(ScriptCodeDO scriptCode);

	public boolean deleteScriptCodeByName(String scriptCodeName);
	
	public String getIdByName(String scriptCodeName);
}
