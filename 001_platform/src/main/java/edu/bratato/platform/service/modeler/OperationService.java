/*
 * Manages quick-query operation configs and runs operations, using the meta model's system
 * operations alongside them. Reads group configs by module or class, count them per class with
 * native SQL, and wrap folders with their children, filtered by permission for a given
 * Environment. Every write except deleteQueryOperations passes checkOprLegal or a RuleDao
 * class-auth check, or both, before reaching QueryOprConfigDao. executeOperation turns an
 * operation name into a "serverScript:" or "procedure:" content string. It then hands that content
 * to ScriptExecuterService or runs it as a native query, recording the elapsed time through
 * SystemLogService.
 */
package edu.bratato.platform.service.modeler;

import edu.bratato.platform.dao.itemclass.QueryOprConfigDao;
import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.domain.modeler.CustomViewDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.domain.modeler.valuetype.OprScriptType;
import edu.bratato.platform.domain.system.valuetype.ActionType;
import edu.bratato.platform.domain.system.valuetype.ImplementType;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.plugins.datatype.DataModelPluginManager;
import edu.bratato.platform.service.app.AppInfoService;
import edu.bratato.platform.service.modeler.bo.OperationsCollectionBO;
import edu.bratato.platform.service.modeler.bo.QueryOprBO;
import edu.bratato.platform.service.omf.ScriptExecuterService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.system.SystemLogService;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.UUIDGenerator;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.script.ScriptException;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OperationService {

    static Logger logger = LoggerFactory.getLogger(OperationService.class);

    /**
     * The shared persistence context runs the native count queries and procedure content, detaches
     * configs before they are copied, and is passed to the script executor.
     */
    @PersistenceContext
    EntityManager em;
    @Autowired
    MetaModelService metaModelService;
    @Autowired
    QueryOprConfigDao queryOprConfigDao;
    @Autowired
    RuleDao ruleDao;
    @Autowired
    ScriptExecuterService scriptExecuterService;
    @Autowired
    EnvironmentBuilder environmentBuilder;
    @Autowired 
    DataModelPluginManager dataModelPluginManager;
    @Autowired
    SystemLogService systemLogService;
    @Autowired
    AppInfoService appInfoService;
    @Autowired
    CustomViewService customViewService;

    public QueryOprConfig getQueryOprById(String id) {
        return queryOprConfigDao.getOne(id);
    }

    public QueryOprConfig getQueryOprByName(String name) {
        return queryOprConfigDao.getByName(name);
    }

    /**
     * Returns every offspring of the "Operation" meta class together with all quick-query configs,
     * with no permission filtering.
     */
    public OperationsCollectionBO getOperationsCollection() {
        OperationsCollectionBO operationsCollectionBO = new OperationsCollectionBO();
        List<MetaClassDO> systemOperations = metaModelService.getOffspring("Operation");
        // Sorting by class name and then by state relies on List.sort being stable, so the result
        // is ordered by state and by class name within one state; e.g. B(1), C(0), A(1) becomes
        // C(0), A(1), B(1).
        systemOperations.sort((opr1, opr2) ->
                opr1.getClassName().compareTo(opr2.getClassName()));
        systemOperations.sort(Comparator.comparingInt(MetaClassDO::getState));
        operationsCollectionBO.setMetaOperationDOs(systemOperations);
        operationsCollectionBO.setQueryOprConfigs(queryOprConfigDao.findAll());
        return operationsCollectionBO;
    }

    public List<QueryOprConfig> getGlobalOperationsCollection() {
        return queryOprConfigDao.findByModuleBlur("Root-");
    }

    public List<QueryOprConfig> getGlobalOperationsByCondition(String condition) {
        return queryOprConfigDao.getRootOprByCondition(condition);
    }

    /**
     * Both wrappers share getOperationsCollection and differ only in which class list defines the
     * accepted modules.
     */
    public Map<String, List<QueryOprConfig>> getEntitiesOperationsCollection(String fuzzySearch) {
        return getOperationsCollection(true, fuzzySearch);
    }

    public Map<String, List<QueryOprConfig>> getRelationsOperationsCollection(String fuzzySearch) {
        return getOperationsCollection(false, fuzzySearch);
    }

    /**
     * Groups configs by class module name, keeping only modules that are item classes (isItemClass
     * true) or relation classes (false). The LinkedHashMap keeps groups in the order the DAO
     * returns configs sorted by module name, and each list keeps that order too.
     */
    public Map<String, List<QueryOprConfig>> getOperationsCollection(Boolean isItemClass, String fuzzySearch) {
        List<QueryOprConfig> queryOprConfigs = queryOprConfigDao.findAllOrderByModuleName();
        Map<String, String> classNames = new HashMap<>();
        Map<String, List<QueryOprConfig>> allOprMap = new LinkedHashMap<>();

        // 获取所有类的类名及显示名
        List<Map<String, String>> classNameAndDisplayName;
        if (isItemClass) {
            classNameAndDisplayName = metaModelService.getAllItemClassNameAndDisplayName();
        } else {
            classNameAndDisplayName = metaModelService.getAllRelationClassNameAndDisplayName();
        }
        // Builds a lookup from class name to display name; if two rows share a class name, the
        // later display name wins.
        classNameAndDisplayName.forEach(k -> {
            String s = classNames.put(k.get("plt_classname"), k.get("plt_displayname"));
        });

        // 只保留属于这些类且符合模糊查询条件的操作
        for (QueryOprConfig queryOprConfig : queryOprConfigs) {
            String moduleName = queryOprConfig.getModuleName();
            if (moduleName == null || moduleName.isEmpty()) {
                continue;
            }
            // A module such as "Part-*" binds to the whole class, so it is grouped under "Part";
            // any other module name is used unchanged and kept only if a class has exactly that
            // name.
            if (moduleName.endsWith("-*")) {
                moduleName = moduleName.substring(0, moduleName.length() - "-*".length());
            }
            // With fuzzySearch null, every config of a known class is kept. Otherwise a config is
            // kept when the term appears in the class name, the class display name, or the
            // config's authority or display name; e.g. "ord" keeps every config of class "order".
            // Matching is case-sensitive.
            if (classNames.containsKey(moduleName) && (fuzzySearch == null || moduleName.contains(fuzzySearch) ||
                    classNames.get(moduleName).contains(fuzzySearch) ||
                    queryOprConfig.getAuthority().contains(fuzzySearch) ||
                    queryOprConfig.getDisplayName().contains(fuzzySearch))) {
                allOprMap.computeIfAbsent(moduleName, k -> new ArrayList<>());
                allOprMap.get(moduleName).add(queryOprConfig);
            }
        }
        return allOprMap;
    }

    public Map<String, Integer> getQueryOperationCountOfAllEntities() {
        return getQueryOperationCount(ClassCategory.ItemClass);
    }

    public Map<String, Integer> getQueryOperationCountOfAllRelations() {
        return getQueryOperationCount(ClassCategory.RelationClass);
    }

    /**
     * Counts quick-query configs per class by plt_targetclass. Only classes whose direct parent is
     * IdItem (item classes) or Relation (relation classes) are listed, and a class without configs
     * gets 0 through coalesce.
     */
    public Map<String, Integer> getQueryOperationCount(ClassCategory classCategory) {
        String parentClass = "IdItem";
        if (ClassCategory.RelationClass.equals(classCategory)) {
            parentClass = "Relation";
        }
        String sql = "with queryOprAggr as (select queryOpr.plt_targetclass as className, count(*) as cnt\n" +
                "                      from plt_fpt_queryoprconfig queryOpr\n" +
                "                      group by queryOpr.plt_targetclass)\n" +
                "select metaClass.plt_classname, coalesce(queryOprAggr.cnt, 0) as queryOprCnt\n" +
                "from plt_mdl_metaclass metaClass\n" +
                "         left join queryOprAggr on metaClass.plt_classname = queryOprAggr.className\n" +
                "where plt_parentclass = '" + parentClass + "'\n" +
                "order by metaClass.plt_state asc, metaClass.plt_modifytime desc, metaClass.plt_classname asc";
        // The cast below expects the native count column to arrive as BigInteger. The result is a
        // HashMap, so callers get no order from the SQL's ORDER BY.
        List<Object[]> resultList = em.createNativeQuery(sql).getResultList();
        Map<String, Integer> resultMap = new HashMap<>();
        resultList.forEach(row -> resultMap.put((String) row[0], ((BigInteger) row[1]).intValue()));
        return resultMap;
    }

    public Map<String, Integer> getSystemOperationCountOfAllEntities() {
        return getSystemOperationCount(ClassCategory.ItemClass);
    }

    public Map<String, Integer> getSystemOperationCountOfAllRelations() {
        return getSystemOperationCount(ClassCategory.RelationClass);
    }

    /**
     * Counts the system operations visible to each direct child of IdItem or Relation. For each
     * class, the recursive findAncestor query collects the class and all its ancestors. An
     * Oper2C2V row counts if its class is in that chain and it is either declared on the class
     * itself or marked inherited. Example: for Part with parent IdItem, an inherited operation on
     * IdItem and one declared on Part give 2, while a non-inherited one on IdItem is not counted.
     */
    public Map<String, Integer> getSystemOperationCount(ClassCategory classCategory) {
        String parentClass = "IdItem";
        if (ClassCategory.RelationClass.equals(classCategory)) {
            parentClass = "Relation";
        }
        String sql = "with systemOprAggr as (select metaClass.plt_classname as className, coalesce(count(systemOpr.*), 0) as systemOprCount\n" +
                "from plt_mdl_metaclass metaClass\n" +
                "         left join PLT_MDL_R_Oper2C2V systemOpr\n" +
                "                   on systemOpr.plt_classname in (\n" +
                "                       WITH RECURSIVE findAncestor As (\n" +
                "                           SELECT plt_classname, plt_parentclass\n" +
                "                           FROM plt_mdl_metaclass\n" +
                "                           WHERE plt_classname = metaClass.plt_classname\n" +
                "                           UNION ALL\n" +
                "                           SELECT n.plt_classname, n.plt_parentclass\n" +
                "                           FROM plt_mdl_metaclass n\n" +
                "                                    JOIN findAncestor fa\n" +
                "                                         ON n.plt_classname = fa.plt_parentclass\n" +
                "                       )\n" +
                "                       SELECT plt_classname\n" +
                "                       FROM findAncestor\n" +
                "                   )\n" +
                "                       and (systemOpr.plt_classname = metaClass.plt_classname or systemOpr.plt_isinherited = true)\n" +
                "where metaClass.plt_parentclass = '" + parentClass + "'\n" +
                "group by metaClass.plt_classname)\n" +
                "select metaClass.plt_classname, systemOprCount\n" +
                "from plt_mdl_metaclass metaClass\n" +
                "         left join systemOprAggr on metaClass.plt_classname = systemOprAggr.className\n" +
                "where plt_parentclass = '" + parentClass + "'\n" +
                "order by metaClass.plt_state asc, metaClass.plt_modifytime desc, metaClass.plt_classname asc";
        List<Object[]> resultList = em.createNativeQuery(sql).getResultList();
        Map<String, Integer> resultMap = new HashMap<>();
        resultList.forEach(row -> resultMap.put((String) row[0], ((BigInteger) row[1]).intValue()));
        return resultMap;
    }

    /**
     * Resolving the name first turns an unknown module into a "does not exist" error instead of a
     * null dereference in the overload.
     */
    public OperationsCollectionBO getOperationsCollectionBOByModule(Environment environment, String moduleName) {
        MetaClassDO metaClassDO = metaModelService.getClassDOByName(moduleName);
        if (metaClassDO == null) {
            throw new PlatformException("模块" + moduleName + "不存在");
        }
        return getOperationsCollectionBOByModule(environment, metaClassDO);
    }

    /**
     * Checks run in order: the class must be a module class, then the environment must be allowed
     * to use the module function. Only then are system operations and permission-filtered
     * quick-query operations collected. The quick-query list is raw and mixes QueryOprBO wrappers
     * for folders with plain QueryOprConfig entries.
     */
    public OperationsCollectionBO getOperationsCollectionBOByModule(Environment environment, MetaClassDO metaClassDO) {
        String moduleName = metaClassDO.getClassName();
        if (!ClassCategory.ModuleClass.equals(metaClassDO.getClassCategory())) {
            throw new PlatformException("类" + moduleName + "不是模块");
        }
        if (!ruleDao.canDoFunc(environment, moduleName)) {
            throw new PlatformException(
                    String.format("Authorization failure: 当前用户没有对模块%s的访问权限", moduleName));
        }
        OperationsCollectionBO operationsCollectionBO = new OperationsCollectionBO();
        operationsCollectionBO.setMetaOperationBOs(metaModelService.getOperByClass(environment, moduleName));
        List queryOprBOList = getOprBOsByModuleName(environment, moduleName);
        operationsCollectionBO.setQueryOprConfigs(queryOprBOList);
        return operationsCollectionBO;
    }

    // 不做权限过滤, folder下的子操作一并返回
    public List<QueryOprConfig> getOprsByModuleName(String moduleName){
        // Each folder is followed directly by its children. First come configs whose module name
        // equals the folder's display name, but only when no auth item has that name; then come
        // configs whose module name is the folder's authority. Only one level is expanded: added
        // children are not searched again, even if they are folders.
        List<QueryOprConfig> res = new ArrayList<>();
        List<QueryOprConfig> queryOprs = queryOprConfigDao.findByModuleName(moduleName);
        for (QueryOprConfig queryOprConfig: queryOprs){
            res.add(queryOprConfig);
            if(!queryOprConfig.getAction().equals("folder")){
                continue;
            }
            // 根据显示名和英文名查询绑定在folder上的操作
            if(metaModelService.getAuthItemByName(queryOprConfig.getDisplayName()) == null){
                res.addAll(queryOprConfigDao.findByModuleName(queryOprConfig.getDisplayName()));
            }
            res.addAll(queryOprConfigDao.findByModuleName(queryOprConfig.getAuthority()));
        }
        return res;
    }
    /**
     * Works like getOprsByModuleName but filters by permission. A config whose authority the
     * environment cannot use is dropped, and a folder becomes a QueryOprBO whose children are
     * collected the same way and then filtered by the same check.
     */
    private List getOprBOsByModuleName(Environment environment, String moduleName) {
        List<QueryOprConfig> queryOprs = queryOprConfigDao.findByModuleName(moduleName);
        // 处理folder
        List queryOprBOList = new ArrayList();
        for (QueryOprConfig queryOprConfig : queryOprs) {
            // The folder's own authority is checked first, so a hidden folder also hides all its
            // children.
            if (!ruleDao.canDoFunc(environment, queryOprConfig.getAuthority())) {
                continue;
            }
            if (queryOprConfig.getAction().equals("folder")) {
                QueryOprBO queryOprBO = new QueryOprBO();
                queryOprBO.setQueryOprConfig(queryOprConfig);
                List<QueryOprConfig> childQueryOpr = new ArrayList<>();
                // 根据显示名和英文名查询绑定在folder上的操作
                if (metaModelService.getAuthItemByName(queryOprConfig.getDisplayName()) == null) {
                    childQueryOpr.addAll(queryOprConfigDao.findByModuleName(queryOprConfig.getDisplayName()));
                }
                childQueryOpr.addAll(queryOprConfigDao.findByModuleName(queryOprConfig.getAuthority()));
                // 处理权限
                childQueryOpr = childQueryOpr.stream().filter(child ->
                        ruleDao.canDoFunc(environment, child.getAuthority())).collect(Collectors.toList());
                queryOprBO.setChildren(childQueryOpr);
                queryOprBOList.add(queryOprBO);
            } else {
                queryOprBOList.add(queryOprConfig);
            }
        }
        return queryOprBOList;
    }

    /**
     * Quick-query configs are found by the pattern className + "-" through the DAO's loose module
     * match, and system operations come from getOperByClass for the environment.
     */
    public OperationsCollectionBO getOperationsCollectionBOByEntityClassName(Environment environment, String className) {
        if (metaModelService.getClassDOByName(className) == null) {
            throw new PlatformException("类" + className + "不存在");
        }
        OperationsCollectionBO operationsCollectionBO = new OperationsCollectionBO();
        operationsCollectionBO.setMetaOperationBOs(metaModelService.getOperByClass(environment, className));
        operationsCollectionBO.setQueryOprConfigs(queryOprConfigDao.findByModuleBlur(className + "-"));
        return operationsCollectionBO;
    }

    /**
     * For class Part and view V1, the exact module name "Part-V1" is used, and system operations
     * come from the class-to-view bindings instead of the class.
     */
    public OperationsCollectionBO getOperationsCollectionBOByEntityClassNameAndViewName(Environment environment,
            String className, String viewName) {
        if (metaModelService.getClassDOByName(className) == null) {
            throw new PlatformException("类" + className + "不存在");
        }
        OperationsCollectionBO operationsCollectionBO = new OperationsCollectionBO();
        operationsCollectionBO.setMetaOperationBOs(metaModelService.getOperByC2V(environment, className, viewName));
        operationsCollectionBO.setQueryOprConfigs(queryOprConfigDao.findByModuleName(className + "-" + viewName));
        return operationsCollectionBO;
    }

    /**
     * AppInfoService resolves the app's default operation id, which is then loaded by id.
     */
    public QueryOprConfig getDefaultOprByAppId(String appId) {
        String oprId = appInfoService.getDefaultOprIdByAppId(appId);
        QueryOprConfig opr = getQueryOprById(oprId);
        return opr;
    }

    /**
     * @param className: 类名
     * @param OprName:   不带className前缀的英文名
     */
    public QueryOprConfig getQueryOpr(String className, String OprName) {
        // Finds the config whose authority is OprName among modules matched by className + "-"; a
        // miss is an error, never a null return.
        QueryOprConfig queryOprConfig = queryOprConfigDao.findByModuleBlurAndAuthority(className + "-", OprName);
        if (queryOprConfig == null) {
            throw new PlatformException("类" + className + "不存在名为" + OprName + "的操作");
        }
        return queryOprConfig;
    }

    /**
     * Checks run before any write: field validation (which also requires an oid), edit permission
     * on the incoming module, existence of the stored config, and edit permission on the stored
     * module. Moving a config between modules therefore needs EditOperations on both. The
     * authority cannot change, and a folder cannot become another action type, though other types
     * may become folders.
     */
    @Transactional
    public void updateQueryOperation(Environment environment, QueryOprConfig queryOprConfig) {
        checkOprLegal(queryOprConfig, false);
        if (!ruleDao.canDoClassAuthItem(environment, queryOprConfig.getModuleName(),
                "EditOperations")) {
            throw new PlatformException(
                    String.format("Authorization failure: 当前用户没有对模块类%s下操作的更新权限",
                            queryOprConfig.getModuleName()));
        }
        QueryOprConfig oldQueryOprConfig = queryOprConfigDao.getOne(queryOprConfig.getOid());
        if (oldQueryOprConfig == null) {
            throw new PlatformException("更新快速查询操作失败: oid为" + queryOprConfig.getOid() + "的快速查询操作不存在");
        }
        if (!ruleDao.canDoClassAuthItem(environment, oldQueryOprConfig.getModuleName(),
                "EditOperations")) {
            throw new PlatformException(
                    String.format("Authorization failure: 当前用户没有对模块类%s下操作的更新权限",
                            oldQueryOprConfig.getModuleName()));
        }
        if (!queryOprConfig.getAuthority().equals(oldQueryOprConfig.getAuthority())) {
            throw new PlatformException("更新快速查询操作失败: 不允许修改英文名");
        }
        if (oldQueryOprConfig.getAction().equals("folder")
                && !queryOprConfig.getAction().equals("folder")) {
            throw new PlatformException("不支持将一个folder类型的操作修改为其他类型");
        }
        queryOprConfigDao.update(queryOprConfig);
    }

    /**
     * Fills viewName from the view found by viewOid within targetClass, replacing any viewName the
     * caller sent. Nothing happens when either id is null, and an unknown view is an error.
     */
    private void setViewNameByViewOid(QueryOprConfig queryOprConfig) {
        if (queryOprConfig.getTargetClass() == null || queryOprConfig.getViewOid() == null) {
            return;
        }
        CustomViewDO view = customViewService.getCustomViewByOidAndClassName(queryOprConfig.getViewOid(), queryOprConfig.getTargetClass(), false);
        if (view == null) {
            throw new PlatformException("类" + queryOprConfig.getTargetClass() + "下不存在oid为" + queryOprConfig.getViewOid() + "的视图");
        }
        queryOprConfig.setViewName(view.getViewName());
    }

    public List<QueryOprConfig> checkDisplayName(String moduleName, String displayName) {
        return checkDisplayName(moduleName, displayName, null);
    }

    /**
     * A null module skips the check and returns an empty list.
     */
    public List<QueryOprConfig> checkDisplayName(String moduleName, String displayName, String oid) {
        if (moduleName == null) {
            return new ArrayList<>();
        }
        List<QueryOprConfig> oprsOfSameModule = queryOprConfigDao.findByModuleName(moduleName);
        return checkDisplayName(oprsOfSameModule, moduleName, displayName, oid);
    }

    /**
     * A null or empty oid means a new config, so any config of the module with the same display
     * name conflicts. With an oid, the config with that oid is excluded, so keeping an unchanged
     * name on update passes. The module's list is returned so callers can reuse it without another
     * query.
     */
    public List<QueryOprConfig> checkDisplayName(List<QueryOprConfig> oprsOfSameModule, String moduleName, String displayName, String oid) {
        boolean isCreate = oid == null || oid.isEmpty();
        for (QueryOprConfig opr : oprsOfSameModule) {
            if (opr.getDisplayName().equals(displayName) && (isCreate || !opr.getOid().equals(oid))) {
                throw new PlatformException("模块" + moduleName + "上已有一个显示名为" + displayName + "快速查询操作," +
                        " 请更换一个显示名");
            }
        }
        return oprsOfSameModule;
    }

    /**
     * 复制快速查询操作
     *
     * @param targetClass       目标类
     * @param oprIds            待复制的操作的oid列表
     * @param displayNamePrefix 新操作显示名称的前缀
     * @return 包含oprIdNameMap(旧操作ID到旧操作英文名称)和oprIdOprMap(旧操作ID到新操作)的map, 操作被复制成功时才会添加;
     *         参数为空时返回null
     */
    public Map<String, Object> copyQueryOperations(String targetClass, List<String> oprIds,
            String displayNamePrefix) {
        if (oprIds == null || oprIds.size() == 0 || targetClass == null || targetClass.trim().isEmpty()) {
            return null;
        }
        // The environment comes from EnvironmentBuilder, not the caller, and is used for the
        // SaveOperations check on each copy.
        Environment env = environmentBuilder.buildEnvironment();
        Map<String, String> oldOprIdNameMap = new HashMap<>();
        Map<String, QueryOprConfig> oprIdOprMap = new HashMap<>();
        Map<String, Object> res = new HashMap<>();
        // Each id is handled on its own: a missing config or a failed save is logged and skipped,
        // so the returned maps hold only successful copies.
        for (String oprId : oprIds) {
            QueryOprConfig opr = getQueryOprById(oprId);
            if (opr == null) {
                logger.error("复制操作失败：不存在id为" + oprId + "的操作");
                continue;
            }
            String moduleName = opr.getModuleName();
            if (moduleName != null && moduleName.endsWith("-*")) {
                moduleName = moduleName.substring(0, moduleName.length() - "-*".length());
            }
            // Configs already bound to the target class or to Root are not copied; "Part-*" is
            // compared as "Part", so copying it to Part is skipped.
            if (!targetClass.equals(moduleName) && !"Root".equals(moduleName)) {
                String oldOprName = opr.getAuthority();
                try {
                    // 修改opr属性后再持久化
                    em.detach(opr);
                    opr.setOid(null);
                    opr.setModuleName(targetClass + "-*");
                    // Example: prefix "Copy" and display name "Search" give "Copy-Search", which
                    // checkOprLegal cuts to 32 characters if longer.
                    opr.setDisplayName(displayNamePrefix + "-" + opr.getDisplayName());
                    // autoGenerateName true gives the copy an authority derived from its new oid,
                    // instead of the original's authority, which checkDuplicatedName would reject.
                    QueryOprConfig newOpr = createQueryOperation(env, opr, true, false);
                    oprIdOprMap.put(oprId, newOpr);
                    oldOprIdNameMap.put(oprId, oldOprName);
                } catch (Exception e) {
                    logger.error("复制操作失败：" + e.getMessage());
                }
            }
        }
        res.put("oprIdNameMap", oldOprIdNameMap);
        res.put("oprIdOprMap", oprIdOprMap);
        return res;
    }

    /**
     * Applies only to "implement" operations with a non-blank implementType, which must be one of
     * the five listed names; any other action or a blank type passes unchecked.
     */
    private void checkImplementType(QueryOprConfig queryOprConfig) {
        if (!"implement".equals(queryOprConfig.getAction()) || queryOprConfig.getImplementType() == null
                || queryOprConfig.getImplementType().trim().isEmpty()) {
            return;
        }
        // "clientScript", "serverScript"是根据conditionExpre判断, 应该不会传进来
        if (!Arrays.asList("addin", "addinAlias", "clientScript", "serverScript", "procedure")
                .contains(queryOprConfig.getImplementType())) {
            throw new PlatformException("不支持名为" + queryOprConfig.getImplementType() + "的implementType");
        }
    }

    /**
     * Maps the prefix of a condition expression to an implement type; null and any unrecognised
     * text fall back to "addinAlias". Example: "procedure:select 1" gives "procedure", while
     * "Procedure:select 1" gives "addinAlias" because startsWith is case-sensitive.
     */
    public String getImplementTypeByConditionExpre(String conditionExpre) {
        if (conditionExpre == null) {
            return "addinAlias";
        }
        if (conditionExpre.startsWith("clientScript:")) {
            return "clientScript";
        }
        if (conditionExpre.startsWith("serverScript:")) {
            return "serverScript";
        }
        if (conditionExpre.startsWith("procedure:")) {
            return "procedure";
        }
        if (conditionExpre.startsWith("addin:")) {
            return "addin";
        }
        return "addinAlias";
    }

    /**
     * 新建快速查询操作, 自动生成UUID作为oid
     *
     * @return 新增的快速查询操作id
     */
    public String createQueryOperation(Environment environment, QueryOprConfig queryOprConfig) {
        // Always generates the oid and keeps the caller's authority, returning only the new oid.
        return createQueryOperation(environment, queryOprConfig, false, false).getOid();
    }

    /**
     * @param useOwnOid true: 使用queryOprConfig.oid; false: 自动生成UUID
     * @return 新增的快速查询操作id
     */
    @Transactional
    public String createQueryOperation(Environment environment, QueryOprConfig queryOprConfig, boolean useOwnOid) {
        // Keeps the caller's authority; useOwnOid decides whether queryOprConfig's oid is kept or
        // replaced by a UUID.
        return createQueryOperation(environment, queryOprConfig, false, useOwnOid).getOid();
    }

    @Transactional
    public QueryOprConfig createQueryOperation(Environment environment, QueryOprConfig queryOprConfig,
            boolean autoGenerateName, boolean useOwnOid) {
        // 自动生成时权限名=OPR+去掉末尾三位的oid
        String oid;
        // With autoGenerateName, the authority is "OPR" plus the oid without its last three
        // characters, so its length equals the oid's. A 32-character oid gives exactly the
        // 32-character limit that checkOprLegal enforces, and a longer one fails it.
        if (!useOwnOid) {
            oid = UUIDGenerator.getUUID();
        } else {
            oid = queryOprConfig.getOid();
        }
        if (autoGenerateName) {
            queryOprConfig.setAuthority("OPR" + oid.substring(0, oid.length() - 3));
        }
        // Validation, including the duplicate-name check, runs before the SaveOperations check on
        // the incoming module.
        checkOprLegal(queryOprConfig, true);
        if (!ruleDao.canDoClassAuthItem(environment, queryOprConfig.getModuleName(),
                "SaveOperations")) {
            throw new PlatformException(
                    String.format("Authorization failure: 当前用户没有对模块类%s下操作的创建权限",
                            queryOprConfig.getModuleName()));
        }
        // The generated oid is written only after every check passes, so a rejected config keeps
        // its old oid, though a generated authority has already been set.
        if (!useOwnOid) {
            queryOprConfig.setOid(oid);
        }
        return queryOprConfigDao.save(queryOprConfig);
    }

    @Transactional
    public void deleteQueryOperation(Environment environment, String oid) {
        deleteQueryOperation(environment, oid, false);
    }

    @Transactional
    public void deleteQueryOperation(Environment environment, String oid, boolean deleteFromModelPackage) {
        // The stored config, not any caller data, supplies the module for the DeleteOperations
        // check.
        QueryOprConfig oldQpr = queryOprConfigDao.getOne(oid);
        if (oldQpr == null) {
            throw new PlatformException("快速查询操作" + oid + "不存在");
        }
        if (!ruleDao.canDoClassAuthItem(environment, oldQpr.getModuleName(),
                "DeleteOperations")) {
            throw new PlatformException(
                    String.format("Authorization failure: 当前用户没有对模块类%s下操作的删除权限",
                            oldQpr.getModuleName()));
        }

        // 被设置为默认操作的快速查询操作不允许直接删除, 从模型包删除时除外
        if ((!deleteFromModelPackage) && appInfoService.isDefaultOpr(oid)) {
            throw new PlatformException("快速查询操作" + oid + "被设置为默认操作，请前往应用取消设置后再删除");
        }
        // Deleting a folder also removes, through deleteByBindPoint, the configs keyed by the
        // folder's authority, before the folder row itself.
        if ("folder".equals(oldQpr.getAction())) {
            queryOprConfigDao.deleteByBindPoint(oldQpr.getAuthority());
        }
        queryOprConfigDao.deleteById(oid);
    }

    @Transactional
    public void deleteQueryOperations(List<QueryOprConfig> oprs) {
        List<String> oids = new ArrayList<>();
        oprs.forEach(opr -> oids.add(opr.getOid()));
        queryOprConfigDao.deleteByOids(oids);
    }

    /**
     * Uses the implement script type, the script name "default" and an environment built by
     * EnvironmentBuilder.
     */
    public Object executeOperation(String operationName, Map<String, Object> params,
            boolean isSystemOpr) {
        return executeOperation(operationName, params, isSystemOpr, OprScriptType.implement, "default");

    }

    public Object executeOperation(String operationName, Map<String, Object> params,
            boolean isSystemOpr, Environment env) {
        return executeOperation(operationName, params, isSystemOpr, env, OprScriptType.implement, "default");

    }

    public Object executeOperation(String operationName, Map<String, Object> params,
            boolean isSystemOpr, OprScriptType scriptType, String scriptName) {
        return executeOperation(operationName, params, isSystemOpr, environmentBuilder.buildEnvironment(), scriptType, scriptName);
    }

    /**
     * 使用给定env执行操作
     * @param operationName 操作名
     * @param params 参数
     * @param isSystemOpr 是否系统操作
     * @param env 环境
     * @param scriptType 脚本类型，为implement或condition
     * @param scriptName 自定义操作名
     * @return 脚本或存储过程的执行结果, 无可执行内容时为null
     */
    public Object executeOperation(String operationName, Map<String, Object> params,
                                   boolean isSystemOpr, Environment env, OprScriptType scriptType, String scriptName) {
        // Content ends up as a prefixed string; only the "serverScript:" and "procedure:" prefixes
        // lead to execution, and anything else reaches the final null return.
        String content = "";
        String className;
        if (isSystemOpr) {
            MetaClassDO metaOperationDO = metaModelService.getClassDOByName(operationName);
            if (metaOperationDO == null) {
                throw new PlatformException("操作类" + operationName + "不存在");
            }
            if (!metaOperationDO.getClassCategory().equals(ClassCategory.OperationClass)) {
                throw new PlatformException("类" + operationName + "不是操作类，无法执行脚本或存储过程");
            }
            // For a system operation, the script or procedure text is read from the meta class's
            // packagePath.
            content = metaOperationDO.getPackagePath();
            className = metaOperationDO.getClassName();
        } else {
            QueryOprConfig queryOprConfig = getQueryOprByName(operationName);
            if (queryOprConfig == null) {
                throw new PlatformException("快速查询操作" + operationName + "不存在");
            }
            // 根据implementType而非conditionExpre判断脚本类型
            if ("procedure".equals(queryOprConfig.getImplementType())) {
                content = queryOprConfig.getConditionExpre();
            } else if ("serverScript".equals(queryOprConfig.getImplementType()) || queryOprConfig.getImplementType() == null
                    || queryOprConfig.getImplementType().trim().isEmpty()) {
                // The script is read from the oprScript JSON at scriptType, then "server", then
                // scriptName, then "script". E.g.
                // {"implement":{"server":{"default":{"script":"..."}}}} with the default arguments
                // gives "serverScript:" followed by that script.
                String oprScript = queryOprConfig.getOprScript();
                boolean containsKey = true;
                if (oprScript != null && !oprScript.trim().isEmpty()) {
                    try {
                        JSONObject jsonObj = JSONObject.fromObject(oprScript);
                        // The exception thrown here is caught just below and only logged, so the
                        // containsKey flag carries the miss out of the catch to be rethrown with
                        // the operation name. Other parse failures, such as a missing "implement"
                        // or "server" object, are only logged and leave content empty.
                        if (!jsonObj.getJSONObject(scriptType.toString()).getJSONObject("server").containsKey(scriptName)) {
                            containsKey = false;
                            throw new PlatformException("不存在自定义操作" + scriptName);
                        }
                        content = "serverScript:" + jsonObj.getJSONObject(scriptType.toString()).getJSONObject("server")
                                .getJSONObject(scriptName).getString("script");
                    } catch (Exception e) {
                        logger.error("无法解析操作" + operationName + "的oprScript属性：" + e.getMessage());
                    }
                    if (!containsKey) {
                        throw new PlatformException("操作" + operationName + "的oprScript/" + scriptType.toString()
                        + "中不存在自定义操作" + scriptName);
                    }
                } else {
                    content = queryOprConfig.getConditionExpre();
                }
            }
            // Empty content falls back to conditionExpre, or "" when that is null. This covers
            // other implement types such as addin and clientScript, and content left empty after a
            // logged parse failure.
            if (content == null || content.trim().isEmpty()) {
                content = queryOprConfig.getConditionExpre() == null ? "" : queryOprConfig.getConditionExpre();
            }
            className = queryOprConfig.getModuleName();
            // replaceAll strips every "-*", so module "Part-*" is logged under class "Part".
            if (className.contains("-*")) {
                className = className.replaceAll("-\\*", "");
            }
        }
        if (content.startsWith("serverScript:")) {
            try {
                // params must be non-null here; instanceId and sockId are optional and passed as
                // null when absent, while className, the object lists and customData are taken
                // from params as given.
                String instanceId = params.get("instanceId") == null ? null :
                        (String) params.get("instanceId");
                String sockId = params.get("sockId") == null ? null :
                        (String) params.get("sockId");
                long startTime = System.currentTimeMillis();
                Object res = scriptExecuterService.executeScript(
                        (String) params.get("className"),
                        content.substring("serverScript:".length()), env, em,
                        (List) params.get("objs"), (List) params.get("oldObjs"),
                        (List) params.get("selectedObjs"), (Map) params.get("customData"), sockId,
                        operationName, instanceId);
                // Only a non-empty instanceId triggers the plugin callback with the script result.
                if (instanceId != null && !instanceId.isEmpty()) {
                    dataModelPluginManager.onExecuteInstance(instanceId, operationName, res);
                }
                systemLogService.onClickButton(env, System.currentTimeMillis() - startTime,
                        operationName, className, ActionType.IMPLEMENT, ImplementType.SERVER_SCRIPT,
                        null, null, content.substring("serverScript:".length()), null);
                return res;
            } catch (ScriptException e) {
                // The ScriptException's own message is not passed on; the client gets only a
                // generic error.
                throw new PlatformException("脚本执行错误，请查看日志");
            }
        } else if (content.startsWith("procedure:")) {
            long startTime = System.currentTimeMillis();
            try {
                // The text after "procedure:" runs as a native SQL query; e.g. "procedure:select
                // 1" runs "select 1" and returns its rows as a List.
                Query query = em.createNativeQuery(content.substring("procedure:".length()));
                List resultList = query.getResultList();
                systemLogService.onClickButton(env, System.currentTimeMillis() - startTime,
                        operationName, className, ActionType.IMPLEMENT, ImplementType.PROCEDURE,
                        null, null, content.substring("procedure:".length()),
                        null);
                return resultList;
            } catch (PersistenceException e) {
                // Only the cause two causes deep is examined. The driver's SQL state 02000 (no data,
                // whatever the JVM's language) means the procedure returned no rows, which is
                // normal and gives null; any other message there is shown to the client.
                if (e.getCause() != null && e.getCause().getCause() != null
                        && e.getCause().getCause().getMessage() != null) {
                    if (e.getCause().getCause() instanceof SQLException
                            && "02000".equals(((SQLException) e.getCause().getCause()).getSQLState())) {
                        // 表示procedure没有返回值是正常情况，PlatformException消息直接展示到客户端，此处return null
                        systemLogService.onClickButton(env, System.currentTimeMillis() - startTime,
                                operationName, className, ActionType.IMPLEMENT, ImplementType.PROCEDURE,
                                null, null, content.substring("procedure:".length()),
                                null);
                        return null;
                    }
                    // A root-cause message is passed to the client as is; without one, the whole
                    // exception is wrapped.
                    throw new PlatformException(e.getCause().getCause().getMessage());
                }
                throw new PlatformException(e);
            }
        }
        // Content with any other prefix, such as addin, addinAlias or clientScript, or empty
        // content, is not executed here.
        return null;
    }

    /**
     * Joins the global_implement configs whose conditionExpre starts with the chosen prefix, each
     * wrapped in blank lines. E.g. "serverScript:a()" and "serverScript:b()" give
     * "\n\na()\n\n\n\nb()\n\n".
     */
    public String globalImplementScripts(boolean isClientScript) {
        StringBuilder globalCE = new StringBuilder();
        String prefix = "clientScript:";
        if (!isClientScript) {
            prefix = "serverScript:";
        }
        List<QueryOprConfig> globalQueryOprs = queryOprConfigDao.findByAction("global_implement");
        for (QueryOprConfig curQpr : globalQueryOprs) {
            String expre = curQpr.getConditionExpre();
            if (expre == null || !expre.startsWith(prefix)) {
                continue;
            }
            // replaceAll treats the prefix as a regex, which is harmless since it has no special
            // characters, and removes every occurrence of it, not only the leading one.
            globalCE.append("\n\n").append(expre.replaceAll(prefix, "")).append("\n\n");
        }
        return globalCE.toString();
    }

    /**
     * An authority must not match any existing quick-query config and must not equal the name of
     * an auth item; the error is raised through throwDupNameError.
     */
    private void checkDuplicatedName(QueryOprConfig queryOprConfig) {
        List<QueryOprConfig> oldQueryOprs =
                queryOprConfigDao.findByAuthority(queryOprConfig.getAuthority());
        if ((oldQueryOprs != null && oldQueryOprs.size() > 0) || metaModelService.getAuthItemByName(queryOprConfig.getAuthority()) != null) {
            PlatformException e = new PlatformException(
                    "快速查询操作的英文名" + queryOprConfig.getAuthority() + "已存在, 请更换英文名");
            PlatformException.throwDupNameError(e);
        }
    }

    /**
     * Order matters: name and length checks run first, then the targetClass existence check, then
     * setViewNameByViewOid, which may change viewName after its length check, then the
     * implementType check. Only create checks folder nesting and duplicate names, and only update
     * requires an oid.
     */
    private void checkOprLegal(QueryOprConfig queryOprConfig, boolean isCreate) {
        if (queryOprConfig.getAuthority() == null || queryOprConfig.getAuthority().trim().isEmpty()) {
            throw new PlatformException("快速查询操作名称为空");
        }
        if (queryOprConfig.getAuthority().length() > 32) {
            throw new PlatformException("快速查询操作名称长度超出32");
        }
        // An over-long display name is cut to 32 characters rather than rejected.
        if (queryOprConfig.getDisplayName() != null && queryOprConfig.getDisplayName().length() > 32) {
            queryOprConfig.setDisplayName(queryOprConfig.getDisplayName().substring(0, 32));
        }
        if (queryOprConfig.getTargetClass() != null) {
            // An empty targetClass skips the existence check but still passes through the length
            // check.
            if (!queryOprConfig.getTargetClass().isEmpty()) {
                metaModelService.checkClassExists(queryOprConfig.getTargetClass());
            }
            if (queryOprConfig.getTargetClass().length() > 50) {
                throw new PlatformException("targetClass长度超出限制(50)");
            }
        }
        if (queryOprConfig.getModuleName() != null && queryOprConfig.getModuleName().length() > 50) {
            throw new PlatformException("moduleName长度超出限制(50)");
        }
        if (queryOprConfig.getViewName() != null && queryOprConfig.getViewName().length() > 50) {
            throw new PlatformException("viewName长度超出限制(50)");
        }
        setViewNameByViewOid(queryOprConfig);
        checkImplementType(queryOprConfig);

        if (isCreate) {
            // A module name equal to an existing operation's name means the new config sits under
            // that operation, and a folder may not sit there.
            QueryOprConfig parent = queryOprConfigDao.getByName(queryOprConfig.getModuleName());
            if (parent != null && queryOprConfig.getAction().equals("folder")) {
                throw new PlatformException("folder上不能再绑定folder");
            }
            // Duplicate names are checked only on create, since update forbids changing the
            // authority.
            checkDuplicatedName(queryOprConfig);
        } else {
            if (queryOprConfig.getOid() == null || queryOprConfig.getOid().equals("")) {
                throw new PlatformException("oid不能为空");
            }
        }
    }
}
