/*
 * Runs reads and writes for model-defined classes whose rows live either in internal PostgreSQL
 * tables (columns prefixed plt_, rows keyed by plt_oid) or in external data sources reached over
 * JDBC through DataSourceUtils. A read first checks class permission with ruleDao and resolves the
 * class via checkClassExists. It then turns the caller's condition into native SQL:
 * preProcessCondition decodes a nativequery: prefix and screens the text, handleLimitOffset lifts
 * out paging, and the obj. references are rewritten to real columns. That SQL runs on the
 * EntityManager or on a JDBC connection, and the rows get plugin decoration and attribute-level
 * permission filtering. Relation classes are joined to their left and right classes with column
 * aliases prefixed left_, relation_ and right_, and later steps split rows into three objects on
 * those prefixes. The add, update and delete core methods, the duplicate checks and reference
 * expansion all use the same literal-building and column-naming rules.
 */
package edu.bratato.platform.service.omf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.bratato.platform.dao.dwf3s.DataSourceUtils;
import edu.bratato.platform.dao.modeler.IDataSourceDao;
import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.plugins.datatype.DataModelPluginManager;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;
import edu.bratato.platform.service.modeler.bo.RefInfo;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.transform.AttributeTransformChecker;
import edu.bratato.platform.utils.Base64Decoder;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.ModelerConvertor;
import edu.bratato.platform.utils.UUIDGenerator;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ObjectAccessService {

    private static Logger logger = LoggerFactory.getLogger(ObjectAccessService.class);
    /**
     * Alias prefixes given to joined columns by selectAttrConcat(MetaClassBO, String). They also
     * mark RefInfo source attributes. filterObjectsByPrefix, getOrderedObjs, getMergedObjs and
     * joinedRefObjsIncluded split or strip keys on these exact strings, so changing one changes
     * every joined result key.
     */
    private static final String LEFT_PREFIX = "left_";
    private static final String REL_PREFIX = "relation_";
    private static final String RIGHT_PREFIX = "right_";

    @PersistenceContext
    EntityManager em;
    @Autowired
    MetaModelService metaModelService;
    @Autowired
    IDataSourceDao dataSourceDao;
    @Autowired
    DataModelPluginManager dataModelPluginManager;
    @Autowired
    ObjectMapper mapper;
    @Autowired
    RuleDao ruleDao;
    @Autowired
    EnvironmentBuilder environmentBuilder;

    /**
     * Upper bound on page size, read from the omf.querylimit property. getSampleReq falls back to
     * 1000 when it is unset and caps every computed rowsNumber at this value.
     */
    @Value("${omf.querylimit}")
    Integer queryPageSize;

    /**
     * 根据条件查询对象的个数, 支持三类模型
     * @param environment 环境变量
     * @param className 类名称
     * @param condition sql条件
     * @return 满足条件的对象个数
     */
    public BigInteger getObjCountByCondition(Environment environment, String className, String condition) {
        // Missing class permission yields a count of zero instead of an exception, unlike
        // getByCondition, which throws for the same check.
        if (!ruleDao.canDoClassAuthItem(environment, className, "CommonOpAuth")) {
            return BigInteger.valueOf(0L);
        }

        // 1、根据类名称获取类信息，并检测类和表是否存在
        MetaClassBO metaClassBO = checkClassExists(className);
        // External classes are queried either through the main EntityManager or over their own
        // JDBC connection; internal classes always use the EntityManager.
        boolean isExternal = metaClassBO.getClassCategory().equals(ClassCategory.ExternalItemClass);

        if(condition == null || condition.isEmpty()) {
            condition = "";
        }

        // Passes doFast false and defaultOrderBy false, so the condition is normalised but no
        // default order by is added. Plugins' beforeQueryExecute hook still rewrites the statement
        // before it is counted.
        String sql = preProcessSQL(metaClassBO, condition, false, false);  // 对condition进行标准化
        // 2、对查询对象的总数进行查询并返回
        BigInteger count = BigInteger.ZERO;
        // Counting the wrapped statement means any limit or offset lifted from the condition still
        // applies. For example, "obj.age>1 limit 10" over 50 matching rows counts 10, not 50.
        String countSql = String.format("select count(*) from (%s) subquery", sql);
        if (!isExternal) {  // 内部实体类
            Query query = em.createNativeQuery(countSql);
            List<BigInteger> resultList = query.getResultList();
            count = resultList.get(0);
        } else { // 外部实体类
            try {
                // A schema data source holds its tables in the database the EntityManager already
                // reaches, so the same native count query works there.
                if (metaModelService.isSchemaNDataSource(metaClassBO.getDataSourceOid())) {  // schema数据源，直接查询
                    Query query = em.createNativeQuery(countSql);
                    List<BigInteger> resultList = query.getResultList();
                    count = resultList.get(0);
                } else {
                    MetaDataSourceDO dataSource = metaModelService.getDataSourceByOid(metaClassBO.getDataSourceOid());
                    try (Connection connection = DataSourceUtils.getDataSourceConnection(dataSource);
                         // sql处理
                         Statement statement = connection.createStatement()) {
                        // The JDBC path reads the count with getInt before widening it to
                        // BigInteger, while the EntityManager paths take the driver's BigInteger
                        // directly.
                        ResultSet result = DataSourceUtils.getResultSetBySql(statement, countSql);
                        if(result.next()) {
                            count = BigInteger.valueOf(result.getInt(1));
                        }
                    }
                }
            } catch(Exception e) {
                // Any failure in the external branch, including connection or SQL errors, is
                // rethrown as a PlatformException that carries only the original message.
                throw new PlatformException("外部实体类查询失败：" + e.getMessage());
            }
        }
        return count;
    }

    /**
     * 根据条件查询对象，支持三类模型
     * 与下面函数的区别在于：全条件查询不能带有分页查询条件
     * @param className 类名称
     * @param condition sql条件
     * @return 满足条件的对象
     */
    public List<Map<String, Object>> getByCondition(String className, String condition) {
        // 1、根据类名称获取类信息，并检测类和表是否存在
        MetaClassBO metaClassBO = checkClassExists(className);
        // Passes a null environment into the permission check; rowsNumber and startIndex are null,
        // so no paging is applied by getResultList.
        return getByCondition(null, metaClassBO, condition, null, null);
    }

    /**
     * 根据条件查询对象，支持三类模型
     * @param className 类名称
     * @param condition sql条件
     * @param pageSize 分页信息
     * @return 满足条件的对象
     */
    public List<Map<String, Object>> getByCondition(String className, String condition,
                                                    Integer pageSize, Integer startIndex, String sampleMethod) {
        // 1、根据类名称获取类信息，并检测类和表是否存在
        MetaClassBO metaClassBO = checkClassExists(className);
        // doFast true skips normalizeCondition and its attrInClass lookup. preProcessSQL still
        // appends the default plt_lastmodifytime order for internal classes, because this path
        // keeps defaultOrderBy true.
        return getByCondition(null, metaClassBO, condition, pageSize, startIndex, sampleMethod, true);
    }

    /**
     * 根据条件查询对象
     * @param metaClassBO 类
     * @param condition sql条件
     * @return 满足条件的对象
     */
    public List<Map<String, Object>> getByCondition(MetaClassBO metaClassBO, String condition) {
        return getByCondition(null, metaClassBO, condition, null, null);
    }

    /**
     * 根据条件查询对象
     * @param metaClassBO 类
     * @param condition sql条件
     * @param pageSize 分页信息
     * @return 满足条件的对象
     */
    public List<Map<String, Object>> getByCondition(MetaClassBO metaClassBO, String condition, Integer pageSize, Integer startIndex) {
        return getByCondition(null, metaClassBO, condition, pageSize, startIndex, null, false);
    }
    public List<Map<String, Object>> getByCondition(MetaClassBO metaClassBO, String condition,
                                                    Integer pageSize, Integer startIndex, String sampleMethod, boolean doFast) {
        return getByCondition(null, metaClassBO, condition, pageSize, startIndex, sampleMethod, doFast);
    }

    /**
     * 根据条件查询对象
     * @param environment 环境变量
     * @param className 类名称
     * @param condition sql条件
     * @return 满足条件的对象
     */
    public List<Map<String, Object>> getByCondition(Environment environment, String className, String condition) {
        // 1、根据类名称获取类信息，并检测类和表是否存在
        MetaClassBO metaClassBO = checkClassExists(className);
        return getByCondition(environment, metaClassBO, condition, null, null);
    }

    /**
     * 根据条件查询对象
     * @param environment 环境变量
     * @param className 类名称
     * @param condition sql条件
     * @param rowsNumber 分页信息
     * @return 满足条件的对象
     */
    public List<Map<String, Object>> getByCondition(Environment environment, String className, String condition, Integer rowsNumber, Integer startIndex,
                                                    String sampleMethod) {
        // 1、根据类名称获取类信息，并检测类和表是否存在
        MetaClassBO metaClassBO = checkClassExists(className);
        return getByCondition(environment, metaClassBO, condition, rowsNumber, startIndex, sampleMethod, false);
    }

    /**
     * 根据条件查询对象
     * @param environment 环境变量
     * @param metaClassBO 类
     * @param condition sql条件
     * @return 满足条件的对象
     */
    public List<Map<String, Object>> getByCondition(Environment environment, MetaClassBO metaClassBO, String condition) {
        return getByCondition(environment, metaClassBO, condition, null, null);
    }

    /**
     * 根据条件查询对象
     * @param environment 环境变量
     * @param metaClassBO 类
     * @param condition sql条件
     * @param rowsNumber 分页信息
     * @return 满足条件的对象
     */
    public List<Map<String, Object>> getByCondition(Environment environment, MetaClassBO metaClassBO, String condition, Integer rowsNumber, Integer startIndex) {
        return getByCondition(environment, metaClassBO, condition, rowsNumber, startIndex, null, false);
    }

    /**
     * Core entity query used by every getByCondition overload. It checks class permission, builds
     * SQL with preProcessSQL, and runs it on the EntityManager for internal classes or through
     * getExtObjsBySql for external ones. Plugin decoration is applied to internal non-native
     * results, and attribute permissions are enforced by key for native results.
     */
    public List<Map<String, Object>> getByCondition(Environment environment, MetaClassBO metaClassBO, String condition, Integer rowsNumber, Integer startIndex,
                                                    String sampleMethod, boolean doFast) {

        // Unlike getObjCountByCondition, missing class permission is an error here rather than an
        // empty result.
        if (!ruleDao.canDoClassAuthItem(environment, metaClassBO.getClassName(), "CommonOpAuth")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的查询权限", metaClassBO.getClassName()));
        }

        // 1、判断是否为外部实体类
        boolean isExternal = metaClassBO.getClassCategory().equals(ClassCategory.ExternalItemClass);
        // 2、对condition进行标准化
        if(condition == null || condition.isEmpty()) {
            condition = "";
        }
        // Detected before preProcessSQL runs, because preProcessCondition strips the nativequery:
        // prefix and the flag could not be recovered afterwards.
        boolean isNativeQuery = condition.trim().startsWith("nativequery:");  // 判断是否为原生查询
        String className = metaClassBO.getClassName();
        String sql = preProcessSQL(metaClassBO,condition, doFast);

        // 3、查询
        List<Map<String, Object>> returnObjs = new ArrayList<>();
        if (!isExternal) {  // 内部实体类
            // getResultList wraps the statement in a subquery and applies rowsNumber and
            // startIndex through setMaxResults and setFirstResult, on top of any limit and offset
            // embedded in the condition.
            returnObjs = getResultList(sql, rowsNumber, startIndex, sampleMethod);
            // Native query rows have a caller-chosen select list, so they skip the onQueryObject
            // plugin hook that decorates normal class rows.
            if (!isNativeQuery) {
                returnObjs.forEach(k -> {
                    dataModelPluginManager.onQueryObject(metaClassBO, k);
                });
            }
        } else {  // 外部实体类
            // getExtObjsBySql repeats the class permission check. For schema data sources it
            // returns to the EntityManager, so those rows come back untyped rather than converted
            // by resultSetToObjs.
            returnObjs = getExtObjsBySql(environment, metaClassBO, sql, startIndex, rowsNumber, sampleMethod);
        }

        // Normal queries already lose unreadable attributes inside selectAttrConcat. A native
        // query's select list is free text, so any result key that matches a class attribute the
        // user may not read is removed here by name.
        if (isNativeQuery) {
            Set<String> noAccessAttrs = new HashSet<>();
            for (MetaAttributeBO metaAttributeBO : metaClassBO.getAttributes()) {
                if (!ruleDao.canDoClassAttr(environment, className, metaAttributeBO.getAttributeName(), "CommonOpAuth")) {
                    noAccessAttrs.add(metaAttributeBO.getAttributeName());
                }
            }
            returnObjs.forEach(obj -> {obj.entrySet().removeIf(entry -> noAccessAttrs.contains(entry.getKey()));});  // 过滤没有权限的属性
        }
        return returnObjs;
    }

    /**
     * Looks the attribute up by name among the class's attributes. It returns false when the class
     * has no attributes or the name is absent, so unknown names are neither sorted nor selected
     * without a cast.
     */
    private boolean attrCanBeSortedOrDiscrete(MetaClassBO metaClassBO, String attributeName, boolean isSorted) {
        List<MetaAttributeBO> attrs = metaClassBO.getAttributes();
        if (attrs == null || attrs.size() == 0) {
            return false;
        }
        for (MetaAttributeBO attr: attrs) {
            if (attr.getAttributeName().equals(attributeName)) {
                return isSorted ? attrCanBeSorted(attr) : attrCanBeDiscrete(attr);
            }
        }
        return false;
    }

    private boolean attrCanBeSorted(MetaClassBO metaClassBO, String attributeName) {
        return attrCanBeSortedOrDiscrete(metaClassBO, attributeName, true);
    }

    /**
     * Json attributes are excluded from ordering. attrCanBeDiscrete applies the same test, so
     * today the two rules cannot differ.
     */
    private boolean attrCanBeSorted(MetaAttributeBO attributeBO) {
        return !AttributeValueType.Json.toString().equals(attributeBO.getValueType());
    }

    private boolean attrCanBeDiscrete(MetaClassBO metaClassBO, String attributeName) {
        return attrCanBeSortedOrDiscrete(metaClassBO, attributeName, false);
    }

    private boolean attrCanBeDiscrete(MetaAttributeBO attributeBO) {
        return !AttributeValueType.Json.toString().equals(attributeBO.getValueType());
    }


    /**
     * 查询某一属性名可能的取值集合
     * @param environment 环境变量
     * @param className 类名称
     * @param attributeName 需要查询的属性名称
     * @param condition where子句查询条件
     * @param rowsNumber 每页显示的条目数
     * @param startIndex 开始的索引值
     * @return 属性可能的取值集合
     */
    public List getDistinctValueByCondition(Environment environment, String className, String attributeName,
                                             String condition, Integer rowsNumber, Integer startIndex) {
        // Requires both the class-level and the attribute-level read permission before any SQL is
        // built; either failure throws.
        if (!ruleDao.canDoClassAuthItem(environment, className, "CommonOpAuth")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的查询权限", className));
        }
        if (!ruleDao.canDoClassAttr(environment, className, attributeName, "CommonOpAuth")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的属性%s的查询权限", className, attributeName));
        }

        // 1、根据类名称获取类信息，并检测类和表是否存在
        MetaClassBO metaClassBO = checkClassExists(className);
        boolean isExternal = metaClassBO.getClassCategory().equals(ClassCategory.ExternalItemClass);
        String tableName = ModelerConvertor.classNameToTableName(metaClassBO);
        // Decodes a nativequery: prefix if present and rejects text that fails checkSQLSafety. The
        // result is then used as an ordinary where-clause fragment.
        condition = preProcessCondition(condition);
        // Limit and offset are moved out of the condition so they can be appended after the where
        // clause and any order by, where PostgreSQL requires them.
        Map<String, String> conditionLimitOffsetMap = handleLimitOffset(condition);
        condition = conditionLimitOffsetMap.get("condition");
        String strLimitOffset = conditionLimitOffsetMap.get("strLimitOffset");
        String classWithPrefix = "cls_" + className;
        // Replaces each whitespace character with a space so that checkOrderByExists, which looks
        // for literal spaces, matches conditions containing tabs or newlines.
        condition = condition.replaceAll("\\s", " ");
        // Internal classes are ordered by the requested attribute itself when the caller gave no
        // order by. For class Foo and attribute bar the condition gains "order by
        // cls_Foo.plt_bar".
        if (!isExternal && !checkOrderByExists(condition) && attrCanBeSorted(metaClassBO, attributeName)) {
            condition = condition + "  order by " + classWithPrefix + ".plt_" + attributeName;
        }
        condition = " " + condition + " ";

        // The attribute must belong to the class. The check runs after the permission checks, so a
        // caller without rights gets an authorization error even for an unknown attribute.
        if(!metaModelService.attrInClass(attributeName, className)) {
            throw new PlatformException("类"+className+"不存在属性"+attributeName);
        }

        // 3、获取表是否存在的校验
        checkTableExists(className, tableName);

        // 4、拼接查询的语句
        String sql = String.format("select distinct %s from %s %s where 1=1 %s %s",
                attrCanBeDiscrete(metaClassBO, attributeName) ?
                (isExternal ? attributeName : ("plt_" + attributeName + " as " + attributeName)) :
                (isExternal ? ("cast(" + attributeName + " as varchar)") : ("cast(plt_" + attributeName + " as varchar) as " + attributeName)),
                tableName,
                classWithPrefix,
                isExternal ?
                        convertExtHQLConditionToNativeCondition(condition,metaClassBO.getPrimaryKey()) :
                        convertHQLConditionToNativeCondition(condition), strLimitOffset);
        // 5、查询
        if (!isExternal) { // 内部实体类
            // The statement built above has the form "select distinct plt_bar as bar from <table>
            // cls_Foo where 1=1 <condition> <limit/offset>". Json attributes are cast to varchar
            // so that distinct can compare them, and external classes use raw column names without
            // the plt_ prefix or an alias.
            StringBuilder queryBuilder = new StringBuilder(sql);
            // Plugins receive the builder and may rewrite the statement in place, so the query is
            // created from the builder's final text.
            dataModelPluginManager.beforeQueryExecute(metaClassBO, queryBuilder);
            Query query = em.createNativeQuery(queryBuilder.toString());
            // Method-level paging is layered on any limit or offset taken from the condition;
            // non-positive values leave the query unbounded.
            if(rowsNumber != null && rowsNumber > 0) {
                query.setMaxResults(rowsNumber);
            }
            if(startIndex != null && startIndex > 0) {
                query.setFirstResult(startIndex);
            }
            // No result transformer is set here, so each element is the bare column value rather
            // than a map.
            return query.getResultList();
        } else { // 外部实体类
            List<Map<String, Object>> returnObjs = getExtObjsBySql(environment, metaClassBO, sql, startIndex, rowsNumber, null);
            List<Object> rst = new ArrayList<>();
            // External rows come back as maps; only the first value of each map is kept, giving
            // the same flat list shape as the internal branch.
            returnObjs.forEach(obj -> rst.add(obj.values().stream().findFirst().orElse(null)));
            return rst;
        }
    }

    /**
     * 根据条件查询关联类的行对象
     * @param className 类名称
     * @return 对象查询结果
     */
    public List<List<Map<String, Object>>> getByConditionJoined(Environment environment, String className, String condition,
                                                                Integer rowsNumber, Integer startIndex, Integer recursiveLevel) {
        // Default join query without child counts and with the default order by
        // relation_lastmodifytime when the relation class has that attribute.
        return getByConditionJoined(environment, className, condition, rowsNumber, startIndex, recursiveLevel, false);
    }

    /**
     * 根据条件查询关联类的行对象
     * @param className 类名称
     * @return 对象查询结果
     */
    public List<List<Map<String, Object>>> getByConditionJoined(Environment environment, String className, String condition,
                                                                Integer rowsNumber, Integer startIndex, Integer recursiveLevel, Boolean childInfo) {
        return getByConditionJoined(environment, className, condition, rowsNumber, startIndex, recursiveLevel, childInfo, true);
    }

    /**
     * Returns a relation class's rows as three de-duplicated lists: left objects, relation objects
     * and right objects. The relation class and both end classes each need read permission.
     * recursiveLevel defaults to 1 when null.
     */
    public List<List<Map<String, Object>>> getByConditionJoined(Environment environment, String className, String condition,
                                                                Integer rowsNumber, Integer startIndex, Integer recursiveLevel, Boolean childInfo, boolean defaultOrderBy) {

        if (!ruleDao.canDoClassAuthItem(environment, className, "CommonOpAuth")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的查询权限", className));
        }

        // 1、关联类的类名称、所依赖的左右类以及其在modeler服务中对应的表是否存在的校验
        MetaClassBO metaClassBO = checkClassExists(className);

        // Only classes loaded as MetaRelationBO, which checkClassExists does for RelationClass,
        // can be joined.
        if(!(metaClassBO instanceof MetaRelationBO)) {
            throw new PlatformException("类"+className+"不是关联类，无法执行join查询");
        }
        MetaRelationBO metaRelationBO = (MetaRelationBO)metaClassBO;
        if(metaRelationBO.getLeftClass()==null) { throw new PlatformException("关联类"+className+"不存在左类"); }
        if(metaRelationBO.getRightClass()==null) { throw new PlatformException("关联类"+className+"不存在右类"); }

        // Both end classes are resolved by name and permission-checked before any SQL is built; a
        // missing end class throws.
        MetaClassBO leftClass = metaModelService.getClassByName(metaRelationBO.getLeftClass());
        if(leftClass == null) {
            throw new PlatformException("关联类的左类"+metaRelationBO.getLeftClass()+"不存在");
        }
        if (!ruleDao.canDoClassAuthItem(environment, leftClass.getClassName(), "CommonOpAuth")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对左类%s的查询权限", leftClass.getClassName()));
        }

        MetaClassBO rightClass = metaModelService.getClassByName(metaRelationBO.getRightClass());
        if(rightClass == null) {
            throw new PlatformException("关联类的右类"+metaRelationBO.getRightClass()+"不存在");
        }
        if (!ruleDao.canDoClassAuthItem(environment, rightClass.getClassName(), "CommonOpAuth")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对右类%s的查询权限", rightClass.getClassName()));
        }

        // Only the relation table is checked for existence here; the left and right tables are
        // used in the join without a separate check.
        String relTableName = ModelerConvertor.classNameToTableName(metaClassBO);

        // 2、检验关联类表existence
        checkTableExists(className, relTableName);

        // 3、对查询的结果进行获取
        if(recursiveLevel == null) {
            recursiveLevel = 1;
        }
        // 1、程序首先进行sql语句的预处理
        String sql = preProcessRelSQL(condition, leftClass, metaRelationBO, rightClass, relTableName, defaultOrderBy);

        // The beforeQueryExecute hook is called with the relation class even though the statement
        // also reads the left and right tables.
        StringBuilder queryBuilder = new StringBuilder(sql);
        dataModelPluginManager.beforeQueryExecute(metaClassBO, queryBuilder);
        // 3、程序进行查询
        List<Map<String, Object>> lines = getResultList(queryBuilder.toString(), rowsNumber, startIndex);
        // 左类对象
        List<Map<String, Object>> leftObjects = filterObjectsByPrefix(lines,LEFT_PREFIX);
        // Each joined row is cut down to its left_ keys with the prefix stripped and de-duplicated
        // by oid, so a left object shared by several relations appears once, then decorated with
        // the left class's plugins.
        doDecorationByPlugins(leftClass,leftObjects);
        // 关联关系
        List<Map<String, Object>> relObjects;
        // 是否查询关系的子节点信息
        if(childInfo) {
            // With childInfo, relation objects also get childrenCount, the number of relation rows
            // whose left oid equals this row's rightOid, which lets a caller tell whether a tree
            // node has children.
            relObjects = filterRelObjectsByPrefix(lines, relTableName);
        }else {
            relObjects = filterObjectsByPrefix(lines, REL_PREFIX);
        }
        doDecorationByPlugins(metaRelationBO,relObjects);
        // 右类对象
        List<Map<String, Object>> rightObjects = filterObjectsByPrefix(lines,RIGHT_PREFIX);
        doDecorationByPlugins(rightClass,rightObjects);
                
        // The order left, relation, right is fixed; refObjsIncluded and joinedRefObjsIncluded read
        // the three lists by index 0, 1 and 2.
        return Arrays.asList(leftObjects,relObjects,rightObjects);
    }

    /**
     * 根据条件获取返回值个数
     * @param className 类名称
     * @param condition where子句查询条件
     * @return 对象查询结果
     */
    public BigInteger getCountByConditionJoined(Environment environment, String className, String condition) {
        // Permission failures on the relation class or on either end class log and return zero
        // instead of throwing, matching getObjCountByCondition.
        if (!ruleDao.canDoClassAuthItem(environment, className, "CommonOpAuth")) {
            logger.info(String.format("Authorization failure: 当前用户没有对类%s的查询权限", className));
            return BigInteger.valueOf(0L);
        }

        // 1、关联类的类名称、所依赖的左右类以及其在modeler服务中对应的表是否存在的校验
        MetaClassBO metaClassBO = checkClassExists(className);
        // Structural errors, such as a non-relation class or a missing end class, still throw even
        // though permission failures do not.
        if(!(metaClassBO instanceof  MetaRelationBO)) {
            throw new PlatformException("类"+className+"不是关联类，无法执行join查询");
        }
        MetaRelationBO metaRelationBO = (MetaRelationBO)metaClassBO;
        if(metaRelationBO.getLeftClass()==null) { throw new PlatformException("关联类"+className+"不存在左类"); }
        if(metaRelationBO.getRightClass()==null) { throw new PlatformException("关联类"+className+"不存在右类"); }

        MetaClassBO leftClass = metaModelService.getClassByName(metaRelationBO.getLeftClass());
        if(leftClass == null) {
            throw new PlatformException("关联类的左类"+metaRelationBO.getLeftClass()+"不存在");
        }
        if (!ruleDao.canDoClassAuthItem(environment, leftClass.getClassName(), "CommonOpAuth")) {
            logger.info(String.format("Authorization failure: 当前用户没有对左类%s的查询权限", leftClass.getClassName()));
            return BigInteger.valueOf(0L);
        }

        MetaClassBO rightClass = metaModelService.getClassByName(metaRelationBO.getRightClass());
        if(rightClass == null) {
            throw new PlatformException("关联类的右类"+metaRelationBO.getRightClass()+"不存在");
        }
        if (!ruleDao.canDoClassAuthItem(environment, rightClass.getClassName(), "CommonOpAuth")) {
            logger.info(String.format("Authorization failure: 当前用户没有对右类%s的查询权限", rightClass.getClassName()));
            return BigInteger.valueOf(0L);
        }

        // The count query is built with defaultOrderBy false and wrapped as "select count(*) from
        // (<sql>) subquery", so any limit or offset in the condition bounds the count.
        String relTableName = ModelerConvertor.classNameToTableName(metaClassBO);

        // 2、检验关联类表existence
        checkTableExists(className, relTableName);

        // 3、程序首先进行sql语句的预处理
        String sql = preProcessRelSQL(condition, leftClass, metaRelationBO, rightClass, relTableName, false);

        // 4、程序拼接获取个数的sql语句
        String countSql = String.format("select count(*) from (%s) subquery", sql);

        // 5、程序进行查询
        Query query = em.createNativeQuery(countSql);
        // PostgreSQL count(*) comes back through the EntityManager as a single BigInteger in a
        // one-element list.
        List<BigInteger> resultList = query.getResultList();
        return resultList.get(0);
    }

    /**
     * 根据条件查询关联类的行对象，以左类-关联-右类为结构
     * @param className 类名称
     * @return 对象查询结果
     */
    public List<Map<String, Object>> getByConditionWithEntityObj(String className, String condition) {
        // Convenience form with a null environment, no paging, a full join, flattened rows and the
        // default order.
        return getByConditionWithEntityObj(null, className, condition, null, null, null, true, true);
    }

    public List<Map<String, Object>> getByConditionWithEntityObj(Environment environment, String className, String condition,
                                                                 Integer pageSize, Integer startIndex, Integer recursiveLevel, boolean joined, boolean flattened) {
        return getByConditionWithEntityObj(environment, className, condition, pageSize, startIndex, recursiveLevel, joined, flattened, true);

    }

    /**
     * Like getByConditionJoined, but returns each joined row as one map instead of three lists and
     * does no plugin decoration or de-duplication. With joined false, only obj. references in the
     * condition are rewritten, and they go to relationclass columns.
     */
    public List<Map<String, Object>> getByConditionWithEntityObj(Environment environment, String className, String condition,
                                                                 Integer pageSize, Integer startIndex, Integer recursiveLevel, boolean joined, boolean flattened, boolean defaultOrderBy) {

        if (!ruleDao.canDoClassAuthItem(environment, className, "CommonOpAuth")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的查询权限", className));
        }

        // 1、关联类的类名称、所依赖的左右类以及其在modeler服务中对应的表是否存在的校验
        MetaClassBO metaClassBO = checkClassExists(className);

        if(!(metaClassBO instanceof MetaRelationBO)) {
            throw new PlatformException("类"+className+"不是关联类，无法执行join查询");
        }
        MetaRelationBO metaRelationBO = (MetaRelationBO)metaClassBO;
        if(metaRelationBO.getLeftClass()==null) { throw new PlatformException("关联类"+className+"不存在左类"); }
        if(metaRelationBO.getRightClass()==null) { throw new PlatformException("关联类"+className+"不存在右类"); }

        MetaClassBO leftClass = metaModelService.getClassByName(metaRelationBO.getLeftClass());
        if(leftClass == null) {
            throw new PlatformException("关联类的左类"+metaRelationBO.getLeftClass()+"不存在");
        }
        if (!ruleDao.canDoClassAuthItem(environment, leftClass.getClassName(), "CommonOpAuth")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的查询权限", leftClass.getClassName()));
        }

        MetaClassBO rightClass = metaModelService.getClassByName(metaRelationBO.getRightClass());
        if(rightClass == null) {
            throw new PlatformException("关联类的右类"+metaRelationBO.getRightClass()+"不存在");
        }
        if (!ruleDao.canDoClassAuthItem(environment, rightClass.getClassName(), "CommonOpAuth")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的查询权限", rightClass.getClassName()));
        }

        String relTableName = ModelerConvertor.classNameToTableName(metaClassBO);

        // 2、检验关联类表existence
        checkTableExists(className, relTableName);

        // 3、对查询的结果进行获取
        if(recursiveLevel == null) {
            recursiveLevel = 1;
        }
        // 1、程序首先进行sql语句的预处理
        String sql = preProcessRelSQL(condition, leftClass, metaRelationBO, rightClass, relTableName, defaultOrderBy, joined);

        StringBuilder queryBuilder = new StringBuilder(sql);
        // The hook may rewrite the joined statement before execution, as in getByConditionJoined.
        dataModelPluginManager.beforeQueryExecute(metaClassBO, queryBuilder);
        // 3、程序进行查询
        List<Map<String, Object>> lines = getResultList(queryBuilder.toString(), pageSize, startIndex);
        // flattened gives one map per row with keys ordered left_, right_, then relation_.
        // Otherwise each row becomes a map with leftObj, rightObj and relationObj sub-maps that
        // keep the prefixed keys.
        if (flattened) {
            return getOrderedObjs(lines);
        } else {
            return getMergedObjs(lines);
        }
    }

    /**
     * 判断对象是否存在
     * @param environment 环境变量
     * @param className 待检查对象所属类名称
     * @param oid 待检查对象唯一标识
     */
    public void checkObjectExists(Environment environment, String className, String oid) {
        // getByOid throws on missing class permission, returns null for an unknown or empty oid,
        // and may return an empty map when every attribute is unreadable; all but the first count
        // as missing here.
        Map<String, Object> obj = getByOid(environment, className, oid);
        if(obj == null || obj.size()==0) {
            throw new PlatformException("类"+className+"的对象"+oid+"不存在");
        }
    }

    /**
     * 以一个类的名义获取对象的自检字段
     * @param objs 列表形式的对象
     * @param attrNames 类的属性名称数组
     */
    public List<Map<String,Object>> getSelfCheckObjs(List<Map<String, Object>> objs, List<String> attrNames) {
        // Projects each object onto the listed attributes, dropping null values. The result has
        // one map per input object, and a map can be empty.
        List<Map<String, Object>> selfCheckObjs = new ArrayList<>();
        for(Map<String, Object> curObj : objs) {
            Map<String, Object> selfCheckObj = new HashMap<>();
            for(String attrName : attrNames) {
                if(curObj.get(attrName) == null) { continue; }
                selfCheckObj.put(attrName, curObj.get(attrName)); // TODO: 对值的类型进行检测
            }
            selfCheckObjs.add(selfCheckObj);
        }
        return selfCheckObjs;
    }

    /**
     * 以列表方式获取对象的自检字段
     * @param objs 列表形式的对象
     * @param attrNames 类的属性名称数组
     */
    public Map<String,List<Object>> getSelfCheckObjValues(List<Map<String, Object>> objs, List<String> attrNames) {
        // Collects, for each attribute name, the non-null values across all objects in input
        // order. Every requested name gets a list, possibly empty.
        Map<String,List<Object>> selectedObjValue = new HashMap<>();
        for(String attrName : attrNames) {
            List<Object> values = new ArrayList<>();
            for(Map<String, Object> curObj : objs) {
                if(curObj.get(attrName) == null) { continue; }
                values.add(curObj.get(attrName)); // TODO: 对值的类型进行检测
            }
            selectedObjValue.put(attrName, values);
        }
        return selectedObjValue;
    }

    /**
     * 以类的名义对对象的多个组合字段进行重复性检测
     * @param objs 已有对象，用于自检
     * @param attrNames 类的属性名称数组
     * @return 发生重复的字段名称
     */
    public List<String> duplicateValueSelfCheck(List<Map<String, Object>> objs, List<String> attrNames) {
        // An attribute is reported when its non-null values contain a repeat under equals. For
        // example, [1, 1, 2] gives a set of size 2 against a list of 3, so it is reported. Null
        // values are skipped, so two nulls never count as duplicates. The result order is not
        // fixed, since it comes from a HashSet.
        Map<String,List<Object>> selfCheckObjValues = getSelfCheckObjValues(objs, attrNames);
        Set<String> dupAttrSet = new HashSet<>();
        for(String attrName : attrNames) {
            List<Object> values = selfCheckObjValues.get(attrName);
            if (values == null) continue;
            HashSet<Object> valueSet = new HashSet<>(values);
            if(valueSet.size() < values.size()) {
                dupAttrSet.add(attrName);
            }
        }
        return (new ArrayList<>(dupAttrSet));
    }

    /**
     * 根据类名称检测对象的唯一性、完整性等等约束
     * @param className 类名称
     * @param obj 待插入的对象
     * @param attrNames 检测的属性名称数组
     */
    public List<String> duplicateValueCheck(String className, Map<String, Object> obj, List<String> attrNames) {
        return duplicateValueCheck(className, obj, attrNames, true);
    }
    /**
     * Resolves the class by name, rejecting a null or empty name or an unknown class, and
     * delegates to the MetaClassBO form.
     */
    public List<String> duplicateValueCheck(String className, Map<String, Object> obj, List<String> attrNames, boolean checkFields) {
        if(className == null || className.isEmpty()) {
            throw new PlatformException("类名为空");
        }
        MetaClassBO metaClassBO = metaModelService.getClassByName(className);
        if (metaClassBO == null) {
            throw new PlatformException(className+"类不存在");
        }
        return duplicateValueCheck(metaClassBO, obj, attrNames, checkFields);
    }

    /**
     * 根据类来检测对象的唯一性、完整性等等约束
     * @param metaClassBO 类
     * @param obj 待插入对象
     * @param attrNames 检测的属性名称数组
     */
    public List<String> duplicateValueCheck(MetaClassBO metaClassBO, Map<String, Object> obj, List<String> attrNames) {
        return duplicateValueCheck(metaClassBO, obj, attrNames, true);
    }

    /**
     * 根据类来检测对象的唯一性、完整性等等约束
     * @param metaClassBO 类
     * @param oriObj 待插入对象
     * @param attrNames 检测的属性名称数组
     */
    public List<String> duplicateValueCheck(MetaClassBO metaClassBO, Map<String, Object> oriObj, List<String> attrNames, boolean checkFields) {
        // Works on a copy because the method removes oid, drops unrequested keys and lets
        // checkFieldsValid replace parsed numbers. The caller's map is left unchanged.
        Map<String, Object> obj = new HashMap<>(oriObj);
        String tableName = ModelerConvertor.classNameToTableName(metaClassBO);
        boolean isExternal = metaClassBO.getClassCategory().equals(ClassCategory.ExternalItemClass);

        if(checkFields) {
            checkFieldsValid(isExternal, metaClassBO, obj);
        }

        // With no attributes to check there is nothing to compare, but the field validation above
        // has already run.
        if (attrNames == null || attrNames.isEmpty()) return new ArrayList<>();
        // 拼接查询语句
        String primaryKey = "plt_oid";
        // An oid means the object already exists, for example during an update, so its own row is
        // excluded from the search further down.
        String oid = obj.get("oid") == null? null: String.valueOf(obj.get("oid"));
        if (isExternal) {
            // The external key is the configured primary key, or the one read from the table
            // schema. A value under that key stands in for oid when the map has no oid.
            primaryKey = metaClassBO.getPrimaryKey() == null ?
                            DataSourceUtils.getPrimaryKeyName(metaModelService.getExtTableSchema(metaClassBO.getDataSourceOid(), tableName)) :
                        metaClassBO.getPrimaryKey();
            if (oid == null && obj.get(primaryKey) != null) {
                oid = String.valueOf(obj.get(primaryKey));
            }
        }
        obj.remove("oid");
        // getByOid(String, String) builds its own environment from environmentBuilder, so this
        // existence check does not use any caller-supplied environment.
        if (oid != null && getByOid(metaClassBO.getClassName(), oid)==null) {
            throw new PlatformException("主键"+(isExternal ? primaryKey : "oid")+"为"+oid+"的对象不存在");
        }

        StringBuilder conditions = new StringBuilder();
        StringBuilder columns = new StringBuilder();
        // columnMap maps each raw column name back to its attribute name so that result rows can
        // be read in terms of attributes.
        Map<String, String> columnMap = new HashMap<>(); // 列名映射属性名
        Map<String, String> attrMap = new HashMap<>(); // 属性名映射类型
        for (MetaAttributeBO metaAttributeBO : metaClassBO.getAttributes()) {
            attrMap.put(metaAttributeBO.getAttributeName(), metaAttributeBO.getValueType());
        }

        // 对需要查询的属性进行校验
        for (String name : attrNames) {

            // Every requested name must be a class attribute; the error text differs for external
            // and internal classes.
            if(!attrMap.containsKey(name)) {
                if (isExternal) {
                    throw new PlatformException("外部实体类" + metaClassBO.getClassName() + "中不存在" + name + "属性");
                }
                throw new PlatformException("类" + metaClassBO.getClassName() + "未绑定" + name + "属性");
            }
            // A requested attribute missing from the object is treated as null, so the search
            // looks for rows where that column is null.
            obj.putIfAbsent(name, null);
        }
        // Keeps only the requested attributes, so other fields of the object never take part in
        // the duplicate test.
        obj.entrySet().removeIf(entry -> !attrNames.contains(entry.getKey()));

        for (Entry<String, Object> entry : obj.entrySet()) {
            String attrName = entry.getKey();
            Object attrValue = entry.getValue();
            if (attrName == null || attrName.isEmpty()) continue;
            String attrValueType = attrMap.get(attrName);

            // Internal columns are lower-cased and prefixed with plt_. External columns keep the
            // attribute name and are double-quoted so that mixed-case names match exactly.
            String columnName = isExternal ? attrName : "plt_" + attrName.toLowerCase();
            String pureColumnName = columnName;
            if (isExternal) {
                columnName = "\"" + columnName + "\"";
            }

            // Each clause starts with "or "; the first two characters are removed after the loop,
            // leaving a clean OR list.
            if (attrValue == null) {
                conditions.append(String.format("or %s is null ", columnName));
                columns.append(columnName).append(",");
            } else {
                if (AttributeValueType.Json.toString().equals(attrValueType)) {
                    throw new PlatformException("目前不支持json类型属性判重");
                } else if (AttributeValueType.GUID.toString().equals(attrValueType)) {
                    // GUID columns compare as text and are also selected cast to varchar, so the
                    // value read back is a string that can be compared with the input.
                    conditions.append(String.format("or %s='%s' ", columnName, escapeLiteral(attrValue)));
                    columns.append("cast("+columnName+" as varchar)").append(",");
                } else if (AttributeValueType.Boolean.toString().equals(attrValueType) || 
                           AttributeValueType.Integer.toString().equals(attrValueType) ||
                           AttributeValueType.Double.toString().equals(attrValueType) ||
                           AttributeValueType.Long.toString().equals(attrValueType)) {
                    // Numeric and boolean values are written bare, and numeric strings are parsed
                    // as long. For example, a String "42" becomes 42, while "abc" becomes 'abc'.
                    conditions.append(String.format("or %s=%s ", columnName, numericOrQuotedLiteral(attrValue)));
                    columns.append(columnName).append(",");
                } else if (AttributeValueType.TimeStamp.toString().equals(attrValueType) ||
                           AttributeValueType.Date.toString().equals(attrValueType)) {
                    // Dates and timestamps compare by text prefix. The input is rendered by
                    // AttributeTransformChecker and matched with LIKE '<text>%', so a stored value
                    // whose text begins with the rendered input is a candidate.
                    String dateStr = AttributeTransformChecker.convertTimestampToString(attrValue);
                    conditions.append(String.format("or cast(%s as varchar) like '%s%%' ", columnName, escapeLiteral(dateStr)));
                    columns.append(columnName).append(",");
                } else if (AttributeValueType.Time.toString().equals(attrValueType)){
                    // Time strings are cut to the eight characters of hh:mm:ss before the prefix
                    // match; for example, "12:30:45.500" becomes "12:30:45".
                    String timeStr = attrValue.toString();
                    while (timeStr.length() > "XX:XX:XX".length()) {
                        timeStr = timeStr.substring(0, timeStr.length()-1);
                    }
                    conditions.append(String.format("or cast(%s as varchar) like '%s%%' ", columnName, escapeLiteral(timeStr)));
                    columns.append(columnName).append(",");
                } else {  // 字符串或其他类型的属性
                    conditions.append(String.format("or %s='%s' ", columnName, escapeLiteral(attrValue)));
                    columns.append(columnName).append(",");
                }
            }
            columnMap.put(pureColumnName, attrName);
        }

        // No clauses means every remaining key was null or empty, so there is nothing to query.
        if (conditions.length() == 0) return new ArrayList<>();
        // Removes the leading "or" of the first clause; the space left behind does no harm inside
        // the parentheses.
        conditions.delete(0, 2);
        columns.deleteCharAt(columns.length()-1);

        Set<String> dupAttrSet = new HashSet<>();
        List<Map<String, Object>> results = new ArrayList<>();
        if (!isExternal) { // 对于内部类，使用原生sql进行查询
            // Example for class attribute name "abc" with an existing oid: "select plt_name from
            // <table> where 1=1 and plt_oid<>'x' and (plt_name='abc' )".
            String sql = String.format("select %s from %s where 1=1 %s and (%s)", columns, tableName,
                                        oid == null ? "and 1=1" : String.format("and %s<>'%s'", primaryKey, escapeLiteral(oid)), conditions);
            Query query = em.createNativeQuery(sql);
            // Rows come back as maps keyed by column name, such as plt_name, which columnMap
            // translates back to attribute names.
            query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            results = query.getResultList();
        } else { // 对于外部实体类，直接连接对应数据源进行查询
            try {
                // The external statement quotes the table name through handleExternalTableName and
                // quotes the primary key column when excluding the object's own row.
                String sql = String.format("select %s from %s where 1=1 %s and (%s)", columns, handleExternalTableName(tableName),
                        oid == null ? "and 1=1" : String.format("and \"%s\"<>'%s'", primaryKey, escapeLiteral(oid)), conditions);
                MetaDataSourceDO dataSource = metaModelService.getDataSourceByOid(metaClassBO.getDataSourceOid());
                try (Connection connection = DataSourceUtils.getDataSourceConnection(dataSource);
                     // sql处理
                     Statement statement = connection.createStatement()) {
                    ResultSet resultSet = DataSourceUtils.getResultSetBySql(statement, sql);
                    while (resultSet.next()) {
                        Map<String, Object> curObj = new HashMap<>();
                        for (Entry<String,String> entry : columnMap.entrySet()) {
                            // Each mapped column is read by its unquoted name, and the row map is
                            // keyed the same way as the internal branch's rows.
                            curObj.put(entry.getKey(), resultSet.getObject(entry.getKey()));
                        }
                        results.add(curObj);
                    }
                    resultSet.close();
                }

            } catch(Exception e) {
                // External connection or SQL failures are rethrown with only the original message
                // kept.
                throw new PlatformException("外部实体类查询失败："+e.getMessage());
            }
        }

        // 如果返回的结果里有相同属性和属性值，则在dupAttrSet中
        for (Map<String,Object> each : results) {
            // The SQL OR returns any row matching at least one attribute; this pass works out
            // which attributes actually match in each row, since the row alone does not say.
            for (Entry<String,Object> entry : each.entrySet()) {
                String attrName = columnMap.get(entry.getKey());
                // Once an attribute is known to be duplicated, later rows do not need to test it
                // again.
                if(dupAttrSet.contains(attrName)) continue;
                String attrValueType = attrMap.get(attrName);

                // null值的比较
                if (obj.get(attrName)==null && entry.getValue()==null) {
                    dupAttrSet.add(attrName);
                    continue;
                }
                if (entry.getValue() == null || obj.get(attrName) == null) {
                    continue;
                }

                // Date and TimeStamp inputs are expected as epoch milliseconds, because the object
                // value is read with Long.parseLong. They are compared with the database value at
                // millisecond precision.
                if (AttributeValueType.TimeStamp.toString().equals(attrValueType) || 
                    AttributeValueType.Date.toString().equals(attrValueType)) {
                    Timestamp fromResults = (Timestamp) entry.getValue();
                    Timestamp fromObj = new Timestamp(Long.parseLong(obj.get(attrName).toString()));
                    if (fromResults.getTime() == fromObj.getTime()) {
                        dupAttrSet.add(attrName);
                    }
                } else if (AttributeValueType.Time.toString().equals(attrValueType)){
                    Time fromResults = (Time) entry.getValue();
                    // Time inputs must be strings in the form Time.valueOf accepts, hh:mm:ss; the
                    // database value is cast to Time directly.
                    Time fromObj = Time.valueOf((String) obj.get(attrName));

                    if (fromResults.getTime() == fromObj.getTime()) {
                        dupAttrSet.add(attrName);
                    }
                } else if (obj.get(attrName).equals(entry.getValue()) ||
                           obj.get(attrName).toString().equals(entry.getValue().toString()) ||
                           (entry.getValue() instanceof BigInteger && obj.get(attrName).equals(((BigInteger) entry.getValue()).intValue())) ||
                           (entry.getValue() instanceof Double && obj.get(attrName) instanceof Integer &&
                           Double.valueOf(((Integer) obj.get(attrName)).intValue()).equals(entry.getValue()))) {
                    // Equality is loose. It accepts plain equals, equal string forms, a BigInteger
                    // result against an int input, and a Double result against an Integer input.
                    // For example, a stored 5.0 and an input 5 match through the last test.
                    dupAttrSet.add(attrName);
                }
            }
        }
        return new ArrayList<>(dupAttrSet);
    }

    /**
     * 根据OID和类名称获取对象
     * @param metaClassBO 所属类
     * @param oid 待查询对象oid
     * @return oid对应对象
     */
    public Map<String, Object> getByOid(MetaClassBO metaClassBO, String oid) {
        // These overloads build the environment from environmentBuilder rather than taking one
        // from the caller.
        return getByOid(environmentBuilder.buildEnvironment(), metaClassBO, oid);
    }

    /**
     * 根据OID和类名称获取对象
     * @param className 所属类名称
     * @param oid 待查询对象oid
     * @return oid对应对象
     */
    public Map<String, Object> getByOid(String className, String oid) {
        return getByOid(environmentBuilder.buildEnvironment(), className, oid);
    }

    /**
     * 根据OID和类名称获取对象
     * @param environment 环境变量
     * @param className 所属类名称
     * @param oid 待查询对象oid
     * @return oid对应对象
     */
    public Map<String, Object> getByOid(Environment environment, String className, String oid) {
        MetaClassBO metaClassBO = metaModelService.getClassByName(className);
        return getByOid(environment, metaClassBO, oid);
    }

    /**
     * 根据OID和类名称获取对象
     * @param environment 环境变量
     * @param metaClassBO 所属类
     * @param oid 待查询对象oid
     * @return oid对应对象
     */
    public Map<String, Object> getByOid(Environment environment, MetaClassBO metaClassBO, String oid) {

        // The permission check runs before the oid test. A null or empty oid returns null rather
        // than throwing.
        if (!ruleDao.canDoClassAuthItem(environment, metaClassBO.getClassName(), "CommonOpAuth")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的查询权限", metaClassBO.getClassName()));
        }
        if(oid == null || oid.isEmpty()) return null;

        // 根据类名称，获取对象详细信息
        String className = metaClassBO.getClassName();
        String tableName = ModelerConvertor.classNameToTableName(metaClassBO); // 对应数据表表名
        checkTableExists(className, tableName);

        // 判断是不是外部实体类
        boolean isExternal = metaClassBO.getClassCategory().equals(ClassCategory.ExternalItemClass);
        // Internal classes always key on oid. External classes use the configured primary key, or
        // the one reported by the external table schema, which may be null.
        String primaryKey = isExternal ?
                                (metaClassBO.getPrimaryKey() == null ?
                                    DataSourceUtils.getPrimaryKeyName(metaModelService.getExtTableSchema(metaClassBO.getDataSourceOid(), tableName)) :
                                    metaClassBO.getPrimaryKey()) :
                            "oid";
        String selectConcat = selectAttrConcat(metaClassBO);
        String classWithPrefix = "cls_" + className;

        List<Map<String, Object>> resultList = null;
        if (!isExternal) { // 对内部实体类的查询
            // Internal lookup matches plt_oid as text, with single quotes in the oid doubled by
            // escapeLiteral.
            String sql = String.format("select %s from %s %s where plt_oid='%s'",
                    selectConcat, tableName, classWithPrefix, escapeLiteral(oid));
            // 查询
            resultList = getResultList(sql, null, null, null);
        } else { // 对于外部实体类
            String condition = String.format("select %s from %s", selectConcat, handleExternalTableName(tableName));
            if(primaryKey != null) {
                // The key literal follows the attribute type: for an Integer key "id" and oid "42"
                // the clause is "id"=42, and for other types it becomes a quoted string such as
                // 'ABC'.
                String valueType = getValueTypeByAttrName(metaClassBO, primaryKey); // 获取主键的类型
                condition = condition + " where \"" + primaryKey + "\"=";
                condition = condition + (valueType != null && valueType.equals(AttributeValueType.Integer.toString()) ? numericOrQuotedLiteral(oid) : ("'"+escapeLiteral(oid)+"'"));
            }
            // With no primary key the external query has no where clause, and the first row
            // returned is used.
            resultList = getExtObjsBySql(environment, metaClassBO, condition, null, null, null);
        }

        // 查询业务
        if (resultList.size() == 0) return null;
        // Only the first row is returned, so a non-unique external key yields one arbitrary match.
        Map<String, Object> obj = resultList.get(0);
        // Removes attributes the environment may not read; for internal classes the result keys
        // are attribute names because selectAttrConcat aliases each column.
        obj.entrySet().removeIf(entry -> !ruleDao.canDoClassAttr(environment, className, entry.getKey(), "CommonOpAuth"));

        if (!isExternal) {  // 内部实体类，调用查询插件
            // Internal rows are decorated by plugins with the class re-read by name.
            dataModelPluginManager.onQueryObject(metaModelService.getClassByName(className), obj);
        } else if(primaryKey != null) {  // 外部实体类，将主键值转化为字符串赋值给oid
            // External rows get oid set to the primary key value as a string, so callers can use
            // obj.get("oid") the same way for both kinds of class.
            obj.put("oid", obj.get(primaryKey) == null? null: String.valueOf(obj.get(primaryKey)));
        }
        return obj;
    }

    /**
     * 根据oid和类名称判断对象是否存在
     * @param environment 权限环境变量
     * @param className 类名称
     * @param oid 对象oid
     * @return 是否存在
     */
    public Boolean checkObjExistsByOid(Environment environment, String className, String oid) {
        // Builds an internal-style query on plt_oid and cls_ alias, so it only fits classes stored
        // in internal tables.
        MetaClassBO metaClassBO = metaModelService.getClassByName(className);
        if (!ruleDao.canDoClassAuthItem(environment, metaClassBO.getClassName(), "CommonOpAuth")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的查询权限", metaClassBO.getClassName()));
        }
        String tableName = ModelerConvertor.classNameToTableName(metaClassBO);
        checkTableExists(className, tableName);  // 校验表的存在性
        String sql = String.format("select %s from %s %s where plt_oid='%s'",
                selectAttrConcat(metaClassBO), tableName, "cls_" + className, escapeLiteral(oid));
        // Existence is decided by any row coming back; the selected columns are not used.
        return !em.createNativeQuery(sql).getResultList().isEmpty();
    }

    /***
     * 配合高级查询，生成高级查询被底层处理之后的原生sql
     * @param className 表名称
     * @param isJoined 是否关联类
     * @return 原生sql语句
     */
    public String getNativeQuery(String className, Boolean isJoined) {
        // Returns the bare select statement behind a class, with no condition, including
        // plugin-provided attribute types. Categories other than entity, external entity and
        // relation classes return an empty string.
        MetaClassBO metaClassBO = checkClassExists(className);
        String tableName = ModelerConvertor.classNameToTableName(metaClassBO);
        checkTableExists(className, tableName);
        String sql = "";
        // 判断不同类型的类进行相应的操作
        if(metaClassBO.getClassCategory().equals(ClassCategory.ItemClass) || metaClassBO.getClassCategory().equals(ClassCategory.ExternalItemClass)) {  // 实体类

            sql = getEntityClassSql(selectAttrConcat(metaClassBO, true), metaClassBO.getClassCategory().equals(ClassCategory.ExternalItemClass)
                    ?  handleExternalTableName(tableName) : tableName,"", "");
        } else if(metaClassBO.getClassCategory().equals(ClassCategory.RelationClass)) { // 关联类
            MetaRelationBO metaRelationBO = (MetaRelationBO) metaClassBO;
            // In joined form the statement spans the relation and both end tables, so those two
            // tables are checked too.
            if(isJoined) {
                if(metaRelationBO.getLeftClass()==null) { throw new PlatformException("关联类"+className+"不存在左类"); }
                if(metaRelationBO.getRightClass()==null) { throw new PlatformException("关联类"+className+"不存在右类"); }

                MetaClassBO leftClass = metaModelService.getClassByName(metaRelationBO.getLeftClass());
                MetaClassBO rightClass = metaModelService.getClassByName(metaRelationBO.getRightClass());
                if(leftClass == null) { throw new PlatformException("关联类的左类"+metaRelationBO.getLeftClass()+"不存在");}
                if(rightClass == null) { throw new PlatformException("关联类的右类"+metaRelationBO.getRightClass()+"不存在"); }

                String leftTable = ModelerConvertor.classNameToTableName(leftClass);
                String rightTable = ModelerConvertor.classNameToTableName(rightClass);

                checkTableExists(leftClass.getClassName(), leftTable);
                checkTableExists(rightClass.getClassName(), rightTable);

                sql = getRelationClassJoinedSql(selectAttrConcatJoined(leftClass, metaRelationBO, rightClass, true), leftTable, tableName, rightTable, "");
            } else {
                sql = getEntityClassSql(selectAttrConcat(metaRelationBO, true), tableName,"","");
            }
        }
        return sql;
    }


    /*
     * ---------------------------
     * 以下是增删改对象的core方法
     * ---------------------------
     */


    /**
     * 添加外部实体类对象的core方法,自增长类型主键的获取
     * @param dataSource 数据源
     * @param metaClassBO 外部实体类
     * @param objs 外部实体类对象
     * @return 是否添加成功
     */
    @Transactional
    public boolean addExtObjectsCore(MetaDataSourceDO dataSource, MetaClassBO metaClassBO, List<Map<String, Object>> objs) {
        // Plain insert mode: no primary key generation, and all statements are sent to the
        // database in one execute at the end.
        return addExtObjectsCore(dataSource, metaClassBO, objs, false, false);
    }

    /**
     * 添加外部实体类对象的core方法,自增长类型主键的获取
     * @param dataSource 数据源
     * @param metaClassBO 外部实体类
     * @param objs 外部实体类对象
     * @return 是否添加成功
     */
    @Transactional
    public boolean addExtObjectsCore(MetaDataSourceDO dataSource, MetaClassBO metaClassBO, List<Map<String, Object>> objs,
                                     boolean autoincrement, boolean insertMaxId) {

        // The connection is closed by hand on each exit path: the early false return, normal
        // completion, and the exception handler.
        Connection conn = null;
        try {
            // Only keys present in this dictionary are inserted; other keys are skipped silently.
            Map<String, MetaAttributeBO> attrDict = getAttrDict(metaClassBO.getAttributes());

            // 拼接字符串
            String tableName = ModelerConvertor.classNameToTableName(metaClassBO);
            tableName = handleExternalTableName(tableName);

            // Date and TimeStamp values are expected as epoch milliseconds and are written as text
            // in this pattern.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            conn = DataSourceUtils.getDataSourceConnection(dataSource);
            StringBuilder sql = new StringBuilder();
            for (Map<String, Object> obj : objs) {
                // In autoincrement mode an empty object stops the whole call with false. Objects
                // before it have already been executed one by one, because that mode runs each
                // insert as soon as it is built.
                if (autoincrement && obj.size() == 0) {//自增长类型主键的获取,没有其他属性值，但是限定要有一个or多个default值
                    conn.close();
                    return false;
                }
                StringBuilder colNames = new StringBuilder();
                StringBuilder colValues = new StringBuilder();
                boolean pkGenerated = false;
                for (Entry<String, Object> entry : obj.entrySet()) {
                    String entryName = entry.getKey();
                    Object entryValue = entry.getValue();
                    // 当前属性为customdata，或为null值，则跳过该属性
                    if ("_customdata".equals(entryName) || (entryValue == null) ||
                            (autoincrement && entryName.equals(metaClassBO.getPrimaryKey())) ||
                            attrDict.get(entryName) == null) {
                        continue;
                    }
                    String currEntryType = attrDict.get(entryName).getValueType();
                    // Attributes whose value type is not a known AttributeValueType are left out
                    // of the insert.
                    if (!AttributeValueType.getAll().containsKey(currEntryType)) continue;
                    colNames.append("\"" + entryName + "\",");
                    // The key is computed in SQL as max+1 over the table, or 1 when the table is
                    // empty; for example, with a current maximum of 41 the new row gets 42.
                    if (insertMaxId && entryName.equals(metaClassBO.getPrimaryKey())) {  //主键生成
                        colValues.append("(select case when max(\""+entryName+"\") is null then 1 else max(\""+entryName+"\")+1 end"+" from "+tableName+")");
                        pkGenerated = true;
                    } else if(AttributeValueType.Date.toString().equals(currEntryType) || AttributeValueType.TimeStamp.toString().equals(currEntryType)) {
                        colValues.append("'" + dateFormat.format(new Date(Long.parseLong(entryValue.toString()))) + "'");
                    } else if (AttributeValueType.String.toString().equals(currEntryType) || AttributeValueType.UUID.toString().equals(currEntryType)
                            || AttributeValueType.Clob.toString().equals(currEntryType) || AttributeValueType.Time.toString().equals(currEntryType)) {
                        // 字符串类型
                        entryValue = entryValue.toString().replaceAll("'", "''");
                        // String-like types, including Time, are quoted with single quotes
                        // doubled.
                        colValues.append("'" + entryValue + "'");
                    } else if (AttributeValueType.GUID.toString().equals(currEntryType)) {
                        // GUID values are cast with the PostgreSQL ::uuid suffix.
                        colValues.append("'" + escapeLiteral(entryValue) + "'::uuid");
                    } else if (AttributeValueType.Json.toString().equals(currEntryType)) {
                        try {
                            // Json input may be a string or any object. It is serialized, parsed
                            // to confirm it is valid Json, and written back as text; parse
                            // failures become a PlatformException naming the attribute.
                            Object jsonObj = com.alibaba.fastjson.JSONObject.parse(entryValue instanceof String ? (String) entryValue : JSON.toJSONString(entryValue));
                            if (jsonObj == null) {
                                colValues.append("null");
                            } else if (jsonObj instanceof JSONObject) {
                                JSONObject jsonObject = (JSONObject) jsonObj;
                                colValues.append("'" + escapeLiteral(jsonObject.toJSONString()) + "'");
                            } else {
                                JSONArray jsonArray = (JSONArray) jsonObj;
                                colValues.append("'" + escapeLiteral(jsonArray.toJSONString()) + "'");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new PlatformException("属性" + entryName + "传入的值不符合Json的定义: " + e.getMessage());
                        }
                    } else {
                        // Other types, such as numbers and booleans, go through
                        // numericOrQuotedLiteral. Numeric strings are written bare and anything
                        // else is quoted.
                        colValues.append(numericOrQuotedLiteral(entryValue));
                    }
                    colValues.append(",");
                }
                // When the key was absent from the object, the max+1 key column is appended at the
                // end so every row still gets a key.
                if (insertMaxId && !pkGenerated) {
                    colNames.append("\""+metaClassBO.getPrimaryKey() + "\",");
                    colValues.append("(select case when max(\""+metaClassBO.getPrimaryKey()+"\") is null then 1 else max(\""+metaClassBO.getPrimaryKey()+"\")+1 end"+" from "+tableName+")"+",");
                }
                // An object with no insertable column produces no statement.
                if (colNames.length() > 0) {
                    colNames.deleteCharAt(colNames.length() - 1);
                    colValues.deleteCharAt(colValues.length() - 1);
                    sql.append(String.format("insert into %s ( %s ) values ( %s );",
                            tableName, colNames, colValues));
                    // In either key-generating mode each insert runs on its own so the generated
                    // key can be read back, and the buffer is reset afterwards.
                    if (autoincrement || insertMaxId) {
                            try (Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE)) {
                                stmt.executeUpdate(sql.toString(), Statement.RETURN_GENERATED_KEYS);
                                ResultSet rs = stmt.getGeneratedKeys();
                                // 回填生成的主键
                                if (rs.next()) {
                                    // The generated key is read as an int by primary key column
                                    // name and written into the caller's object.
                                    obj.put(metaClassBO.getPrimaryKey(), rs.getInt(metaClassBO.getPrimaryKey()));
                                }
                            }
                            sql = new StringBuilder();
                    }
                }
            }
            // In plain mode all inserts are sent in one execute, separated by semicolons.
            if (sql.length() > 0 && !autoincrement && !insertMaxId) {
                //不是自增长的主键获取方式
                conn.createStatement().execute(sql.toString());
            }
            conn.close();
            return true;
        } catch (Exception e) {
           if (conn != null) {
               try { conn.close(); } catch (Exception ignored) { }
           }
           // On any failure the connection is closed quietly and the original exception is
           // wrapped.
           throw new PlatformException(e);
        }


    }

    /**
     * 删除外部实体类对象的core方法
     * @param dataSource 数据源
     * @param metaClassBO 外部实体类
     * @param primaryKeyValues 外部实体类对象的主键集合
     * @return 是否删除成功
     */
    @Transactional
    public boolean deleteExtObjectsCore(MetaDataSourceDO dataSource, MetaClassBO metaClassBO, List<String> primaryKeyValues) {

        // Deletes external rows by primary key with a single prepared statement and one batch; the
        // connection is closed by try-with-resources.
        try (Connection connection = DataSourceUtils.getDataSourceConnection(dataSource)) {

            String tableName = ModelerConvertor.classNameToTableName(metaClassBO); // 获取表名
            String primaryKey = metaClassBO.getPrimaryKey(); // 获取主键名称

            // The key's type comes from the external table schema rather than the class
            // definition, and without a type the delete is refused.
            AttributeValueType pkType = DataSourceUtils.getPrimaryKeyType(metaModelService.getExtTableSchema(metaClassBO.getDataSourceOid(), tableName),
                                            primaryKey); // 获取主键类型
            if(pkType == null) {
                throw new PlatformException("删除失败：无法获取主键"+primaryKey+"的数据类型");
            }

            // Only the key value is bound as a parameter; the table and key column names are
            // quoted and placed into the statement text.
            PreparedStatement pst = connection.prepareStatement(String.format("delete from %s where \"%s\"=?", handleExternalTableName(tableName), primaryKey));
            for(String primaryKeyValue : primaryKeyValues) {
                // 根据主键值的数据类型，调用setXXX()方法

                if (pkType==AttributeValueType.Integer) {
                    // Key strings are converted to the column type before binding. For example,
                    // "7" binds as int 7; TimeStamp keys need Timestamp.valueOf's "yyyy-mm-dd
                    // hh:mm:ss" form and Date keys need "yyyy-mm-dd". A parse failure aborts the
                    // whole call.
                    pst.setInt(1, Integer.parseInt(primaryKeyValue));
                } else if(pkType==AttributeValueType.Double) {
                    pst.setDouble(1, Double.parseDouble(primaryKeyValue));
                } else if(pkType==AttributeValueType.Long) {
                    pst.setLong(1, Long.parseLong(primaryKeyValue));
                } else if(pkType==AttributeValueType.TimeStamp) {
                    pst.setTimestamp(1, Timestamp.valueOf(primaryKeyValue));
                } else if(pkType==AttributeValueType.Date) {
                    pst.setDate(1, java.sql.Date.valueOf(primaryKeyValue));
                } else {  // 字符串类型或其他类型
                    pst.setString(1, primaryKeyValue);
                }
                // One batch entry per key, executed together after the loop.
                pst.addBatch();
            }
            pst.executeBatch();
            pst.close();

        } catch (Exception e) {
            throw new PlatformException(e);
        }
        return true;
    }

    /**
     * 编辑外部实体类对象的core方法
     * @param dataSource 数据源
     * @param metaClassBO 外部实体类
     * @param objs 外部实体类对象
     * @param pkList 外部实体类主键
     * @return 是否修改成功
     */
    @Transactional
    public boolean updateExtObjectsCore(MetaDataSourceDO dataSource, MetaClassBO metaClassBO, List<Map<String, Object>> objs, List<MetaAttributeDO> pkList) {

        try {
            String tableName = ModelerConvertor.classNameToTableName(metaClassBO);
            // pkList is supplied by the caller. Only its first entry is used as the key, and an
            // empty list is an error.
            if (pkList.size() < 1) {
                throw new PlatformException("更新失败: 当前类设置的主键" + metaClassBO.getPrimaryKey() + "在表" + tableName + "中不存在");
            }
            String primaryKey = pkList.get(0).getAttributeName();
            String primaryKeyValueType = pkList.get(0).getValueType();

            Map<String, MetaAttributeBO> attrDict = getAttrDict(metaClassBO.getAttributes());

            StringBuilder sql = new StringBuilder();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            for (Map<String, Object> obj: objs) {
                StringBuilder sb = new StringBuilder();
                for (Entry<String, Object> entry : obj.entrySet()) {
                    String entryName = entry.getKey();
                    Object entryValue = entry.getValue();
                    // The key is excluded from the SET list because it is used in the where
                    // clause.
                    if ("_customdata".equals(entryName) || entryName.equals(primaryKey)) {
                        continue;
                    }
                    // 如果当前类型不存在与映射字典中，则跳过
                    String currEntryType = attrDict.get(entryName).getValueType();
                    // Values of unknown types are not updated.
                    if (!AttributeValueType.getAll().containsKey(currEntryType)) continue;

                    sb.append("\"" + entryName + "\"=");
                    // A null value sets the column to SQL null; other values follow the same
                    // literal rules as addExtObjectsCore.
                    if (entryValue == null) {
                        sb.append("null");
                    } else if(AttributeValueType.Date.toString().equals(currEntryType) || AttributeValueType.TimeStamp.toString().equals(currEntryType)) {
                        sb.append("'" + dateFormat.format(new Date(Long.parseLong(entryValue.toString()))) + "'");
                    } else if (AttributeValueType.String.toString().equals(currEntryType) || AttributeValueType.UUID.toString().equals(currEntryType)
                            || AttributeValueType.Clob.toString().equals(currEntryType) || AttributeValueType.Time.toString().equals(currEntryType)) {
                        entryValue = entryValue.toString().replaceAll("'", "''");
                        sb.append("'" + entryValue + "'");
                    } else if (AttributeValueType.GUID.toString().equals(currEntryType)) {
                        sb.append("'" + escapeLiteral(entryValue) + "'::uuid");
                    } else if (AttributeValueType.Json.toString().equals(currEntryType)) {
                        try {
                            Object jsonObj = com.alibaba.fastjson.JSONObject.parse(entryValue instanceof String ? (String) entryValue : JSON.toJSONString(entryValue));
                            if (jsonObj == null) {
                                sb.append("null");
                            } else if (jsonObj instanceof JSONObject) {
                                JSONObject jsonObject = (JSONObject) jsonObj;
                                sb.append("'" + escapeLiteral(jsonObject.toJSONString()) + "'");
                            } else {
                                JSONArray jsonArray = (JSONArray) jsonObj;
                                sb.append("'" + escapeLiteral(jsonArray.toJSONString()) + "'");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new PlatformException("属性" + entryName + "传入的值不符合Json的定义: " + e.getMessage());
                        }
                    } else {
                        sb.append(numericOrQuotedLiteral(entryValue));
                    }
                    sb.append(",");
                }

                // 对主键的数据类型进行判断
                String primaryKeyLiteral = (primaryKeyValueType != null && primaryKeyValueType.equals(AttributeValueType.Integer.toString()) ?
                                                numericOrQuotedLiteral(obj.get(primaryKey)) : "'" + escapeLiteral(obj.get(primaryKey)) + "'");
                // Example statement: update "s"."t" set "name"='x' where "id"=5; with the key
                // value unquoted when its type is Integer and quoted otherwise.
                String querysql = "update %s set %s where \"%s\"=%s;";
                // Objects with nothing besides the key produce no statement. For the MetaDataSet
                // and MetaDataSource classes, plt_lastmodifytime is also refreshed.
                if (sb.length() > 0) {
                    sql.append(String.format(querysql, handleExternalTableName(tableName), sb.deleteCharAt(sb.length()-1).toString() +
                            (!metaClassBO.getClassName().equals("MetaDataSet") && !metaClassBO.getClassName().equals("MetaDataSource") ? "" :
                                    ", plt_lastmodifytime=statement_timestamp()"), primaryKey, primaryKeyLiteral));
                }
            }
            // All updates run in one execute on a fresh connection.
            if (sql.length() > 0) {
                try (Connection conn = DataSourceUtils.getDataSourceConnection(dataSource)) {
                    conn.createStatement().execute(sql.toString());
                }
            }
        } catch (Exception e) {
            throw new PlatformException(e);
        }
        return true;
    }

    /**
     * 添加对象的Core方法
     * @param metaClassBO 内部实体类
     * @param obj 待添加对象
     * @return oid
     */
    @Transactional
    public String addObjectCore(MetaClassBO metaClassBO, Map<String, Object> obj) {

        // Inserts one internal object. Most values are bound as a single list parameter, Json
        // values are written as escaped literals, and createtime and lastmodifytime are set by the
        // database.
        Map<String, MetaAttributeBO> attrDict = getAttrDict(metaClassBO.getAttributes());

        String tableName = ModelerConvertor.classNameToTableName(metaClassBO);

        boolean isExternalEntity = metaClassBO.getClassCategory() == ClassCategory.ExternalItemClass;

        // Validation happens first; it throws on unknown keys or bad values and may replace
        // numeric strings with parsed numbers in obj.
        checkFieldsValid(isExternalEntity, metaClassBO, obj);

        StringBuilder colNames = new StringBuilder();
        StringBuilder colNames4Json = new StringBuilder(); //用于存放有关Json属性值
        List<Object> colValueList = new ArrayList<>();
        StringBuilder colValue4Json = new StringBuilder(); //用于存放有关Json属性值
        for (Entry<String, Object> entry : obj.entrySet()) {
            // 当前属性为customdata，或为null值，则跳过该属性
            if (entry.getKey().equals("_customdata") || entry.getValue() == null) continue;
            // 当前类型不存在映射字典中，则跳过
            if (!AttributeValueType.getAll().containsKey(attrDict.get(entry.getKey()).getValueType())) continue;
            // Json values cannot go into the bound list, so they collect in separate name and
            // value buffers that are placed after the bound columns.
            if (AttributeValueType.Json.toString().equals(attrDict.get(entry.getKey()).getValueType())) {
                try {
                    Object jsonObj = com.alibaba.fastjson.JSONObject.parse(entry.getValue() instanceof String ? (String) entry.getValue() : JSON.toJSONString(entry.getValue()));
                    if (jsonObj == null) {
                        continue;
                    } else if (jsonObj instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) jsonObj;
                        colValue4Json.append("'" + escapeLiteral(jsonObject.toJSONString()) + "',");
                        colNames4Json.append("plt_" + entry.getKey().toLowerCase() + ",");
                        continue;
                    } else {
                        JSONArray jsonArray = (JSONArray) jsonObj;
                        colValue4Json.append("'" + escapeLiteral(jsonArray.toJSONString()) + "',");
                        colNames4Json.append("plt_" + entry.getKey().toLowerCase() + ",");
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new PlatformException("属性" + entry.getKey() + "传入的值不符合Json的定义: " + e.getMessage());
                }
            }
            // Column names and bound values are appended in the same loop, so their orders match.
            colNames.append("plt_" + entry.getKey().toLowerCase() + ",");
            // Date and TimeStamp values are turned from epoch milliseconds into java.util.Date.
            // Date-typed createTime and lastModifyTime are passed as they are.
            colValueList.add(
                    ((attrDict.get(entry.getKey()).getValueType().equals("Date") && !"lastModifyTime".equals(entry.getKey())) && !"createTime".equals(entry.getKey())) || (attrDict.get(entry.getKey()).getValueType().equals("TimeStamp"))
                            ? new Date(Long.parseLong(entry.getValue().toString())) : entry.getValue());
        }

        // Example: colNames "plt_oid,plt_name," and colNames4Json "plt_meta," give "(
        // plt_oid,plt_name, plt_meta, plt_createtime, plt_lastmodifytime )". The trailing commas
        // in the buffers join the parts, and the values become "( <list>, '{...}',
        // statement_timestamp(), statement_timestamp() )".
        String sql = String.format("insert into %s ( %s %s plt_%s, plt_%s ) values ( :colValueList, %s statement_timestamp(), statement_timestamp() )",
                tableName, colNames, colNames4Json, "createTime".toLowerCase(), "lastModifyTime".toLowerCase(), colValue4Json);
        try {
            Query query = em.createNativeQuery(sql);
            // The list is bound as one collection parameter, which Hibernate expands into one
            // placeholder per element in list order.
            query.setParameter("colValueList", colValueList);
            query.executeUpdate();
        } catch (Exception e) {
            throw new PlatformException(e);
        }
        // The oid is not generated here; the caller must place it in obj before calling.
        return (String)obj.get("oid");
    }

    /**
     * 根据oid删除对象Core实现类
     * @param tableName 表名称
     * @param oid 对象主键
     */
    @Transactional
    public void deleteByOidCore(String tableName, String oid) {
        // The table name is used as given, and only the oid is escaped.
        String sql = String.format("delete from %s where plt_oid='%s'", tableName, escapeLiteral(oid));
        try {
            em.createNativeQuery(sql).executeUpdate();
        } catch (Exception e) {
            throw new PlatformException(e);
        }
    }

    /**
     * 根据对象OID修改对象
     * @param metaClassBO 所属类
     * @param tableName 表名
     * @param obj 待修改对象
     * @return oid
     */
    @Transactional
    public String updateObjectCore(MetaClassBO metaClassBO, String tableName, Map<String, Object> obj) {
        return updateObjectCore(metaClassBO, tableName, obj, new HashSet<>());
    }

    /**
     * 根据对象OID修改对象
     * @param metaClassBO 所属类
     * @param tableName 类对应的数据库表名
     * @param obj 待修改对象
     * @return oid
     */
    @Transactional
    public String updateObjectCore(MetaClassBO metaClassBO, String tableName, Map<String, Object> obj, Set<String> timeKeys) {

        // Attributes looked up here decide which entries may be written and how their values are
        // encoded.
        Map<String, MetaAttributeBO> attrDict = getAttrDict(metaClassBO.getAttributes());  // 属性映射表

        // The oid is removed so it is not written as a column. It is put back only when an update
        // runs; when nothing is updated the method returns null and the map stays without its oid.
        String oid = (String)obj.get("oid");
        obj.remove("oid");

        StringBuilder sb = new StringBuilder();
        Map<String, Object> colValues = new HashMap<>();
        for (Entry<String, Object> entry : obj.entrySet()) {
            // For relation classes the endpoint keys leftClass, rightClass and rightRev are never
            // updated; _customdata and unknown types are also skipped.
            if (metaClassBO.getClassCategory().equals(ClassCategory.RelationClass) && ("leftClass".equals(entry.getKey()) || "rightClass".equals(entry.getKey()) || "rightRev".equals(entry.getKey())) ||
                    "_customdata".equals(entry.getKey()) || !AttributeValueType.getAll().containsKey(attrDict.get(entry.getKey()).getValueType()))
                continue;
            sb.append("plt_").append(entry.getKey().toLowerCase() + "=");
            // Nulls and Json values are written into the SET text, and all other values become
            // named parameters called after their attribute.
            if (entry.getValue() == null) {
                sb.append("null");
            } else if (AttributeValueType.Json.toString().equals(attrDict.get(entry.getKey()).getValueType())) {
                try {
                    Object jsonObj = com.alibaba.fastjson.JSONObject.parse(entry.getValue() instanceof String ? (String) entry.getValue() : JSON.toJSONString(entry.getValue()));
                    if (jsonObj == null) {
                        sb.append("null");
                    } else if (jsonObj instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) jsonObj;
                        sb.append("'" + escapeLiteral(jsonObject.toJSONString()) + "'");
                    } else {
                        JSONArray jsonArray = (JSONArray) jsonObj;
                        sb.append("'" + escapeLiteral(jsonArray.toJSONString()) + "'");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new PlatformException("属性" + entry.getKey() + "传入的值不符合Json的定义: " + e.getMessage());
                }
            } else {
                // Date and TimeStamp values convert from epoch milliseconds as in addObjectCore,
                // and Date-typed createTime and lastModifyTime are kept as they are.
                colValues.put(entry.getKey(), (AttributeValueType.Date.toString().equals(attrDict.get(entry.getKey()).getValueType()) && !"lastModifyTime".equals(entry.getKey())) && !"createTime".equals(entry.getKey()) || (AttributeValueType.TimeStamp.toString().equals(attrDict.get(entry.getKey()).getValueType()))
                        ? new Date(Long.parseLong(entry.getValue().toString())) : entry.getValue());
                sb.append(":").append(entry.getKey());
            }
            sb.append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length()-1);
            // plt_lastmodifytime is refreshed by the database on every update that runs.
            String sql = String.format("update %s set %s, plt_lastmodifytime=statement_timestamp() where plt_oid='%s'", tableName, sb, escapeLiteral(oid));
            try {
                Query query = em.createNativeQuery(sql);
                // Binds each named parameter; its name equals the attribute key used in the SET
                // text.
                colValues.forEach(query::setParameter);
                query.executeUpdate();
            } catch (Exception e) {
                throw new PlatformException(e);
            }
            obj.put("oid", oid);
            return oid;
        }
        return null;
    }


    /*
     * ---------------------------
     * 以下是引用信息检测的方法
     * ---------------------------
     */

    /**
     * 支持根据关联类原始对象获取引用信息
     * @param env       权限信息
     * @param relationName     关联类名
     * @param raw       原始对象
     * @param refs      引用信息
     * @return 引用信息
     */
    public List joinedRefObjsIncluded(Environment env, String relationName, List<?> raw, List<RefInfo> refs) {
        // 分别获取左类、关系和右类的引用信息
        MetaRelationBO metaRelationBO = metaModelService.getRelationByName(relationName);
        String leftClass = metaRelationBO.getLeftClass();
        String rightClass = metaRelationBO.getRightClass();

        // 对joined条件修改
        refs.forEach(ref -> {
            // Target conditions written with obj.left_, obj.right_ and obj.relation_ are rewritten
            // to the joined aliases. This changes the caller's RefInfo objects.
            if (ref.getTargetCondition() != null) {
                ref.setTargetCondition(this.preProcessRelQueryCondition(ref.getTargetCondition()));
            }
        });

        // 分别选出左类，关联类以及右类名称
        List<RefInfo> leftRefs = refs.stream().filter(ref -> ref.getSourceAttr().startsWith(LEFT_PREFIX)).collect(Collectors.toList());
        // Refs are routed by the prefix of their source attribute; refs with none of the three
        // prefixes are dropped.
        List<RefInfo> relationRefs = refs.stream().filter(ref -> ref.getSourceAttr().startsWith(REL_PREFIX)).collect(Collectors.toList());
        List<RefInfo> rightRefs = refs.stream().filter(ref -> ref.getSourceAttr().startsWith(RIGHT_PREFIX)).collect(Collectors.toList());


        // 分别对三种属性进行修改
        leftRefs = leftRefs.stream().map(ref -> {
            // The prefix is stripped in place, so each routed RefInfo now names a plain attribute
            // of its own class.
            ref.setSourceAttr(ref.getSourceAttr().substring(LEFT_PREFIX.length()));
            return ref;
        }).collect(Collectors.toList());

        relationRefs = relationRefs.stream().map(ref -> {
            ref.setSourceAttr(ref.getSourceAttr().substring(REL_PREFIX.length()));
            return ref;
        }).collect(Collectors.toList());

        rightRefs = rightRefs.stream().map(ref -> {
            ref.setSourceAttr(ref.getSourceAttr().substring(RIGHT_PREFIX.length()));
            return ref;
        }).collect(Collectors.toList());

        // 对三种类分别获取引用属性
        Map<String, List<Map<String,Object>>> leftRefObjs= refObjsIncluded(env, leftClass, (List<Map<String, Object>>) raw.get(0), leftRefs);
        // Each of the three sides is resolved against its own class, so permissions and attribute
        // types are checked per class.
        Map<String, List<Map<String,Object>>> relationRefObjs = refObjsIncluded(env, relationName, ((List<Map<String, Object>>)raw.get(1)), relationRefs);
        Map<String, List<Map<String,Object>>> rightRefObjs = refObjsIncluded(env, rightClass, (List<Map<String, Object>>)raw.get(2), rightRefs);

        // 对三种类的返回数据进行合并
        Set<String> uniqueObjIdentitySet = new HashSet<>();
        // Results from the three sides are merged per class name and de-duplicated by class name
        // plus oid, so an object reached from two sides appears once.
        Map<String, List<Map<String,Object>>> mergedRefObjs = new HashMap<>();
        mergeRefObj(mergedRefObjs, leftRefObjs, uniqueObjIdentitySet);
        mergeRefObj(mergedRefObjs, relationRefObjs, uniqueObjIdentitySet);
        mergeRefObj(mergedRefObjs, rightRefObjs, uniqueObjIdentitySet);

        // 对返回的多个对象进行总结
        List refIncludedAns = new ArrayList();
        // The returned list holds the three raw lists followed by the merged map as a fourth
        // element.
        refIncludedAns.addAll(raw);
        refIncludedAns.add(mergedRefObjs);
        return refIncludedAns;
    }

    /**
     * Adds only the first of the found objects, skipping it when the class name plus oid key is
     * already in set; empty or null input adds nothing.
     */
    private void fillRstByRefObjs(Map<String, List<Map<String, Object>>> rst, Set<String> set, String className, List<Map<String,Object>> refObjs) {
        if (refObjs == null || refObjs.isEmpty()) {
            return;
        }
        Map<String, Object> refObj = refObjs.get(0);
        String setKey = className + "_" + refObj.get("oid");
        if (set.contains(setKey)) {
            return;
        }
        set.add(setKey);
        rst.computeIfAbsent(className, k -> new ArrayList<>());
        rst.get(className).add(refObj);
    }

    /**
     * 根据原始对象获取引用信息
     * @param environment 权限信息
     * @param className 原始类名
     * @param rawObjs   原始对象
     * @param refs      引用信息
     * @return 引用信息
     */
    public Map<String, List<Map<String,Object>>> refObjsIncluded(Environment environment, String className, List<Map<String, Object>> rawObjs, List<RefInfo> refs) {

        if (!ruleDao.canDoClassAuthItem(environment, className, "CommonOpAuth")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的查询权限", className));
        }
        // The source class must exist; target classes are resolved through checkClassExists, which
        // throws for unknown names.
        MetaClassBO sourceClassBO = metaModelService.getClassByName(className);
        if (sourceClassBO == null) {
            throw new PlatformException("源类"+className+"不存在");
        }
        // Keyed in insertion order: the source class first, then each target class in refs order,
        // each starting with an empty list.
        Map<String, List<Map<String,Object>>> rst = new LinkedHashMap<>();
        Map<String, MetaClassBO> modelCache = new HashMap<>();
        rst.put(className, new ArrayList<>());
        Set<String> set = new HashSet<>();
        for (RefInfo refInfo : refs) {
            rst.put(refInfo.getTargetClass(), new ArrayList<>());
            modelCache.put(refInfo.getTargetClass(), checkClassExists(refInfo.getTargetClass()));
        }

        for(RefInfo ref : refs) {
            MetaClassBO targetClassBO = modelCache.get(ref.getTargetClass());
            if (targetClassBO == null) {
                throw new PlatformException("引用类"+className+"不存在");
            }
            String targetAttrType = "";
            // The type of the last attribute with the target name is used. No match leaves the
            // empty string, which is reported as a missing attribute.
            for (MetaAttributeBO targetAttr : targetClassBO.getAttributes()) {
                if (targetAttr.getAttributeName().equals(ref.getTargetAttr())) {
                    targetAttrType = targetAttr.getValueType();
                }
            }
            if (targetAttrType == null || targetAttrType.isEmpty()) {
                throw new PlatformException("引用类"+ref.getTargetClass()+"上不存在属性"+ref.getTargetAttr());
            }

            String sourceAttrType = "";
            for (MetaAttributeBO sourceAttr : sourceClassBO.getAttributes()) {
                if (sourceAttr.getAttributeName().equals(ref.getSourceAttr())) {
                    sourceAttrType = sourceAttr.getValueType();
                }
            }
            if (sourceAttrType == null || sourceAttrType.isEmpty()) {
                throw new PlatformException("源类"+className+"上不存在属性"+ref.getSourceAttr());
            }
            // 检查sourceAttrSplit
            boolean multiValueRefs = ref.getSourceAttrSplit() != null && !ref.getSourceAttrSplit().isEmpty();
            // Splitting into several values only applies to String or Clob source attributes; for
            // those the type compatibility check is skipped.
            if (!(AttributeValueType.String.toString().equals(sourceAttrType) || AttributeValueType.Clob.toString().equals(sourceAttrType))) {
                multiValueRefs = false;
            }
            if (!multiValueRefs && !AttributeTransformChecker.validInRefs(sourceAttrType, targetAttrType)) {
                throw new PlatformException(
                        String.format("源类%s属性%s(%s)与引用类%s属性%s(%s)类型不一致，无法设置引用", className, ref.getSourceAttr(), sourceAttrType, ref.getTargetClass(), ref.getTargetAttr(), targetAttrType));
            }

            boolean refIsExternalClass = targetClassBO.getClassCategory().equals(ClassCategory.ExternalItemClass);
            boolean refIsRelationClass = targetClassBO.getClassCategory().equals(ClassCategory.RelationClass);

            if (refIsExternalClass && targetClassBO.getPrimaryKey() == null) {
                throw new PlatformException(String.format("类%s没有指定主键，无法进行引用查询", targetClassBO.getClassName()));
            }

            // Chooses how the target column is written: bare for external classes, via the
            // relationclass alias for relation classes, and plt_ for entity classes.
            String prefix = refIsExternalClass ? "" : (refIsRelationClass ? "relationclass.plt_" : "plt_");
            String refCondition = "";

            // A native target condition is run once for the whole call, whatever the source values
            // are; its rows are all added without de-duplication.
            boolean isNativeQuery = ref.getTargetCondition() != null && ref.getTargetCondition().trim().startsWith("nativequery:");
            if(isNativeQuery) {
                refCondition = ref.getTargetCondition();
            } else if(ref.getTargetCondition() != null) {
                if (refIsExternalClass) {
                    refCondition = convertExtHQLConditionToNativeCondition(ref.getTargetCondition(), targetClassBO.getPrimaryKey());
                } else if (refIsRelationClass) {
                    refCondition = preProcessRelQueryCondition(ref.getTargetCondition());
                } else {
                    // Entity conditions are normalised without a class alias or default order,
                    // then obj. is rewritten to plt_ columns.
                    refCondition = normalizeCondition(className, ref.getTargetCondition(), false, false);
                    refCondition = convertHQLConditionToNativeCondition(refCondition);
                }
            }

            boolean nativeQueryDone = false;
            for (Map<String, Object> rawObj : rawObjs) {
                // Each source object is added to the result once, keyed by class name plus oid.
                String setKey = className + "_" + rawObj.get("oid");
                if (!set.contains(setKey)) {
                    set.add(setKey);
                    rst.computeIfAbsent(className, k -> new ArrayList<>());
                    rst.get(className).add(rawObj);
                }
                // Skips empty references, and single GUID references whose text is not 32
                // characters long.
                if((rawObj.get(ref.getSourceAttr()) == null || String.valueOf(rawObj.get(ref.getSourceAttr())).isEmpty())  ||
                    (!multiValueRefs && AttributeValueType.GUID.toString().equals(targetAttrType) &&
                                ((String) rawObj.get(ref.getSourceAttr())).length() != 32)) { // 引用属性为空或引用属性为guid类型且引用属性的值长度不为guid的标准值(32位)
                    continue;
                }

                if(isNativeQuery){
                    if (!nativeQueryDone) {
                        List<Map<String, Object>> refObjs = getByCondition(environment, targetClassBO, refCondition, null, null, null, false);
                        rst.get(ref.getTargetClass()).addAll(refObjs);
                        nativeQueryDone = true;
                    }
                } else {
                    if (!multiValueRefs && rawObj.get(ref.getSourceAttr()) == null) {
                        continue;
                    }
                    // A single value is used as it is. Split values use the separator as a regular
                    // expression; for example, "a,b,c" with "," gives three lookups, one query
                    // each.
                    String[] sourceAttrValues = new String[]{String.valueOf(rawObj.get(ref.getSourceAttr()))};
                    if (multiValueRefs) {
                        sourceAttrValues = ((String) rawObj.get(ref.getSourceAttr())).split(ref.getSourceAttrSplit());
                    }
                    for (String sourceAttrValue : sourceAttrValues) {
                        // Values that AttributeTransformChecker does not accept for the target
                        // type are skipped without a query.
                        if (!AttributeTransformChecker.validValueByType(targetAttrType, sourceAttrValue)) {
                            continue;
                        }
                        String condition;
                        if (AttributeValueType.TimeStamp.toString().equals(targetAttrType) ||
                            AttributeValueType.Date.toString().equals(targetAttrType)) {
                            String dateStr = AttributeTransformChecker.convertTimestampToString(sourceAttrValue);
                            condition = String.format(" and cast(%s%s as varchar) like '%s%%' ",
                                    prefix, ref.getTargetAttr(), escapeLiteral(dateStr)) + refCondition;
                        } else if (AttributeValueType.Time.toString().equals(targetAttrType)){
                            String timeStr = sourceAttrValue;
                            while (timeStr.length() > "XX:XX:XX".length()) {
                                timeStr = timeStr.substring(0, timeStr.length()-1);
                            }
                            condition = String.format(" and cast(%s%s as varchar) like '%s%%' ",
                                    prefix, ref.getTargetAttr(), escapeLiteral(timeStr)) + refCondition;
                        } else {
                            // Example for target attribute code and value A1: " and cast(plt_code
                            // as varchar)='A1' " followed by the target condition.
                            condition = String.format(" and cast(%s%s as varchar)='%s' ",
                                    prefix, ref.getTargetAttr(), escapeLiteral(sourceAttrValue)) + refCondition;
                        }

                        // Relation targets are found through the joined query, and the first left,
                        // relation and right objects are each added under their own class.
                        if (refIsRelationClass) {
                            MetaRelationBO metaRelationBO = (MetaRelationBO) targetClassBO;
                            List<List<Map<String,Object>>> refObjs = getByConditionJoined(environment, metaRelationBO.getClassName(), condition,
                                    null, null, null, false);
                            fillRstByRefObjs(rst, set, metaRelationBO.getLeftClass(), refObjs.get(0));
                            fillRstByRefObjs(rst, set, metaRelationBO.getClassName(), refObjs.get(1));
                            fillRstByRefObjs(rst, set, metaRelationBO.getRightClass(), refObjs.get(2));
                        } else {
                            // For entity and external targets only the first matching object is
                            // kept, through fillRstByRefObjs.
                            List<Map<String, Object>> refObjs = getByCondition(environment, targetClassBO, condition, null, null, null, false);
                            fillRstByRefObjs(rst, set, ref.getTargetClass(), refObjs);
                        }

                    }
                }
            }
        }
        return rst;
    }


    /**
     * 检核传入的对象属性合法性
     * @param isExternalEntity 是否为外部实体类
     * @param metaClassBO 当前类
     * @param obj 对象
     * @return 合法性结果
     */
    public Map<String, Object> checkFieldsValid(Boolean isExternalEntity, MetaClassBO metaClassBO, Map<String, Object> obj) {
        // 1、判断传入的对象的属性是否合法
        // 1.1 获取类的属性字典
        List<MetaAttributeBO> attributes = metaClassBO.getAttributes();
        // Validates obj against the class's attributes. It throws on the first unknown key or bad
        // value, and replaces some Double and Long string values with parsed numbers in the same
        // map.
        Map<String, MetaAttributeBO> attributeMap = getAttrDict(attributes);
        // 取出所有属性的长度限制(valueLength)
        HashMap<String,Integer> resultMap = new HashMap<>();
        // valueLength per attribute. For string types a null or zero limit means no limit.
        attributes.forEach(k -> resultMap.put(k.getAttributeName(), k.getValueLength()));

        // 1.2 查找传入的对象中是否有不在类中的属性; 检核属性的值的类型以及长度是否合法
        for(Entry<String, Object> entry : obj.entrySet()) {
            String attrName = entry.getKey();
            // 对于_customdata的特殊处理
            if ("_customdata".equals(attrName)) continue;
            if (!attributeMap.containsKey(attrName)) {
                // External classes may send the key under "oid"; it is then validated as the
                // primary key attribute.
                if(!isExternalEntity || !attrName.equals("oid")) { // 对外部实体类的主键进行同一名称的pass
                    throw new PlatformException("传入的对象不合法: 属性" + entry.getKey() + "在元模型中不存在");
                } else {
                    attrName = metaClassBO.getPrimaryKey();
                }
            }
            // Null values pass every type check.
            if (entry.getValue() == null) {
                continue;
            }

            switch (attributeMap.get(attrName).getValueType()) {
                case "GUID":
                    // GUID values must be a String or UUID whose text UUIDGenerator accepts.
                    if (!(entry.getValue() instanceof String || entry.getValue() instanceof UUID) ||
                            !UUIDGenerator.isValidUUID(String.valueOf(entry.getValue()))) {
                        throw new PlatformException("属性" + entry.getKey() + "传入的值不符合所定义的类型");
                    }
                    break;
                case "UUID":
                case "String":
                case "Clob":
                    // String-like values must be Strings no longer than the limit; for example, a
                    // limit of 10 rejects "hello world", which has 11 characters.
                    if (!(entry.getValue() instanceof String)) {
                        throw new PlatformException("属性" + entry.getKey() + "传入的值不符合所定义的类型");
                    } else if ((resultMap.containsKey(attrName)) && (resultMap.get(attrName) != null) &&
                            (resultMap.get(attrName) != 0) && (entry.getValue().toString().length() > resultMap.get(attrName))) {
                        throw new PlatformException("属性" + entry.getKey() + "传入的值长度超出限制，要求数据长度小于" + resultMap.get(attrName));
                    }
                    break;
                case "TimeStamp":
                case "Date":
                    try {
                        // Date values pass as they are, Doubles are rounded to a long, and
                        // anything else must parse as a Date through Jackson, as epoch
                        // milliseconds such as 1536305968000 do.
                        Object val = entry.getValue();
                        if (val instanceof Date)
                            break;
                        else if (val instanceof Double)
                            val = Math.round((Double) val);
                        mapper.readValue(val.toString(), Date.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new PlatformException("属性" + entry.getKey() + "传入的值无法解析为Date或TimeStamp. " +
                                "示例格式: \"createTime\" : 1536305968000 ");
                    }
                        break;
                case "Boolean":
                    if (!(entry.getValue() instanceof Boolean)) {
                        throw new PlatformException("属性" + entry.getKey() + "传入的值不符合Boolean的定义");
                    }
                    break;
                // The Integer length limit counts the characters of the value's string form,
                // including any minus sign.
                case "Integer":
                    // 如果输入值的大小超过限制
                    if ((resultMap.containsKey(attrName)) && (resultMap.get(attrName) != null) &&
                            (entry.getValue().toString().length() > resultMap.get(attrName))) {
                        throw new PlatformException("属性" + entry.getKey() + "传入的值长度超出限制，要求数据长度小于" + resultMap.get(attrName));
                    }

                    // Non-Integer values are only allowed for an external primary key given as a
                    // parseable string, and they are not converted.
                    if (!(entry.getValue() instanceof Integer)) {
                        if(isExternalEntity && attrName.equals(metaClassBO.getPrimaryKey())) {
                            try {
                                Integer.parseInt((String)entry.getValue());
                            } catch (Exception e) {
                                throw new PlatformException("外部实体类主键属性" + entry.getKey() + "传入的值不符合Integer或String转Integer的定义");
                            }
                        } else {
                            throw new PlatformException("属性" + entry.getKey() + "传入的值不符合Integer的定义");
                        }
                    }
                    break;
                case "Double":
                    // 如果输入值的大小超过限制
                    if ((resultMap.containsKey(attrName)) && (resultMap.get(attrName) != null) &&
                            (entry.getValue().toString().contains("."))) {
                        // Double precision counts digits after the last dot. Exponent forms are
                        // exempt; for example, 3.14159 with a limit of 3 has 5 decimals and is
                        // rejected.
                        String[] decimal = entry.getValue().toString().split("\\.");
                        if (!decimal[decimal.length - 1].contains("E") && decimal[decimal.length - 1].length() > resultMap.get(attrName)) {
                            throw new PlatformException("属性" + entry.getKey() + "传入的值长度超出限制，要求数据精度小于" + resultMap.get(attrName));
                        }
                    }

                    if (!(entry.getValue() instanceof Double || entry.getValue() instanceof Integer ||
                            entry.getValue() instanceof Long || entry.getValue() instanceof BigInteger)) {
                        try {
                            // Other value types are parsed and put back under the same key, which
                            // replaces an existing entry while the entry set is being iterated.
                            Double val = Double.parseDouble(entry.getValue().toString());
                            obj.put(entry.getKey(), val);
                        } catch(Exception e) {
                            if(isExternalEntity && attrName.equals(metaClassBO.getPrimaryKey())) {
                                throw new PlatformException("外部实体类主键属性" + entry.getKey() + "传入的值不符合Double或String转Double的定义");
                            } else {
                                throw new PlatformException("属性" + entry.getKey() + "传入的值不符合Double的定义");
                            }
                        }

                    }
                    break;
                case "Long":
                    // 如果输入值的大小超过限制
                    if ((resultMap.containsKey(attrName)) && (resultMap.get(attrName) != null) &&
                            (entry.getValue().toString().length() > resultMap.get(attrName))) {
                        throw new PlatformException("属性" + entry.getKey() + "传入的值长度超出限制，要求数据长度小于" + resultMap.get(attrName));
                    }

                    if (!(entry.getValue() instanceof Long || entry.getValue() instanceof Integer ||
                            entry.getValue() instanceof BigInteger)) {
                        try {
                            // Long values given as strings are parsed and replaced in the map.
                            // Other non-numeric types fail the cast and get the same error as an
                            // unparseable string.
                            Long val = Long.parseLong((String) entry.getValue());
                            obj.put(entry.getKey(), val);
                        } catch(Exception e) {
                            if(isExternalEntity && attrName.equals(metaClassBO.getPrimaryKey())) {
                                throw new PlatformException("外部实体类主键属性" + entry.getKey() + "传入的值不符合Long或String转Long的定义");
                            } else {
                                throw new PlatformException("属性" + entry.getKey() + "传入的值不符合Long的定义");
                            }
                        }
                    }
                    break;
//                TODO: 对属性值内容的异常处理还需要进一步完善
                case "Json":
                    // Json values are checked by parsing their string form, and the value is not
                    // changed.
                    try {
                        com.alibaba.fastjson.JSONObject.parse(entry.getValue().toString());
                    } catch (Exception e) {
                        throw new PlatformException("属性" + entry.getKey() + "传入的值不符合Json的定义: " + e.getMessage());
                    }
                    break;
                    // 对于Time类型的特殊处理，暂时没有映射表，有待进一步加强
                default:
                    break;
            }
        }
        return obj;
    }

    /**
     * 根据查询条件在指定数据源上查询外部实体类数据的个数
     * @param environment 权限信息
     * @param className 查询类名称
     * @param dataSourceId 数据源ID
     * @param sql 查询语句
     * @return 查询结果个数
     */
    public Integer getExtObjsCountBySql(Environment environment, String className, String dataSourceId, String sql) {
        // The permission failure thrown inside the try is caught and rethrown with the general
        // external query failure prefix.
        try {
            if (!ruleDao.canDoClassAuthItem(environment, className, "CommonOpAuth")) {
                throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的查询权限", className));
            }
            MetaDataSourceDO dataSource = metaModelService.getDataSourceByOid(dataSourceId);
            try (Connection connection = DataSourceUtils.getDataSourceConnection(dataSource);
                 // sql处理
                 Statement statement = connection.createStatement()) {
                return DataSourceUtils.getCountBySql(statement, sql);
            }
        } catch(Exception e) {
            throw new PlatformException("外部实体类查询失败："+e.getMessage());
        }
    }

    /**
     * 根据查询条件在指定数据源上查询外部实体类数据
     * @param environment 权限信息
     * @param className 查询类名称
     * @param dataSourceId 数据源ID
     * @param sql 查询语句
     * @param startIndex 分页起始索引
     * @param rowsNumber 每页大小
     * @return 查询结果
     */
    public List<Map<String, Object>> getExtObjsBySql(Environment environment, String className, String dataSourceId, String sql,
                                                     Integer startIndex, Integer rowsNumber, String sampleMethod) {
        // An unknown class name leaves metaClassBO null. The class permission check is then
        // skipped and every column comes back as a string.
        MetaClassBO metaClassBO = null;
        try {
            metaClassBO = checkClassExists(className);
        } catch (Exception e) {}
        return getExtObjsBySql(environment, metaClassBO, dataSourceId, sql, startIndex, rowsNumber, sampleMethod);
    }

    /**
     * 根据查询条件在指定数据源上查询外部实体类数据
     * @param environment 权限信息
     * @param metaClassBO 查询类
     * @param dataSourceId 数据源ID
     * @param sql 查询语句
     * @param startIndex 分页起始索引
     * @param rowsNumber 每页大小
     * @return 查询结果
     */
    public List<Map<String, Object>> getExtObjsBySql(Environment environment, MetaClassBO metaClassBO, String dataSourceId, String sql,
                                                     Integer startIndex, Integer rowsNumber, String sampleMethod) {
        try {
            // With a null class no permission check runs, and resultSetToObjs has no types to
            // convert with.
            if (metaClassBO != null && !ruleDao.canDoClassAuthItem(environment, metaClassBO.getClassName(), "CommonOpAuth")) {
                throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的查询权限", metaClassBO.getClassName()));
            }
            MetaDataSourceDO dataSource = metaModelService.getDataSourceByOid(dataSourceId);
            try (Connection connection = DataSourceUtils.getDataSourceConnection(dataSource);
                 // sql处理
                 Statement statement = connection.createStatement()) {
                // DataSourceUtils applies rowsNumber and startIndex; the result set is read before
                // the statement and connection close.
                return resultSetToObjs(
                        DataSourceUtils.getResultSetBySql(statement, sql, rowsNumber, startIndex), metaClassBO);
            }
        } catch(Exception e) {
            throw new PlatformException("外部实体类查询失败："+e.getMessage());
        }
    }
    /**
     * A data set must exist, name its data source and carry a filter statement, and the filter
     * must pass checkSQLSafety.
     */
    public void dataSetCheck (Map<String, Object> dataSet, String dataSetOid) {
        if(dataSet == null) {
            throw new PlatformException("不存在oid为"+dataSetOid+"的数据集");
        }
        String dataSourceId = (String) dataSet.get("plt_datasourceid");
        if(dataSourceId == null || dataSourceId.isEmpty()) {
            throw new PlatformException("数据集"+dataSetOid+"没有定义所属数据源");
        }
        String condition = (String) dataSet.get("plt_filterstring");
        if(condition == null || condition.isEmpty()) {
            throw new PlatformException("数据集"+dataSetOid+"没有定义查询语句");
        }
        checkSQLSafety(condition);
        return;
    }
    public void checkSQLSafety(String condition) {
        if(condition == null || condition.isEmpty()) { return; }
        // Checks the lower-cased text, so the keywords match in any case.
        condition = condition.toLowerCase();
        // Rejects semicolons, comment markers, and drop, update or delete followed by a space.
        // Matching is by substring, so a quoted value such as 'update x' is also rejected.
        if(condition.contains(";") || condition.contains(" drop ") || condition.contains(" update ") ||
                condition.contains(" delete ") || condition.contains("drop ") || condition.contains("update ") ||
                condition.contains("delete ") || condition.contains("/*") || condition.contains("*/")) {
            // TODO 后续可能会有更好的检测手段
            throw new PlatformException("输入的查询条件包含不安全的字符，已被禁止");
        }
    }

    public String selectAttrConcat(MetaClassBO metaClassBO){
        return selectAttrConcat(metaClassBO, false);
    }

    /**
     * withPluginAttrs widens the accepted value types to all types reported by metaModelService,
     * including plugin ones.
     */
    public String selectAttrConcat(MetaClassBO metaClassBO, boolean withPluginAttrs){
        return selectAttrConcat(metaClassBO,
                metaClassBO.getAttributes(), ModelerConvertor.classNameToTableName(metaClassBO), "", metaClassBO.getClassName(), metaClassBO.getClassCategory(), metaClassBO.getClassName(), withPluginAttrs);
    }

    public String selectAttrConcat(MetaClassBO metaClassBO, String prefix){
        List<MetaAttributeBO> attributes = metaClassBO.getAttributes();
        String tableName = ModelerConvertor.classNameToTableName(metaClassBO);
        String alias = null;
        // Maps the join prefix to its table alias in getRelationClassJoinedSql. Any other prefix
        // leaves the alias null, and the assert fires only when assertions are enabled.
        switch (prefix){
            case "left_":  alias = "leftclass"; break;
            case "right_": alias = "rightclass"; break;
            case "relation_" : alias = "relationclass"; break;
            default:
                assert(false);
        }
        return selectAttrConcat(metaClassBO, attributes, tableName,
                prefix, alias, metaClassBO.getClassCategory(), metaClassBO.getClassName());
    }

    /**
     * Resolves the class record by name first; an unknown class throws before any table lookup.
     */
    public void checkTableExists (String className, String tableName) {
        MetaClassDO metaClassDO = metaModelService.getClassDOByName(className);
        if (metaClassDO==null){
            throw new PlatformException(String.format("类%s不存在",className));
        }
        checkTableExists(metaClassDO, tableName);
    }

    public void checkTableExists (MetaClassDO metaClassDO, String tableName) {
        // For external classes the schema is fetched and its result discarded, so any error comes
        // from the schema lookup itself.
        if (metaClassDO.getClassCategory().equals(ClassCategory.ExternalItemClass)) {
            if (metaModelService.isExtDataSource(metaClassDO.getDataSourceOid())) {
                metaModelService.getExtTableSchema(metaClassDO.getDataSourceOid(), tableName);
            } else {
                metaModelService.getExtTableSchemaOfSchemaNDataSource(metaClassDO.getDataSourceOid(), tableName);
            }
        } else {
            // Internal tables are found case-insensitively in PostgreSQL's pg_class; the table
            // name is lower-cased and placed into the statement text.
            String sql = String.format("select relname from pg_class where lower(relname) = '%s'", tableName.toLowerCase());
            List<String> rst = em.createNativeQuery(sql).getResultList();
            if (rst.isEmpty()) {
                throw new PlatformException("类" + metaClassDO.getClassName() + "对应的数据库表" + tableName + "不存在，可能使用了一个冗余的资源类或外部实体类");
            }
        }
    }

    public MetaClassBO checkClassExists (String className) {
        // "*" returns a bare class holding only the name; it is not looked up.
        if ("*".equals(className)) {
            MetaClassBO res = new MetaClassBO();
            res.setClassName(className);
            return res;
        }
        MetaClassDO metaClassDO = metaModelService.getClassDOByName(className);
        if (metaClassDO==null){
            throw new PlatformException("模型类"+className+"不存在");
        }
        MetaClassBO metaClassBO;
        // Relation classes are loaded as MetaRelationBO so that callers can cast them and read
        // their left and right classes.
        switch (metaClassDO.getClassCategory()) {
            case RelationClass:
                metaClassBO = metaModelService.getRelationByName(className);
                break;
            default:
                metaClassBO = metaModelService.getClassByName(className);
        }
        return metaClassBO;
    }

    /**
     * Example: "obj.left_name='a' and obj.relation_kind=1" becomes " leftclass.plt_name='a' and
     * relationclass.plt_kind=1 ". The case of the rest of the name is kept, and PostgreSQL folds
     * unquoted identifiers to lower case.
     */
    public String preProcessRelQueryCondition( String condition) {
        if(condition == null || condition.isEmpty()) return "";
        condition = " " + condition + " ";
        condition = condition.replaceAll("\\s", " ");
        condition = condition.replaceAll("obj\\.left_","leftclass.plt_");
        condition = condition.replaceAll("obj\\.right_","rightclass.plt_");
        condition = condition.replaceAll("obj\\.relation_","relationclass.plt_");
        return condition;
    }

    /**
     * Example: "orders" becomes "\"orders\"", and "public.my.table" becomes
     * "\"public\".\"my.table\"". Only the first dot separates the schema; the rest stay inside the
     * quoted table name.
     */
    public String handleExternalTableName(String tableName) {
        String[] sp = tableName.split("\\.");
        if (sp.length == 1) {
            tableName =  "\"" + tableName + "\"";
        } else {
            StringBuilder sb_tableName = new StringBuilder();
            for (int i = 1; i < sp.length; i++) {
                sb_tableName.append(sp[i]);
                if (i+1 < sp.length) {
                    sb_tableName.append(".");
                }
            }
            tableName =  "\"" + sp[0] + "\".\"" + sb_tableName + "\"";
        }
        return tableName;
    }


    /*
     * ----------------
     *   私有辅助方法
     * ----------------
     */

    /**
     * 进行查询条件的预处理
     * @param metaClassBO 类信息
     * @param condition 查询条件
     * @return sql
     */
    private String preProcessSQL(MetaClassBO metaClassBO, String condition, boolean doFast) {
        // Defaults to adding the plt_lastmodifytime order when the condition has none.
        return preProcessSQL(metaClassBO, condition, doFast, true);
    }
    /**
     * Turns a class and a caller condition into a full native select. It checks the table, builds
     * the select list, decodes native queries, lifts out limit and offset, rewrites obj.
     * references, adds the default order, then runs the beforeQueryExecute hook.
     */
    private String preProcessSQL(MetaClassBO metaClassBO, String condition, boolean doFast, boolean defaultOrderBy) {
        String className = metaClassBO.getClassName();
        String tableName = ModelerConvertor.classNameToTableName(metaClassBO); // 对应数据表表名

        boolean isExternal = metaClassBO.getClassCategory().equals(ClassCategory.ExternalItemClass);

        // 1、检验类是否存在
        checkTableExists(className, tableName);
        // The select list already leaves out attributes the built environment may not read and
        // columns missing from the table.
        String selectConcat = selectAttrConcat(metaClassBO);

        // 2、对condition进行标准化
        boolean isNativeQuery = condition != null && condition.trim().startsWith("nativequery:");  // 判断是否为原生查询
        // Decoding and the checkSQLSafety screen apply to every condition, native or not.
        condition = preProcessCondition(condition);
        Map<String, String> conditionLimitOffsetMap = handleLimitOffset(condition);
        condition = conditionLimitOffsetMap.get("condition");
        String strLimitOffset = conditionLimitOffsetMap.get("strLimitOffset");
        String classWithPrefix = "cls_" + className;
        String sql;

        // 3、获取查询语句
        boolean withClassName = true;
        // user/group两个类不需要加cls_前缀
        if("User".equals(className) || "Group".equals(className)) {
            withClassName = false;
        }
        if(isNativeQuery) {  // 原生查询
            // A native query replaces the whole statement; no select list, table or where clause
            // is added, only the paging suffix.
            sql = condition;
        } else {
            // External classes and doFast calls skip normalizeCondition, so no attrInClass lookup
            // or alias-qualified default order comes from there.
            if (!isExternal && !doFast) {  // Condition规范化只对内部实体类的非原生查询有效
                condition = normalizeCondition(className, condition, withClassName, defaultOrderBy);
            }
            sql = getEntityClassSql(
                    selectConcat,
                    isExternal ? handleExternalTableName(tableName) : tableName,
                    withClassName ? classWithPrefix : "",
                    isExternal ?
                            convertExtHQLConditionToNativeCondition(condition, metaClassBO.getPrimaryKey()) :
                            convertHQLConditionToNativeCondition(condition));  // 拼接查询语句

            // This order is added even when the class has no lastModifyTime attribute. For
            // example, an internal class Foo gains " order by cls_Foo.plt_lastmodifytime desc ".
            if(!isExternal && defaultOrderBy) {  // 添加默认排序
                if (!checkOrderByExists(sql)) {
                    sql += String.format(" order by %splt_lastmodifytime desc ", withClassName ? classWithPrefix + "." : "");
                }
            }
        }

        // 分页处理
        sql += strLimitOffset;

        // 4、内部实体类调用查询前插件
        StringBuilder queryBuilder = new StringBuilder(sql);
        // The hook runs for every class, external ones included.
        dataModelPluginManager.beforeQueryExecute(metaClassBO, queryBuilder);
        sql = queryBuilder.toString();

        // The final statement is logged at debug level only.
        logger.debug(sql);
        return sql;
    }

    private String preProcessCondition(String condition) {
        if (condition == null || condition.isEmpty()) {
            condition = "";
        }
        // A nativequery: condition holding "select " is taken as plain text; otherwise the
        // remainder is Base64-decoded, and a null decode result is an error.
        boolean isNativeQuery = condition.trim().startsWith("nativequery:");  // 判断是否为原生查询
        if(isNativeQuery) {
            if(condition.contains("select ")) {  // 原生查询没有加密
                logger.info("原生查询没有加密，查询语句："+condition);
                condition = condition.trim().substring("nativequery:".length());
            } else {  // 原生查询加密了
                condition = Base64Decoder.decode(condition.trim().substring("nativequery:".length()));
            }
            if(condition == null) {
                throw new PlatformException("原生查询解码错误");
            }
        }
        // The screen runs on the decoded text, so a native query containing a semicolon or a
        // comment marker is refused.
        checkSQLSafety(condition);
        return condition;
    }

    public Map<String, String> handleLimitOffset(String condition) {
        Map<String, String> res = new HashMap<>();
        String strLimitOffset = "";
        // Limit and offset are found in all-lower or all-upper case only, after runs of spaces
        // collapse to one. For example, "obj.a=1 limit 10 offset 20" gives " limit 10 offset 20",
        // and the condition keeps only "obj.a=1".
        Matcher mtchLimit = Pattern.compile("(limit|LIMIT)\\s+[0-9]\\d*").matcher(condition.replaceAll(" + ", " "));
        if (mtchLimit.find()) {
            strLimitOffset += " limit " +
                    Integer.valueOf(mtchLimit.group(0).split(" ")[1]);
            // Every matching limit clause is removed from the condition, although only the first
            // one found is used.
            condition = condition.replaceAll("(limit|LIMIT)\\s+[0-9]\\d*", "");
        }
        Matcher mtchOffset = Pattern.compile("(offset|OFFSET)\\s+[0-9]\\d*").matcher(condition.replaceAll(" + ", " "));
        if (mtchOffset.find()) {
            strLimitOffset += " offset " +
                    Integer.valueOf(mtchOffset.group(0).split(" ")[1]);
            condition = condition.replaceAll("(offset|OFFSET)\\s+[0-9]\\d*", "");
        }
        res.put("strLimitOffset", strLimitOffset);
        res.put("condition", condition);
        return res;
    }

    /**
     * 进行查询关联类条件的预处理
     * @param condition 查询条件
     * @param leftClass 左类
     * @param metaRelationBO 关联类
     * @param rightClass 右类
     * @param relTableName 关联类所对应的sql表
     * @return sql
     */
    private String preProcessRelSQL(String condition, MetaClassBO leftClass, MetaRelationBO metaRelationBO, MetaClassBO rightClass, String relTableName, boolean defaultOrderBy) {
        return preProcessRelSQL(condition, leftClass, metaRelationBO, rightClass, relTableName, defaultOrderBy, true);
    }
    /**
     * Builds the joined relation query: decodes and screens the condition, lifts out limit and
     * offset, rewrites obj. references, optionally adds the default order, and wraps everything in
     * the left-join template.
     */
    private String preProcessRelSQL(String condition, MetaClassBO leftClass, MetaRelationBO metaRelationBO, MetaClassBO rightClass, String relTableName, boolean defaultOrderBy, boolean joined) {

        String className = metaRelationBO.getClassName();
        String leftTable = ModelerConvertor.classNameToTableName(leftClass);
        String rightTable = ModelerConvertor.classNameToTableName(rightClass);

        // 2、建立查询sql语句
        boolean isNativeQuery = condition != null && condition.trim().startsWith("nativequery:"); // 判断是否为原生查询
        condition = preProcessCondition(condition);
        Map<String, String> conditionLimitOffsetMap = handleLimitOffset(condition);
        condition = conditionLimitOffsetMap.get("condition");
        String strLimitOffset = conditionLimitOffsetMap.get("strLimitOffset");
        String sql;
        if(isNativeQuery) {
            sql = condition;
        } else {
            // joined rewrites obj.left_, obj.right_ and obj.relation_ to their aliases. Otherwise
            // bare obj. references become relationclass columns.
            condition = joined ? preProcessRelQueryCondition(condition) : preProcessRelQueryConditionRelOnly(condition);  // 处理语句
            // The default order is added only when the relation class has lastModifyTime.
            if(defaultOrderBy && !checkOrderByExists(condition) && metaModelService.attrInClass("lastModifyTime", className)) {    // 默认增加排序
                condition += " order by relationclass.plt_lastmodifytime desc ";
            }
            condition = " " + condition + " ";
            sql = getRelationClassJoinedSql(selectAttrConcatJoined(leftClass, metaRelationBO, rightClass), leftTable, relTableName, rightTable, condition);  // 拼接查询语句
        }
        // 分页处理
        sql += strLimitOffset;
        logger.debug(sql);
        return sql;
    }

    /**
     * The relation table drives the query with left joins, so relation rows whose left or right
     * object is missing still come back, with null values on that side.
     */
    private String getRelationClassJoinedSql(String selectAttrConcatJoined, String leftTable, String relTable, String rightTable, String condition) {
        return String.format(
                "select %s from %s relationclass " +
                        "left join %s leftclass on leftclass.plt_oid = relationclass.plt_leftoid " +
                        "left join %s rightclass on relationclass.plt_rightoid = rightclass.plt_oid where 1=1 %s",
                selectAttrConcatJoined, relTable, leftTable, rightTable, condition);
    }

    /**
     * "where 1=1" lets every condition start with "and" or "order by" without special cases.
     */
    private String getEntityClassSql(String selectConcat, String tableName, String abbreviation, String condition) {
        return String.format("select %s from %s %s where 1=1 %s", selectConcat, tableName, abbreviation, condition);
    }


    /**
     * Rebuilds each row with keys grouped left, right, then relation; keys without any of the
     * three prefixes are dropped.
     */
    private List<Map<String, Object>> getOrderedObjs(List<Map<String, Object>> objs) {
        List<Map<String, Object>> res = new ArrayList<>();
        for(Map<String, Object> obj : objs) {
            Map<String, Object> curObj = new LinkedHashMap<>();
            Map<String,Object> leftObj = new LinkedHashMap<>();
            Map<String,Object> rightObj = new LinkedHashMap<>();
            Map<String,Object> relationObj = new LinkedHashMap<>();

            for(Entry<String,Object> entry : obj.entrySet()) {
                if(entry.getKey().startsWith(REL_PREFIX)) {
                    relationObj.put(entry.getKey(), entry.getValue());
                }
                if(entry.getKey().startsWith(LEFT_PREFIX)) {
                    leftObj.put(entry.getKey(), entry.getValue());
                }
                if(entry.getKey().startsWith(RIGHT_PREFIX)) {
                    rightObj.put(entry.getKey(), entry.getValue());
                }
            }

            curObj.putAll(leftObj);
            curObj.putAll(rightObj);
            curObj.putAll(relationObj);

            res.add(curObj);
        }
        return res;
    }

    /**
     * Sorts prefixed attribute names into leftObj, rightObj and relationObj lists with the prefix
     * removed. Names without a prefix are ignored, and null or empty input gives an empty map.
     */
    public Map<String,List<String>> getMergedAttrName(List<String> attrNames) {
        if(attrNames == null || attrNames.isEmpty()) {
            return new HashMap<>();
        }
        Map<String,List<String>> flattenedObj = new HashMap<>();
        flattenedObj.put("leftObj", new ArrayList<>());
        flattenedObj.put("rightObj", new ArrayList<>());
        flattenedObj.put("relationObj", new ArrayList<>());
        for(String attrName : attrNames) {
            if(attrName.startsWith(REL_PREFIX)) {
                flattenedObj.get("relationObj").add(attrName.substring(REL_PREFIX.length()));
            } else if(attrName.startsWith(LEFT_PREFIX)) {
                flattenedObj.get("leftObj").add(attrName.substring(LEFT_PREFIX.length()));
            } else if(attrName.startsWith(RIGHT_PREFIX)) {
                flattenedObj.get("rightObj").add(attrName.substring(RIGHT_PREFIX.length()));
            }
        }
        return flattenedObj;
    }

    /**
     * Example: {"left_name":"a","relation_oid":"r"} becomes
     * {"leftObj":{"name":"a"},"rightObj":{},"relationObj":{"oid":"r"}}.
     */
    public Map<String, Object> getMergedObj(Map<String, Object> obj) {
        return getMergedObjs(Collections.singletonList(obj), false).get(0);
    }

    private List<Map<String, Object>> getMergedObjs(List<Map<String, Object>> objs) {
        return getMergedObjs(objs, true);
    }

    /**
     * Each row becomes three nested maps in insertion order. withPrefix decides whether the inner
     * keys keep left_, relation_ or right_.
     */
    private List<Map<String, Object>> getMergedObjs(List<Map<String, Object>> objs, boolean withPrefix) {
        List<Map<String, Object>> res = new ArrayList<>();
        for(Map<String, Object> obj : objs) {
            Map<String, Object> flattenedObj = new LinkedHashMap<>();
            flattenedObj.put("leftObj", new LinkedHashMap<>());
            flattenedObj.put("rightObj", new LinkedHashMap<>());
            flattenedObj.put("relationObj", new LinkedHashMap<>());
            for(Entry<String, Object> entry : obj.entrySet()) {
                if(entry.getKey().startsWith(REL_PREFIX)) {
                    ((Map<String, Object>)flattenedObj.get("relationObj"))
                            .put(withPrefix ? entry.getKey() : entry.getKey().substring(REL_PREFIX.length()), entry.getValue());
                } else if(entry.getKey().startsWith(LEFT_PREFIX)) {
                    ((Map<String, Object>)flattenedObj.get("leftObj"))
                            .put(withPrefix ?entry.getKey() :  entry.getKey().substring(LEFT_PREFIX.length()), entry.getValue());
                } else if(entry.getKey().startsWith(RIGHT_PREFIX)) {
                    ((Map<String, Object>)flattenedObj.get("rightObj"))
                            .put(withPrefix ? entry.getKey() : entry.getKey().substring(RIGHT_PREFIX.length()), entry.getValue());
                }
            }
            res.add(flattenedObj);
        }
        return res;
    }

    /**
     * 进行查询关联类条件的预处理
     * @param condition 查询条件
     * @return sql
     */
    private String preProcessRelQueryConditionRelOnly(String condition) {
        // Rewrites obj. only where it follows a space, a comma or an opening parenthesis; other
        // occurrences are left as they are.
        if(condition == null || condition.isEmpty()) return "";
        condition = condition + " ";
        condition = condition.replaceAll(" obj\\.", " relationclass.plt_");
        condition = condition.replaceAll(",obj\\.",",relationclass.plt_");
        condition = condition.replaceAll("\\(obj\\.","(relationclass.plt_");
        return condition;
    }

    /**
     * Values that can be written bare in SQL. null counts as one, so it is written as the bare
     * word null.
     */
    private boolean needQuotation(Object value) {
        return !(value == null || value instanceof Integer || value instanceof Boolean || value instanceof Long || value instanceof Double);
    }

    /**
     * 转义单引号，用于拼接在单引号中的sql字符串字面量
     * @param value 值
     * @return 转义后的字符串
     */
    private String escapeLiteral(Object value) {
        // Doubles single quotes, so O'Brien becomes O''Brien, for use between single quotes. null
        // becomes the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 数值直接输出，其他值作为带单引号的字符串字面量输出
     * @param value 值
     * @return sql字面量
     */
    private String numericOrQuotedLiteral(Object value) {
        // Examples: Integer 5 gives 5, null gives null, "42" gives 42, "007" gives 7, and "abc"
        // gives 'abc'.
        if (!needQuotation(value)) {
            return String.valueOf(value);
        }
        try {
            return String.valueOf(Long.parseLong(String.valueOf(value)));
        } catch (NumberFormatException e) {
            return "'" + escapeLiteral(value) + "'";
        }
    }


    // TODO: 对引号内容的处理存在问题

    /**
     * 对类的字段进行解析
     * @param condition 查询条件
     * @return sql
     */
    private String convertHQLConditionToNativeCondition(String condition) {
        // Expects references to follow a space, a comma or an opening parenthesis, as normalised
        // conditions do. For example, " obj.name='x' and (obj.age>3)" becomes " plt_name='x' and
        // (plt_age>3) ".
        if(condition == null) return "";
        condition = condition + " ";
        condition = condition.replaceAll(" obj\\.", " plt_");
        condition = condition.replaceAll(",obj\\.",",plt_");
        condition = condition.replaceAll("\\(obj\\.","(plt_");
        return condition;
    }

    /**
     * 外部实体类处理主键的特殊方式
     * @param condition 查询条件
     * @param primaryKey 外部实体类主键
     * @return 原生查询条件
     */
    private String convertExtHQLConditionToNativeCondition(String condition, String primaryKey) {
        // With primary key id, " obj.oid=3 and obj.name='a'" becomes " \"id\"=3 and name='a' ".
        // Both obj.oid and plt_oid map to the quoted key, and other obj. references lose their
        // prefix.
        if(condition == null) return "";
        condition = condition + " ";
        if (primaryKey != null) {
            condition = condition.replaceAll(" obj\\.oid", " \""+primaryKey+"\"");
            condition = condition.replaceAll(",obj\\.oid",",\""+primaryKey+"\"");
            condition = condition.replaceAll("\\(obj\\.oid", "(\""+primaryKey+"\"");
            condition = condition.replaceAll(" plt_oid", " \""+primaryKey+"\"");
            condition = condition.replaceAll(",plt_oid",",\""+primaryKey+"\"");
            condition = condition.replaceAll("\\(plt_oid", "(\""+primaryKey+"\"");
        }
        condition = condition.replaceAll(" obj\\.", " ");
        condition = condition.replaceAll(",obj\\.",",");
        condition = condition.replaceAll("\\(obj\\.", "(");
        return condition;
    }

    /**
     * 将一个类当中的引用信息合并到已有的引用信息
     * @param mergedRefObjs 已有的引用信息
     * @param toMerge 新的引用信息
     * @param uniqueObjIdentitySet 用于防止重复
     */
    private void mergeRefObj(Map<String, List<Map<String,Object>>> mergedRefObjs,
                             Map<String, List<Map<String,Object>>> toMerge,
                             Set<String> uniqueObjIdentitySet) {

        // Objects are appended under their class, with duplicates across all merges found by class
        // name plus oid through the shared set.
        for(String className : toMerge.keySet()) {
            if(!mergedRefObjs.containsKey(className)) {
                mergedRefObjs.put(className, new ArrayList<>());
            }
            for(Map<String, Object> obj : toMerge.get(className)) {
                String objIdentity = className + "_" + obj.get("oid");
                if(!uniqueObjIdentitySet.contains(objIdentity)) {
                    mergedRefObjs.get(className).add(obj);
                    uniqueObjIdentitySet.add(objIdentity);
                }
            }
        }
    }

    /**
     * 根据属性名在此类中获取类型
     * @param metaClassBO 类
     * @param attrName 属性名
     * @return 类型
     */
    private String getValueTypeByAttrName(MetaClassBO metaClassBO, String attrName) {
        // Returns the type of the first attribute with the name, or null when there is none.
        String valTyp = null;
        for(MetaAttributeBO metaAttributeBO : metaClassBO.getAttributes()) {
            if(metaAttributeBO.getAttributeName().equals(attrName)) {
                valTyp = metaAttributeBO.getValueType();
                break;
            }
        }
        return valTyp;
    }

    /**
     * Example: pageIndex 2 with pageSize 50 under a 1000 cap gives a start index of 100.
     */
    public int getStartIndex(Integer pageIndex, Integer pageSize) {
        return (int) getSampleReq(null, null, pageIndex, pageSize).get("startIndex");
    }

    public Map<String, Integer> getSampleReq() {
        return getSampleReq(true);
    }
    public Map<String, Integer> getSampleReq(boolean limitPageSize) {
        return getSampleReq(null, null, null, null, limitPageSize);
    }

    public Map<String, Integer> getSampleReq(Integer startIndex, Integer rowsNumber) {
        return getSampleReq(startIndex, rowsNumber, null, null);
    }
    public Map<String, Integer> getSampleReq(Integer startIndex, Integer rowsNumber, Integer pageIndex, Integer pageSize) {
        return getSampleReq(startIndex, rowsNumber, pageIndex, pageSize, true);
    }

    /**
     * Resolves paging. rowsNumber defaults to the cap; a non-negative pageSize replaces it, and
     * the result is capped. A non-negative pageIndex sets startIndex to pageIndex times
     * rowsNumber. For example, pageSize 5000 and pageIndex 3 give rowsNumber 1000 and startIndex
     * 3000.
     */
    public Map<String, Integer> getSampleReq(Integer startIndex, Integer rowsNumber,
                                             Integer pageIndex, Integer pageSize, boolean limitPageSize) {
        Integer maxPageSize = queryPageSize == null ? 1000 : queryPageSize;
        // 计算startIndex和rowsNumber
        if(rowsNumber == null || rowsNumber < 0) rowsNumber = maxPageSize;
        if(startIndex == null || startIndex < 0) startIndex = 0;

        if(pageSize != null && pageSize >= 0) {
            rowsNumber = pageSize > maxPageSize ? maxPageSize : pageSize;
        } else {
            rowsNumber = rowsNumber > maxPageSize ? maxPageSize : rowsNumber;
        }

        if(pageIndex != null && pageIndex >= 0) {
            startIndex = pageIndex * rowsNumber;
        }
        Map<String, Integer> sampleReq = new HashMap<>();
        sampleReq.put("startIndex", startIndex);
        // With limitPageSize false the row count is returned as null, so the page is not bounded,
        // while startIndex is still computed.
        sampleReq.put("rowsNumber", limitPageSize ? rowsNumber : null);
        return sampleReq;
    }


    public List<Map<String, Object>> getExtObjsBySql(Environment environment, MetaClassBO metaClassBO, String sql) {
        return getExtObjsBySql(environment, metaClassBO, sql, null, null, null);
    }

    /**
     * 根据查询条件在模型对应数据源上查询外部实体类数据
     * @param environment 权限信息
     * @param metaClassBO 查询类
     * @param sql 查询语句
     * @param startIndex 分页起始索引
     * @param rowsNumber 每页大小
     * @return 查询结果
     */
    public List<Map<String, Object>> getExtObjsBySql(Environment environment, MetaClassBO metaClassBO, String sql,
                                                     Integer startIndex, Integer rowsNumber, String sampleMethod) {
        // metaClassBO must not be null here. Schema data sources run on the EntityManager with
        // maps keyed by column alias; other sources open a JDBC connection per call.
        try {
            if (!ruleDao.canDoClassAuthItem(environment, metaClassBO.getClassName(), "CommonOpAuth")) {
                throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的查询权限", metaClassBO.getClassName()));
            }
            // 是否是schema数据源
            if(metaModelService.isSchemaNDataSource(metaClassBO.getDataSourceOid())) {
                List<Map<String, Object>> result = getResultList(sql, rowsNumber, startIndex, sampleMethod);
                return result;
            }

            MetaDataSourceDO dataSource = metaModelService.getDataSourceByOid(metaClassBO.getDataSourceOid());
            try (Connection connection = DataSourceUtils.getDataSourceConnection(dataSource);
                 Statement statement = connection.createStatement()) {

                // The result set is fully read into maps before the statement and connection
                // close.
                return resultSetToObjs(
                        DataSourceUtils.getResultSetBySql(statement, sql, rowsNumber, startIndex), metaClassBO);
            }
        } catch(Exception e) {
            throw new PlatformException("外部实体类查询失败："+e.getMessage());
        }
    }

    /**
     * 将查询到的resultSet转换为list of map对象，字段值按属性类型转换
     * @param resultSet 数据库查询结果
     * @param metaClassBO 数据类型
     * @return 查询到的resultSet的全部对象（有序）
     */
    private List<Map<String, Object>> resultSetToObjs(ResultSet resultSet, MetaClassBO metaClassBO) {
        // Converts each row into an ordered map keyed by column label. Values are read with typed
        // getters chosen by the class attribute type, SQL nulls stay null, and unknown or unmapped
        // columns are read as strings.
        List<Map<String, Object>> objs = new ArrayList<>();
        Map<String, String> attrType = new HashMap<>();
        if (metaClassBO != null) {
            List<MetaAttributeBO> metaAttributeBOS = metaClassBO.getAttributes();
            for (MetaAttributeBO metaAttributeBO : metaAttributeBOS) {
                attrType.put(metaAttributeBO.getAttributeName(), metaAttributeBO.getValueType());
            }
        }
        try {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            List<String> header =  new ArrayList<>();
            // Labels are read once so each row reuses them; JDBC columns are numbered from 1.
            for (int i = 0; i < columnCount; i++) {
                header.add(metaData.getColumnLabel(i + 1));
            }
            // 循环查询结果
            while(resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for(int k = 0; k < columnCount; ++k) {
                    // 利用映射表实现类型转换
                    String attrName = header.get(k);
                    if(resultSet.getObject(k+1)==null) {
                        row.put(attrName, null);
                        continue;
                    }
                    String attrValueType = attrType.get(attrName);
                    if (attrValueType == null) {
                        row.put(attrName, resultSet.getString(k+1));
                        continue;
                    }
                    // For example, an Integer attribute is read with getInt and a Date attribute
                    // with getTimestamp. The oid alias, unless it is itself an attribute, is read
                    // as a string.
                    switch (attrValueType) {
                        case "Date":
                        case "TimeStamp":
                            row.put(attrName, resultSet.getTimestamp(k + 1));
                            break;
                        case "Integer":
                            row.put(attrName, resultSet.getInt(k + 1));
                            break;
                        case "Boolean":
                            row.put(attrName, resultSet.getBoolean(k + 1));
                            break;
                        case "Time":
                            row.put(attrName, resultSet.getTime(k + 1));
                            break;
                        case "Double":
                            row.put(attrName, resultSet.getDouble(k + 1));
                            break;
                        case "Long":
                            row.put(attrName, resultSet.getLong(k + 1));
                            break;
                        default:
                            row.put(attrName, resultSet.getString(k + 1));
                            break;
                    }
                }
                objs.add(row);
            }
        } catch (Exception e) {
            throw new PlatformException(e);
        }
        return objs;
    }

    /**
     * 获取外部实体类选中的属性
     * @param metaClassBO 类信息
     * @return 属性名列表
     */
    private List<String> getSelectedExternalAttrs(MetaClassBO metaClassBO) {
        // The package path holds Json with a list under "<data source oid>__attributes"; a fixed
        // default label replaces the oid when the oid is null or empty. When the list exists,
        // "oid" is appended to it.
        JSONObject jsonObject = JSON.parseObject(metaClassBO.getPackagePath());
        String prefix = (metaClassBO.getDataSourceOid() != null && !metaClassBO.getDataSourceOid().equals("")) ?
                            metaClassBO.getDataSourceOid() :
                        "默认PG数据源";
        String key = String.format("%s__attributes", prefix);
        List<String> attributes = new ArrayList<>();
        if (jsonObject.get(key) != null) {
            attributes = (List<String>) jsonObject.get(key);
            attributes.add("oid");
        }
        return attributes;
    }

    /**
     * 针对类的属性进行映射处理，转化为sql语句相应的内容
     * @param attributes 属性字段信息
     * @param tableName 表名
     * @param prefix 属性前缀
     * @param alias 属性别名
     * @param className 类名
     * @param classCategory 类型
     * @return sql语句
     */
    private String selectAttrConcat(MetaClassBO metaClassBO, List<MetaAttributeBO> attributes,
                                    String tableName, String prefix, String alias, ClassCategory classCategory, String className){
        return selectAttrConcat(metaClassBO, attributes, tableName, prefix, alias, classCategory, className, false);
    }
    /**
     * Builds the select list for one class. It keeps attributes of supported types that the built
     * environment may read and that exist as columns, aliases internal columns as prefix plus
     * attribute name, and for external classes adds the primary key as oid.
     */
    private String selectAttrConcat(MetaClassBO metaClassBO, List<MetaAttributeBO> attributes,
                                    String tableName, String prefix, String alias, ClassCategory classCategory, String className, boolean withPluginAttrs){

        // Permission checks use the class name, falling back to the alias when no name is given.
        String finalClassName = className == null ? alias : className;
        boolean isExternal = classCategory == ClassCategory.ExternalItemClass;
        // 过滤不支持的属性
        Map<String, String> valueTypeMap = withPluginAttrs ? metaModelService.getAllSupportTypes() : AttributeValueType.getAll();
        // Attributes of unsupported types are dropped before any column is written.
        attributes = attributes.stream().filter(attr -> valueTypeMap.containsKey(attr.getValueType())).collect(Collectors.toList());
        // Readability is checked against environmentBuilder.buildEnvironment(), not a caller's
        // environment.
        attributes = attributes.stream().filter(attr -> ruleDao.canDoClassAttr(environmentBuilder.buildEnvironment(),
                                                finalClassName, attr.getAttributeName(), "CommonOpAuth")).collect(Collectors.toList());
        // 拼接查询字符串
        StringBuilder sb = new StringBuilder();
        Set<String> columnsSet;

        // 如果采用了外部数据库，通过modeler维护的主键进行检索
        // 如果plt_oid字段在外部数据库中不存在的情况有两种：
        // 1. 导入模型的时候没有导入主键且外部表中不存在oid（导致无法分配元组的id）
        // 2. 导入模型的时候导入字符串类型的主键（主键被映射为string类型的oid）
        String extPrimaryKey = null;
        // The first attribute that is the configured key, or when none is configured the first one
        // marked as key, is emitted as "oid". Json and GUID keys are cast to varchar, and the key
        // is also selected again under its own name later.
        if(isExternal) {  // 对于外部数据库的处理
            columnsSet = attributes.stream().map(MetaAttributeBO::getAttributeName).collect(Collectors.toSet());
            for(MetaAttributeBO metaAttributeBO : attributes) {  // 获取主键，将对象的_id映射到主键上
                String columnName = metaAttributeBO.getAttributeName();
                if (metaClassBO.getPrimaryKey() != null && metaClassBO.getPrimaryKey().equals(columnName)) {
                    // 若主键类型为GUID或者Json，则对主键进行cast转换
                    if(!AttributeValueType.Json.toString().equals(metaAttributeBO.getValueType()) &&
                            !AttributeValueType.GUID.toString().equals(metaAttributeBO.getValueType()))
                        sb.append("\"" + columnName + "\" as oid,");
                    else {
                        sb.append("cast(\"" + columnName + "\" as varchar) as oid,");
                    }
                    extPrimaryKey = columnName;
                    break;
                } else if (metaClassBO.getPrimaryKey() == null && metaAttributeBO.getIsPrimaryKey()) {
                    sb.append("\""+columnName+"\" as oid,");
                    extPrimaryKey = columnName;
                    break;
                }
            }
        } else {  // 对内部数据库的处理
            // Internal column names come from information_schema for the public schema, so
            // attributes without a real column can be skipped instead of breaking the query.
            List columns = em.createNativeQuery("select column_name from information_schema.columns where " +
                    "table_schema='public' and lower(table_name)='"+tableName.toLowerCase()+"'").getResultList();
            columnsSet = new HashSet<>(columns);
        }

        // 拼接字段
        for(MetaAttributeBO metaAttributeBO : attributes) {
            String attributeName = metaAttributeBO.getAttributeName();
            // The User class's password attribute is never selected.
            if("User".equals(metaAttributeBO.getClassName()) && "password".equals(attributeName)) {
                continue;  // 过滤User的密码信息
            }
            String columnName = isExternal ? attributeName : "plt_" + attributeName.toLowerCase();
            // With a prefix the column is qualified by its join alias, such as leftclass.plt_name.
            String fullColumnName = prefix != null && !prefix.isEmpty() ? alias + "." + columnName : columnName;
            if(columnsSet.contains(columnName)) {
                // 外部实体类位于原表，直接拼接字段名，不加前缀
                switch(metaAttributeBO.getValueType()) {
                    case("GUID"):
                    case("Json"):
                        // 将字段强制转化为string
                        if(isExternal) {
                            sb.append(String.format("cast(\"%s\" as varchar)", fullColumnName));
                        } else {
                            // Example: relation attribute "name" gives relationclass.plt_name as
                            // "relation_name"; the quoted alias keeps the attribute's case.
                            sb.append(String.format("cast(%s as varchar) as \"%s%s\"", fullColumnName, prefix, attributeName));
                        }
                        break;
                    default :
                        if(isExternal) {
                            sb.append(String.format("\"%s\"", fullColumnName));
                        } else {
                            sb.append(String.format("%s as \"%s%s\"", fullColumnName, prefix, attributeName));
                        }
                        break;
                }
                sb.append(",");
            } else {
                // Attributes without a table column are only logged as a warning and left out of
                // the select.
                logger.warn("平台无关模型与平台有关模型不一致: 数据库表"+tableName+"不存在列"+columnName+", 然而此属性在模型类中存在, 是否在dwf2.0中进行了模型编辑? 如果是, 请在dwf2.0中进行代码转换");
            }
        }
        // An empty list means no attribute is both visible and present, which would make invalid
        // SQL, so it is rejected here.
        if(sb.length() == 0) {
            throw new PlatformException(String.format("类%s上没有定制可见属性，请前往modeler数据管理处定制", className));
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * 将属性映射字典返回
     * @param attributes 属性信息列表
     * @return 属性名映射属性信息
     */
    private Map<String, MetaAttributeBO > getAttrDict(List<MetaAttributeBO> attributes) {
        // Later attributes with the same name replace earlier ones.
        Map<String, MetaAttributeBO> attributeMap = new HashMap<>();
        for(MetaAttributeBO metaAttributeBO : attributes) {
            attributeMap.put(metaAttributeBO.getAttributeName(), metaAttributeBO);
        }
        return attributeMap;
    }

    /**
     * 提供了关联类与左右类连接的字段查询接口
     * @param leftClass 左类信息
     * @param metaRelationBO 关联类信息
     * @param rightClass 右类信息
     * @return 拼接后的查询字段
     */
    private String selectAttrConcatJoined(MetaClassBO leftClass, MetaRelationBO metaRelationBO, MetaClassBO rightClass){
        return  selectAttrConcatJoined(leftClass, metaRelationBO, rightClass, false);
    }

    /**
     * Concatenates the three prefixed select lists in the order left, relation, right, so each
     * joined row carries all three objects under distinct aliases.
     */
    private String selectAttrConcatJoined(MetaClassBO leftClass, MetaRelationBO metaRelationBO, MetaClassBO rightClass, boolean withPluginAttrs) {
        String resultStr = selectAttrConcat(leftClass, LEFT_PREFIX);
        resultStr += ","; // 拼接左类字段与关联类的字段
        resultStr += selectAttrConcat(metaRelationBO, REL_PREFIX);
        resultStr += ",";
        resultStr += selectAttrConcat(rightClass, RIGHT_PREFIX);
        return resultStr;
    }

    /**
     * 关联类查询过滤
     * @param lines 元素列表
     * @param tablename 关联类表名
     * @return 处理后的对象
     */
    private List<Map<String, Object>> filterRelObjectsByPrefix(List<Map<String, Object>> lines, String tablename) {
        // Like filterObjectsByPrefix for relation keys, but each newly seen relation object also
        // gets childrenCount, which costs one extra query per object.
        Set<String> oids = new HashSet<>();
        List<Map<String, Object>> list =  new ArrayList<>();
        // 处理每一条元组
        for(Map<String, Object> line : lines) {
            Map<String, Object> obj = new HashMap<>();
            for(Entry<String, Object> entry : line.entrySet()) {
                if(entry.getKey().startsWith(REL_PREFIX)) {
                    obj.put(entry.getKey().substring(REL_PREFIX.length()), entry.getValue());
                }
            }
            // 连接关联类对象
            if(!oids.contains(obj.get("oid"))) {
                obj.put("childrenCount",childrenCount(tablename, (String) obj.get("rightOid")));
                list.add(obj);
                oids.add((String) obj.get("oid"));
            }
        }
        return list;
    }
    /**
     * 获取树形节点的子节点个数
     * @param tablename 表名
     * @param rightOid 节点的rightoid
     * @return 节点子节点的个数
     */
    private BigInteger childrenCount(String tablename, String rightOid) {
        // Counts relation rows whose left oid is the given right oid, in other words the children
        // of that node; PostgreSQL returns the count as BigInteger.
        String sql = "select count(plt_rightoid) from "+ tablename +" where plt_leftoid='"+escapeLiteral(rightOid)+"'";
        return (BigInteger) em.createNativeQuery(sql).getSingleResult();
    }
    /**
     * 进行查询过滤
     * @param lines 元素列表
     * @param prefix 属性前缀
     * @return 处理后的对象
     */
    private List<Map<String, Object>> filterObjectsByPrefix(List<Map<String, Object>> lines, String prefix) {
        // Rows where the left join found no object give a null oid. A HashSet holds one null, so
        // at most one such empty object is kept.
        Set<String> oids = new HashSet<>();
        List<Map<String, Object>> list =  new ArrayList<>();
        // 处理每一条元组
        for(Map<String, Object> line : lines) {
            Map<String, Object> obj = new HashMap<>();
            for(Entry<String, Object> entry : line.entrySet()) {
                if(entry.getKey().startsWith(prefix)) {
                    obj.put(entry.getKey().substring(prefix.length()), entry.getValue());
                }
            }
            // 按oid去重
            if(!oids.contains(obj.get("oid"))) {
                list.add(obj);
                oids.add((String) obj.get("oid"));
            }
        }
        return list;
    }

    /**
     * 对查询中的condition进行标准化处理
     * @param className 类名称
     * @param condition sql语句
     * @return  sql语句
     */
    private String normalizeCondition(String className, String condition) {
        return normalizeCondition(className, condition, true);

    }
    private String normalizeCondition(String className, String condition, boolean withClassName) {
        return normalizeCondition(className ,condition, withClassName, true);
    }
    /**
     * Pads the condition and adds a default descending order by plt_lastmodifytime when none
     * exists, the flag allows it, and the class has lastModifyTime. It is qualified by the cls_
     * alias when withClassName is true.
     */
    private String normalizeCondition(String className, String condition, boolean withClassName, boolean defaultOrderBy) {

        if(condition == null) { condition = ""; }
        String classWithPrefix = "cls_" + className;

        // 对查询语句进行处理
        condition = " " + condition + " ";  // 标准化空白字符
        // Whitespace becomes spaces so the later regular expressions, which look for literal
        // spaces, can match.
        condition = condition.replaceAll("\\s", " ");

        // 如果没有指定排序字段，则自动增加针对修改时间的排序
        boolean orderByCriterionExists = checkOrderByExists(condition);
        if(defaultOrderBy && !orderByCriterionExists) {  // 增加默认排序
            if(metaModelService.attrInClass("lastModifyTime", className)) {
                if (withClassName) {
                    condition += String.format(" order by %s.plt_lastmodifytime desc ", classWithPrefix);
                } else {
                    condition += " order by plt_lastmodifytime desc ";
                }
            }
        }
        // Padding on both sides keeps " obj." patterns and any appended text separated from the
        // surrounding SQL.
        condition = " " + condition + " ";  // 拼接空字符

        return condition;
    }

    /**
     * 根据条件执行查询
     * @param sql 查询语句
     * @return  查询结果
     */
    private List getResultList(String sql, Integer rowsNumber, Integer startIndex) {
        return getResultList(sql, rowsNumber, startIndex, null);
    }
    /**
     * Wrapping the statement lets the EntityManager's paging apply on top of any order by inside
     * it, and rows come back as maps keyed by column alias. Paging is set only for positive
     * values.
     */
    private List getResultList(String sql, Integer rowsNumber, Integer startIndex, String sampleMethod) {
        // 使用subquery的方法处理order
        String subquerySql = String.format("select * from (%s) subquery", sql);
        Query query = em.createNativeQuery(subquerySql);
        query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        if(rowsNumber != null && rowsNumber > 0) {
            query.setMaxResults(rowsNumber);
        }
        if(startIndex != null && startIndex > 0) {
            query.setFirstResult(startIndex);
        }
        // TODO: sampleMethod的实现
        return query.getResultList();
    }

    /**
     * 对查询的结果进行装饰处理
     * @param metaClassBO 查询类
     * @param objs 查询对象
     * @return  扩展对象
     */
    private List<Map<String, Object>> doDecorationByPlugins(MetaClassBO metaClassBO, List<Map<String,Object>> objs) {
        // Runs the onQueryObject plugin hook on each object in place and returns the same list.
        for(Map<String, Object> obj : objs) {
            this.dataModelPluginManager.onQueryObject(metaClassBO,obj);
        }
        return objs;
    }

    /**
     * 通过正则表达式检查order by是否存在
     * @param condition 查询条件
     * @return 存在性校验
     */
    public boolean checkOrderByExists(String condition) {
        if(condition == null) {
            return false;
        }
        // Matches "order by " or "ORDER BY " with any whitespace between the words but a single
        // trailing space, so mixed case such as "Order By" is not found.
        Pattern orderBy = Pattern.compile("(order\\s+by |ORDER\\s+BY )");
        Matcher matcher = orderBy.matcher(condition);
        return matcher.find();
    }

}
