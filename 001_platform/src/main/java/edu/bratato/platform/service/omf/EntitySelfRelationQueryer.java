/*
 * Answers tree-shaped queries over a class whose rows point at other rows of the same table
 * through a foreign-key attribute, returning root nodes with nested children or just a root count.
 * querySelfRelationTree checks the class, the foreign key, query rights and the table, then
 * normalizes the root, leaf and children conditions, lifts paging and ordering out of the children
 * condition, and reads the root rows with paging. A recursive SQL query then gathers every row on
 * a path from a root down to a row matching the leaf condition. Those rows are grouped by parent
 * key and by depth, and buildTreeList and buildTree attach them under the roots. Platform-managed
 * tables use plt_-prefixed columns with plt_oid as key, external tables use quoted raw column
 * names and a primary key from metadata or schema, and fuzzy search adds extra root and leaf
 * fragments.
 */
package edu.bratato.platform.service.omf;

import edu.bratato.platform.dao.dwf3s.DataSourceUtils;
import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.plugins.datatype.DataModelPluginManager;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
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
 * Holds only injected collaborators; all per-query state lives in locals passed down to the tree
 * builders.
 */
@Service
public class EntitySelfRelationQueryer {

    /**
     * Runs native SQL for platform-managed tables; external tables are read through
     * objectAccessService.getExtObjsBySql instead.
     */
    @PersistenceContext
    EntityManager em;

    @Autowired
    MetaModelService metaModelService;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    @Autowired
    RuleDao ruleDao;

    @Autowired
    ObjectAccessService objectAccessService;

    @Autowired
    DataModelPluginManager dataModelPluginManager;

    /**
     * Supplies the fuzzy-search fragments, the per-parent child paging and the merging of
     * fuzzy-search roots into finished trees.
     */
    @Autowired
    SelfRelationQueryer selfRelationQueryer;

    /**
     * Counts matching roots by cloning the request, so the caller's paging is untouched, and
     * clearing page size and start index so every root is read. The full query then runs with
     * rootOnly set and no child info or default ordering. With rootOnly the recursive query runs
     * only when a leaf condition or fuzzy search is present, and roots without matching
     * descendants are then left out of the count.
     */
    public Integer querySelfRelationTreeCount(String className, String foreignKey, SelfRelTreeReq selfRelTreeReq) {
        SelfRelTreeReq fullDataQueryReq = selfRelTreeReq.clone();
        fullDataQueryReq.setPageSize(null);
        fullDataQueryReq.setStartIndex(null);
        return querySelfRelationTree(className, foreignKey, fullDataQueryReq, false, false, true).size();
    }

    /**
     * Default entry point: newest-first ordering when no order is given, and full trees rather
     * than bare roots.
     */
    public List<SelfRelTreeNode> querySelfRelationTree(String className, String foreignKey, SelfRelTreeReq selfRelTreeReq, Boolean childInfo) {
        return querySelfRelationTree(className, foreignKey, selfRelTreeReq, childInfo, true, false);
    }

    /**
     * Each returned root holds its column-alias to value map in relRight and its nested nodes in
     * children, and recursiveLevel in the request sets how many levels are attached below the
     * roots. Throws PlatformException when the class lacks the foreign key, the user lacks query
     * rights, or an external class has no resolvable primary key.
     */
    public List<SelfRelTreeNode> querySelfRelationTree(String className, String foreignKey, SelfRelTreeReq selfRelTreeReq, Boolean childInfo, boolean defaultOrderBy, boolean rootOnly) {
        Environment env = environmentBuilder.buildEnvironment();
        MetaClassBO metaClassBO = objectAccessService.checkClassExists(className);
        checkForeignKeyExists(metaClassBO, foreignKey);
        // Query rights are checked on the class-level "CommonOpAuth" item; per-attribute rights
        // are applied later, when select clauses are built.
        if (!ruleDao.canDoClassAuthItem(env, metaClassBO.getClassName(), "CommonOpAuth")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的查询权限", metaClassBO.getClassName()));
        }
        String tableName = ModelerConvertor.classNameToTableName(metaClassBO);
        objectAccessService.checkTableExists(className, tableName);

        // Platform-managed tables store each attribute in a plt_-prefixed column with plt_oid as
        // key; these defaults are replaced below for external classes.
        boolean isExternal = ClassCategory.ExternalItemClass.equals(metaClassBO.getClassCategory());
        String objPrimaryKey = "plt_oid";
        String objForeignKey = "plt_" + foreignKey;

        if (isExternal) {
            // The primary key comes from class metadata first and falls back to the external table
            // schema only when metadata has none; the foreign-key column keeps the attribute name
            // unchanged.
            objPrimaryKey = metaClassBO.getPrimaryKey() == null ? DataSourceUtils.getPrimaryKeyName(metaModelService.getExtTableSchema(metaClassBO.getDataSourceOid(), tableName)) : metaClassBO.getPrimaryKey();
            if (objPrimaryKey == null) {
                throw new PlatformException(String.format("类%s没有指定主键，无法进行自关联查询", metaClassBO.getClassName()));
            }
            objForeignKey = foreignKey;
        }

        // External conditions are used verbatim, with null turned into an empty string; platform
        // conditions go through convertCondition, so " and obj.name='a'" reaches SQL as " and
        // obj.plt_name='a' ".
        String rootCondition = isExternal ? (selfRelTreeReq.getRootCondition() == null ? "" : selfRelTreeReq.getRootCondition()) : convertCondition(selfRelTreeReq.getRootCondition());
        String leafCondition = isExternal ? (selfRelTreeReq.getLeafCondition() == null ? "" : selfRelTreeReq.getLeafCondition()) : convertCondition(selfRelTreeReq.getLeafCondition());
        String childrenCondition = isExternal ? (selfRelTreeReq.getChildrenCondition() == null ? "" : selfRelTreeReq.getChildrenCondition()) : convertCondition(selfRelTreeReq.getChildrenCondition());

        // 受保护的查询
        validateCondition(rootCondition, leafCondition, childrenCondition);

        //取出结果是否需要去除无子节点的根节点，当有叶子条件或模糊查询的时候为true
        boolean removeNonChildRoot = !leafCondition.replaceAll(" ", "").isEmpty();

        // 使用公共方法处理模糊查询
        Map<String, String> fuzzySearchCondition = selfRelationQueryer.handleFuzzySearch(selfRelTreeReq.getFuzzySearch(), metaClassBO);
        // The fuzzy leaf fragment narrows the leaf filter, and any fuzzy search makes roots
        // without matching descendants drop out, just as a non-blank leaf condition does.
        if (fuzzySearchCondition != null) {
            leafCondition = leafCondition + " " + fuzzySearchCondition.get("leaf");
            removeNonChildRoot = true;
        }

        // 上下文条件中的limit、offset
        // 子节点查询分页，先设置默认值，如果childrenCondition中有，则覆盖
        Integer childrenSize = (Integer) objectAccessService.getSampleReq(null, null, null, null, defaultOrderBy).get("rowsNumber");
        // Stays null unless the children condition carries an offset.
        Integer childrenStart = null;

        // 取出childrenCondition中的limit、offset
        Matcher mtchLimit = Pattern.compile("(limit|LIMIT)\\s+[0-9]\\d*").matcher(childrenCondition.replaceAll(" + ", " "));
        if (mtchLimit.find()) {
            childrenSize = Integer.valueOf(mtchLimit.group(0).split(" ")[1]);
            childrenCondition = childrenCondition.replaceAll("(limit|LIMIT)\\s+[0-9]\\d*", "");
        }

        // An offset is handled the same way and becomes the start index passed to
        // getLimitedChildren for every parent, e.g. "offset 5" gives childrenStart 5.
        Matcher mtchOffset = Pattern.compile("(offset|OFFSET)\\s+[0-9]\\d*").matcher(childrenCondition.replaceAll(" + ", " "));
        if (mtchOffset.find()) {
            childrenStart = Integer.valueOf(mtchOffset.group(0).split(" ")[1]);
            childrenCondition = childrenCondition.replaceAll("(offset|OFFSET)\\s+[0-9]\\d*", "");
        }

        // 取出childrenCondition中的order by
        String childOrderCondition = "";
        // Platform tables get newest-first child ordering by default; external tables get no
        // default order.
        if (!isExternal && defaultOrderBy){
            childOrderCondition = " order by obj.plt_lastmodifytime desc";
        }
        // Everything from "order by" to the end moves into the child order clause, which the
        // recursive query puts after its final select. It therefore sorts all fetched rows, and
        // each parent's child list keeps that order because rows are grouped in arrival order.
        // Limit and offset were already stripped above, so "order by x limit 5" splits cleanly.
        Matcher matcher = Pattern.compile("(order\\s+by |ORDER\\s+BY )").matcher(childrenCondition);
        if (matcher.find()) {
            childOrderCondition = childrenCondition.substring(matcher.start());
            childrenCondition = childrenCondition.substring(0, matcher.start());
        }
        // API参数中的分页
        Map<String, Integer> sampleReq = objectAccessService.getSampleReq(selfRelTreeReq.getStartIndex(), selfRelTreeReq.getPageSize(), null, null, defaultOrderBy);
        Integer rowsNumber = sampleReq.get("rowsNumber");
        Integer startIndex = sampleReq.get("startIndex");

        // 使用公共方法处理limit和offset
        Map<String, String> rootConditionLimitOffsetMap = objectAccessService.handleLimitOffset(rootCondition);
        rootCondition = rootConditionLimitOffsetMap.get("condition");
        String rootConditionLimitOffset = rootConditionLimitOffsetMap.get("strLimitOffset");
        // 有模糊查询，且模糊查询中leaf没有查询条件的时候，需要对root查询一次，查询结果直接作为根节点
        if (fuzzySearchCondition != null
                && (fuzzySearchCondition.get("leaf") == null
                || fuzzySearchCondition.get("leaf").isEmpty()
        )) {
            // With no fuzzy leaf fragment, the fuzzy root fragment is prepended to the root
            // condition and the matching rows come back as childless roots, since empty grouping
            // maps give buildTree nothing to attach and removal of childless roots is off. Root
            // paging is not applied on this path.
            rootCondition = fuzzySearchCondition.get("root") + " " + rootCondition;
            // Newest-first ordering is added only when the condition does not already order.
            if (!isExternal && defaultOrderBy && !objectAccessService.checkOrderByExists(rootCondition)) {
                rootCondition += " order by obj.plt_lastModifyTime desc";
            }
            List<Map<String, Object>> fuzzySearchRootList = new ArrayList<>();
            String rootSelectClause = getSelectClause(metaClassBO, "obj.", true, objPrimaryKey);
            if (!rootSelectClause.isEmpty()) {
                // Placeholders are filled with replaceAll; Matcher.quoteReplacement keeps any "$"
                // or "\" in a condition from being read as a group reference.
                String fuzzySearchRootSql = "select distinct :rootSelectClause from :tableName obj where 1=1 :rootCondition";
                fuzzySearchRootSql = fuzzySearchRootSql
                        .replaceAll(":rootSelectClause", rootSelectClause)
                        .replaceAll(":tableName", isExternal ? objectAccessService.handleExternalTableName(tableName) : tableName)
                        .replaceAll(":rootCondition", Matcher.quoteReplacement(rootCondition));
                StringBuilder queryBuilder = new StringBuilder(fuzzySearchRootSql);
                // Plugins may rewrite the SQL held in the builder, so the executed text can differ
                // from what is assembled here.
                dataModelPluginManager.beforeQueryExecute(metaClassBO, queryBuilder);
                fuzzySearchRootSql = queryBuilder.toString();

                if (isExternal) {
                    fuzzySearchRootList = objectAccessService.getExtObjsBySql(env, metaClassBO, fuzzySearchRootSql);
                } else {
                    // ALIAS_TO_ENTITY_MAP turns each row into a map from column alias to value,
                    // and getSelectClause sets those aliases to the attribute names.
                    fuzzySearchRootList = em.createNativeQuery(fuzzySearchRootSql).unwrap(SQLQuery.class)
                            .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP)
                            .getResultList();
                }
            }
            //通过root查询结果拼装树和其他信息
            return buildTreeList(isExternal ? objPrimaryKey : "oid", fuzzySearchRootList, new LinkedHashMap<>(), new HashMap<>(), selfRelTreeReq, childInfo, childrenStart, childrenSize, false,rootOnly);

        }

        List<Map<String, Object>> rootList = new ArrayList<>();
        // A page size of zero skips the root query and, further down, the recursive query, leaving
        // rootList empty.
        if (rowsNumber == null || rowsNumber != 0) {
            if (!isExternal && defaultOrderBy && !objectAccessService.checkOrderByExists(rootCondition)) {
                rootCondition += " order by obj.plt_lastModifyTime desc";
            }
            String rootSelectClause = getSelectClause(metaClassBO, "obj.", true, objPrimaryKey);
            if (!rootSelectClause.isEmpty()) {
                String findRootSql = "select distinct :rootSelectClause from :tableName obj where 1=1 :rootCondition";
                findRootSql = findRootSql
                        .replaceAll(":rootSelectClause", rootSelectClause)
                        .replaceAll(":tableName", isExternal ? objectAccessService.handleExternalTableName(tableName) : tableName)
                        .replaceAll(":rootCondition", Matcher.quoteReplacement(rootCondition + rootConditionLimitOffset));
                // The root query is wrapped as select * from (...) subquery before the plugin hook
                // sees it.
                StringBuilder queryBuilder = new StringBuilder("select * from (" + findRootSql + ") subquery");
                dataModelPluginManager.beforeQueryExecute(metaClassBO, queryBuilder);
                findRootSql = queryBuilder.toString();

                if (isExternal) {
                    // With fuzzy search active, roots are read without paging, and the later
                    // removal of childless roots works on that full set.
                    if (fuzzySearchCondition == null) {
                        rootList = objectAccessService.getExtObjsBySql(env, metaClassBO, findRootSql, startIndex, rowsNumber, null);
                    } else {
                        rootList = objectAccessService.getExtObjsBySql(env, metaClassBO, findRootSql);
                    }
                } else {
                    Query query = em.createNativeQuery(findRootSql).unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
                    if (fuzzySearchCondition == null) {
                        // Only positive values are applied; null or zero leaves the query
                        // unbounded or starting at the first row.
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
        }

        // map groups child rows under their parent's key value in arrival order; depthMap lists
        // the distinct keys found at each recursion depth, with roots at depth 1.
        Map<String, List<Map<String, Object>>> map = new LinkedHashMap<>();
        Map<Integer, List<String>> depthMap = new HashMap<>();
        // The recursive query runs when a filter decides which roots survive or when children are
        // to be returned; a bare root listing skips it.
        if ((rowsNumber == null ||rowsNumber > 0) && (removeNonChildRoot || !rootOnly)){
            // recursiveLevel + 2 lets rows reach one depth below the deepest attached level: with
            // recursiveLevel 2, rows go down to depth 4, nodes are attached through depth 3, and
            // depth-3 nodes get child counts from depth-4 rows. External key and foreign-key
            // identifiers are double-quoted so their exact case is kept in SQL.
            String sql = getCTESql()
                    .replaceAll(":tableName", isExternal ? objectAccessService.handleExternalTableName(tableName) : tableName)
                    .replaceAll(":rootCondition", Matcher.quoteReplacement(rootCondition))
                    .replaceAll(":leafCondition", Matcher.quoteReplacement(leafCondition))
                    .replaceAll(":childrenCondition", Matcher.quoteReplacement(childrenCondition))
                    .replaceAll(":relPureClause", getSelectClause(metaClassBO, false, objPrimaryKey))
                    .replaceAll(":relPrefixClause", getSelectClause(metaClassBO, "obj.", false, objPrimaryKey))
                    .replaceAll(":relPrefixFinalClause", getSelectClause(metaClassBO, "obj.", true, objPrimaryKey))
                    .replaceAll(":recursiveLevel", String.valueOf(selfRelTreeReq.getRecursiveLevel() + 2))
                    .replaceAll(":childOrderClause", Matcher.quoteReplacement(childOrderCondition))
                    .replaceAll(":objPrimaryKey", isExternal ? "\"" + objPrimaryKey + "\"" : objPrimaryKey)
                    .replaceAll(":objForeignKey", isExternal ? "\"" + objForeignKey + "\"" : objForeignKey);

            StringBuilder queryBuilder = new StringBuilder(sql);
            dataModelPluginManager.beforeQueryExecute(metaClassBO, queryBuilder);
            sql = queryBuilder.toString();

            List<Map<String, Object>> relObjs;
            if (isExternal) {
                relObjs = objectAccessService.getExtObjsBySql(env, metaClassBO, sql);
            } else {
                relObjs = em.createNativeQuery(sql).unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).getResultList();
            }

            for (Map<String, Object> relObj : relObjs) {
                //记录节点深度，用于分组
                if (relObj.get("_recursive_depth") == null) {
                    continue;
                }
                // The depth is read through its string form so whatever numeric type the driver
                // returns can be parsed.
                Integer depth = Integer.parseInt(String.valueOf(relObj.get("_recursive_depth")));
                String pk = String.valueOf(relObj.get(isExternal ? objPrimaryKey : "oid"));
                if (!depthMap.containsKey(depth)) {
                    depthMap.put(depth, new ArrayList<>());
                }
                // A key is listed once per depth even when several paths reach it.
                if (!depthMap.get(depth).contains(pk)) {
                    depthMap.get(depth).add(pk);
                }
                // Dropping the depth before grouping makes the same row reached at different
                // depths compare equal in the contains check below, and keeps the column out of
                // node data.
                relObj.remove("_recursive_depth");
                // 使用obj里指定的外键字段值作为map的key，value存的是此key对应所有的relRight
                if (relObj.get(foreignKey) == null) {
                    // Rows without a parent value are not grouped as anyone's children.
                    continue;
                }
                String foreignKeyValue = String.valueOf(relObj.get(foreignKey));
                if (!map.containsKey(foreignKeyValue)) {
                    map.put(foreignKeyValue, new ArrayList<>());
                }
                if (!map.get(foreignKeyValue).contains(relObj)) {
                    map.get(foreignKeyValue).add(relObj);
                }
            }
        }

        // 如果模糊查询有根结点限定条件，则将根结点限定条件筛选出的节点加入结果
        if (fuzzySearchCondition != null
                && fuzzySearchCondition.get("root") != null
                && !fuzzySearchCondition.get("root").isEmpty()) {
            // Reached only with a non-empty fuzzy leaf fragment, because the empty case returned
            // earlier. Rows matching the root fragment are read unpaged and merged into the
            // filtered trees by addFuzzySearchRoots. The recursive query has already run, so this
            // prepended root condition affects only this extra query.
            rootCondition = fuzzySearchCondition.get("root") + " " + rootCondition;
            if (!isExternal && defaultOrderBy && !objectAccessService.checkOrderByExists(rootCondition)) {
                rootCondition += " order by obj.plt_lastModifyTime desc";
            }
            List<Map<String, Object>> fuzzySearchRootList = new ArrayList<>();
            String rootSelectClause = getSelectClause(metaClassBO, "obj.", true, objPrimaryKey);
            if (!rootSelectClause.isEmpty()) {
                String fuzzySearchRootSql = "select distinct :rootSelectClause from :tableName obj where 1=1 :rootCondition";
                fuzzySearchRootSql = fuzzySearchRootSql
                        .replaceAll(":rootSelectClause", rootSelectClause)
                        .replaceAll(":tableName", isExternal ? objectAccessService.handleExternalTableName(tableName) : tableName)
                        .replaceAll(":rootCondition", Matcher.quoteReplacement(rootCondition));
                StringBuilder queryBuilder = new StringBuilder(fuzzySearchRootSql);
                dataModelPluginManager.beforeQueryExecute(metaClassBO, queryBuilder);
                fuzzySearchRootSql = queryBuilder.toString();

                if (isExternal) {
                    fuzzySearchRootList = objectAccessService.getExtObjsBySql(env, metaClassBO, fuzzySearchRootSql);
                } else {
                    fuzzySearchRootList = em.createNativeQuery(fuzzySearchRootSql).unwrap(SQLQuery.class)
                            .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP)
                            .getResultList();
                }
            }
            //通过root查询结果拼装树和其他信息
            List<SelfRelTreeNode> trees = buildTreeList(isExternal ? objPrimaryKey : "oid", rootList, map, depthMap, selfRelTreeReq, childInfo, childrenStart, childrenSize, removeNonChildRoot, rootOnly);
            return selfRelationQueryer.addFuzzySearchRoots(trees, fuzzySearchRootList, childInfo, isExternal ? objPrimaryKey : "oid");
        }

        // Without a fuzzy root fragment the filtered trees are the whole answer.
        return buildTreeList(isExternal ? objPrimaryKey : "oid", rootList, map, depthMap, selfRelTreeReq, childInfo, childrenStart, childrenSize, removeNonChildRoot,rootOnly);
    }

    /**
     * Each root row is copied into a TreeMap, so node data is ordered by column name, and its
     * subtree is built from depth 1. With rootOnly the depth passed down is the smaller of
     * recursiveLevel and 2. Roots keep their query order.
     */
    private List<SelfRelTreeNode> buildTreeList(String primaryKey, List<Map<String, Object>> rootList, Map<String, List<Map<String, Object>>> map, Map<Integer, List<String>> depthMap, SelfRelTreeReq selfRelTreeReq, Boolean childInfo, Integer childrenStart, Integer childrenSize, Boolean removeNonChildRoot, boolean rootOnly) {
        List<SelfRelTreeNode> trees = new ArrayList<>();
        for (Map root : rootList) {
            SelfRelTreeNode rootNode = new SelfRelTreeNode();
            rootNode.setRelRight(new TreeMap<>(root));
            buildTree(primaryKey,
                    rootNode,
                    map,
                    depthMap,
                    rootOnly ? 2 <= selfRelTreeReq.getRecursiveLevel() ? 2 : selfRelTreeReq.getRecursiveLevel():selfRelTreeReq.getRecursiveLevel(),
                    1,
                    childInfo,
                    childrenStart,
                    childrenSize);
            // Without filtering every root is kept, and rootOnly returns it with an empty child
            // list rather than null.
            if (!removeNonChildRoot) {
                if (rootOnly) {
                    rootNode.setChildren(new ArrayList<>());
                }
                trees.add(rootNode);
            } else {
                // buildTree leaves children null when none pass, so null and empty both mean
                // nothing matched below this root and it is dropped.
                if (rootNode.getChildren() != null && rootNode.getChildren().size() > 0) {
                    if (rootOnly) {
                        rootNode.setChildren(new ArrayList<>());
                    }
                    trees.add(rootNode);
                }
            }
        }
        return trees;
    }

    /**
     * curLevel is the node's depth, roots being 1. Nodes at depths up to maxLevel get their
     * children attached, nodes at maxLevel + 1 only get a child count, and deeper calls return at
     * once.
     */
    private void buildTree(String primaryKey, SelfRelTreeNode rootNode, Map<String, List<Map<String, Object>>> map, Map<Integer, List<String>> depthMap, int maxLevel, int curLevel, Boolean childInfo, Integer childrenStart, Integer childrenSize) {
        if (curLevel > maxLevel + 1) {
            return;
        }
        List<Map<String, Object>> childrenObjList = new ArrayList<>();
        // A candidate child must name this node as parent in map and also appear in depthMap at
        // the next depth, which ties children to the level at which the recursive query found
        // them.
        List<String> childrenOidList = depthMap.get(curLevel + 1);
        if (childrenOidList != null && !childrenOidList.isEmpty()) {
            childrenObjList = map.getOrDefault(rootNode.getRelRight().get(primaryKey).toString(), new ArrayList<>());
            childrenObjList.removeIf(obj -> !childrenOidList.contains(obj.get(primaryKey).toString()));
        }
        List<SelfRelTreeNode> children = childrenObjList.stream().map(relRight -> {
            SelfRelTreeNode node = new SelfRelTreeNode();
            node.setRelRight(new TreeMap<>(relRight));
            return node;
        }).collect(Collectors.toList());
        // Per-parent paging from the children condition's offset and limit is applied before
        // children are stored, counted and recursed into, so counts reflect the page, not all
        // children.
        List<SelfRelTreeNode> limitedChildren = selfRelationQueryer.getLimitedChildren(children, childrenStart, childrenSize);

        if (curLevel <= maxLevel) {
            // An empty page is stored as null, which buildTreeList reads as no children.
            rootNode.setChildren(limitedChildren.size() > 0 ? limitedChildren : null);
        }

        // childInfo is unboxed here, so callers must pass a non-null value.
        if (childInfo) {
            rootNode.setChildrenCount(limitedChildren.size());
        }

        for (SelfRelTreeNode child : limitedChildren) {
            buildTree(primaryKey, child, map, depthMap, maxLevel, curLevel + 1, childInfo, childrenStart, childrenSize);
        }
    }

    /**
     * Throws unless the class has an attribute named exactly foreignKey; when that attribute is
     * named parentOid it must also have value type String.
     */
    private void checkForeignKeyExists(MetaClassBO metaClassBO, String foreignKey) {
        boolean exists = false;
        for (MetaAttributeBO metaAttributeBO : metaClassBO.getAttributes()) {
            if (foreignKey.equals(metaAttributeBO.getAttributeName())) {
                if ("parentOid".equals(metaAttributeBO.getAttributeName())) {
                    if (!"String".equals(metaAttributeBO.getValueType())) {
                        throw new PlatformException(String.format("请为类%s绑定类型为String的parentOid属性，否则无法进行自关联查询", metaClassBO.getClassName()));
                    }
                }
                exists = true;
                break;
            }
        }


        if (!exists) {
            throw new PlatformException(String.format("类%s不存在属性%s，无法进行自关联查询", metaClassBO.getClassName(), foreignKey));
        }
    }

    /**
     * Rewrites attribute references to plt_ column names only where "obj." follows a space, comma
     * or opening parenthesis, after adding a trailing space. Example: "and (obj.a=1 or obj.b=2)"
     * becomes "and (obj.plt_a=1 or obj.plt_b=2) ". Null or empty input gives "".
     */
    private String convertCondition(String condition) {
        if (condition == null || condition.isEmpty()) {
            return "";
        }
        condition += " ";
        condition = condition.replaceAll(" obj\\.", " obj.plt_");
        condition = condition.replaceAll(",obj\\.", ",obj.plt_");
        condition = condition.replaceAll("\\(obj\\.", "(obj.plt_");
        return condition;
    }

    /**
     * Same column list without a prefix, used for the unqualified columns inside the recursive
     * query.
     */
    private String getSelectClause(MetaClassBO rootClass, boolean withAs, String objPrimaryKey) {
        return getSelectClause(rootClass, "", withAs, objPrimaryKey);
    }

    /**
     * Builds a comma-separated column list limited to attributes the current user may read under
     * "CommonOpAuth". External classes get the quoted primary key aliased as oid first; Json and
     * GUID columns are cast to varchar; platform columns take the plt_ prefix and external ones
     * are quoted. With withAs each column is aliased to its attribute name, so a platform
     * attribute name with prefix "obj." gives obj.plt_name as "name". The trailing comma is cut,
     * and a platform class with no readable attributes yields an empty string, on which the root
     * queries are skipped.
     */
    private String getSelectClause(MetaClassBO rootClass, String prefix, boolean withAs, String objPrimaryKey) {
        StringBuilder sb = new StringBuilder();
        boolean isExternal = ClassCategory.ExternalItemClass.equals(rootClass.getClassCategory());
        List<MetaAttributeBO> attributes = rootClass.getAttributes();
        //增加属性权限
        attributes = attributes.stream().filter(attr -> ruleDao.canDoClassAttr(environmentBuilder.buildEnvironment(), rootClass.getClassName(), attr.getAttributeName(), "CommonOpAuth")).collect(Collectors.toList());
        if (isExternal) {
            sb.append(String.format(" %s%s as oid,", prefix, "\"" + objPrimaryKey + "\""));
        }
        for (MetaAttributeBO attr : attributes) {
            if (AttributeValueType.Json.toString().equals(attr.getValueType()) || AttributeValueType.GUID.toString().equals(attr.getValueType())) {
                if (withAs) {
                    sb.append(String.format(" cast(%s%s as varchar) as \"%s\",", prefix, isExternal ? "\"" + attr.getAttributeName() + "\"" : "plt_" + attr.getAttributeName(), attr.getAttributeName()));
                } else {
                    sb.append(String.format(" cast(%s%s as varchar),", prefix, isExternal ? "\"" + attr.getAttributeName() + "\"" : "plt_" + attr.getAttributeName()));
                }
            } else {
                if (withAs) {
                    sb.append(String.format(" %s%s as \"%s\",", prefix, isExternal ? "\"" + attr.getAttributeName() + "\"" : "plt_" + attr.getAttributeName(), attr.getAttributeName()));
                } else {
                    sb.append(String.format(" %s%s,", prefix, isExternal ? "\"" + attr.getAttributeName() + "\"" : "plt_" + attr.getAttributeName()));
                }
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    //递归查询时，递归深度控制在recursiveLevel
    //通过leafCondition筛选出所有包含叶子节点的搜索路径
    //取出搜索路径上所有的对象
    private String getCTESql() {
        // filtered_rels starts with rows from a depth-limited walk down from the roots that pass
        // the leaf condition; the walk joins a child's foreign key to its parent's key, both cast
        // to varchar so the key types need not match. Each recursive step adds the parent rows of
        // rows already collected, climbing back to the roots, and UNION drops duplicates, so the
        // climb ends once no new parents appear. With an empty leaf condition every walked row
        // counts as a leaf match.
        return "with recursive filtered_rels as (\n"
                + "\tselect distinct _recursive_depth, :relPureClause from(\n"
                + "\t\twith recursive rels as(\n"
                + "\t\t\t(select 1 as _recursive_depth, :relPrefixClause from :tableName obj where 1=1    :rootCondition )\n"
                + "\t\t\tunion all\n"
                + "\t\t\tselect _recursive_depth+1 as _recursive_depth, :relPrefixClause from :tableName obj, rels where _recursive_depth<:recursiveLevel and cast(rels.:objPrimaryKey as varchar) = cast(obj.:objForeignKey as varchar) and 1=1    :childrenCondition \n"
                + "\t\t) select obj._recursive_depth, :relPrefixClause from rels obj where 1=1   :leafCondition  \n"
                + "\t) leaves\n"
                + "\n"
                + "\tunion\n"
                + "\n"
                + "\tselect distinct _recursive_depth, :relPureClause from(\n"
                + "\twith recursive rels as(\n"
                + "\t\t\t(select 1 as _recursive_depth, :relPrefixClause from :tableName obj where 1=1    :rootCondition )\n"
                + "\t\t\tunion all\n"
                + "\t\t\tselect _recursive_depth+1 as _recursive_depth, :relPrefixClause from :tableName obj, rels where _recursive_depth<:recursiveLevel and cast(rels.:objPrimaryKey as varchar) = cast(obj.:objForeignKey as varchar) and 1=1    :childrenCondition \n"
                + "\t\t) select obj._recursive_depth, :relPrefixClause \tfrom filtered_rels, rels obj where cast(filtered_rels.:objForeignKey as varchar) = cast(obj.:objPrimaryKey as varchar)) r\n"
                + ") select _recursive_depth, :relPrefixFinalClause from filtered_rels obj where 1=1 :childOrderClause";
    }


    /**
     * Every condition passes checkSQLSafety. Leaf conditions may not carry limit, offset or order
     * by, since they sit inside the recursive query's where clause, and no condition may start
     * with "nativequery:". Platform conditions arrive already converted with a trailing space,
     * which trim discards.
     */
    private void validateCondition(String rootCondition, String leafCondition, String childrenCondition) {
        objectAccessService.checkSQLSafety(rootCondition);
        objectAccessService.checkSQLSafety(leafCondition);
        objectAccessService.checkSQLSafety(childrenCondition);

        if (leafCondition != null && !leafCondition.isEmpty()) {
            if (Pattern.compile("(limit|LIMIT)\\s+[0-9]\\d*").matcher(leafCondition).find()
                    || Pattern.compile("(offset|OFFSET)\\s+[0-9]\\d*").matcher(leafCondition).find()
                    || Pattern.compile("(order\\s+by |ORDER\\s+BY )").matcher(leafCondition).find()) {
                throw new PlatformException("leafCondition查询条件错误：不支持limit、offset、order by等语句");
            }
            if (leafCondition.trim().startsWith("nativequery:")) {
                throw new PlatformException("当前接口不支持原生查询");
            }
        }

        if (rootCondition != null && !rootCondition.isEmpty() && rootCondition.trim().startsWith("nativequery:")) {
            throw new PlatformException("当前接口不支持原生查询");
        }

        if (childrenCondition != null && !childrenCondition.isEmpty() && childrenCondition.trim().startsWith("nativequery:")) {
            throw new PlatformException("当前接口不支持原生查询");
        }
    }

    /**
     * Delegates the check to selfRelationQueryer.
     */
    public boolean checkFuzzySearch(FuzzySearch fuzzySearch) {
        return selfRelationQueryer.checkFuzzySearch(fuzzySearch);
    }
}
