/*
 * Queries and maintains QueryOprConfig records. Most queries use JPQL on the entity; permission
 * filtering and tree walks use native SQL on plt_fpt_QueryOprConfig and the rule and organisation
 * tables. moduleName works as a binding key: a record belongs to a bind point when its moduleName
 * equals the name or starts with the name plus '-'. Records whose moduleName starts with 'Root-'
 * are treated as root operations. The two Environment-aware finders return null when there is no
 * user, skip filtering for the user named admin, and otherwise keep only records whose authority
 * the user's access rules allow.
 */
package edu.bratato.platform.dao.itemclass;

import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class QueryOprConfigDao {

    @PersistenceContext
    private EntityManager em;

    /**
     * 返回所有查询操作
     */
    public List<QueryOprConfig> findAll() {
        List<QueryOprConfig> result = em.createQuery("select obj from QueryOprConfig obj order by obj.order asc, obj.modifyTime desc, obj.displayName asc")
                .getResultList();
        return result;
    }

    /**
     * 返回所有查询操作
     */
    public List<QueryOprConfig> findAllOrderByModuleName() {
        // Same sort as findAll, but grouped by moduleName first.
        List<QueryOprConfig> result = em.createQuery("select obj from QueryOprConfig obj order by obj.moduleName asc, obj.order asc, obj.modifyTime desc, obj.displayName asc")
                .getResultList();
        return result;
    }

    /**
     * 根据模块名（如route）返回路线显示规则配置
     */
    public List<QueryOprConfig> findByModuleName(String moduleName) {
        List<QueryOprConfig> result = em.createQuery("select obj from QueryOprConfig obj where obj.moduleName=:moduleName"
                + " order by obj.order asc, obj.modifyTime desc, obj.displayName asc")
                .setParameter("moduleName", moduleName).getResultList();
        return result;
    }

    /**
     * 根据模块名（如route）返回路线显示规则配置
     */
    public List<QueryOprConfig> findByModuleName(Environment env, String moduleName) {
        // Without an environment or a user oid this returns null, not an empty list, so callers
        // have to check for null.
        if (env == null || env.getUserOid() == null) {
            return null;
        }
        // The user named admin gets the module's records through the plain JPQL query, with no
        // rule filtering.
        if (env.getUserName().equals("admin")) {
            return findByModuleName(moduleName);
        }
        // Keeps a module's records whose authority passes the access rules. The derived table aa
        // lists the module's authorities, and cc lists participant names. Their cross join pairs
        // every authority with every participant, and these pairs are joined to plt_rul_accessrule
        // on authority and participant.
        String sqlstr = "select obj.* from plt_fpt_QueryOprConfig obj where obj.plt_moduleName=:moduleName and obj.plt_authority in " +
                "(select rules.plt_authority from (select rank() over(partition by ar.plt_authority order by ar.plt_level desc) rnk, ar.plt_conditionid, ar.plt_authority from plt_rul_accessrule ar join " +
                " (select aa.plt_authority, cc.plt_name as plt_participant from " +
                " (select o.plt_authority from plt_fpt_QueryOprConfig o where o.plt_moduleName=:moduleName) aa";
        sqlstr += " cross join (select plt_name";
        sqlstr += " from" +
                " (select plt_name";
        // Participant names are the user's own name, unioned with the names of groups the user
        // joined directly and of groups reached from those.
        sqlstr += " from PLT_ORG_User u";
        sqlstr += " where u.plt_oid = :userOid";
        sqlstr += " union (select plt_name";
        sqlstr += " from PLT_ORG_Group g";
        sqlstr += " where g.plt_oid in";
        sqlstr += " (select t.plt_rightoid as plt_oid";
        sqlstr += " from PLT_ORG_R_User2Group t";
        sqlstr += " where t.plt_leftoid =";
        sqlstr += " :userOid";
        // The recursive CTE starts from the user's direct groups and follows PLT_ORG_R_Group2Group
        // from left oid to right oid, level by level, collecting every group reachable along the
        // chain.
        sqlstr += " union (with RECURSIVE tmporg_CTE as ( select plt_rightoid, plt_leftoid, 1 as Lev from PLT_ORG_R_Group2Group where plt_leftoid in (select plt_rightoid from PLT_ORG_R_User2Group where plt_leftoid = :userOid)";
        sqlstr += " union all select r2.plt_rightoid, r2.plt_leftoid, tmporg_CTE.Lev + 1 from PLT_ORG_R_Group2Group r2 inner join tmporg_CTE on tmporg_CTE.plt_rightoid = r2.Plt_leftoid ) select plt_rightoid from tmporg_CTE )))) usr ) cc) filter " +
                "on ar.plt_authority=filter.plt_authority and ar.plt_participant=filter.plt_participant";
        // Only rules with an empty or null attribute name count. rank() per authority by plt_level
        // descending picks the highest-level rules, and the authority passes if a rank-1 rule has
        // plt_conditionid 'AlwaysTrue'. Example: a level-2 AlwaysTrue rule for a group and a
        // level-5 rule with another condition for the user make the level-5 rule rank 1, so that
        // authority is excluded.
        sqlstr += " where (ar.PLT_ATTRNAME = '' or ar.plt_attrname isnull) order by ar.plt_level DESC) rules " +
                "where rules.rnk = 1 and rules.plt_conditionid ='AlwaysTrue')";
        sqlstr += " order by obj.plt_order asc, obj.plt_modifyTime desc, obj.plt_displayName asc";
        Query query = em.createNativeQuery(sqlstr, QueryOprConfig.class);
        query.setParameter("moduleName", moduleName);
        // Each parameter appears several times in the SQL; one setParameter per name binds every
        // occurrence, with :userOid in three places and :moduleName in two.
        query.setParameter("userOid", env.getUserOid());
        List<QueryOprConfig> result = query.getResultList();

        return result;
    }

    public List<String> findOidsByClassName(String className) {
        // Recursive walk: it starts with the records bound to className, then repeatedly adds
        // records whose moduleName equals a found record's authority or starts with that authority
        // plus '-'. distinct collapses oids reached along several paths. Example: a record in
        // 'Route' with authority 'A' pulls in records whose moduleName is 'A' or 'A-x'.
        List<String> result = em.createNativeQuery("with recursive findChildren as (\n" +
                "\tselect * from plt_fpt_queryoprconfig where plt_modulename = :className or plt_modulename like :classNamePattern\n" +
                "\tunion all\n" +
                "\tselect t.* from findChildren f join plt_fpt_queryoprconfig t on t.plt_modulename = f.plt_authority or t.plt_modulename like f.plt_authority || '-%')\n" +
                "select distinct plt_oid from findChildren")
                .setParameter("className", className)
                .setParameter("classNamePattern", className + "-%")
                .getResultList();
        return result;
    }

    public List<QueryOprConfig> findAuthAll(Environment env) {
        // Same null and admin handling as the Environment form of findByModuleName, but admin gets
        // findAll.
        if (env == null || env.getUserOid() == null) {
            return null;
        }
        if (env.getUserName().equals("admin")) {
            return findAll();
        }
        // Same access-rule filter as the module version, applied to every record instead of one
        // module, so only :userOid is bound.
        String sqlstr = "select obj.* from plt_fpt_QueryOprConfig obj where obj.plt_authority in " +
                "(select rules.plt_authority from (select rank() over(partition by ar.plt_authority order by ar.plt_level desc) rnk, ar.plt_conditionid, ar.plt_authority from plt_rul_accessrule ar join " +
                " (select aa.plt_authority, cc.plt_name as plt_participant from " +
                " (select o.plt_authority from plt_fpt_QueryOprConfig o ) aa";
        sqlstr += " cross join (select plt_name";
        sqlstr += " from" +
                " (select plt_name";
        sqlstr += " from PLT_ORG_User u";
        sqlstr += " where u.plt_oid = :userOid";
        sqlstr += " union (select plt_name";
        sqlstr += " from PLT_ORG_Group g";
        sqlstr += " where g.plt_oid in";
        sqlstr += " (select t.plt_rightoid as plt_oid";
        sqlstr += " from PLT_ORG_R_User2Group t";
        sqlstr += " where t.plt_leftoid =";
        sqlstr += " :userOid";
        sqlstr += " union (with RECURSIVE tmporg_CTE as ( select plt_rightoid, plt_leftoid, 1 as Lev from PLT_ORG_R_Group2Group where plt_leftoid in (select plt_rightoid from PLT_ORG_R_User2Group where plt_leftoid = :userOid)";
        sqlstr += " union all select r2.plt_rightoid, r2.plt_leftoid, tmporg_CTE.Lev + 1 from PLT_ORG_R_Group2Group r2 inner join tmporg_CTE on tmporg_CTE.plt_rightoid = r2.Plt_leftoid ) select plt_rightoid from tmporg_CTE )))) usr ) cc) filter " +
                "on ar.plt_authority=filter.plt_authority and ar.plt_participant=filter.plt_participant";
        sqlstr += " where (ar.PLT_ATTRNAME = '' or ar.plt_attrname isnull) order by ar.plt_level DESC) rules " +
                "where rules.rnk = 1 and rules.plt_conditionid ='AlwaysTrue')";
        sqlstr += " order by obj.plt_order asc, obj.plt_modifyTime desc, obj.plt_displayName asc";
        Query query = em.createNativeQuery(sqlstr, QueryOprConfig.class);
        query.setParameter("userOid", env.getUserOid());
        List<QueryOprConfig> result = query.getResultList();
        return result;
    }

    /**
     * 根据外部action查询规则
     */
    public List<QueryOprConfig> findByAction(String action) {
        List<QueryOprConfig> result = em.createQuery("select obj from QueryOprConfig obj where obj.action=:action"
                + " order by obj.order asc, obj.modifyTime desc, obj.displayName asc")
                .setParameter("action", action).getResultList();
        return result;
    }

    /**
     * 根据绑定点删除规则
     */
    @Transactional
    public void deleteByBindPoint(String bindClassName) {
        // A bulk JPQL delete runs in the database directly, so QueryOprConfig instances already
        // loaded in the persistence context are not updated. The pattern matches 'Route' and
        // 'Route-1' but not 'RouteX'.
        String sql = "delete QueryOprConfig obj where obj.moduleName=:bindClassName or obj.moduleName like :bindClassPattern";
        em.createQuery(sql)
                .setParameter("bindClassName", bindClassName)
                .setParameter("bindClassPattern", bindClassName + "-%")
                .executeUpdate();
    }

    @Transactional
    public void deleteByOids(List<String> oids) {
        String condition = "";
        for (int i = 0; i < oids.size(); i++) {
            // For oids [a, b] the loop builds ' obj.oid = :oid0 or  obj.oid = :oid1 or '. The
            // trailing 'or ' is then cut, and the rest is wrapped as ' and ( ... ) '.
            condition += " obj.oid = :oid" + i + " or ";
        }
        // An empty list returns before any statement is built or run.
        if (condition.isEmpty()) return;
        condition = " and (" + condition.substring(0, condition.length() - "or ".length()) + ") ";
        String sql = "delete from QueryOprConfig obj where 1=1 " + condition;
        Query query = em.createQuery(sql);
        for (int i = 0; i < oids.size(); i++) {
            // Each oid is bound under the indexed name produced by the loop above.
            query.setParameter("oid" + i, oids.get(i));
        }
        query.executeUpdate();
    }

    /**
     * 根据绑定点返回路线显示规则配置
     */
    public List<QueryOprConfig> findByBindPoint(String bindClassName) {
        // Uses the same equal-or-dash-prefixed match as deleteByBindPoint, so it lists exactly the
        // records that method would delete.
        List<QueryOprConfig> result = em.createQuery("select obj from QueryOprConfig obj where obj.moduleName=:bindClassName"
                + " or obj.moduleName like :bindClassPattern"
                + " order by obj.order asc, obj.modifyTime desc, obj.displayName asc")
                .setParameter("bindClassName", bindClassName)
                .setParameter("bindClassPattern", bindClassName + "-%")
                .getResultList();
        return result;
    }

    /**
     * 根据绑定点moduleName模糊查询
     */
    public List<QueryOprConfig> findByModuleBlur(String moduleName) {
        List<QueryOprConfig> result = em.createQuery("select obj from QueryOprConfig obj where obj.moduleName like :moduleNamePattern"
                + " order by obj.order asc, obj.modifyTime desc, obj.displayName asc")
                .setParameter("moduleNamePattern", moduleName + "%").getResultList();
        return result;
    }

    /**
     * 根据条件获取所有根操作
     *
     * @param condition sql形式的字符串
     */
    public List<QueryOprConfig> getRootOprByCondition(String condition) {
        // A null condition becomes empty. Otherwise the text is appended after '1=1' as raw JPQL,
        // so it has to start with a connective such as ' and ' and refer to the alias obj.
        if (condition == null) condition = "";
        String sql = "select obj from QueryOprConfig obj where obj.moduleName like 'Root-%' and 1=1 " + condition
                + " order by obj.order asc, obj.modifyTime desc, obj.displayName asc";
        return em.createQuery(sql, QueryOprConfig.class).getResultList();
    }

    /**
     * 根据name获取所有根操作
     */
    public List<QueryOprConfig> getRootOprByName(String name) {
        String sql = "select obj from QueryOprConfig obj where obj.moduleName like 'Root-%' and obj.authority like :namePattern"
                + " order by obj.order asc, obj.modifyTime desc, obj.displayName asc";
        // Wrapping the name in '%' matches any root record whose authority contains it anywhere.
        return em.createQuery(sql, QueryOprConfig.class).setParameter("namePattern", "%" + name + "%").getResultList();
    }

    /**
     * 根据displayName获取所有根操作
     */
    public List<QueryOprConfig> getRootOprByDisplayName(String displayName) {
        String sql = "select obj from QueryOprConfig obj where obj.moduleName like 'Root-%' and obj.displayName like :displayNamePattern"
                + " order by obj.order asc, obj.modifyTime desc, obj.displayName asc";
        // Substring match on displayName within root records, in the same way getRootOprByName
        // matches on authority.
        return em.createQuery(sql, QueryOprConfig.class).setParameter("displayNamePattern", "%" + displayName + "%").getResultList();
    }

    /**
     * 根据authorty返回路线显示规则配置
     */
    public List<QueryOprConfig> findByAuthority(String authority) {
        List<QueryOprConfig> result = em.createQuery("select obj from QueryOprConfig obj where obj.authority=:authority"
                + " order by obj.order, obj.displayName asc")
                .setParameter("authority", authority)
                .getResultList();
        return result;
    }

    /**
     * 根据moduleName和authority查询规则
     */
    public QueryOprConfig findByModuleBlurAndAuthority(String moduleName, String authority) {
        List<QueryOprConfig> result = em.createQuery("select obj from QueryOprConfig obj where obj.moduleName like :moduleNamePattern and obj.authority=:authority"
                + " order by obj.order, obj.displayName asc")
                .setParameter("moduleNamePattern", moduleName + "%")
                .setParameter("authority", authority)
                .getResultList();
        // The prefix pattern can match several records; the first by order and then displayName is
        // returned, or null when there is none.
        if (result == null || result.size() == 0) return null;
        return result.get(0);
    }

    /**
     * 根据targetClass(路线、组等)返回路线显示规则配置
     */
    public List<QueryOprConfig> findByTargetClass(String targetClass) {
        List<QueryOprConfig> result = em.createQuery("select obj from QueryOprConfig obj where obj.targetClass=:targetClass"
                + " order by obj.order, obj.displayName asc")
                .setParameter("targetClass", targetClass)
                .getResultList();
        return result;
    }

    @Transactional
    public void deleteByTargetClass(String targetClass) {
        String sql = "delete QueryOprConfig obj where obj.targetClass =:targetClass";
        // A bulk delete by exact targetClass that bypasses the persistence context, like
        // deleteByBindPoint.
        em.createQuery(sql).setParameter("targetClass", targetClass).executeUpdate();
    }

    public List<QueryOprConfig> findByViewOid(String viewOid) {
        List<QueryOprConfig> result = em.createQuery("select obj from QueryOprConfig obj where obj.viewOid=:viewOid"
                + " order by obj.order, obj.displayName asc")
                .setParameter("viewOid", viewOid)
                .getResultList();
        return result;
    }

    /**
     * 根据targetClass(路线、组等)返回路线显示规则配置
     */
    public List<QueryOprConfig> findByTargetClassAndViewOid(String targetClass, String viewOid) {
        List<QueryOprConfig> result = em.createQuery("select obj from QueryOprConfig obj where obj.targetClass=:targetClass and obj.viewOid=:viewOid"
                + " order by obj.order, obj.displayName asc")
                .setParameter("targetClass", targetClass)
                .setParameter("viewOid", viewOid)
                .getResultList();
        return result;
    }

    @Transactional
    public QueryOprConfig save(QueryOprConfig queryOprConfig) {
        em.persist(queryOprConfig);
        // Flushing here sends the insert at once, so database errors such as constraint violations
        // are raised inside this call rather than at commit.
        em.flush();//保存对象的同步数据;
        return queryOprConfig;
    }

    @Transactional
    public QueryOprConfig update(QueryOprConfig queryOprConfig) {
        em.merge(queryOprConfig);
        em.flush();//保存对象的同步数据;
        // Returns the argument, not the managed copy made by merge, so later changes to the
        // returned object are not tracked.
        return queryOprConfig;
    }

    public QueryOprConfig getOne(String oid) {
        return em.find(QueryOprConfig.class, oid);
    }

    /**
     * 根据name获取根操作
     */
    public QueryOprConfig getByName(String name) {
        String sql = "select obj from QueryOprConfig obj where obj.authority =:name";
        List<QueryOprConfig> res = em.createQuery(sql, QueryOprConfig.class).setParameter("name", name).getResultList();
        // Matches authority exactly. If several rows share it, the first of an unordered result is
        // returned, and no match gives null.
        if (res.isEmpty()) return null;
        return res.get(0);
    }

    @Transactional
    public void deleteById(String oid) {
        // Loads the managed instance first, because remove works only on managed entities.
        QueryOprConfig queryOprConfig = this.em.find(QueryOprConfig.class, oid);
        this.em.remove(queryOprConfig);
    }
}
