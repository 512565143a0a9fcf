/*
 * Maintains the tenant-user link, stored as TenantToUserDO rows that each pair a tenant id with a
 * user uid. Two join queries resolve the link in each direction: a tenant id is matched against
 * the link row's tenantId, and a user oid against its uid. editTenantUsers replaces a tenant's
 * whole user set by bulk-deleting its rows first, then persisting one new row per uid.
 */
package edu.bratato.platform.dao.tenants;

import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.domain.tenants.TenantDO;
import edu.bratato.platform.domain.tenants.TenantToUserDO;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;

@Service
public class TenantToUserDao {
    @PersistenceContext
    EntityManager em;

    public List<TenantDO> getTenantsOfUser(String uid) {
        String hql = "select t from TenantDO t, TenantToUserDO t2u where t.id = t2u.tenantId and t2u.uid= :uid";
        Query query = em.createQuery(hql, TenantDO.class);
        query.setParameter("uid", uid);
        return query.getResultList();
    }

    public List<User> getUsersOfTenant(Integer tenantId) {
        String hql = "select u from User u, TenantToUserDO t2u where u.oid = t2u.uid and t2u.tenantId = :tenantId";
        Query query = em.createQuery(hql, User.class);
        query.setParameter("tenantId", tenantId);
        return query.getResultList();
    }

    public void editTenantUsers(Integer tenantId, List<String> uids) {
        // Deleting first makes the new list replace the old one rather than add to it; each uid in
        // the list, duplicates included, gets its own persist.
        deleteByTenantId(tenantId);
        for (String uid : uids) {
            TenantToUserDO tenantToUserDO = new TenantToUserDO();
            tenantToUserDO.setUid(uid);
            tenantToUserDO.setTenantId(tenantId);
            em.persist(tenantToUserDO);
        }
    }

    public void deleteByTenantId(Integer tenantId) {
        String hql = "delete from TenantToUserDO t2u where t2u.tenantId = :tenantId";
        Query query = em.createQuery(hql);
        query.setParameter("tenantId", tenantId);
        // A bulk JPQL delete goes straight to the database and skips the persistence context, so
        // managed link entities already loaded are not updated.
        query.executeUpdate();
    }

    public void deleteByUserId(String uid) {
        String hql = "delete from TenantToUserDO t2u where t2u.uid = :uid";
        Query query = em.createQuery(hql);
        query.setParameter("uid", uid);
        // Removes the user from every tenant at once.
        query.executeUpdate();
    }
}
