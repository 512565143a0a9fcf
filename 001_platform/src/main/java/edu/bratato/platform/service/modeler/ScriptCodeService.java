/*
 * Stores scripts and binds them to meta-model classes by action, and resolves which script applies
 * to a class. A script (ScriptCodeDO) and its class-action binding (Script2Class) are separate
 * records that share one id. addOrUpdateScript2Class either creates both records under the id
 * "<class>_<action>" or rewrites the expression of the script already bound. getScriptByCA uses a
 * native recursive query so that a class can inherit a script from its nearest ancestor. The other
 * methods delegate to three DAOs.
 */
package edu.bratato.platform.service.modeler;

import edu.bratato.platform.dao.modeler.IScript2ClassDao;
import edu.bratato.platform.dao.modeler.IScriptActionDao;
import edu.bratato.platform.dao.modeler.IScriptCodeDao;
import edu.bratato.platform.domain.itemclass.script.Script2Class;
import edu.bratato.platform.domain.itemclass.script.ScriptAction;
import edu.bratato.platform.domain.modeler.ScriptCodeDO;
import edu.bratato.platform.exception.PlatformException;

import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScriptCodeService {
    /**
     * Used only for the two native queries in getScriptByCA and getScriptById.
     */
    @PersistenceContext
    private EntityManager em;
    @Autowired
    IScriptCodeDao scriptCodeDao;
    @Autowired
    IScriptActionDao scriptActionDao;
    @Autowired
    IScript2ClassDao script2ClassDao;


    /**
     * 根据指定元模型类以及动作名查询对应的脚本代码
     * 对于子类，优先选择子类指定的脚本代码，如果子类上没有指定这样的脚本代码，则选择最近的祖先上指定的对应脚本代码
     * @param className
     * @param action
     * @return
     */
    public String getScriptByCA(String className, String action) {
        try
        {
            // The CTE starts at className with level 1 and climbs one parent per step, so
            // Child→Parent→Root gives levels 1, 2 and 3. The join keeps bindings for the action on
            // those classes: the class itself matches any binding, while ancestors match only
            // bindings marked inheritable. Ordering by level puts the nearest class first.
            String sql=  "select c.plt_scriptexp "  +
                    "from plt_mdl_script2class a " +
                    "join (" +
                    "    WITH RECURSIVE FindAncestors AS (" +
                    "        SELECT plt_className, plt_parentclass, 1 AS level" +
                    "        FROM plt_mdl_metaclass" +
                    "        WHERE plt_classname = :className" +
                    "        UNION ALL" +
                    "        SELECT n.plt_className, n.plt_parentclass, fa.level+1" +
                    "        FROM plt_mdl_metaclass n JOIN FindAncestors fa" +
                    "        ON n.plt_classname = fa.plt_parentclass" +
                    "    ) SELECT plt_className, level as classOrder FROM FindAncestors " +
                    ") b on a.plt_classname=b.plt_classname and a.plt_action=:action and (a.plt_classname=:className or a.plt_isinheritant= true ) " +
                    "join (select * from plt_mdl_scriptcode) c on c.plt_id=a.plt_id order by b.classOrder asc";

            Query q = em.createNativeQuery(sql);
            // Both values are bound as named parameters rather than concatenated into the SQL.
            q.setParameter("className", className);
            q.setParameter("action", action);
            List result = q.getResultList();
            if(result.isEmpty())
                return null;
            // Only the first row is used; the loop returns on its first pass. For example, if
            // Child has its own binding and Root has an inheritable one, Child's script (level 1)
            // is returned. A null expression column yields null.
            for(Iterator iterator = result.iterator(); iterator.hasNext();) {
                Object obj = iterator.next();
                return obj == null ? null : obj.toString();
            }
            return null;
        }
        catch (Exception ex)
        {
            // Any failure is printed and rethrown, so callers can tell a query error from a
            // missing script.
            ex.printStackTrace();
            throw new PlatformException("查询脚本失败: " + ex.getMessage());
        }
    }

    /**
     * 根据指定的脚本代码id，查询对应脚本
     * @param id
     * @return
     */
    public String getScriptById(String id) {
        try
        {
            // Returns the first matching row's expression, or null when no row exists. A query
            // failure is rethrown.
            Query q = em.createNativeQuery("select t.plt_scriptexp from plt_mdl_scriptcode t where t.plt_id=:id");
            // The id must match plt_id exactly; the first matching row wins.
            q.setParameter("id", id);
            List result = q.getResultList();
            if(result.isEmpty())
                return null;

            for(Iterator iterator =  result.iterator(); iterator.hasNext();) {
                Object obj = iterator.next();
                return obj == null ? null : obj.toString();
            }
            return null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new PlatformException("查询脚本失败: " + ex.getMessage());
        }

    }

    /**
     * 创建新的脚本
     * @param scriptCode
     * @return
     */
    public ScriptCodeDO createScriptCode(ScriptCodeDO scriptCode)
    {
        return scriptCodeDao.createScriptCode(scriptCode);
    }

    /**
     * 获取全部脚本
     * @return
     */
    public List<ScriptCodeDO> getAllScriptCodes()
    {
        return scriptCodeDao.getAllScriptCodes();
    }

    /**
     * 根据id获取指定脚本
     * @param name
     * @return
     */
    public ScriptCodeDO getScriptCodeByName(String name)
    {
        return scriptCodeDao.getScriptCodeByName(name);
    }

    /**
     * 根据类名,事件名查询脚本，若脚本不存在，则创建脚本，若脚本已存在，则对脚本进行更新
     * @param className
     * @param actionName
     * @param scriptExpr
     */
    public void addOrUpdateScript2Class(String className, String actionName, String scriptExpr){
        //检查事件是否存在
        checkScriptActionExists(actionName);
        //检查关联是否存在
        Script2Class oldScript2Class = getScript2ClassByCA(className, actionName);
        if(oldScript2Class == null)
        {
            //如果不存在,创建新的回调脚本
            String scriptId = genScriptCodeId(className, actionName);
            ScriptCodeDO scriptCode = new ScriptCodeDO();
            scriptCode.setId(scriptId);
            scriptCode.setScriptExp(scriptExpr);


            // The script code is saved before the binding that refers to its id.
            createScriptCode(scriptCode);
            Script2Class script2Class = new Script2Class();
            script2Class.setId(scriptId);
            script2Class.setClassName(className);
            script2Class.setAction(actionName);
            // New bindings are not inheritable, so getScriptByCA finds them only for this exact
            // class and not for its subclasses.
            script2Class.setIsInheritant(false);
            createScript2Class(script2Class);
        }
        else
        {
            //如果存在，更新脚本
            String scriptCodeId = oldScript2Class.getId();
            ScriptCodeDO scriptCode = getScriptCodeByName(scriptCodeId);
            scriptCode.setScriptExp(scriptExpr);
            updateScriptCode(scriptCode);
        }
    }

    /**
     * 更新脚本
     * @param scriptCode
     * @return
     */
    public ScriptCodeDO updateScriptCode(ScriptCodeDO scriptCode)
    {
        return scriptCodeDao.updateScriptCode(scriptCode);
    }

    /**
     * 根据脚本id删除脚本
     * @param name
     * @return
     */
    public boolean deleteScriptCodeByName(String name)
    {
        return scriptCodeDao.deleteScriptCodeByName(name) ;
    }

    /**
     * 根据脚本名称查询对应的脚本id
     * @param name
     * @return
     */
    public String getScriptCodeIdByName(String name)
    {
        return scriptCodeDao.getIdByName(name);
    }
    
    /**
     * 获取所有事件
     * @return
     */
    public List<ScriptAction> getAllScriptActions()
    {
        return scriptActionDao.getAllScriptActions();
    }

    /**
     * 根据名称获取对应事件
     * @param name
     * @return
     */
    public ScriptAction getScriptActionByName(String name)
    {
        return scriptActionDao.getScriptActionByName(name);
    }

    /**
     * 根据名称获取对应事件id
     * @param name
     * @return
     */
    public String getScriptActionIdByName(String name)
    {
        return scriptActionDao.getIdByName(name);
    }

    /**
     * 获取所有元模型类-事件-脚本关联
     * @return
     */
    public List<Script2Class> getAllScript2Classes()
    {
        return script2ClassDao.getAllScript2Classes();
    }

    /**
     * 根据元模型类名查询所有关联的元模型类-事件-脚本
     * @param name
     * @return
     */
    public List<Script2Class> getScript2ClassesByName(String name)
    {
        return script2ClassDao.getScript2ClassesByName(name);
    }

    /**
     * 根据元模型类名,事件名查询对应的元模型类-事件-脚本关联
     * @param className
     * @param action
     * @return
     */
    public Script2Class getScript2ClassByCA(String className,String action)
    {
        return script2ClassDao.getScript2ClassByCA(className,action);
    }

    /**
     * 创建元模型类-事件-脚本关联
     * @param script2Class
     * @return
     */

    public Script2Class createScript2Class(Script2Class script2Class) {
       return script2ClassDao.createScript2Class(script2Class);
    }

    public boolean deleteScript2ClassByCA(String className, String action) {

        return script2ClassDao.deleteScript2ClassByCA(className, action);
    }

    /**
     * 更新元模型类-事件-脚本关联
     * @param script2Class
     * @return
     */
    public Script2Class updateScript2Class(Script2Class script2Class) {
         return script2ClassDao.updateScript2Class(script2Class);
    }

    private String genScriptCodeId(String classname, String actionName){
        // The parts are joined with an underscore and nothing is escaped, so different pairs can
        // produce the same id: ("a_b", "c") and ("a", "b_c") both give "a_b_c".
        return String.format("%s_%s", classname, actionName);
    }

    private void checkScriptActionExists(String name){
        // Unknown action names raise a PlatformException that carries the name.
        if (getScriptActionByName(name) == null) {
            throw new PlatformException("事件" + name + "不存在");
        }
    }
}
