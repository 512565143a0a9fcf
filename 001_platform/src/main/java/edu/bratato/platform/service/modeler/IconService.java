/*
 * Creates, finds, searches, renames-guards and deletes operation icons by running JPQL directly on
 * the EntityManager. Creation assigns a fresh UUID oid and rejects a name already in use. The
 * single-row lookups return null rather than throwing, and the other methods rely on that to
 * detect absence. Search counts and pages icons whose name contains a given text.
 */
package edu.bratato.platform.service.modeler;

import edu.bratato.platform.domain.modeler.OperationIconDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;

@Service
public class IconService {

    @PersistenceContext
    private EntityManager em;

    public OperationIconDO createIcon(OperationIconDO obj) {
        // The oid is set before the duplicate-name check, so a rejected object still has its oid
        // overwritten.
        String oid = UUIDGenerator.getUUID();
        obj.setOid(oid);
        // getByName returns null when there is no match, and that is treated as "name free".
        if (this.getByName(obj.getName()) != null) {
            throw new PlatformException("名称为" + obj.getName() + "的Icon已存在");
        }
        em.persist(obj);
        return obj;
    }

    public void deleteIcon(String oid) {
        OperationIconDO icon =
                this.getByOid(oid);
        if (icon == null) {
            throw new PlatformException("id为" + oid + "的Icon不存在");
        }
        em.remove(icon);
    }

    /**
     * getSingleResult throws for zero rows and also for more than one row. Both are caught here
     * and turned into null, so callers treat several matches the same as none.
     */
    public OperationIconDO getByName(String name) {
        try {
            Query q = em.createQuery("select obj from OperationIconDO obj where obj.name =:name");
            q.setParameter("name", name);
            return (OperationIconDO) q.getSingleResult();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public OperationIconDO getByOid(String oid) {
        try {
            Query q = em.createQuery("select obj from OperationIconDO obj where obj.oid =:oid");
            q.setParameter("oid", oid);
            return (OperationIconDO) q.getSingleResult();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * A null searchText counts every icon. Otherwise the name must contain the text, which is
     * wrapped in % for LIKE.
     */
    public int getCountBySearchText(String searchText) {

        String queryString = "select count(*) from OperationIconDO obj";
        if (searchText != null) {
            queryString += " where obj.name like :searchText";
        }
        Query q = em.createQuery(queryString);
        if (searchText != null) {
            q.setParameter("searchText", "%" + searchText + "%");
        }
        Long count = (Long) q.getSingleResult();
        return count.intValue();
    }

    @SuppressWarnings("unchecked")
    public List<OperationIconDO> getIconsBySearchText(String searchText, int startIndex, int pageSize) {

        // The constructor expression loads only oid and name, so the listed icons come without
        // their data.
        String queryString = "select new OperationIconDO(obj.oid, obj.name) from OperationIconDO obj";
        if (searchText != null) {
            queryString += " where obj.name like :searchText";
        }
        Query q = em.createQuery(queryString);
        if (searchText != null) {
            q.setParameter("searchText", "%" + searchText + "%");
        }
        // A negative pageSize returns all matching rows, and startIndex is then ignored. For
        // example, startIndex 20 with pageSize 10 returns rows 21–30.
        if (pageSize >= 0) {
            q.setFirstResult(startIndex);
            q.setMaxResults(pageSize);
        }
        return q.getResultList();
    }

    public OperationIconDO updateIcon(OperationIconDO obj) {
        OperationIconDO result = getByOid(obj.getOid());
        if (result == null) {
            throw new PlatformException("ID为" + obj.getOid() + "的icon不存在");
        }
        // A null name means "unchanged". Only data is copied from the input, so no other field can
        // change here.
        if (obj.getName() != null && !result.getName().equals(obj.getName())) {
            throw new PlatformException("Icon的名称不允许修改");
        }
        result.setData(obj.getData());
        // The return value of merge is not used, and the object returned is the one loaded by
        // getByOid.
        em.merge(result);
        return result;
    }

}
