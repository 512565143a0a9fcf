/*
 * Runs native SQL through an injected EntityManager inside Spring-managed transactional methods.
 * When called through the bean, each statement gets a transaction boundary, and it joins a
 * transaction the caller already has open under the default propagation.
 */
package edu.bratato.platform.service.importData;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

//////// 实现让每一条数据都使用不同的事务，即独立执行代建与导入数据
@Service
public class ManipulateOneRowData {
    @PersistenceContext
    EntityManager em;

    @Transactional
    public void executeOneSQL(String s) {
        em.createNativeQuery(s).executeUpdate();
    }

    /**
     * The returned query is executed later through executeOneQuery, in a separate transactional
     * call.
     */
    @Transactional
    public Query createNativeQuery(String s) {
        return em.createNativeQuery(s);
    }

    @Transactional
    public void executeOneQuery(Query q){
        q.executeUpdate();
    }

}
