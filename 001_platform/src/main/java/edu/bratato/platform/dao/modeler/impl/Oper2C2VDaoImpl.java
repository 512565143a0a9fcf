/*
 * Manages rows of PLT_MDL_R_Oper2C2V, each tying an operation name to a class and a view, and in
 * some methods to a relation name; in lookups, '*' as the view or relation matches any value.
 * Reads by class climb the parent chain in plt_mdl_metaclass with a recursive query, so rows on
 * ancestor classes apply when they are flagged inherited. All SQL is native and built from strings
 * quoted by escapeSql. Single rows are removed through the EntityManager, while the by-class,
 * by-view and by-operation deletes run bulk statements. The class-level @Transactional covers
 * every public method.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IOper2C2VDao;
import edu.bratato.platform.domain.modeler.Oper2C2VDO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class Oper2C2VDaoImpl implements IOper2C2VDao {

    @PersistenceContext
    private EntityManager em;

    @Override
    public Oper2C2VDO createOper2C2V(Oper2C2VDO xx) {
        // Any id the caller set is cleared before persist; no flush follows, so the insert is sent
        // at flush or commit.
        xx.setId(null);
        em.persist(xx);
        return xx;
    }

    @Override
    public boolean deleteOper2C2V(String OperName, String className, String viewName) {
        // Only the first matching row is removed, even if several rows share the three names.
        Oper2C2VDO ocv = getOper2C2V(OperName, className, viewName);
        if (ocv != null) {
            em.remove(ocv);
            return true;
        } else return false;
    }

    @Override
    public boolean deleteOper2C2V(String OperName, String className, String viewName, String relName) {
        Oper2C2VDO ocv = getOper2C2V(OperName, className, viewName, relName);
        if (ocv != null) {
            em.remove(ocv);
            return true;
        } else return false;
    }

    @Override
    public boolean deleteOperByClass(String className) {
        // A bulk native delete bypasses the persistence context, so any Oper2C2VDO objects already
        // loaded stay in memory; true is returned whatever the row count.
        String sqlstr = "delete from PLT_MDL_R_Oper2C2V where PLT_className='" + escapeSql(className) + "'";
        Query query = em.createNativeQuery(sqlstr);
        query.executeUpdate();
        return true;
    }

    @Override
    public boolean deleteOperByView(String viewName) {
        // Removes the view's rows for every class and operation; the '*' wildcard rows are not
        // touched, because the match here is exact.
        String sqlstr = "delete from PLT_MDL_R_Oper2C2V where PLT_viewName='" + escapeSql(viewName) + "'";
        Query query = em.createNativeQuery(sqlstr);
        query.executeUpdate();
        return true;
    }

    @Override
    public List<Oper2C2VDO> getClassByOper(String operName) {
        String sqlstr = "select * from PLT_MDL_R_Oper2C2V where PLT_operName='"+escapeSql(operName)+"'";
        Query query = em.createNativeQuery(sqlstr, Oper2C2VDO.class);
        List<Oper2C2VDO> result = query.getResultList();
        return result;
    }

    @Override
    public Oper2C2VDO getOper2C2V(String OperName, String className, String viewName) {
        String sqlstr = "select * from PLT_MDL_R_Oper2C2V" +
                " where PLT_className='" + escapeSql(className) + "'" + " and PLT_viewName='" + escapeSql(viewName) + "'" +
                " and PLT_operName='" + escapeSql(OperName) + "'";
        Query query = em.createNativeQuery(sqlstr, Oper2C2VDO.class);
        List<Oper2C2VDO> result = query.getResultList();
        if (!result.isEmpty()) {
            // The loop returns on its first element, so the method gives the first row or null;
            // there is no ORDER BY, so which of several duplicates comes first is not fixed.
            for (Iterator iterator = result.iterator(); iterator.hasNext(); ) {
                return (Oper2C2VDO) iterator.next();
            }
        }
        return null;
    }

    @Override
    public Oper2C2VDO getOper2C2V(String OperName, String className, String viewName, String relName) {
        String sqlstr = "select * from PLT_MDL_R_Oper2C2V" +
                " where PLT_className='" + escapeSql(className) + "'" + " and PLT_viewName='" + escapeSql(viewName) + "'" +
                " and PLT_operName='" + escapeSql(OperName) + "' and PLT_relName='" + escapeSql(relName) + "'";
        Query query = em.createNativeQuery(sqlstr, Oper2C2VDO.class);
        List<Oper2C2VDO> result = query.getResultList();
        if (!result.isEmpty()) {
            for (Iterator iterator = result.iterator(); iterator.hasNext(); ) {
                return (Oper2C2VDO) iterator.next();
            }
        }
        return null;
    }

    @Override
    public List<Oper2C2VDO> getOperByC2V(String className, String viewName) {
        // aa keeps rows for the view or '*' whose class is the given class or that are flagged
        // inherited. bb lists the class itself at level 1 and each parent above it at level 2, 3
        // and so on. The join keeps only aa rows whose class is in that chain, and they are sorted
        // nearest first.
        String sqlstr = "select * from ((select * from PLT_MDL_R_Oper2C2V where (PLT_viewName = '" + escapeSql(viewName) + "' or PLT_viewName = '*')" +
                " and (plt_classname = '" + escapeSql(className) + "' or plt_isinherited = true)) aa join " +
                " ( with recursive findAncestors as ( select plt_className, plt_parentclass, 1 As level " +
                "from plt_mdl_metaclass where plt_className='" + escapeSql(className) + "' union all " +
                "select n.plt_className, n.plt_parentclass, fa.level + 1 from findAncestors fa join plt_mdl_metaclass n  " +
                "on n.plt_className = fa.plt_parentclass " +
                ") select plt_className, level from findAncestors) bb " +
                "on bb.plt_className = aa.plt_classname) order by level ASC";
        Query query = em.createNativeQuery(sqlstr, Oper2C2VDO.class);
        List<Oper2C2VDO> result = query.getResultList();
        List<Oper2C2VDO> rl = new ArrayList<>();
        if (result != null) {
            // Keeps the first row for each operation name. With class B under A, a save row on B
            // (level 1) hides an inherited save row on A (level 2).
            for (Iterator<Oper2C2VDO> iterator = result.iterator(); iterator.hasNext(); ) {
                Oper2C2VDO temp = iterator.next();
                int flg = 0;
                for (Oper2C2VDO t : rl) {
                    if (t.getOperName().equals(temp.getOperName())) {
                        flg = 1;
                        break;
                    }
                }
                if(flg==0)rl.add(temp);
            }
        }
        return rl;
    }

    @Override
    public List<Oper2C2VDO> getOperByC2V(String className, String viewName, String relName) {
        // Works like the two-argument form, with relName or '*' added as a filter and the ancestor
        // column aliased c.
        String sqlstr = "select * from ((select * from PLT_MDL_R_Oper2C2V where (PLT_viewName = '" + escapeSql(viewName) + "' or PLT_viewName = '*')" +
                " and (PLT_relName='"+escapeSql(relName)+"' or PLT_relName='*')" +
                " and (plt_classname = '" + escapeSql(className) + "' or plt_isinherited = true)) aa join " +
                " ( with recursive findAncestors as ( select plt_className, plt_parentclass, 1 As level " +
                "from plt_mdl_metaclass where plt_className='" + escapeSql(className) + "' union all " +
                "select n.plt_className, n.plt_parentclass, fa.level + 1 from findAncestors fa join plt_mdl_metaclass n  " +
                "on n.plt_className = fa.plt_parentclass " +
                ") select plt_className c, level from findAncestors) bb " +
                " on bb.c = aa.plt_classname) order by level ASC";
        Query query = em.createNativeQuery(sqlstr, Oper2C2VDO.class);
        List<Oper2C2VDO> result = query.getResultList();
        List<Oper2C2VDO> rl = new ArrayList<>();
        if (result != null) {
            for (Iterator<Oper2C2VDO> iterator = result.iterator(); iterator.hasNext(); ) {
                Oper2C2VDO temp = iterator.next();
                int flg = 0;
                for (Oper2C2VDO t : rl) {
                    if (t.getOperName().equals(temp.getOperName())) {
                        flg = 1;
                        break;
                    }
                }
                if(flg==0) rl.add(temp);
            }
        }
        return rl;
    }

    @Override
    public List<Oper2C2VDO> getOperByClass(String className) {
        // Uses the same ancestor chain as getOperByC2V, but has no view filter, sorts by modify
        // time and then name, and keeps duplicate operation names from different classes.
        String sqlstr = "select * from PLT_MDL_R_Oper2C2V r " +
                "where r.plt_classname in (" +
                "   WITH RECURSIVE findAncestor As ( " +
                "        SELECT plt_classname, plt_parentclass FROM plt_mdl_metaclass " +
                "        WHERE plt_classname = '" + escapeSql(className) + "'" +
                "        UNION ALL " +
                "        SELECT n.plt_classname, n.plt_parentclass " +
                "        FROM plt_mdl_metaclass n JOIN findAncestor fa " +
                "        ON n.plt_classname = fa.plt_parentclass " +
                "    ) SELECT plt_classname FROM findAncestor " +
                ")and (r.plt_classname='" + escapeSql(className) + "' or r.plt_isinherited=true) order by r.plt_modifytime desc, r.plt_operName asc";
        Query query = em.createNativeQuery(sqlstr, Oper2C2VDO.class);
        List<Oper2C2VDO> result = query.getResultList();
        return result;
    }

    @Override
    public List<Oper2C2VDO> getOperByView(String viewName) {
        // Matches any class, with the given view or the '*' wildcard.
        String sqlstr = "select * from PLT_MDL_R_Oper2C2V where PLT_viewName='" + escapeSql(viewName) + "' or PLT_viewName='*'";
        Query query = em.createNativeQuery(sqlstr, Oper2C2VDO.class);
        List<Oper2C2VDO> result = query.getResultList();
        return result;
    }

    @Override
    public boolean updateOper2C2V(Oper2C2VDO xx) {
        // Always returns true; the managed copy made by merge is not returned, and the argument
        // stays detached.
        em.merge(xx);
        return true;
    }

    @Override
    public boolean deleteOperByOprName(String operName) {
        // Removes the operation's rows for every class, view and relation.
        String sqlstr = "delete from plt_mdl_r_oper2c2v where plt_opername='" + escapeSql(operName) + "'";
        Query query = em.createNativeQuery(sqlstr);
        query.executeUpdate();
        return true;
    }

    // 转义单引号,防止拼接进 SQL 的值破坏语句
    private static String escapeSql(String value) {
        // e.g. a'b becomes a''b.
        return value == null ? null : value.replace("'", "''");
    }
}
