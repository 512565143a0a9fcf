/*
 * Narrows class queries to the rows the current user may see under object access rules, plugged
 * into the data-model plugin chain. Only beforeQueryExecute does work; the other hooks do nothing
 * or return null. It gathers the user oid and the user's ancestor group oids, wraps the query SQL
 * as the subquery SQL0, and adds a where clause that ORs one exists test per rule. For relation
 * classes it also ANDs conditions from the left and right classes, which
 * getRelationObjAccessRuleSqlConditions builds against joined tables. The builder is edited in
 * place, so each step depends on the text left by the one before.
 */
package edu.bratato.platform.plugins.datatype;

import edu.bratato.platform.dao.modeler.impl.AttrAccessRuleDaoImpl;
import edu.bratato.platform.dao.modeler.impl.ObjAccessRuleDaoImpl;
import edu.bratato.platform.domain.itemclass.omf.Root;
import edu.bratato.platform.domain.itemclass.org.Group;
import edu.bratato.platform.domain.modeler.AttrAccessRuleDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.ObjAccessRuleDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.ModelerConvertor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

/**
 * Being a Spring component lets the injected constructor below run at startup, and that
 * constructor registers the instance.
 */
@Component
public class ObjectAuthPlugin implements DataModelPlugin {

    private static Logger logger = LoggerFactory.getLogger(ObjectAuthPlugin.class);

    /**
     * Used only to read table column names from information_schema when relation rules are built.
     */
    @PersistenceContext
    EntityManager em;
    /**
     * Supplies the current user's environment; a null environment leaves queries unfiltered.
     */
    @Autowired
    private EnvironmentBuilder environmentBuilder;

    @Autowired
    private OrgService orgService;

    @Autowired
    private ObjAccessRuleDaoImpl objAccessRuleDao;

    @Autowired
    private AttrAccessRuleDaoImpl attrAccessRuleDao;

    @Autowired
    private MetaModelService metaModelService;

    /**
     * Registers with the manager on construction, so the manager can call this instance for each
     * hook.
     */
    @Autowired
    public ObjectAuthPlugin(DataModelPluginManager dataModelPluginManager){
        dataModelPluginManager.register(this);
    }

    @Override
    public String getName(){
        return "ObjectAuthPlugin";
    }

    @Override
    public Integer getPriority(){
        return 0;
    }

    @Override
    public List<Pair<String, String>> getSupportTypes() {
        // An empty list, so this plugin declares no data types of its own.
        return new ArrayList<>();
    }


    @Override
    public void onCreateClass(MetaClassBO metaClassBO) { }

 
    @Override
    public void onUpdateClass(MetaClassDO oldClassDO, MetaClassDO newClassDO) { }


    @Override
    public void onDeleteClass(MetaClassBO metaClassBO) { }

   
    @Override
    public void onBindAttrToClass(MetaAttributeDO attributeDO, MetaClassDO metaClassDO) { }


    @Override
    public void onUntieAttr(MetaAttributeDO metaAttributeDO, MetaClassDO metaClassDO){ }


    @Override
    public void onUpdateAttribute(MetaClassDO metaClassDO, MetaAttributeDO oldAttrDO, MetaAttributeDO newAttrDO){ }


    @Override
    public void beforeInsertObject(MetaClassBO metaClassBO, Map<String, Object> obj) { }


    @Override
    public void onInsertObject(MetaClassBO metaClassBO, Map<String, Object> obj) { }


    @Override
    public void beforeDeleteObject(MetaClassBO metaClassBO, String oid) { }


    @Override
    public void onDeleteObject(MetaClassBO metaClassBO, String oid) { }


    /**
     * Returns null, so deleting a single value produces no result here.
     */
    @Override
    public Object onDeleteSingleValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) { return null;}


    @Override
    public void beforeUpdateObject(MetaClassBO metaClassBO, Map<String, Object> obj) {}


    @Override
    public void onUpdateObject(MetaClassBO metaClassBO, Map<String, Object> obj) { }


    @Override
    public void onUpdateByteStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid, byte[] payload, String realName) { }

    /**
     * Wraps text in round brackets; used for the SQL id list and for subqueries.
     */
    private String parentheses(String s) {
        return "(" + s + ")";
    }

    /**
     * Doubles embedded single quotes so the value stays one SQL string literal, e.g. O'Neil
     * becomes 'O''Neil'.
     */
    private String singleQuote(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    /**
     * Rewrites the query text in place; an early return leaves it as it was, while appending where
     * false makes it return no rows.
     */
    @Override
    public void beforeQueryExecute(MetaClassBO metaClassBO,
                                   StringBuilder queryBuilder) {
        logger.info("beforeQueryExecute object auth plugin");
        String className = metaClassBO.getClassName();
        Environment environment = environmentBuilder.buildEnvironment();
        if (environment == null)
            return;
        logger.info("beforeQueryExecute userName: " + environment.getUserName());

        String userOid = environment.getUserOid();
        // The user's own oid is added after the groups, so rules granted directly to the user
        // match as well as rules on any ancestor group.
        List<Group> groups = orgService.getRecursiveParents(userOid);
        List<String> roleOids = groups.stream().map(Root::getOid).collect(Collectors.toList());
        roleOids.add(userOid);
        Group roleGroup = orgService.getRoleGroup();

        // The admin user skips this check; anyone else must have the role group among these oids,
        // if a role group exists, or the query fails.
        if (!Environment.ADMIN_ENV.getUserOid().equals(userOid) && roleGroup != null && !roleOids.contains(roleGroup.getOid())) {
            logger.error(String.format("用户%s不属于用户组", environment.getUserName()));
            throw new PlatformException(String.format("用户%s没有权限", environment.getUserName()));
        }
        // For example, oids g1 and u1 give ('g1','u1'), which every exists subquery uses as its
        // userId filter.
        String roleOidSqlList = parentheses(roleOids.stream().map(this::singleQuote).collect(Collectors.joining(",")));

        List<ObjAccessRuleDO> objAccessRuleDOs = objAccessRuleDao.getRulesByRolesAndClassname(roleOids, className);
        // A plain class with no rules keeps its full result; a relation class continues, because
        // rules on its left or right class may still apply.
        if (!metaClassBO.getClassCategory().equals(ClassCategory.RelationClass)
                && (objAccessRuleDOs == null || objAccessRuleDOs.isEmpty()))
            return;

        // Only classes whose parent class is IdItem or Relation are filtered.
        if (!(metaClassBO.getParentClass().equals("IdItem")
                || metaClassBO.getParentClass().equals("Relation")))
            return;

        // External classes with a non-empty data source oid are left unfiltered, and a warning is
        // logged.
        if (metaClassBO.getClassCategory().equals(ClassCategory.ExternalItemClass)
                && !metaClassBO.getDataSourceOid().equals("")
        ) {
            logger.warn("外部实体类的数据源不是默认数据源");
            return;
        }
        // A relation class without rules of its own must name both end classes, and it is filtered
        // only if at least one end class has rules.
        if (metaClassBO.getClassCategory().equals(ClassCategory.RelationClass)
                && (objAccessRuleDOs == null || objAccessRuleDOs.isEmpty())) {
            MetaRelationBO metaRelationBO = (MetaRelationBO) metaClassBO;
            if (metaRelationBO.getLeftClass() == null) {
                throw new PlatformException("关联类" + className + "不存在左类");
            }
            if (metaRelationBO.getRightClass() == null) {
                throw new PlatformException("关联类" + className + "不存在右类");
            }

            List<ObjAccessRuleDO> leftObjAccessRuleDOs = objAccessRuleDao.getRulesByRolesAndClassname(roleOids, metaRelationBO.getLeftClass());
            List<ObjAccessRuleDO> rightObjAccessRuleDOs = objAccessRuleDao.getRulesByRolesAndClassname(roleOids, metaRelationBO.getRightClass());
            if ((leftObjAccessRuleDOs == null || leftObjAccessRuleDOs.isEmpty()) && (rightObjAccessRuleDOs == null || rightObjAccessRuleDOs.isEmpty()))
                return;
        }

        // Only the first semicolon is removed, so a single statement can sit inside the subquery
        // wrapper.
        if (queryBuilder.indexOf(";") != -1)
            queryBuilder = queryBuilder.deleteCharAt(queryBuilder.indexOf(";"));
        // For example, select * from t; becomes select SQL0.* from (select * from t) as SQL0.
        String prefix = "select SQL0.* from (";
        String suffix = ") as SQL0";
        queryBuilder.insert(0, prefix);
        queryBuilder.append(suffix);
        // This snapshot is used for every later column-name check, so joins inserted afterwards
        // are never seen by those checks.
        String sql0 = queryBuilder.toString();
        List<String> objAccessRuleSqlConditions = new ArrayList<>();
        // On the relation path with no rules of its own, this list is empty and the loop adds no
        // condition.
        for (ObjAccessRuleDO  objAccessRuleDO : objAccessRuleDOs) {
            String attribute = objAccessRuleDO.getAttrName();
            String condition = objAccessRuleDO.getCondition();
            // This is a plain substring search over the whole SQL text, and a miss on any rule
            // blocks every row.
            if (sql0.indexOf(attribute) == -1) {
                queryBuilder.append(" where false ");
                return;
            }
            //从condition中解析出所有属性，并替换为join后的属性名
            Pattern p = Pattern.compile("\"(.*?)\"");
            // Collects each double-quoted name in the condition, e.g. "status" = 'open' yields
            // status.
            Matcher conditionAttrMatchers = p.matcher(condition);
            Set<String> conditionAttrs = new HashSet<>();
            while (conditionAttrMatchers.find()) {
                conditionAttrs.add(conditionAttrMatchers.group().trim().replace("\"", ""));
            }
            // The first matching prefix wins: relation_ only for relation classes, then left_,
            // then right_. For example, owner becomes left_owner when sql0 contains left_owner.
            if (metaClassBO.getClassCategory().equals(ClassCategory.RelationClass) && sql0.indexOf("relation_" + attribute) != -1) {
                attribute = "relation_" + attribute;
            } else if (sql0.indexOf("left_" + attribute) != -1) {
                attribute = "left_" + attribute;
            } else if (sql0.indexOf("right_" + attribute) != -1){
                attribute = "right_" + attribute;
            }

            // String.replace rewrites every occurrence of the name in the condition, not only the
            // quoted one.
            for (String conditionAttr : conditionAttrs) {
                if (metaClassBO.getClassCategory().equals(ClassCategory.RelationClass) && sql0.indexOf("relation_" + conditionAttr) != -1) {
                    condition = condition.replace(conditionAttr, "relation_" + conditionAttr);
                } else if (sql0.indexOf("left_" + conditionAttr) != -1){
                    condition = condition.replace(conditionAttr, "left_" + conditionAttr);
                } else if (sql0.indexOf("right_" + conditionAttr) != -1){
                    condition = condition.replace(conditionAttr, "right_" + conditionAttr);
                }
            }
            // 条件中的属性不在查询结果中时，忽略该条件
            for (String conditionAttr : conditionAttrs) {
                // Falling back to 1=1 keeps the rule's exists test while dropping a condition that
                // cannot be evaluated.
                if (sql0.indexOf(conditionAttr) == -1) {
                    condition = "1=1";
                    break;
                }
            }
            // The rule name selects a stored SQL fragment that is used as a subquery exposing
            // userId and objId.
            AttrAccessRuleDO attrAccessRuleDO = attrAccessRuleDao.getRuleByName(objAccessRuleDO.getRuleName());
            String content = attrAccessRuleDO.getContent();
            // Casting both sides to text lets object ids compare against the attribute whatever
            // their column types are.
            objAccessRuleSqlConditions.add("(" + condition + ") and exists (select * from " + parentheses(content)
                    + " as a where userId in " + roleOidSqlList + " and cast(objId as text) = cast(\"" + attribute + "\" as text))");
        }

        // Rows pass if any rule passes; with no conditions, or 1=1 keeps every row for the later
        // left and right checks.
        queryBuilder.append(" where ( false ");
        if (objAccessRuleSqlConditions.size() == 0) {
            queryBuilder.append(" or 1=1 ");
        } else {
            for (String objAccessRuleSqlCondition : objAccessRuleSqlConditions) {
                queryBuilder.append("\n or ").append(parentheses(objAccessRuleSqlCondition));
            }
        }
        queryBuilder.append("\n ) ");



        // 关联类只检测其左右类的权限, 遍历规则假定只返回某一个属性, 如果是原来的属性则不修改，如果是联合主键的剩两个属性在该属性后面加 _名（目前过滤左右类，联合主键）
        if (metaClassBO.getClassCategory().equals(ClassCategory.RelationClass)) {
            // Resolves both end classes to table names, used for the joins and for the column
            // lookup.
            MetaRelationBO metaRelationBO = (MetaRelationBO) metaClassBO;
            MetaClassBO leftClass = metaModelService.getClassByName(metaRelationBO.getLeftClass());
            MetaClassBO rightClass = metaModelService.getClassByName(metaRelationBO.getRightClass());
            String leftTableName = ModelerConvertor.classNameToTableName(leftClass);
            String rightTableName = ModelerConvertor.classNameToTableName(rightClass);

            // isJoin is true when the query already exposes relation_ columns; isTree is true when
            // the text contains entityclass.
            Boolean isJoin = sql0.indexOf("relation_") > -1;
            Boolean isTree = sql0.indexOf("entityclass") > -1;

            List<ObjAccessRuleDO> leftObjAccessRuleDOs = objAccessRuleDao.getRulesByRolesAndClassname(roleOids, leftClass.getClassName());
            List<ObjAccessRuleDO> rightObjAccessRuleDOs = objAccessRuleDao.getRulesByRolesAndClassname(roleOids, rightClass.getClassName());
            if (leftObjAccessRuleDOs != null && !leftObjAccessRuleDOs.isEmpty()) {
                Boolean isLeft = sql0.indexOf("left_") > -1;
               // A joined tree query without left_ columns joins the left table on
               // relation_leftOid, and an unjoined query joins it on leftOid. A joined query that
               // is not a tree adds no join and uses the left_ columns instead.
               if(isJoin && isTree && !isLeft) {
                   // The join lands right after the alias and before the where clause.
                   queryBuilder.insert(queryBuilder.indexOf(suffix) + suffix.length(), String.format("\n left join %s " +
                           "leftclass on leftclass.\"plt_oid\" = SQL0.\"relation_leftOid\" ", leftTableName));
                } else if(! isJoin) {
                   queryBuilder.insert(queryBuilder.indexOf(suffix) + suffix.length(), String.format("\n left join %s " +
                           "leftclass on leftclass.\"plt_oid\" = SQL0.\"leftOid\" ", leftTableName));
               }
               // The tree flag passed on is true only when the join above was added for a joined
               // tree query, so conditions point at the leftclass alias.
               String leftSql = getRelationObjAccessRuleSqlConditions(sql0, leftClass, leftObjAccessRuleDOs, roleOidSqlList, leftTableName, "left", isJoin, (isTree && ! isLeft));
               // AND means the left class rules narrow rows that already passed the where clause.
               queryBuilder.append("\n and ").append(parentheses(leftSql));
            }
            if (rightObjAccessRuleDOs != null && !rightObjAccessRuleDOs.isEmpty()) {
                // Mirrors the left side with right_ columns, relation_rightOid and the rightclass
                // alias.
                Boolean isRight = sql0.indexOf("right_") > -1;
                if(isJoin && isTree && !isRight) {
                    queryBuilder.insert(queryBuilder.indexOf(suffix) + suffix.length(), String.format("\n left join %s " +
                            "rightclass on rightclass.\"plt_oid\" = SQL0.\"relation_rightOid\" ", rightTableName));
                } else if(! isJoin) {
                    queryBuilder.insert(queryBuilder.indexOf(suffix) + suffix.length(), String.format("\n left join %s " +
                            "rightclass on rightclass.\"plt_oid\" = SQL0.\"rightOid\" ", rightTableName));
                }
                String rightSql = getRelationObjAccessRuleSqlConditions(sql0, rightClass, rightObjAccessRuleDOs, roleOidSqlList, rightTableName, "right", isJoin, (isTree && ! isRight));
                queryBuilder.append("\n and ").append(parentheses(rightSql));
            }
        }

        // Logs the final SQL after all rewriting.
        logger.info(queryBuilder.toString());
    }

    /**
     * Builds an OR of rule tests for one end class of a relation, pointing columns at the joined
     * alias or at prefixed SQL0 columns. It returns " false " plus one or(...) per rule, so with
     * no rules no row passes.
     */
    private String getRelationObjAccessRuleSqlConditions(String sql0, MetaClassBO metaClassBO, List<ObjAccessRuleDO> objAccessRuleDOs, String roleOidSqlList, String tableName, String type, Boolean isJoin, Boolean isTree) {
        String newSql = " false ";
        String query = "select column_name from information_schema.columns where table_schema='public' and lower(table_name)=?1";
        Query q = this.em.createNativeQuery(query);
        // The table name is lowercased to match lower(table_name) in the lookup.
        q.setParameter(1, tableName.toLowerCase());
        List columns = q.getResultList();
        Set<String> columnsSet = new HashSet<>(columns);
        List<String> objAccessRuleSqlConditions = new ArrayList<>();
        for (ObjAccessRuleDO objAccessRuleDO : objAccessRuleDOs) {
            String attribute = objAccessRuleDO.getAttrName();
            String condition = objAccessRuleDO.getCondition();

            //从condition中解析出所有属性，并替换为join后的属性名
            Pattern p = Pattern.compile("\"(.*?)\"");
            Matcher conditionAttrMatchers = p.matcher(condition);
            Set<String> conditionAttrs = new HashSet<>();
            while (conditionAttrMatchers.find()) {
                conditionAttrs.add(conditionAttrMatchers.group().trim().replace("\"", ""));
            }
            for (String conditionAttr : conditionAttrs) {
                // Names that have no plt_ column in the end table, compared in lower case, stay as
                // written.
                if (!columnsSet.contains("plt_" + conditionAttr.toLowerCase())) {
                    continue;
                }

               // For example, with type left, "Status" becomes "leftclass"."plt_status", because
               // the replacement sits inside the existing quotes.
               if(!isJoin || isTree) {
                   condition = condition.replace(conditionAttr, String.format("%sclass\".\"plt_%s", type, conditionAttr.toLowerCase()));
               } else if(isJoin) {
                   // In a joined query without this prefixed column, the condition becomes 1=1 and
                   // the remaining names are skipped.
                   if (sql0.indexOf(type + "_" + conditionAttr) == -1) {
                       condition = " 1=1 ";
                       break;
                   }
                  condition = condition.replace(conditionAttr, String.format("%s_%s", type, conditionAttr));
               }
            }

          // In a joined query that is not a tree, a missing prefixed id column makes the method
          // return 1=0 at once, dropping every rule for this end.
          if(isJoin && !isTree) {
              if(isJoin) {
                  if (sql0.indexOf(type + "_" + attribute) == -1) {
                      return " 1=0 ";
                  }
                  attribute = String.format("\"%s_%s\"",  type, attribute);
              }

          } else {
             // Otherwise the id column is read from the joined alias, e.g.
             // "leftclass"."plt_owner".
             attribute = String.format("\"%sclass\".\"plt_%s\"",  type, attribute.toLowerCase());
          }

            AttrAccessRuleDO attrAccessRuleDO = attrAccessRuleDao.getRuleByName(objAccessRuleDO.getRuleName());
            String content = attrAccessRuleDO.getContent();
            // The same exists test as in beforeQueryExecute, with the attribute already quoted
            // here.
            objAccessRuleSqlConditions.add("(" + condition + ") and exists (select * from " + parentheses(content)
                    + " as a where userId in " + roleOidSqlList + " and cast(objId as text) = cast(" + attribute + " as text))");
        }

        // For example, two rules give " false or(r1)or(r2)".
        for(String objAccessRuleSqlCondition : objAccessRuleSqlConditions) {
            newSql = newSql + "or" + parentheses(objAccessRuleSqlCondition);
        }
        return newSql;
    }


    @Override
    public void onQueryObject(MetaClassBO metaClassBO, Map<String, Object> obj){}


    @Override
    public Object onQueryCharacterStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid){
        return null;
    }


    @Override
    public Pair<Byte[], String> onQueryByteStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid){
        return null;
    }


    @Override
    public void onExecuteOperation(String oprName, Object oprResult){
    }


    @Override
    public void onExecuteInstance(String instanceId, String oprName, Object oprResult){
    }

}
