/*
 * Reads and writes meta-class records in PLT_MDL_MetaClass through a container-injected JPA
 * EntityManager, mostly with native SQL mapped back onto MetaClassDO. Name lookups first resolve a
 * class name to its PLT_OID (getIdByName or its case-insensitive twin) and then load the entity by
 * that key; deleteClass, getMetaClassEn and getMetaClassEnIgnoreCase all work this way. Hierarchy
 * queries follow PLT_parentClass: getParent and getAncestor go upward, while getChildren,
 * hasChildren and getOffspring go downward. The module queries filter on the ModuleClass category
 * and, for users other than admin, on access rules resolved through the user's groups.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IMetaClassDao;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Transactional at class level, so every public method runs inside a Spring-managed transaction,
 * and persist, remove and merge are written out no later than its commit.
 */
@Service
@Transactional
public class MetaClassDaoImpl implements IMetaClassDao {

    @PersistenceContext
    private EntityManager em;

    /**
     * When useOwnOid is false, any id already on the object is overwritten with a fresh UUID. When
     * it is true, the caller must already have set a unique id, because persist uses it as the
     * key. The same instance is returned, now managed by the persistence context.
     */
    @Override
    public MetaClassDO createClass(MetaClassDO metaclassen, boolean useOwnOid) {
        if (!useOwnOid) {
            metaclassen.setId(UUIDGenerator.getUUID());
        }
        em.persist(metaclassen);
        return metaclassen;
    }

    @Override
    public boolean deleteClass(String className) {
        // The name match is exact and case-sensitive, and an unknown name returns false. If
        // several rows share the name, only the id that came back first is removed.
        String id = getIdByName(className);
        if (id != null) {
            MetaClassDO metaClass = em.find(MetaClassDO.class, id);
            em.remove(metaClass);
            return true;
        }
        return false;
    }

    @Override
    public List<MetaClassDO> getInternalEntities() {
        // Only direct children of IdItem in the ItemClass category are returned, not deeper
        // descendants. Rows are ordered by state ascending, then most recently modified first,
        // then by name, the same order most list queries here use.
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaClass where PLT_parentClass = 'IdItem' and PLT_classCategory ='ItemClass' " +
                "order by plt_state asc, plt_modifytime desc, PLT_className asc", MetaClassDO.class);
        List<MetaClassDO> result = query.getResultList();
        return result;
    }

    @Override
    public List<MetaClassDO> getExternalEntities() {
        // Same parent filter and order as getInternalEntities, but for the ExternalItemClass
        // category.
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaClass where PLT_parentClass = 'IdItem' and PLT_classCategory ='ExternalItemClass' " +
                "order by plt_state asc, plt_modifytime desc, PLT_className asc", MetaClassDO.class);
        List<MetaClassDO> result = query.getResultList();
        return result;
    }

    @Override
    public List<MetaClassDO> getExternalEntitiesByZoneName(String zoneName) {
        // Narrows getExternalEntities to one zone by exact match on PLT_zoneName.
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaClass where PLT_parentClass = 'IdItem' and PLT_classCategory ='ExternalItemClass' and PLT_zoneName = :zoneName " +
                "order by plt_state asc, plt_modifytime desc, PLT_className asc", MetaClassDO.class);
        query.setParameter("zoneName", String.valueOf(zoneName));
        List<MetaClassDO> result = query.getResultList();
        return result;
    }

    @Override
    public List<MetaClassDO> getChildren(String className) {
        // One level only: returns classes whose PLT_parentClass equals the name exactly.
        // getOffspring returns the whole subtree.
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaClass where PLT_parentClass =:className" +
                " order by plt_state asc, plt_modifytime desc, PLT_className asc", MetaClassDO.class);
        query.setParameter("className", String.valueOf(className));
        List<MetaClassDO> result = query.getResultList();
        return result;
    }

    @Override
    public MetaClassDO getMetaClassEn(String className) {
        // Returns null when no class has exactly this name; otherwise it loads the entity by the
        // id that was found.
        String id = getIdByName(className);
        if (id != null) {
            return em.find(MetaClassDO.class, id);
        }
        return null;
    }

    @Override
    public MetaClassDO getMetaClassEnIgnoreCase(String className) {
        // Like getMetaClassEn, but both sides are upper-cased, so 'item' finds a class stored as
        // 'Item'. If several names differ only by case, the first row returned wins.
        String id = getIdByNameIgnoreCase(className);
        if (id != null) {
            return em.find(MetaClassDO.class, id);
        }
        return null;
    }


    @Override
    public MetaClassDO getParent(String className) {
        // The subquery yields the parent name of the given class, and the outer query loads the
        // class with that name. An unknown class, or one whose parent name matches no row, gives
        // an empty list and so null.
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaClass where PLT_className in (select PLT_parentClass from PLT_MDL_MetaClass where PLT_className=:className)", MetaClassDO.class);
        query.setParameter("className", String.valueOf(className));
        List<MetaClassDO> result = query.getResultList();
        if (!result.isEmpty()) {
            Iterator iterator = result.iterator();
            if (iterator.hasNext()) {
                MetaClassDO parentClass = (MetaClassDO) iterator.next();
                return parentClass;
            }
        }
        return null;
    }

    @Override
    public boolean updateClass(MetaClassDO metaClassDO) {
        // merge copies the object's state onto the managed row, or inserts it if the id is
        // unknown. The method always returns true; failures surface as exceptions, not as false.
        em.merge(metaClassDO);
        return true;
    }

    @Override
    public String getIdByName(String className) {
        // Only the key column is selected, so rows come back as plain values, read here as
        // Strings. With no ORDER BY, duplicate names yield whichever row the database returns
        // first.
        Query query = em.createNativeQuery("select PLT_OID from PLT_MDL_MetaClass where PLT_className=:className");
        query.setParameter("className", String.valueOf(className));
        List<String> result = query.getResultList();
        if (!result.isEmpty()) {
            Iterator iterator = result.iterator();
            if (iterator.hasNext()) {
                return (String) iterator.next();
            }
        }
        return null;
    }

    @Override
    public String getIdByNameIgnoreCase(String className) {
        // Both sides are upper-cased in SQL, so the match ignores case as the database's UPPER
        // defines it.
        Query query = em.createNativeQuery("select PLT_OID from PLT_MDL_MetaClass where UPPER(PLT_className)=UPPER(:className)");
        query.setParameter("className", String.valueOf(className));
        List<String> result = query.getResultList();
        if (!result.isEmpty()) {
            Iterator iterator = result.iterator();
            if (iterator.hasNext()) {
                return (String) iterator.next();
            }
        }
        return null;
    }


    @Override
    public List<MetaClassDO> getAncestor(String className) {
        // Starting from an empty list means a class without a parent, or an unknown name, yields
        // an empty list rather than null.
        List<MetaClassDO> result = new ArrayList<MetaClassDO>();
        MetaClassDO parent = getParent(className);
        if (parent != null) {
            // walks up the parent chain, starting with the direct parent
            String sql = "with recursive findAncestors as (" +
                    " select * from plt_mdl_metaclass where plt_className=:className union all" +
                    " select t.* from findAncestors f join plt_mdl_metaclass t on t.plt_className = f.plt_parentclass) select * from findAncestors";
            Query query = em.createNativeQuery(sql, MetaClassDO.class);
            // The recursion is seeded with the parent's name, so the class itself is not in the
            // result: for C under B under A the list holds B and A. The query has no ORDER BY, so
            // callers should not depend on the row order.
            query.setParameter("className", parent.getClassName());
            result = query.getResultList();
        }
        return result;
    }


    @Override
    public List<MetaClassDO> getAllMetaClassEn() {
        // Every class of every category, in the shared state, modify-time and name order.
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaClass " +
                "order by plt_state asc, plt_modifytime desc, PLT_className asc", MetaClassDO.class);
        List result = query.getResultList();
        return result;
    }

    @Override
    public List<MetaClassDO> getAllModule() {
        try {
            // The category text comes from the ClassCategory enum, not from input. Any exception
            // yields null, so callers get null on failure and an empty list when there are no
            // modules. Ordering is by state, then name, without modify time.
            Query query = em.createNativeQuery("select * from PLT_MDL_MetaClass where PLT_classCategory = '" + ClassCategory.ModuleClass.name() + "' " +
                    "order by plt_state, plt_classname asc", MetaClassDO.class);
            List<MetaClassDO> result = query.getResultList();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public List<MetaClassDO> getModuleByAppId(String appId) {
        try {
            // getAllModule restricted to one application id. Category and appId are bound as
            // parameters, and any failure again returns null.
            String sql = "select * from PLT_MDL_MetaClass where PLT_classCategory = :classCategory and plt_appid = :appId " +
                    "order by plt_state, plt_classname asc";
            Query query = em.createNativeQuery(sql, MetaClassDO.class);
            query.setParameter("classCategory", ClassCategory.ModuleClass.name());
            query.setParameter("appId", appId);
            List<MetaClassDO> result = query.getResultList();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public List<MetaClassDO> getAuthModule(Environment env) {
        try {
            // Without an environment or a user oid no rule can be evaluated, so null is returned
            // instead of a list.
            if (env == null || env.getUserOid() == null) {
                return null;
            }
            // The user named admin skips the access rules and receives every module from
            // getAllModule.
            if(env.getUserName().equals("admin")){
                return getAllModule();
            }
            // modules whose highest-level access rule for the user, their groups or ancestor groups is 'AlwaysTrue'
            String sqlstr = "select * from PLT_MDL_MetaClass where PLT_classCategory = '" + ClassCategory.ModuleClass.name() + "' and plt_classname in (select rules.plt_authority " +
                    "from (select rank() over(partition by ar.plt_authority order by ar.plt_level desc) rnk, ar.plt_conditionid, ar.plt_authority from plt_rul_accessrule ar " +
                    "join " +
                    " (select aa.plt_authority, cc.plt_name as plt_participant" +
                    " from " +
                    " (select o.plt_classname as plt_authority from PLT_MDL_MetaClass o where o.PLT_classCategory = '"+ ClassCategory.ModuleClass.name() +"') aa";

            // Builds the participant names: the user's own name, the names of groups the user
            // belongs to directly, and groups reached from those through PLT_ORG_R_Group2Group,
            // following left oid to right oid for any number of steps. Each module name in aa is
            // then paired with every one of these names.
            sqlstr += " cross join (select plt_name";
            sqlstr += " from (select plt_name";
            sqlstr += " from PLT_ORG_User u";
            sqlstr += " where u.plt_oid = :userOid";
            sqlstr += " union (select plt_name";
            sqlstr += " from PLT_ORG_Group g";
            sqlstr += " where g.plt_oid in";
            sqlstr += " (select t.plt_rightoid as plt_oid";
            sqlstr += " from PLT_ORG_R_User2Group t";
            sqlstr += " where t.plt_leftoid =";
            sqlstr += " :userOid";
            // The recursive part starts from Group2Group rows whose left side is one of the user's
            // direct groups. It then repeatedly adds rows whose left side is a group already
            // reached. The outer UNION with the direct groups drops duplicate oids.
            sqlstr += " union (with RECURSIVE tmporg_CTE as (";
            sqlstr += " select plt_rightoid, plt_leftoid, 1 as Lev from PLT_ORG_R_Group2Group where plt_leftoid in (select plt_rightoid from PLT_ORG_R_User2Group where plt_leftoid = :userOid)";
            sqlstr += " union all select r2.plt_rightoid, r2.plt_leftoid, tmporg_CTE.Lev + 1 from PLT_ORG_R_Group2Group r2";
            sqlstr += " inner join tmporg_CTE on tmporg_CTE.plt_rightoid = r2.Plt_leftoid";
            sqlstr += " ) select plt_rightoid from tmporg_CTE )))) usr";

            // Only rules with an empty or null attribute name count, so attribute-level rules
            // never grant a module. rank() is partitioned by module, so rnk = 1 keeps the rules at
            // the highest plt_level for each module. A module qualifies only if one of
            // those rules has condition 'AlwaysTrue'.
            sqlstr += " ) cc) filter" +
                    " on ar.plt_authority=filter.plt_authority and ar.plt_participant=filter.plt_participant" +
                    " where (ar.PLT_ATTRNAME = '' or ar.plt_attrname isnull) order by ar.plt_level DESC) rules " +
                    "where rules.rnk = 1 and rules.plt_conditionid ='AlwaysTrue')";
            sqlstr += " order by plt_state, plt_classname asc";

            // Example: module M has a level 1 AlwaysTrue rule for the user and a level 2 rule with
            // another condition for one of the user's groups. Rank 1 is then the level 2 rule, so
            // M is left out. If both rules were at level 2, both would rank 1 and M would qualify.
            Query query1 = em.createNativeQuery(sqlstr, MetaClassDO.class);
            // The single userOid binding fills all three :userOid placeholders.
            query1.setParameter("userOid", env.getUserOid());

            List<MetaClassDO> result = query1.getResultList();
            return result;
        } catch (Exception e) {
            // Any SQL or mapping failure returns null. A null user name makes the admin check
            // throw, and that also ends here as null.
            return null;
        }
    }


    @Override
    public List<MetaClassDO> getModuleByAppId(Environment env, String appId) {
        try {
            if (env == null || env.getUserOid() == null) {
                return null;
            }
            // Admin again skips the rules, here through the one-argument getModuleByAppId.
            if(env.getUserName().equals("admin")){
                return getModuleByAppId(appId);
            }
            // same access check as getAuthModule, restricted to the given application
            String sqlstr = "select * from PLT_MDL_MetaClass where PLT_classCategory = '" + ClassCategory.ModuleClass.name() + "' and plt_appid = :appId and plt_classname in (select rules.plt_authority " +
                    "from (select rank() over(partition by ar.plt_authority order by ar.plt_level desc) rnk, ar.plt_conditionid, ar.plt_authority from plt_rul_accessrule ar " +
                    "join " +
                    " (select aa.plt_authority, cc.plt_name as plt_participant" +
                    " from " +
                    " (select o.plt_classname as plt_authority from PLT_MDL_MetaClass o where o.PLT_classCategory = '"+ ClassCategory.ModuleClass.name() +"' and o.plt_appid = :appId) aa";

            sqlstr += " cross join (select plt_name";
            sqlstr += " from (select plt_name";
            sqlstr += " from PLT_ORG_User u";
            sqlstr += " where u.plt_oid = :userOid";
            sqlstr += " union (select plt_name";
            sqlstr += " from PLT_ORG_Group g";
            sqlstr += " where g.plt_oid in";
            sqlstr += " (select t.plt_rightoid as plt_oid";
            sqlstr += " from PLT_ORG_R_User2Group t";
            sqlstr += " where t.plt_leftoid =";
            sqlstr += " :userOid";
            sqlstr += " union (with RECURSIVE tmporg_CTE as (";
            sqlstr += " select plt_rightoid, plt_leftoid, 1 as Lev from PLT_ORG_R_Group2Group where plt_leftoid in (select plt_rightoid from PLT_ORG_R_User2Group where plt_leftoid = :userOid)";
            sqlstr += " union all select r2.plt_rightoid, r2.plt_leftoid, tmporg_CTE.Lev + 1 from PLT_ORG_R_Group2Group r2";
            sqlstr += " inner join tmporg_CTE on tmporg_CTE.plt_rightoid = r2.Plt_leftoid";
            sqlstr += " ) select plt_rightoid from tmporg_CTE )))) usr";

            sqlstr += " ) cc) filter" +
                    " on ar.plt_authority=filter.plt_authority and ar.plt_participant=filter.plt_participant" +
                    " where (ar.PLT_ATTRNAME = '' or ar.plt_attrname isnull) order by ar.plt_level DESC) rules " +
                    "where rules.rnk = 1 and rules.plt_conditionid ='AlwaysTrue')";
            sqlstr += " order by plt_state, plt_classname asc";

            Query query1 = em.createNativeQuery(sqlstr, MetaClassDO.class);
            // appId is bound once but used twice: on the outer module list and on the module set
            // aa that is paired with participants.
            query1.setParameter("appId", String.valueOf(appId));
            query1.setParameter("userOid", env.getUserOid());

            List<MetaClassDO> result = query1.getResultList();
            return result;
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public List<MetaClassDO> getOffspring(String className) {
        // The existence check ignores case, but the recursive query matches the name exactly. A
        // name differing only in case therefore gets an empty list, while a null or unknown name
        // gets null.
        if (!hasClass(className)) {
            return null;
        }

        // the class itself and all of its descendants
        String sql = "WITH RECURSIVE FindChildren As (" +
                "     SELECT * FROM plt_mdl_metaClass" +
                "     WHERE plt_className = :className" +
                "     UNION ALL" +
                "     SELECT n.* FROM plt_mdl_metaClass n JOIN FindChildren fc" +
                "     ON n.plt_parentClass = fc.plt_className )" +
                " SELECT * FROM FindChildren";
        Query query = em.createNativeQuery(sql, MetaClassDO.class);
        // The class itself is the seed row and is included: for A with children B and C, and D
        // under B, the result holds A, B, C and D.
        query.setParameter("className", className);
        List<MetaClassDO> result = query.getResultList();
        return result;
    }

    @Override
    public boolean hasClass(String className) {
        // A null name returns false without running a query.
        if (className == null) {
            return false;
        }
        Query query = em.createNativeQuery("select PLT_OID from PLT_MDL_MetaClass where UPPER(PLT_className)=UPPER(:className)");
        query.setParameter("className", className);
        List<String> result = query.getResultList();
        // A class counts as present when any name matches ignoring case.
        if (result != null) {

            return !(result.size() == 0);
        }
        return false;
    }

    @Override
    public boolean hasChildren(String className) {
        // Exact, case-sensitive match on the parent name, unlike hasClass.
        Query query = em.createNativeQuery("select PLT_OID from PLT_MDL_MetaClass where PLT_parentClass =:className");
        query.setParameter("className", String.valueOf(className));
        List<String> result = query.getResultList();
        return !(result.size() == 0);
    }


    @Override
    public List<MetaClassDO> getAllMetaOprEn() {
        try {
            // Operation classes come back without an ORDER BY, in whatever order the database
            // yields; failures give null.
            Query query = em.createNativeQuery("select * from PLT_MDL_MetaClass where PLT_classCategory = '" + ClassCategory.OperationClass.name() + "'", MetaClassDO.class);
            List<MetaClassDO> result = query.getResultList();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public List<MetaClassDO> getByDisplayName(String displayName) {
        try {
            // Display names are matched exactly and need not be unique, hence a list; failures
            // give null.
            Query query = em.createNativeQuery("select * from PLT_MDL_MetaClass where PLT_DISPLAYNAME = :displayName", MetaClassDO.class);
            query.setParameter("displayName", String.valueOf(displayName));
            List<MetaClassDO> result = query.getResultList();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

}
