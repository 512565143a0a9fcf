/*
 * Stores attribute access rules in PLT_MDL_AttrAccessRule through a container-injected JPA
 * EntityManager, and sets the last-modify time on each create and update. Rules can be looked up
 * by primary key, by the PLT_name column, or as the whole table with the newest first. Deleting by
 * id first loads the entity and then passes it to the entity-based overload. That overload can
 * also remove the object access rules whose PLT_ruleName equals the rule's name.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IAttrAccessRuleDao;
import edu.bratato.platform.domain.modeler.AttrAccessRuleDO;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AttrAccessRuleDaoImpl implements IAttrAccessRuleDao {
	@PersistenceContext
    private EntityManager em;

	@Transactional
    @Override
    public AttrAccessRuleDO createRule(AttrAccessRuleDO attrAccessRuleDO, boolean useOwnOid) {
        // useOwnOid为true时保留调用方已设置的oid
        if (!useOwnOid) {
            // A new UUID replaces any id the caller set. When useOwnOid is true, the caller's id
            // is kept as the primary key, so it must already be set and unique.
            attrAccessRuleDO.setId(UUIDGenerator.getUUID());
        }
        attrAccessRuleDO.setLastModifyTime(new Date());
        em.persist(attrAccessRuleDO);
        // Flushing sends the insert now, so database errors surface inside this call rather than
        // later at commit.
        em.flush();
        return attrAccessRuleDO;
    }

    @Override
    public AttrAccessRuleDO getRuleById(String ruleOid) {
        // em.find returns null when no row has this id, and that null is returned as is.
        AttrAccessRuleDO attrAccessRuleDO = em.find(AttrAccessRuleDO.class, ruleOid);
        return attrAccessRuleDO;
    }

    @Override
    public AttrAccessRuleDO getRuleByName(String name) {
        List<AttrAccessRuleDO> attrAccessRuleDOs = em.createNativeQuery("select * from PLT_MDL_AttrAccessRule where PLT_name=?1", AttrAccessRuleDO.class).setParameter(1, name).getResultList();
        // When several rules share a name, only the first row is returned; when none match, the
        // result is null.
        return attrAccessRuleDOs.isEmpty() ? null : attrAccessRuleDOs.get(0);
    }

    @Override
    public List<AttrAccessRuleDO> getAllRules() {
        // Because of nulls last, rules that never received a modify time come after all rules that
        // have one.
        List<AttrAccessRuleDO> attrAccessRuleDOs = em.createNativeQuery("select * from PLT_MDL_AttrAccessRule order by plt_lastmodifytime desc nulls last", AttrAccessRuleDO.class).getResultList();
        return attrAccessRuleDOs;
    }

    @Transactional
    @Override
    public AttrAccessRuleDO updateRule(AttrAccessRuleDO attrAccessRuleDO) {
        attrAccessRuleDO.setLastModifyTime(new Date());
        // The managed copy returned by merge is discarded; the caller's object already holds the
        // new time, so it is returned instead.
        em.merge(attrAccessRuleDO);
        return attrAccessRuleDO;
    }

    @Transactional
    @Override
    public boolean deleteRuleById(String ruleOid, boolean cascade) {
        AttrAccessRuleDO attrAccessRuleDO = getRuleById(ruleOid);
        // An unknown id gives null here, which the overload turns into false without touching the
        // database.
        return deleteRuleById(attrAccessRuleDO, cascade);
    }

    @Transactional
    @Override
    public boolean deleteRuleById(AttrAccessRuleDO attrAccessRuleDO, boolean cascade) {
        if (attrAccessRuleDO == null) {
            return false;
        }
        // em.remove needs an entity managed in the current persistence context, such as one loaded
        // by getRuleById in the same transaction.
        em.remove(attrAccessRuleDO);

        // 级联删除引用该规则的对象访问规则
        if (cascade) {
            // The name is read after remove; this works because the Java object still holds its
            // fields.
            em.createNativeQuery("delete from PLT_MDL_ObjAccessRule where PLT_ruleName=?1").setParameter(1, attrAccessRuleDO.getName()).executeUpdate();
        }
        em.flush();
        return true;
    }
}
