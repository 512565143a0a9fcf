/*
 * Reads and writes tenant records through a container-injected JPA EntityManager, with lookups by
 * id, name or schema name, insertion, merge-based update and deletion by name. The name and schema
 * lookups return the first match or null, and deleting by name reuses the name lookup to find the
 * entity.
 */
package edu.bratato.platform.dao.tenants;

import edu.bratato.platform.domain.tenants.TenantDO;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;

@Service
public class TenantDao {
    @PersistenceContext
    EntityManager em;

    public List<TenantDO> getAll() {
        // Results come newest id first.
        return em.createQuery("select obj from TenantDO obj order by obj.id desc").getResultList();
    }

    public TenantDO getById(Integer id) {
        return em.find(TenantDO.class, id);
    }

    public TenantDO getByName(String name) {
        List<TenantDO> rst = em.createQuery("select obj from TenantDO obj where obj.tenantName = :name").setParameter("name", name).getResultList();
        if (rst.isEmpty()) return null;
        return rst.get(0);
    }

    public TenantDO getBySchemaName(String schema) {
        List<TenantDO> rst = em.createQuery("select obj from TenantDO obj where obj.schemaName = :schema").setParameter("schema", schema).getResultList();
        if (rst.isEmpty()) return null;
        return rst.get(0);
    }

    public TenantDO add(TenantDO tenantDO) {
        // Clearing the id means persist never reuses a key the caller supplied.
        tenantDO.setId(null);
        em.persist(tenantDO);
        return tenantDO;
    }

    public TenantDO update(TenantDO tenantDO) {
        // The caller's own instance is returned, not the managed copy that merge produces.
        em.merge(tenantDO);
        return tenantDO;
    }

    public void deleteByName(String name) {
        em.remove(getByName(name));
    }
}
