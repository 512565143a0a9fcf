/*
 * Declares lookups for script actions: list all, fetch one by name, or map a name to a string.
 */
package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.itemclass.script.ScriptAction;

import java.util.List;

public interface IScriptActionDao {
	public List<ScriptAction> getAllScriptActions();
	public ScriptAction getScriptActionByName(String scriptAName);
	public String getIdByName(String scriptAName);

}
