/*
 * Manages addins and their entries in the PLT_CFG_Addin and PLT_CFG_AddinEntry tables. Reads use
 * native SQL mapped onto AddinDO and AddinEntryDO; writes use persist, merge and remove inside
 * Spring transactions. Entries point to their addin through the PLT_Addin column, which
 * getEntries(id) filters on and rmEntries uses. deleteAddin does not touch entry rows, and every
 * boolean write result is true.
 */
package edu.bratato.platform.dao.conf;

import edu.bratato.platform.domain.conf.AddinDO;
import edu.bratato.platform.domain.conf.AddinEntryDO;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AddinDao {

    @PersistenceContext
    private EntityManager em;

    /**
     *  获取公共插件列表
     * @return 返回addin列表
     */
    public List<AddinDO> getAddins(){
        Query query = em.createNativeQuery("select * from PLT_CFG_Addin", AddinDO.class);
        List<AddinDO> result = query.getResultList();
        return result;
    }

    /**
     * 新建公共插件
     * @param addinDO 新增的addinDO
     * @return 新建的addinDO
     */
    @Transactional
    public AddinDO createAddin(AddinDO addinDO){
        // Unlike createAddinEntryDO, no id is generated here, so the id already on addinDO is what
        // gets stored.
        em.persist(addinDO);
        return addinDO;
    }

    @Transactional
    public boolean updateAddin(AddinDO addinDO){
        em.merge(addinDO);
        return true;
    }

    @Transactional
    public boolean deleteAddin(String id){
        AddinDO addinDO = em.find(AddinDO.class,id);
        if (addinDO != null) {
            em.remove(addinDO);
        }
        // A missing id is not treated as an error; true is returned either way.
        return true;
    }

    public AddinDO getAddinInfo(String id){
        AddinDO addinDO = em.find(AddinDO.class,id);
        return addinDO;
    }

    public List<AddinEntryDO> getEntries(String id){
        // The named parameter matches the given addin id against the PLT_Addin column.
        Query query = em.createNativeQuery("select * from PLT_CFG_AddinEntry where PLT_Addin = :id", AddinEntryDO.class);
        query.setParameter("id", id);
        List<AddinEntryDO> result = query.getResultList();
        return result;
    }

    public List<AddinEntryDO> getEntries(){
        Query query = em.createNativeQuery("select * from PLT_CFG_AddinEntry", AddinEntryDO.class);
        List<AddinEntryDO> result = query.getResultList();
        return result;
    }

    @Transactional
    public boolean rmEntries(String id){
        // Loads the entries inside this transaction so each one is managed and can be removed
        // individually. An addin with no entries removes nothing and still returns true.
        List<AddinEntryDO> result = this.getEntries(id);
        for (AddinEntryDO addinEntryDO : result){
            em.remove(addinEntryDO);
        }
        return true;
    }

    @Transactional
    public boolean updateEntry(AddinEntryDO addinEntryDO){
        em.merge(addinEntryDO);
        return true;
    }

    @Transactional
    public AddinEntryDO createAddinEntryDO(AddinEntryDO addinEntryDO){
        // Always overwrites any id set by the caller with a fresh UUID before persisting.
        addinEntryDO.setId(UUIDGenerator.getUUID());
        em.persist(addinEntryDO);
        return addinEntryDO;
    }
}
