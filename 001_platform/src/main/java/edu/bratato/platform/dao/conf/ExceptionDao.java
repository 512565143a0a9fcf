/*
 * Stores exception configuration rows from PLT_CFG_Exception as ExceptionDO. Rows are listed with
 * native SQL and are created, batch-saved and batch-deleted in Spring transactions, each batch
 * handling its whole list in one transaction. New rows always get a fresh UUID.
 */
package edu.bratato.platform.dao.conf;

import edu.bratato.platform.domain.conf.ExceptionDO;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ExceptionDao {

    @PersistenceContext
    private EntityManager em;

    public List<ExceptionDO> getExceptions(){
        Query query = em.createNativeQuery("select * from PLT_CFG_Exception", ExceptionDO.class);
        List<ExceptionDO> result = query.getResultList();
        return result;
    }

    @Transactional
    public ExceptionDO createException(ExceptionDO exceptionDO){
        exceptionDO.setId(UUIDGenerator.getUUID());
        em.persist(exceptionDO);
        return exceptionDO;
    }

    @Transactional
    public boolean updateExceptions(List<ExceptionDO> exceptionDOList){
        for(ExceptionDO item : exceptionDOList){
            // id 为字符串 "null" 的视为新建
            if (item.getId().equals("null")){
                // New rows get a UUID and are persisted. For example, a batch with one item of id
                // "null" and one of id "e1" inserts the first under a new id and merges the
                // second.
                item.setId(UUIDGenerator.getUUID());
                em.persist(item);
            }
            else{
                em.merge(item);
            }

        }
        return true;
    }

    @Transactional
    public boolean deleteExceptions(List<String> idList){
        for(String id : idList){
            // Ids with no matching row are skipped, so a partly stale list still deletes the rest.
            ExceptionDO exceptionDO = em.find(ExceptionDO.class,id);
            if (exceptionDO != null){
                em.remove(exceptionDO);
            }
        }
        return true;
    }
}
