package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.itemclass.script.Script2Class;

import java.util.List;

/**
 * Persistence contract for script-to-class links. A single link is addressed by script id plus
 * class id, while lookup by script name may return several.
 */
public interface IScript2ClassDao {
	
	public List<Script2Class> getAllScript2Classes();
	
	/**
	 * 得到script2class对象
	 * @param scriptName
	 * @return
	 */
	public List<Script2Class> getScript2ClassesByName(String scriptName);
	/**
	 * 获取Script2Class ，通过scriptname和classname联合起来查询
	 * @param scriptId 脚本id
	 * @param classId 实体id
	 * @return
	 */
	public Script2Class getScript2ClassByCA(String scriptId,String classId);
	
	
	public Script2Class createScript2Class(Script2Class script2class);
	/**
	 * 删除scrp2class关系信息
	 * @param scriptId 脚本id
	 * @param classId 实体id
	 * @return
	 */
	public boolean deleteScript2ClassByCA(String scriptId,String classId);
	
	public Script2Class updateScript2Class(Script2Class script2class);
}
