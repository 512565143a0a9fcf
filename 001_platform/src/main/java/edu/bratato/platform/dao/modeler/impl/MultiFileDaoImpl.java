/*
 * Stores, fetches, lists and deletes MultiFileDO rows through the JPA EntityManager. Creation
 * fills the id and audit fields itself, and both create and delete flush at once, so database
 * errors surface inside the call.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IMultiFileDao;
import edu.bratato.platform.domain.modeler.MultiFileDO;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MultiFileDaoImpl implements IMultiFileDao {
    @PersistenceContext
    private EntityManager em;

    @Override
    @Transactional
    public MultiFileDO createMultiFile(MultiFileDO multiFileDO, Environment environment){
        // Any oid already on the object is replaced. Creator and last modifier are both the
        // environment's user, and the last-modify time reuses the same Date object as the create
        // time.
        multiFileDO.setOid(UUIDGenerator.getUUID());
        multiFileDO.setCreator(environment.getUserOid());
        multiFileDO.setCreateTime(new Date());
        multiFileDO.setLastModifier(environment.getUserOid());
        multiFileDO.setLastModifyTime(multiFileDO.getCreateTime());
        em.persist(multiFileDO);
        em.flush();
        return multiFileDO;
    }

    @Override
    public MultiFileDO getMultiFileByOid(String multiFileOid){
        return em.find(MultiFileDO.class,multiFileOid);
    }

    @Override
    public List<MultiFileDO> getAllMultiFiles(){
        // Native query, newest change first by plt_lastModifyTime.
        return em.createNativeQuery("select * from PLT_MDL_MultiFile order by plt_lastModifyTime desc", MultiFileDO.class).getResultList();
    }

    @Override
    @Transactional
    public boolean deleteMultiFileByOid(String multiFileOid){
        // Returns false when no row has the oid; otherwise true whenever remove and flush do not throw.
        MultiFileDO multiFileDO = getMultiFileByOid(multiFileOid);
        if (multiFileDO == null) {
            return false;
        }
        em.remove(multiFileDO);
        em.flush();
        return true;
    }
}
