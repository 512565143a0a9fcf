/*
 * Answers tree queries over a relation class whose rows link objects of a left class and a right
 * class, returning root objects with nested children as SelfRelTreeNode lists. The main
 * querySelfRelationTree method checks and splits the caller's root, leaf and children conditions,
 * then queries the root objects. It then runs a recursive CTE whose rows are grouped by depth and
 * by parent oid into two maps, which buildTree walks to attach children level by level. A fuzzy
 * keyword search becomes extra LIKE clauses for roots or leaves, and roots matched only by keyword
 * are merged in afterwards. Select lists are built per call from the metamodel and filtered by the
 * user's attribute permissions, and each native query passes through the data model plugin hook
 * before it runs.
 */
package edu.bratato.platform.service.omf;

import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.plugins.datatype.DataModelPluginManager;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;
import edu.bratato.platform.service.omf.bo.FuzzySearch;
import edu.bratato.platform.service.omf.bo.SelfRelTreeNode;
import edu.bratato.platform.service.omf.bo.SelfRelTreeReq;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.ModelerConvertor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose only fields are injected collaborators; every intermediate map and list
 * is local to a call and passed along as arguments.
 */
@Service
public class SelfRelationQueryer {
    /**
     * Native SQL goes through this entity manager, unwrapped to Hibernate's SQLQuery so that each
     * row comes back as a map keyed by column alias; the tree building code reads those alias
     * names.
     */
    @PersistenceContext
    EntityManager em;
    @Autowired
    MetaModelService metaModelService;
    @Autowired
    EnvironmentBuilder environmentBuilder;
    /**
     * Answers the class-level and attribute-level permission checks, all made with the
     * CommonOpAuth item in this class.
     */
    @Autowired
    RuleDao ruleDao;
    /**
     * Supplies the SQL safety check, condition preprocessing, root limit/offset splitting, order
     * by detection and the paging defaults used by the main query.
     */
    @Autowired
    ObjectAccessService objectAccessService;
    /**
     * beforeQueryExecute receives each native query as a StringBuilder, and the builder's content
     * afterwards is what gets executed.
     */
    @Autowired
    DataModelPluginManager dataModelPluginManager;

    /**
     * Counts matching roots by rerunning the full query with paging removed, with no default
     * ordering and with rootOnly set, then taking the list size. Paging is cleared on a clone, so
     * the caller's request keeps its startIndex and pageSize, and the count is not cut to one page
     * by those two fields. With rootOnly set, the CTE only runs when a leaf or fuzzy condition
     * makes a root's survival depend on its descendants.
     */
    public Integer querySelfRelationTreeCount(String relationName, SelfRelTreeReq selfRelTreeReq) {
        SelfRelTreeReq fullDataQueryReq = selfRelTreeReq.clone();
        fullDataQueryReq.setPageSize(null);
        fullDataQueryReq.setStartIndex(null);
        return querySelfRelationTree(relationName, fullDataQueryReq, false, false, true).size();
    }

    /**
     * Default entry point: roots and children are ordered by last modify time when the conditions
     * give no order, and full subtrees are built rather than roots only.
     */
    public List<SelfRelTreeNode> querySelfRelationTree(String relationName, SelfRelTreeReq selfRelTreeReq, Boolean childInfo){
        return querySelfRelationTree(relationName, selfRelTreeReq, childInfo, true, false);
    }

    /**
     * The steps must run in this order. The conditions are checked and preprocessed before
     * anything is parsed out of them. Limit, offset and order by are cut from childrenCondition
     * before it is spliced into the CTE. rootCondition gets its default order in the root query
     * step before the CTE reuses it. The method returns early with childless roots when the fuzzy
     * search targets only roots, or when the user lacks query rights on the relation class itself.
     */
    public List<SelfRelTreeNode> querySelfRelationTree(String relationName, SelfRelTreeReq selfRelTreeReq, Boolean childInfo, boolean defaultOrderBy, boolean rootOnly) {
        // Built once and passed to the class permission checks here; the attribute checks in the
        // clause builders build their own environment per attribute.
        Environment env = environmentBuilder.buildEnvironment();
        //sql安全检查
        objectAccessService.checkSQLSafety(selfRelTreeReq.getRootCondition());
        objectAccessService.checkSQLSafety(selfRelTreeReq.getLeafCondition());
        objectAccessService.checkSQLSafety(selfRelTreeReq.getChildrenCondition());
        //查询条件处理
        String rootCondition = objectAccessService.preProcessRelQueryCondition(selfRelTreeReq.getRootCondition());
        String leafCondition = objectAccessService.preProcessRelQueryCondition(selfRelTreeReq.getLeafCondition());
        String childrenCondition = objectAccessService.preProcessRelQueryCondition(selfRelTreeReq.getChildrenCondition());
        SelfRelTreeReq.RecursiveDirection direct = selfRelTreeReq.getQueryDirection();
        // Each condition is spliced into a query that has only certain aliases in scope, so
        // references to the wrong side's alias are rejected, as are limit, offset and order by in
        // the leaf condition.
        validateCondition(direct, rootCondition, leafCondition, childrenCondition);
        // A non-blank leaf condition keeps a root only if its subtree reaches a matching leaf, so
        // buildTreeList drops roots left without children; a condition made only of spaces does
        // not count.
        boolean removeNonChildRoot = !leafCondition.replaceAll(" ","").isEmpty();
        MetaClassBO metaClassBO = objectAccessService.checkClassExists(relationName);
        if(!(metaClassBO instanceof MetaRelationBO)){
            throw new PlatformException("类"+relationName+"不是关联类，无法执行join查询");
        }
        MetaRelationBO metaRelationBO = (MetaRelationBO)metaClassBO;
        String leftClassName = metaRelationBO.getLeftClass();
        String rightClassName = metaRelationBO.getRightClass();
        if(leftClassName == null && rightClassName == null){
            throw new PlatformException("关联类"+relationName+"的左右类没有指定");
        }
        // The user needs CommonOpAuth on both end classes to query at all; permission on the
        // relation class itself is checked later and only decides whether children are loaded.
        if(!ruleDao.canDoClassAuthItem(env, leftClassName, "CommonOpAuth")){
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的查询权限", leftClassName));
        }
        if(!ruleDao.canDoClassAuthItem(env, rightClassName, "CommonOpAuth")){
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的查询权限", rightClassName));
        }
        MetaClassBO leftClass = metaModelService.getClassByName(leftClassName);
        MetaClassBO rightClass = metaModelService.getClassByName(rightClassName);
        // Table names come from the class metadata and are spliced into the SQL templates as the
        // :relationTable, :leftTable and :rightTable placeholders.
        String relationTable = ModelerConvertor.classNameToTableName(metaClassBO);
        String leftTable = ModelerConvertor.classNameToTableName(leftClass);
        String rightTable = ModelerConvertor.classNameToTableName(rightClass);
        // With LEFT_TO_RIGHT, roots come from the left class and each child node is a right object
        // reached through a relation row; RIGHT_TO_LEFT swaps both roles.
        MetaClassBO entityClass = (direct == SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT) ? rightClass : leftClass; // 子节点类别
        MetaClassBO rootClass = (direct == SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT) ? leftClass : rightClass; // 根节点类别

        // Null when no usable fuzzy search was sent; otherwise the map holds a root clause and a
        // leaf clause, and either one may be empty.
        Map<String, String> fuzzySearchCondition = handleFuzzySearch(selfRelTreeReq.getFuzzySearch(), direct, leftClass, rightClass, metaRelationBO);
        // Any fuzzy search sets removeNonChildRoot, but the roots-only branch below passes false
        // to buildTreeList explicitly.
        if(fuzzySearchCondition != null) {
            leafCondition += " " + fuzzySearchCondition.get("leaf");
            removeNonChildRoot = true;
        }

        // The default per-node cap on children comes from the sample request built without paging;
        // a limit written in childrenCondition overrides it.
        Integer childrenSize = (Integer) objectAccessService.getSampleReq(null, null, null, null, defaultOrderBy).get("rowsNumber");
        Integer childrenStart = null;
        // Limit and offset in childrenCondition page the children of each node in Java rather than
        // in SQL, so they are parsed out here and removed from the condition. Runs of spaces are
        // collapsed first so that split(" ")[1] lands on the number. Example: "and
        // relationclass.plt_x=1 limit   5" gives childrenSize 5 and leaves "and
        // relationclass.plt_x=1 ".
        Matcher mtchLimit = Pattern.compile("(limit|LIMIT)\\s+[0-9]\\d*").matcher(childrenCondition.replaceAll(" + ", " "));
        if(mtchLimit.find()) {
            childrenSize = Integer.valueOf(mtchLimit.group(0).split(" ")[1]);
            childrenCondition = childrenCondition.replaceAll("(limit|LIMIT)\\s+[0-9]\\d*", "");
        }
        // Offset is parsed the same way; childrenStart stays null when no offset is given, and
        // getLimitedChildren treats null as 0.
        Matcher mtchOffset = Pattern.compile("(offset|OFFSET)\\s+[0-9]\\d*").matcher(childrenCondition.replaceAll(" + ", " "));
        if(mtchOffset.find()) {
            childrenStart = Integer.valueOf(mtchOffset.group(0).split(" ")[1]);
            childrenCondition = childrenCondition.replaceAll("(offset|OFFSET)\\s+[0-9]\\d*", "");
        }

        // 关系类属性上的order by
        String childOrderCondition = " order by relationclass.plt_lastmodifytime desc";
        // The count path passes defaultOrderBy false, so its children get no default order.
        if (!defaultOrderBy) {
            childOrderCondition = "";
        }
        // Everything from the first order by onward becomes the children order clause, so order by
        // must come last in childrenCondition. The clause leaves the WHERE part and is appended
        // after the CTE's final select. Example: under LEFT_TO_RIGHT, "and relationclass.plt_a=1
        // order by rightclass.plt_name" becomes the condition "and relationclass.plt_a=1 " and the
        // order "order by entityclass.plt_name".
        Matcher matcher = Pattern.compile("(order\\s+by |ORDER\\s+BY )").matcher(childrenCondition);
        if (matcher.find()) {
            childOrderCondition = validateChildOrderCondition(direct, childrenCondition.substring(matcher.start()));
            childrenCondition = childrenCondition.substring(0, matcher.start());
        }

        // Paging for roots; it is applied with setMaxResults and setFirstResult on the plain root
        // query, and only when no fuzzy search is active.
        Map<String, Integer> sampleReq = objectAccessService.getSampleReq(selfRelTreeReq.getStartIndex(), selfRelTreeReq.getPageSize(), null, null, defaultOrderBy);
        Integer rowsNumber = sampleReq.get("rowsNumber");
        Integer startIndex = sampleReq.get("startIndex");

        //根节点查询。 根节点的条件，因为带有limit和offset会影响子孙关系图的查询， 所以根节点的limit和offset单独处理
        Map<String, String> rootConditionLimitOffsetMap = objectAccessService.handleLimitOffset(rootCondition);
        // The stripped limit/offset text is appended only to the plain root query; the CTE and the
        // fuzzy root queries get rootCondition without it, so they are not cut by it.
        rootCondition = rootConditionLimitOffsetMap.get("condition");
        String rootConditionLimitOffset = rootConditionLimitOffsetMap.get("strLimitOffset");

        //如果模糊查询条件只限制根节点，则进入该分支。
        if(fuzzySearchCondition != null && (fuzzySearchCondition.get("leaf") == null || fuzzySearchCondition.get("leaf").isEmpty())){
            // Roots-only fuzzy search. The keyword clause starts with " and (", so putting it in
            // front keeps the SQL valid after "where 1=1". Example: " and (
            // cast(leftclass.plt_name as varchar) like '%ab%' ) and leftclass.plt_x=1".
            rootCondition = fuzzySearchCondition.get("root") + " " + rootCondition;
            String fuzzySearchRootSql = getRootSql(direct);
            if(defaultOrderBy && !objectAccessService.checkOrderByExists(rootCondition)) {
                boolean isleftToRight = direct.equals(SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT);
                if(isleftToRight) {
                    rootCondition += " order by leftclass.plt_lastModifyTime desc";
                }else {
                    rootCondition += " order by rightclass.plt_lastModifyTime desc";
                }
            }
            List<Map<String, Object>> fuzzySearchRootList = new ArrayList<>();
            String relRootSelectClause = getRootSelectClause(rootClass, direct);
            // An empty select list means the user may read none of the root class's attributes;
            // the query is then skipped and the result stays empty.
            if(!relRootSelectClause.isEmpty()) {
                fuzzySearchRootSql = fuzzySearchRootSql.
                        replaceAll(":relRootSelectClause", relRootSelectClause).
                        replaceAll(":leftTable", leftTable).
                        replaceAll(":rightTable", rightTable).
                        replace(":rootCondition", rootCondition);
                StringBuilder queryBuilder = new StringBuilder(fuzzySearchRootSql);
                dataModelPluginManager.beforeQueryExecute(rootClass, queryBuilder);
                fuzzySearchRootSql = queryBuilder.toString();
                fuzzySearchRootList = em.createNativeQuery(fuzzySearchRootSql).unwrap(SQLQuery.class)
                        .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP)
                        .getResultList();
            }
            // Returned roots carry no children because both maps are empty, and neither the
            // requested paging nor the stripped root limit/offset is applied on this path.
            return buildTreeList(fuzzySearchRootList, new LinkedHashMap<>(), new HashMap<>(), selfRelTreeReq, direct, childInfo, childrenStart, childrenSize, false, rootOnly);
        }

        List<Map<String, Object>> rootList = new ArrayList<>();
        // rowsNumber 0 skips the root query entirely; null applies no row cap below.
        if(rowsNumber == null || rowsNumber != 0) {
            String findRootSql = getRootSql(direct);
            // The default root order by last modify time is added only when the caller gave none,
            // and it uses the alias of the root side.
            if(defaultOrderBy && !objectAccessService.checkOrderByExists(rootCondition)) {
                boolean isleftToRight = direct.equals(SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT);
                if(isleftToRight) {
                    rootCondition += " order by leftclass.plt_lastModifyTime desc";
                }else {
                    rootCondition += " order by rightclass.plt_lastModifyTime desc";
                }
            }
            String relRootSelectClause = getRootSelectClause(rootClass, direct);
            if (!relRootSelectClause.isEmpty()) {
                findRootSql = findRootSql.
                        replaceAll(":relRootSelectClause", relRootSelectClause).
                        replaceAll(":leftTable", leftTable).
                        replaceAll(":rightTable", rightTable).
                        replace(":rootCondition", rootCondition + rootConditionLimitOffset);
                // The plain root query is wrapped as a subquery before the plugin hook sees it,
                // while the fuzzy root queries hand the bare SQL to the hook.
                StringBuilder queryBuilder = new StringBuilder("select * from (" + findRootSql + ") subquery");
                dataModelPluginManager.beforeQueryExecute(rootClass, queryBuilder);
                findRootSql = queryBuilder.toString();
                Query query = em.createNativeQuery(findRootSql).unwrap(SQLQuery.class)
                        .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
                // With a fuzzy search, only the limit/offset written in rootCondition limits the
                // roots read here.
                if (fuzzySearchCondition == null) {
                    if (rowsNumber != null && rowsNumber > 0) {
                        query.setMaxResults(rowsNumber);
                    }
                    if (startIndex != null && startIndex > 0) {
                        query.setFirstResult(startIndex);
                    }
                }
                rootList = query.getResultList();
            }
        }

        //先查ruleDao的权限，看用户是否可以具备关系类的查询权限。
        if(!ruleDao.canDoClassAuthItem(env, relationName, "CommonOpAuth")) {
            return buildTreeList(rootList, new LinkedHashMap<>(), new HashMap<>(), selfRelTreeReq, direct, childInfo, childrenStart, childrenSize, false, rootOnly);
        }

        // map goes from a parent oid to the relation rows under that parent, in first-seen order;
        // depthMap goes from a CTE depth to the relation oids found at that depth. buildTree reads
        // both.
        Map<String, List<Map<String,Object>>> map = new LinkedHashMap<>();
        Map<Integer, List<String>> depthMap = new HashMap<>();
        // The CTE is skipped when rowsNumber is 0, and on the count path when no leaf or fuzzy
        // condition needs descendants to decide which roots stay.
        if ((rowsNumber == null || rowsNumber > 0) && (removeNonChildRoot || !rootOnly)) {
            List<Map<String, Object>> relRights = new ArrayList<>();
            // Both clauses list the same permitted relation attributes in the same order, so the
            // union branches of the CTE line up column by column.
            Map<String, String> relationClassSelectClause = getRelationClassSelectClause(metaRelationBO);
            String relPureClause = relationClassSelectClause.get("relPureClause");
            String relPrefixClause = relationClassSelectClause.get("relPrefixClause");
            // If the user may read no relation attribute, relRights stays empty and no root gets
            // children.
            if(!relPureClause.isEmpty() && !relPrefixClause.isEmpty()) {
                String relRightSelectClause = getRelRightClause(metaClassBO, entityClass, direct);
                if (!relRightSelectClause.isEmpty()) {
                    // The recursive level is the requested level plus 2, so the rows reach past
                    // level recursiveLevel+1, which buildTree reads only to set childrenCount on
                    // its deepest kept nodes. Example: recursiveLevel 2 lets the CTE recurse while
                    // the depth is below 4, giving depths 1 to 4.
                    String sql = getCTESql(direct).
                            replace(":leftTable", leftTable).
                            replace(":rightTable", rightTable).
                            replace(":relationTable", relationTable).
                            replace(":rootCondition", rootCondition).
                            replace(":leafCondition", leafCondition).
                            replace(":relRightSelectClause", relRightSelectClause).
                            replace(":childrenCondition", childrenCondition).
                            replace(":relPureClause", relPureClause).
                            replace(":relPrefixClause", relPrefixClause).
                            // 最大递归深度+2
                            replace(":recursiveLevel", String.valueOf((selfRelTreeReq.getRecursiveLevel())+2)).
                            replace(":childOrderClause", childOrderCondition);
                    // add dataModelPluginManager.beforeQueryExecute
                    StringBuilder queryBuilder = new StringBuilder(sql);
                    // The hook receives the relation class here, while the root queries pass the
                    // root class.
                    dataModelPluginManager.beforeQueryExecute(metaClassBO, queryBuilder);
                    sql = queryBuilder.toString();
                    relRights = em.createNativeQuery(sql).unwrap(SQLQuery.class)
                            .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP)
                            .getResultList();
                }
            }
            // Rows without a depth are ignored. Example: under LEFT_TO_RIGHT, a row with depth 2,
            // relation_oid R7 and relation_leftOid P3 adds R7 to depthMap[2] and adds the row to
            // map[P3].
            for (Map<String, Object> relRight : relRights) {
                if (relRight.get("_recursive_depth") == null) {
                    continue;
                }
                // 当前节点的深度
                Integer depth = Integer.parseInt(String.valueOf(relRight.get("_recursive_depth")));
                // oid:关系对象唯一标识
                String relPk = String.valueOf(relRight.get("relation_oid"));
                // 记录深度与对象的映射关系
                // Map<深度, List<oid>>
                if (!depthMap.containsKey(depth)) {
                    depthMap.put(depth, new ArrayList<>());
                }
                // A relation reached at the same depth through several paths is recorded once per
                // depth; the same oid can still appear under several depths.
                if (!depthMap.get(depth).contains(relPk)) {
                    depthMap.get(depth).add(relPk);
                }

                // Removing the depth lets rows reached at different depths compare equal in the
                // contains check below, and it keeps the depth out of the node data.
                relRight.remove("_recursive_depth");

                // 关系父对象
                String parentOid = (String) relRight.get(direct.equals(SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT)?"relation_leftOid":"relation_rightOid");
                if (!map.containsKey(parentOid)) {
                    map.put(parentOid, new ArrayList<>());
                }
                if (!map.get(parentOid).contains(relRight)){
                    map.get(parentOid).add(relRight);
                }
            }
        }

        // The keyword applies to both roots and leaves. The tree built from rootList keeps only
        // roots that have a keyword-matching descendant, and roots matching the keyword themselves
        // are then added. The result holds roots that match directly or through a descendant.
        if(fuzzySearchCondition != null && fuzzySearchCondition.get("root") != null && !fuzzySearchCondition.get("root").isEmpty()) {
            // This reuses rootCondition as modified above, including any default order already
            // appended for the root query.
            rootCondition = fuzzySearchCondition.get("root") + " " + rootCondition;
            String fuzzySearchRootSql = getRootSql(direct);
            if(defaultOrderBy && !objectAccessService.checkOrderByExists(rootCondition)) {
                boolean isleftToRight = direct.equals(SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT);
                if(isleftToRight) {
                    rootCondition += " order by leftclass.plt_lastModifyTime desc";
                }else {
                    rootCondition += " order by rightclass.plt_lastModifyTime desc";
                }
            }
            List<Map<String, Object>> fuzzySearchRootList = new ArrayList<>();
            String relRootSelectClause = getRootSelectClause(rootClass, direct);
            if(!relRootSelectClause.isEmpty()) {
                fuzzySearchRootSql = fuzzySearchRootSql.
                        replaceAll(":relRootSelectClause", relRootSelectClause).
                        replaceAll(":leftTable", leftTable).
                        replaceAll(":rightTable", rightTable).
                        replace(":rootCondition", rootCondition);
                StringBuilder queryBuilder = new StringBuilder(fuzzySearchRootSql);
                dataModelPluginManager.beforeQueryExecute(rootClass, queryBuilder);
                fuzzySearchRootSql = queryBuilder.toString();
                fuzzySearchRootList = em.createNativeQuery(fuzzySearchRootSql).unwrap(SQLQuery.class)
                        .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP)
                        .getResultList();
            }
            List<SelfRelTreeNode> trees = buildTreeList(rootList, map, depthMap, selfRelTreeReq, direct, childInfo, childrenStart, childrenSize, removeNonChildRoot, rootOnly);
            // Keyword roots are matched against the existing trees by the root-side oid key, which
            // is right_oid for LEFT_TO_RIGHT.
            return addFuzzySearchRoots(trees, fuzzySearchRootList, childInfo, direct.equals(SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT) ? "right_oid" : "left_oid");
        }
        // In the normal case, roots are returned with their subtrees, and childless roots are
        // dropped when a leaf condition was given.
        return buildTreeList(rootList, map, depthMap, selfRelTreeReq, direct, childInfo, childrenStart, childrenSize, removeNonChildRoot, rootOnly);
    }

    /**
     * Turns each root row into a node and builds its subtree. The node is kept unless
     * removeNonChildRoot is set and no children were attached. With rootOnly, the depth is capped
     * at 2, or lower if fewer levels were requested, and the built children are cleared
     * afterwards; they only decide whether the root stays. Example: recursiveLevel 5 with rootOnly
     * builds two levels, then returns the root with an empty children list.
     */
    private List<SelfRelTreeNode> buildTreeList(List<Map<String, Object>> rootList, Map<String, List<Map<String,Object>>> map, Map<Integer, List<String>> depthMap, SelfRelTreeReq selfRelTreeReq, SelfRelTreeReq.RecursiveDirection direct, Boolean childInfo, Integer childrenStart, Integer childrenSize, Boolean removeNonChildRoot, boolean rootOnly) {
        List<SelfRelTreeNode> trees = new ArrayList<>();
        // 构建子关系树
        for (Map root : rootList) {
            SelfRelTreeNode rootNode = new SelfRelTreeNode();
            // The TreeMap sorts the row's keys, so node attributes come out in key order.
            rootNode.setRelRight(new TreeMap<>(root));
            buildTree(rootNode, map, depthMap, rootOnly ? (2 <= selfRelTreeReq.getRecursiveLevel() ? 2 : selfRelTreeReq.getRecursiveLevel()) : selfRelTreeReq.getRecursiveLevel(), 1, direct, childInfo, childrenStart, childrenSize);
            if(!removeNonChildRoot) {
                if (rootOnly) {
                    rootNode.setChildren(new ArrayList<>());
                }
                trees.add(rootNode);
                continue;
            }
            // A null or empty children list at the first level counts as childless, so that root
            // is dropped.
            if(rootNode.getChildren() != null && rootNode.getChildren().size() > 0) {
                if (rootOnly) {
                    rootNode.setChildren(new ArrayList<>());
                }
                trees.add(rootNode);
            }
        }
        return trees;
    }



    /**
     * Attaches to rootNode the relation rows that hang under its own oid and were found at depth
     * curLevel, pages them, and recurses one level down. Levels up to maxLevel get their children
     * attached. Level maxLevel+1 is still computed so that childrenCount can be set, and deeper
     * calls return at once. Example: maxLevel 2 attaches children at levels 1 and 2 and only sets
     * counts at level 3.
     */
    private void buildTree(SelfRelTreeNode rootNode,
                           Map<String, List<Map<String,Object>>> map,
                           Map<Integer, List<String>> depthMap,
                           int maxLevel, int curLevel,
                           SelfRelTreeReq.RecursiveDirection direction, Boolean childInfo,
                           Integer childrenStart, Integer childrenSize) {
        // 判断是否超过最大递归深度
        if (curLevel > maxLevel + 1) {
            return;
        }

        List<Map<String, Object>> childrenObjList = new ArrayList<>();
        // A relation stays under this node only if the CTE reached it at this level.
        List<String> childrenOidList = depthMap.get(curLevel);
        if (childrenOidList != null && !childrenOidList.isEmpty()) {
            // getOrDefault returns the list stored in map itself, so the removeIf below filters
            // that stored list in place; a later node with the same oid sees the already filtered
            // rows.
            childrenObjList = map.getOrDefault(rootNode.getRelRight().get(direction == SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT ? "right_oid" : "left_oid").toString(), new ArrayList<>());
            childrenObjList.removeIf(obj -> !childrenOidList.contains(obj.get("relation_oid")));
        }

        // 此处map为了防止没有查到子节点，getOrDefault(obj, new ArrayList<>())
        List<SelfRelTreeNode> children = childrenObjList.stream().map(relRight -> {
            SelfRelTreeNode node = new SelfRelTreeNode();
            node.setRelRight(new TreeMap<>(relRight));
            return node;
        }).collect(Collectors.toList());
        // Paging applies per parent, so each node shows at most childrenSize children, starting at
        // childrenStart.
        List<SelfRelTreeNode> limitedChildren = getLimitedChildren(children, childrenStart, childrenSize);
        // 当递归达到最后一层，只保留根对象，不保留子对象（最后一层的child为null）
        if (curLevel <= maxLevel) {
            // An empty page is stored as null rather than as an empty list.
            rootNode.setChildren(limitedChildren.size()>0?limitedChildren:null);
        }

        // The count is the size after paging, not the total number of children.
        if(childInfo) {
            rootNode.setChildrenCount(limitedChildren.size());
        }
        // 递归构建子节点
        for (SelfRelTreeNode child : limitedChildren) {
            buildTree(child, map, depthMap, maxLevel, curLevel + 1, direction, childInfo, childrenStart, childrenSize);
        }
    }

    /**
     * Appends a childless node for each keyword-matched root whose primaryKey value is not already
     * the key of a node in trees, and returns the same list it was given, now extended. Roots that
     * are already present keep their subtree. Example: trees with right_oid A and B plus keyword
     * roots B and C add only C.
     */
    public List<SelfRelTreeNode> addFuzzySearchRoots(List<SelfRelTreeNode> trees, List<Map<String, Object>> fuzzySearchRootList, Boolean childInfo, String primaryKey) {
        List<String> oidList = new ArrayList<>();
        for(SelfRelTreeNode each : trees){
            if(each.getRelRight().get(primaryKey) == null){
                continue;
            }
            oidList.add(each.getRelRight().get(primaryKey).toString());
        }
        for(Map fuzzySearchRoot : fuzzySearchRootList){
            if(oidList.contains(fuzzySearchRoot.get(primaryKey))){
                continue;
            }
            SelfRelTreeNode rootNode = new SelfRelTreeNode();
            rootNode.setRelRight(new TreeMap<>(fuzzySearchRoot));
            if(childInfo) {
                rootNode.setChildrenCount(0);
            }
            trees.add(rootNode);
        }
        return trees;
    }

    /**
     * Example: with 5 children, start 2 and size 2 give indexes 2 and 3; start 5 gives an empty
     * list through subList(5, 5); a null size keeps every child from start onward. The result is a
     * subList view backed by children, not a copy.
     */
    public List<SelfRelTreeNode> getLimitedChildren(List<SelfRelTreeNode> children, Integer childrenStart, Integer childrenSize) {
        int limit;
        if (childrenSize == null || childrenSize >= children.size()) {
            limit = children.size();
        } else {
            limit = childrenSize;
        }
        int offset;
        if (childrenStart == null) {
            offset = 0;
        } else {
            offset = childrenStart;
        }
        if(limit==0 || offset > children.size()) {
            return new ArrayList<>();
        } else {
            return children.subList(offset, Math.min(offset + limit, children.size()));
        }
    }

    /**
     * Builds the select list of the CTE's final query. Permitted relation attributes become
     * "relation_<name>" and permitted child-class attributes become "<prefix>_<name>", with Json
     * and GUID values cast to varchar. Example: relation attribute oid and child attribute name
     * under LEFT_TO_RIGHT give ' relationclass.plt_oid as "relation_oid", entityclass.plt_name as
     * "right_name"'. The trailing comma is removed, and an empty result skips the CTE.
     */
    private String getRelRightClause(MetaClassBO rel, MetaClassBO entity, SelfRelTreeReq.RecursiveDirection direction) {
        StringBuilder sb = new StringBuilder();
        List<MetaAttributeBO> attributes = rel.getAttributes();
        attributes = attributes.stream().filter(attr -> ruleDao.canDoClassAttr(environmentBuilder.buildEnvironment(), rel.getClassName(), attr.getAttributeName(), "CommonOpAuth")).collect(Collectors.toList());
        for (MetaAttributeBO attr : attributes) {
            if(!AttributeValueType.Json.toString().equals(attr.getValueType()) && !AttributeValueType.GUID.toString().equals(attr.getValueType())) {
                sb.append(String.format(" relationclass.plt_%s as \"relation_%s\",", attr.getAttributeName(), attr.getAttributeName()));
            }else {
                sb.append(String.format(" cast(relationclass.plt_%s as varchar) as \"relation_%s\",", attr.getAttributeName(), attr.getAttributeName()));
            }
        }
        String prefix = getPrefix(direction);
        List<MetaAttributeBO> entityAttributes = entity.getAttributes();
        entityAttributes = entityAttributes.stream().filter(attr -> ruleDao.canDoClassAttr(environmentBuilder.buildEnvironment(), entity.getClassName(), attr.getAttributeName(), "CommonOpAuth")).collect(Collectors.toList());
        for (MetaAttributeBO attr : entityAttributes) {
            if(!AttributeValueType.Json.toString().equals(attr.getValueType()) && !AttributeValueType.GUID.toString().equals(attr.getValueType())) {
                sb.append(String.format(" entityclass.plt_%s as \"%s_%s\",", attr.getAttributeName(), prefix, attr.getAttributeName()));
            }else {
                sb.append(String.format(" cast(entityclass.plt_%s as varchar) as \"%s_%s\",", attr.getAttributeName(), prefix, attr.getAttributeName()));
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Root columns are read from the root side's table alias but named with getPrefix, the child
     * side's prefix. A root row and a child row therefore expose their own oid under the same key,
     * right_oid for LEFT_TO_RIGHT. Example: "leftclass.plt_oid as "right_oid"".
     */
    private String getRootSelectClause(MetaClassBO rootClass, SelfRelTreeReq.RecursiveDirection direct) {
        StringBuilder sb = new StringBuilder();
        // 只获取有权限的属性
        List<MetaAttributeBO> attributes = rootClass.getAttributes();
        attributes = attributes.stream().filter(attr -> ruleDao.canDoClassAttr(environmentBuilder.buildEnvironment(), rootClass.getClassName(), attr.getAttributeName(), "CommonOpAuth")).collect(Collectors.toList());
        for (MetaAttributeBO attr : attributes) {
            if(!AttributeValueType.Json.toString().equals(attr.getValueType()) && !AttributeValueType.GUID.toString().equals(attr.getValueType())) {
                sb.append(String.format(" %s.plt_%s as \"%s_%s\",", direct.equals(SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT) ? "leftclass" : "rightclass", attr.getAttributeName(), getPrefix(direct), attr.getAttributeName()));
            }else {
                sb.append(String.format(" cast(%s.plt_%s as varchar) as \"%s_%s\",", direct.equals(SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT) ? "leftclass" : "rightclass", attr.getAttributeName(), getPrefix(direct), attr.getAttributeName()));
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * relPrefixClause selects from the relationclass alias inside the recursive parts, and
     * relPureClause selects the same columns by bare name from the CTE outputs. Example: attribute
     * name gives " relationclass.plt_name" and " plt_name". Both clauses are empty when no
     * relation attribute is permitted.
     */
    private Map<String, String> getRelationClassSelectClause(MetaRelationBO metaRelationBO) {
        Map<String, String> res = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        StringBuilder sbWithPrefix = new StringBuilder();
        List<MetaAttributeBO> attributes = metaRelationBO.getAttributes();
        attributes = attributes.stream().filter(attr -> ruleDao.canDoClassAttr(environmentBuilder.buildEnvironment(), metaRelationBO.getClassName(), attr.getAttributeName(), "CommonOpAuth")).collect(Collectors.toList());
        for (MetaAttributeBO attr : attributes) {
            if(!AttributeValueType.Json.toString().equals(attr.getValueType()) && !AttributeValueType.GUID.toString().equals(attr.getValueType())) {
                sbWithPrefix.append(String.format(" relationclass.plt_%s,", attr.getAttributeName()));
                sb.append(String.format(" plt_%s,", attr.getAttributeName()));
            }else {
                sbWithPrefix.append(String.format(" cast(relationclass.plt_%s as varchar),", attr.getAttributeName()));
                sb.append(String.format(" cast(plt_%s as varchar),", attr.getAttributeName()));
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        if (sbWithPrefix.length() > 0) {
            sbWithPrefix.deleteCharAt(sbWithPrefix.length() - 1);
        }
        res.put("relPrefixClause", sbWithPrefix.toString());
        res.put("relPureClause", sb.toString());

        return res;
    }

    /**
     * Prefix of the child side; it names the entity columns and also the root columns, so both
     * share their keys.
     */
    private String getPrefix(SelfRelTreeReq.RecursiveDirection direction) {
        return direction == SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT ? "right" : "left";
    }

    private String getRootSql(SelfRelTreeReq.RecursiveDirection direct) {
        if(direct.equals(SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT)) {
            return getRootLeftToRightSql();
        }
        return getRootRightToLeftSql();
    }
    private String getRootLeftToRightSql() {
        return  "select distinct :relRootSelectClause "
                + "                 from :leftTable leftclass "
                + "               where 1=1 :rootCondition" ;
    }
    /**
     * Derives the right-to-left template by replacing every "left" with "right", which turns both
     * the :leftTable placeholder and the leftclass alias into their right-side forms.
     */
    private String getRootRightToLeftSql() {
        return getRootLeftToRightSql().replaceAll("left", "right");
    }

    private String getCTESql(SelfRelTreeReq.RecursiveDirection direct) {
        if(direct.equals(SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT)) {
            return getCTELeftToRightSql();
        }
        return getCTERightToLeftSql();
    }


    /**
     * leftclass/relationclass/rightclass类中分别得有：plt_oid、plt_leftoid、plt_rightoid
     */
    private String getCTELeftToRightSql() {
        // filtered_rels starts from the leaves: relations reached from the roots through the
        // recursive rels whose right end matches leafCondition. Its recursive part walks back up
        // by adding rels rows whose right end is the left end of a row already present, collecting
        // the relations on paths from a root to a matching leaf. childrenCondition filters each
        // level of rels, while rootCondition filters only the first. The final select joins the
        // result to the child table as entityclass and appends the children order.
        return "with recursive filtered_rels as (\n"+
                "\t\t\tselect distinct _recursive_depth, :relPureClause from(\n"+
                "\t\t\t\twith recursive rels as(\n"+
                "\t\t\t\t\t(select 1 as _recursive_depth, :relPrefixClause\n"+
                "\t\t\t\t\tfrom :leftTable leftclass, :relationTable relationclass, :rightTable rightclass\n"+
                "\t\t\t\t\twhere leftclass.plt_oid = relationclass.plt_leftoid and relationclass.plt_rightoid = rightclass.plt_oid and 1=1" +
                "    :childrenCondition" +
                "  :rootCondition )\n"+
                "\n" +
                "\t\t\t\t\tunion all\n"+
                "\n" +
                "\t\t\t\t\tselect _recursive_depth+1 as _recursive_depth, :relPrefixClause\n"+
                "\t\t\t\t\tfrom :leftTable leftclass, rels, :relationTable relationclass, :rightTable rightclass\n"+
                "\t\t\t\t\twhere _recursive_depth<:recursiveLevel and rels.plt_rightoid = relationclass.plt_leftoid and leftclass.plt_oid = relationclass.plt_leftoid and rightclass.plt_oid = relationclass.plt_rightoid and 1=1" +
                "\t\t\t\t\t:childrenCondition\n"+
                "\t\t\t\t) select relationclass._recursive_depth, :relPrefixClause from rels relationclass, :rightTable rightclass where relationclass.plt_rightoid = rightclass.plt_oid and 1=1" +
                "   :leafCondition  \n"+
                "\t\t\t) leaves\n"+
                "\n" +
                "\t\t\tunion\n"+
                "\n" +
                "\t\t\tselect distinct _recursive_depth, :relPureClause from(\n"+
                "\t\t\twith recursive rels as(\n"+
                "\t\t\t\t\t(select 1 as _recursive_depth, :relPrefixClause\n"+
                "\t\t\t\t\tfrom :leftTable leftclass, :relationTable relationclass, :rightTable rightclass\n"+
                "\t\t\t\t\twhere leftclass.plt_oid = relationclass.plt_leftoid and relationclass.plt_rightoid = rightclass.plt_oid and 1=1" +
                "   :childrenCondition" +
                "  :rootCondition )\n"+
                "\n" +
                "\t\t\t\t\tunion all\n"+
                "\n" +
                "\t\t\t\t\tselect _recursive_depth+1 as _recursive_depth, :relPrefixClause\n"+
                "\t\t\t\t\tfrom :leftTable leftclass, rels, :relationTable relationclass, :rightTable rightclass\n"+
                "\t\t\t\t\twhere _recursive_depth<:recursiveLevel and rels.plt_rightoid = relationclass.plt_leftoid and leftclass.plt_oid = relationclass.plt_leftoid and rightclass.plt_oid = relationclass.plt_rightoid and 1=1\n" +
                "\t\t\t\t\t:childrenCondition"+
                "\t\t\t)select relationclass._recursive_depth, :relPrefixClause\n"+
                "\t\t\t from filtered_rels , rels relationclass\n"+
                "\t\t\t where filtered_rels.plt_leftoid = relationclass.plt_rightoid) r\n"+
                "\t\t) select _recursive_depth, :relRightSelectClause from filtered_rels relationclass, :rightTable entityclass where relationclass.plt_rightoid = entityclass.plt_oid\n" +
                " :childOrderClause";
    }
    /**
     * Swaps every "left" and "right" substring through a temporary marker, so the second
     * replacement does not undo the first; table placeholders, aliases and the leftoid/rightoid
     * columns are all swapped.
     */
    private String getCTERightToLeftSql() {
        return getCTELeftToRightSql().replaceAll("left", "#####").replaceAll("right", "left").replaceAll("#####", "right");
    }

    /**
     * The checks are plain substring tests on alias names. Example: under LEFT_TO_RIGHT, a
     * rootCondition of "and relationclass.plt_a=1" is rejected because the root query has only
     * leftclass, while a leafCondition may use rightclass and relationclass. A "nativequery:"
     * prefix is refused in all three conditions.
     */
    private void validateCondition(SelfRelTreeReq.RecursiveDirection direct, String rootCondition, String leafCondition, String childrenCondition) {
        if(leafCondition != null && !leafCondition.isEmpty()) {
            Matcher mtchLimit = Pattern.compile("(limit|LIMIT)\\s+[0-9]\\d*").matcher(leafCondition);
            if(mtchLimit.find() || Pattern.compile("(offset|OFFSET)\\s+[0-9]\\d*").matcher(leafCondition).find() || Pattern.compile("(order\\s+by |ORDER\\s+BY )").matcher(leafCondition).find()) {
                throw new PlatformException("leafCondition查询条件错误：不支持limit、offset、order by等语句");
            }
            if(SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT.equals(direct) && leafCondition.contains("leftclass.")) {
                throw new PlatformException("leafCondition查询条件错误：只支持右类、关联类查询(LEFT_TO_RIGHT)");
            }
            if(SelfRelTreeReq.RecursiveDirection.RIGHT_TO_LEFT.equals(direct) && leafCondition.contains("rightclass.")) {
                throw new PlatformException("leafCondition查询条件错误：只支持左类、关联类查询(RIGHT_TO_LEFT)");
            }
            if (leafCondition.trim().startsWith("nativequery:")) {
                throw new PlatformException("当前接口不支持原生查询");
            }
        }
        if(rootCondition != null && !rootCondition.isEmpty()) {
            if(SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT.equals(direct)) {
                if(rootCondition.contains("rightclass.") || rootCondition.contains("relationclass.")) {
                    throw new PlatformException("rootCondition查询条件错误：只支持左类查询(LEFT_TO_RIGHT)");
                }
            }else {
                if(rootCondition.contains("leftclass.") || rootCondition.contains("relationclass.")) {
                    throw new PlatformException("rootCondition查询条件错误：只支持右类查询(RIGHT_TO_LEFT)");
                }
            }

            if (rootCondition.trim().startsWith("nativequery:")) {
                throw new PlatformException("当前接口不支持原生查询");
            }
        }
        if(childrenCondition != null && !childrenCondition.isEmpty()) {
            if (childrenCondition.trim().startsWith("nativequery:")) {
                throw new PlatformException("当前接口不支持原生查询");
            }
        }
    }

    /**
     * Rewrites aliases to entityclass because the CTE's final select names the child table that
     * way; relationclass references still work there, since filtered_rels carries that alias.
     */
    private String validateChildOrderCondition(SelfRelTreeReq.RecursiveDirection direct, String childOrderCondition) {
        if(SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT.equals(direct) && childOrderCondition.contains("leftclass.")) {
            throw new PlatformException("childrenCondition查询条件错误：order by语句只支持右类、关联类查询(LEFT_TO_RIGHT)");
        }
        if(SelfRelTreeReq.RecursiveDirection.RIGHT_TO_LEFT.equals(direct) && childOrderCondition.contains("rightclass.")) {
            throw new PlatformException("childrenCondition查询条件错误：order by语句只支持左类、关联类查询(RIGHT_TO_LEFT)");
        }
        return childOrderCondition.replaceAll("leftclass\\.", "entityclass.").replaceAll("rightclass\\.", "entityclass.");
    }

    /**
     * True only when a search object, at least one attribute and a non-empty keyword are all
     * given; otherwise the callers treat the search as absent.
     */
    public boolean checkFuzzySearch(FuzzySearch fuzzySearch){
        if (fuzzySearch == null) {
            return false;
        }
        //如果传入的属性列表为空则不过滤
        if (fuzzySearch.getAttributes() == null || fuzzySearch.getAttributes().isEmpty()) {
            return false;
        }
        //如果没有关键字则不过滤
        if (fuzzySearch.getKeyword() == null || fuzzySearch.getKeyword().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Splits attribute names by their left_, right_ and relation_ prefixes, checks each against
     * its class, and builds two OR-joined LIKE clauses: the leaf clause covers the child side and
     * the relation, and the root clause covers the root side. Example: LEFT_TO_RIGHT with keyword
     * ab and attributes right_name and left_code gives the leaf clause " and (
     * cast(rightclass.plt_name as varchar) like '%ab%' )" and the root clause " and (
     * cast(leftclass.plt_code as varchar) like '%ab%' )".
     */
    private Map<String, String> handleFuzzySearch(FuzzySearch fuzzySearch, SelfRelTreeReq.RecursiveDirection direct, MetaClassBO leftClass, MetaClassBO rightClass, MetaRelationBO relationClass) {
        if(!checkFuzzySearch(fuzzySearch)){
            return null;
        }
        // 转义单引号，避免关键字破坏SQL字符串字面量
        String keyword = fuzzySearch.getKeyword().replace("'", "''");
        Map<String, List<String>> attrMap = convertAttrNames(fuzzySearch.getAttributes());
        List<String> leftAttrs = attrMap.get("left");
        List<String> rightAttrs = attrMap.get("right");
        List<String> relationAttrs = attrMap.get("relation");
        // Names with only a root_ or leaf_ prefix, or with no known prefix, leave all three lists
        // empty and raise this error.
        if(leftAttrs.isEmpty() && rightAttrs.isEmpty() && relationAttrs.isEmpty()){
            throw new PlatformException("fuzzySearch传入属性中没有左、右、关联类属性，请检查属性名前缀");
        }
        checkAttrInClass(leftClass, leftAttrs);
        checkAttrInClass(rightClass, rightAttrs);
        checkAttrInClass(relationClass, relationAttrs);
        String rootSql = "";
        String leafSql = "";
        if (SelfRelTreeReq.RecursiveDirection.LEFT_TO_RIGHT.equals(direct)) {
            // 右类属性和关联类属性组合进leafSql中
            StringBuilder sql = new StringBuilder();
            sql.append(" and (");
            for (String each : rightAttrs) {
                sql.append(" cast(rightclass.plt_" + each + " as varchar) like '%"+keyword+"%' or");
            }
            for (String each : relationAttrs) {
                sql.append(" cast(relationclass.plt_" + each + " as varchar) like '%"+keyword+"%' or");
            }
            // Deleting two characters removes the trailing "or" and leaves its space before the
            // closing parenthesis.
            if(sql.length() > " and (".length()) {
                sql.deleteCharAt(sql.length() - 1);
                sql.deleteCharAt(sql.length() - 1);
                sql.append(")");
                leafSql = sql.toString();
            }
            // 左类属性组合进rootSql中
            rootSql = sqlStitching(leftAttrs, keyword, "leftclass.plt_");
        } else {
            // 左类属性和关联类属性组合进leafSql中
            StringBuilder sql = new StringBuilder();
            sql.append(" and (");
            for (String each : leftAttrs) {
                sql.append(" cast(leftclass.plt_" + each + " as varchar) like '%"+keyword+"%' or");
            }
            for (String each : relationAttrs) {
                sql.append(" cast(relationclass.plt_" + each + " as varchar) like '%"+keyword+"%' or");
            }
            if(sql.length() > " and (".length()) {
                sql.deleteCharAt(sql.length() - 1);
                sql.deleteCharAt(sql.length() - 1);
                sql.append(")");
                leafSql = sql.toString();
            }
            // 右类属性组合进rootSql中
            rootSql = sqlStitching(rightAttrs, keyword, "rightclass.plt_");
        }
        if(rootSql.isEmpty() && leafSql.isEmpty()) {
            return null;
        }
        Map<String, String> res = new HashMap<>();
        res.put("root", rootSql);
        res.put("leaf", leafSql);
        return res;
    }

    /**
     * Single-class variant: the root_ and leaf_ prefixes decide whether a name filters roots or
     * descendants, and both clauses read columns through the alias obj. External item classes use
     * the quoted attribute name as the column, while other classes use plt_ plus the name.
     * Example: keyword ab and attribute leaf_title on a non-external class give the leaf clause "
     * and ( cast(obj.plt_title as varchar) like '%ab%' )" and an empty root clause.
     */
    public Map<String, String> handleFuzzySearch(FuzzySearch fuzzySearch, MetaClassBO entityClass) {
        if(!checkFuzzySearch(fuzzySearch)){
            return null;
        }
        // 转义单引号，避免关键字破坏SQL字符串字面量
        String keyword = fuzzySearch.getKeyword().replace("'", "''");
        boolean isExternal = ClassCategory.ExternalItemClass.equals(entityClass.getClassCategory());
        Map<String, List<String>> attrMap = convertAttrNames(fuzzySearch.getAttributes());
        List<String> rootAttrs = attrMap.get("root");
        List<String> leafAttrs = attrMap.get("leaf");
        if(rootAttrs.isEmpty() && leafAttrs.isEmpty()) {
            throw new PlatformException("fuzzySearch传入属性中没有根节点/子孙节点前缀，请检查属性名前缀");
        }
        checkAttrInClass(entityClass, rootAttrs);
        checkAttrInClass(entityClass, leafAttrs);
        String prefix = isExternal ? "obj.\"" : "obj.plt_";
        String suffix = isExternal ? "\"" : "";
        String rootSql = sqlStitching(rootAttrs, keyword, prefix, suffix);
        String leafSql = sqlStitching(leafAttrs, keyword, prefix, suffix);
        if(rootSql.isEmpty() && leafSql.isEmpty()) {
            return null;
        }
        Map<String, String> res = new HashMap<>();
        res.put("root", rootSql);
        res.put("leaf", leafSql);
        return res;
    }

    private String sqlStitching(List<String> attrNames, String keyword, String prefix) {
        return sqlStitching(attrNames, keyword, prefix, "");
    }

    /**
     * Returns an empty string when there are no names; otherwise returns " and (" followed by one
     * LIKE per name joined by or, with the keyword wrapped in % on both sides for a contains
     * match.
     */
    private String sqlStitching(List<String> attrNames, String keyword, String prefix, String suffix) {
        if(attrNames == null || attrNames.isEmpty()) {
            return "";
        }
        StringBuilder sql = new StringBuilder();
        sql.append(" and (");
        for(String each : attrNames){
            sql.append(" cast(" + prefix + each + suffix + " as varchar) like '%"+keyword+"%' or");
        }
        if(sql.length() > " and (".length()) {
            sql.deleteCharAt(sql.length() - 1);
            sql.deleteCharAt(sql.length() - 1);
        }
        sql.append(")");
        return sql.toString();
    }

    /**
     * Prefix-free names are compared case-sensitively against the class's attribute names; a class
     * with no attribute list rejects every name.
     */
    private void checkAttrInClass(MetaClassBO metaClassBO, List<String> attrNames) {
        List<String> allAttrNames = getAttrNames(metaClassBO);
        for(String each : attrNames){
            if(!allAttrNames.contains(each)){
                throw new PlatformException(String.format("fuzzySearch中传入的属性%s在类%s中不存在", each, metaClassBO.getClassName()));
            }
        }
    }

    private List<String> getAttrNames(MetaClassBO metaClassBO){
        List<String> res = new ArrayList<>();
        if(metaClassBO.getAttributes() == null) {
            return res;
        }
        for(MetaAttributeBO each : metaClassBO.getAttributes()){
            res.add(each.getAttributeName());
        }
        return res;
    }

    /**
     * Sorts names into buckets by prefix and strips the prefix. The first match in the order
     * left_, right_, relation_, root_, leaf_ wins, and names with none of these prefixes are
     * dropped. All five buckets exist even when empty, so the callers read them without null
     * checks. Example: ["left_code", "leaf_title", "name"] gives left [code] and leaf [title].
     */
    private Map<String, List<String>> convertAttrNames(List<String> attributes){
        Map<String, List<String>> res = new HashMap<>();
        res.put("left", new ArrayList<>());
        res.put("right", new ArrayList<>());
        res.put("relation", new ArrayList<>());
        res.put("root", new ArrayList<>());
        res.put("leaf", new ArrayList<>());
        for(String each : attributes){
            if(each.startsWith("left_")){
                res.get("left").add(each.substring("left_".length()));
                continue;
            }
            if(each.startsWith("right_")){
                res.get("right").add(each.substring("right_".length()));
                continue;
            }
            if(each.startsWith("relation_")){
                res.get("relation").add(each.substring("relation_".length()));
                continue;
            }
            if(each.startsWith("root_")){
                res.get("root").add(each.substring("root_".length()));
                continue;
            }
            if(each.startsWith("leaf_")){
                res.get("leaf").add(each.substring("leaf_".length()));
            }
        }
        return res;
    }
}
