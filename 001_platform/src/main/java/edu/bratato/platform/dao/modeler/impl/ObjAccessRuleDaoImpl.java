/*
 * Creates, looks up, lists, updates and deletes ObjAccessRuleDO rules through the JPA
 * EntityManager. Lookups match rules by role oid and class name using native SQL, with each value
 * quoted through escapeSql.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IObjAccessRuleDao;
import edu.bratato.platform.domain.modeler.ObjAccessRuleDO;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ObjAccessRuleDaoImpl implements IObjAccessRuleDao {

    @PersistenceContext
    private EntityManager em;

    @Override
    @Transactional
    public ObjAccessRuleDO createRule(ObjAccessRuleDO objAccessRuleDO,boolean useOwnOid) {
        // With useOwnOid false a fresh UUID replaces the id; with true the caller's id is
        // persisted as given.
        if(!useOwnOid)
            objAccessRuleDO.setId(UUIDGenerator.getUUID());
        em.persist(objAccessRuleDO);
        em.flush();
        return objAccessRuleDO;
    }

    @Override
    public ObjAccessRuleDO getRuleById(String ruleOid) {
        return em.find(ObjAccessRuleDO.class, ruleOid);
    }

    @Override
    public List<ObjAccessRuleDO> getRulesByRoleAndClassname(String roleOid, String className) {
        return em.createNativeQuery("select * from PLT_MDL_ObjAccessRule where plt_roleOid='"+escapeSql(roleOid)+"' and plt_className='"+escapeSql(className)+"'", ObjAccessRuleDO.class).getResultList();
    }

    @Override
    public List<ObjAccessRuleDO> getRulesByRolesAndClassname(List<String> roleOids, String className) {
        // Each role oid is quoted and joined with commas, e.g. [r1, r2] gives plt_roleOid in
        // ('r1','r2').
        return em.createNativeQuery("select * from PLT_MDL_ObjAccessRule where plt_roleOid in ("+roleOids.stream().map(roleOid->"'"+escapeSql(roleOid)+"'").collect(Collectors.joining(","))+") and plt_className='"+escapeSql(className)+"'", ObjAccessRuleDO.class).getResultList();
    }

    @Override
    public List<ObjAccessRuleDO> getAllRules() {
        return em.createNativeQuery("select * from PLT_MDL_ObjAccessRule", ObjAccessRuleDO.class).getResultList();
    }

    @Override
    @Transactional
    public ObjAccessRuleDO updateRule(ObjAccessRuleDO objAccessRuleDO) {
        // merge copies the state into a managed instance, but the argument is returned as it was
        // and stays unmanaged; no flush is done here.
        em.merge(objAccessRuleDO);
        return objAccessRuleDO;
    }

    @Override
    @Transactional
    public boolean deleteRuleById(String ruleOid) {
        // An unknown id yields a null rule, which the other overload turns into false.
        return deleteRuleById(getRuleById(ruleOid));
    }

    @Override
    @Transactional
    public boolean deleteRuleById(ObjAccessRuleDO objAccessRuleDO){
        if(objAccessRuleDO==null)return false;
        em.remove(objAccessRuleDO);
        em.flush();
        return true;
    }

    // 转义单引号,防止拼接进 SQL 的值破坏语句
    private static String escapeSql(String value) {
        // e.g. a'b becomes a''b.
        return value == null ? null : value.replace("'", "''");
    }
}
