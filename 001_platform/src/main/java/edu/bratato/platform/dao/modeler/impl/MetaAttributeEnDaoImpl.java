/*
 * Stores meta attributes in PLT_MDL_MetaAttribute and looks them up by attribute name, by display
 * name, or by a keyword matched against both. Name-based reads and deletes first resolve the row's
 * PLT_OID with getIdByName, then load the entity with em.find. The paged list methods pair with
 * the two getAttrCount overloads, which count the same rows as the full listing and the keyword
 * search, so a caller can compute page totals.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IMetaAttributeEnDao;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MetaAttributeEnDaoImpl implements IMetaAttributeEnDao {
    @PersistenceContext
    private EntityManager em;

    @Override
    @Transactional
    public MetaAttributeDO createMetaAttributeEn(MetaAttributeDO metaattributeen, boolean useOwnOid) {

        // An attribute without a name is rejected: the method returns null and persists nothing,
        // since every name lookup below depends on the name.
        if (metaattributeen.getAttributeName() == null)
            return null;
        // useOwnOid true keeps the caller's id; otherwise a new UUID is assigned.
        if (!useOwnOid) {
            metaattributeen.setId(UUIDGenerator.getUUID());
        }

        em.persist(metaattributeen);
        return metaattributeen;
    }

    @Override
    @Transactional
    public boolean deleteMetaAttributeEn(String attrName) {
        String id = getIdByName(attrName);
        // False when no row has this name; nothing is removed.
        if (id == null)
            return false;
        MetaAttributeDO target = em.find(MetaAttributeDO.class, id);
        em.remove(target);
        return true;
    }

    @Override
    public MetaAttributeDO getMetaAttributeEn(String attrName) {
        String id = getIdByName(attrName);
        if (id != null) {
            MetaAttributeDO result = em.find(MetaAttributeDO.class, id);
            return result;
        }

        return null;
    }

    @Override
    @Transactional
    public boolean updateMetaAttributeEn(MetaAttributeDO metaattributeen) {
        // Stamps the modify time used by the list ordering, then merges; always returns true.
        metaattributeen.setModifyTime(new Date());
        em.merge(metaattributeen);
        return true;
    }

    @Override
    public String getIdByName(String attrName) {
        Query query = em.createNativeQuery("select PLT_OID from PLT_MDL_MetaAttribute where PLT_attributeName=?1");
        query.setParameter(1, attrName);

        // Returns the first PLT_OID found; without an ordering clause, the database decides which
        // row wins among duplicate names.
        List result = query.getResultList();
        if (!result.isEmpty()) {
            for (Iterator iterator = result.iterator(); iterator.hasNext();) {
                return (String) iterator.next();
            }
        }
        return null;
    }

    @Override
    public boolean hasAttribute(String attrName) {
        if (attrName == null)
            return false;

        Query query = em.createNativeQuery("select PLT_OID from PLT_MDL_MetaAttribute where PLT_attributeName=?1");
        query.setParameter(1, attrName);
        List result = query.getResultList();

        // True when at least one row has the name; unlike getIdByName, a null name short-circuits
        // to false without querying.
        if (result != null)
            return result.size() != 0;

        return false;
    }

    @Override
    public List<MetaAttributeDO> getAllMetaAttributeEn() {
        // Most recently modified first, then by name.
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaAttribute order by plt_modifytime desc, PLT_attributeName", MetaAttributeDO.class);
        List result = query.getResultList();
        return result;
    }

    @Override
    public List<MetaAttributeDO> getMetaAttrEnByDisName(String displayName) {
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaAttribute where PLT_displayName like ?1", MetaAttributeDO.class);
        // Substring match: the displayName ame matches Name and Frame.
        query.setParameter(1, "%" + displayName + "%");
        List<MetaAttributeDO> result = query.getResultList();
        return result;
    }

    @Override
    public List<MetaAttributeDO> getMetaAttrEnByLikeNameOrDisplayName(String name, String displayName) {
        return null;
    }

    @Override
    public List<MetaAttributeDO> blurQueryMetaAttrByKeyWord(String attrName) {
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaAttribute where PLT_attributeName like ?1 or PLT_displayName like ?2 order by plt_modifytime desc, PLT_attributeName asc", MetaAttributeDO.class);
        // The same %keyword% pattern is bound to both placeholders, so a row matches on either
        // column; a null keyword becomes the pattern %null%.
        query.setParameter(1, "%" + attrName + "%");
        query.setParameter(2, "%" + attrName + "%");
        List<MetaAttributeDO> result = query.getResultList();
        return result;
    }

    @Override
    public List<MetaAttributeDO> getAllMetaAttributeEn(int startIndex, int pageSize) {
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaAttribute", MetaAttributeDO.class);
        // startIndex 20 with pageSize 10 returns the 21st to 30th rows; with no ordering clause,
        // which rows those are follows the database's own order.
        query.setFirstResult(startIndex);//0 for start, 1 for starting from 2nd item
        query.setMaxResults(pageSize);
        List<MetaAttributeDO> result = query.getResultList();
        return result;
    }

    @Override
    public List<MetaAttributeDO> blurQueryMetaAttrByKeyWord(String attrName, int startIndex, int pageSize) {
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaAttribute where PLT_attributeName like ?1 or PLT_displayName like ?2", MetaAttributeDO.class);
        query.setParameter(1, "%" + attrName + "%");
        query.setParameter(2, "%" + attrName + "%");
        query.setFirstResult(startIndex);
        query.setMaxResults(pageSize);
        List<MetaAttributeDO> result = query.getResultList();
        return result;
    }

    @Override
    public int getAttrCount() {
        Query query = em.createNativeQuery("select count(*) from PLT_MDL_MetaAttribute");
        // Native count types differ between drivers, so the result is parsed from its string form
        // rather than cast.
        int result = new Integer(query.getSingleResult().toString());
        return result;
    }

    @Override
    public int getAttrCount(String attrName) {
        // Uses the same filter as the keyword search, so its count is the total for paging
        // blurQueryMetaAttrByKeyWord.
        Query query = em.createNativeQuery("select count(*) from PLT_MDL_MetaAttribute where PLT_attributeName like ?1 or PLT_displayName like ?2");
        query.setParameter(1, "%" + attrName + "%");
        query.setParameter(2, "%" + attrName + "%");
        int result = new Integer(query.getSingleResult().toString());
        return result;
    }
}
