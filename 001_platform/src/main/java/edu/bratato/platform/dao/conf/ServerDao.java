/*
 * Reads and writes ServerDO rows of PLT_CFG_Server. A native query lists all rows and find looks
 * one up by id, while transactional methods create, merge and remove rows.
 */
package edu.bratato.platform.dao.conf;

import edu.bratato.platform.domain.conf.ServerDO;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ServerDao {

    @PersistenceContext
    private EntityManager em;

    public List<ServerDO> getServers(){
        Query query = em.createNativeQuery("select * from PLT_CFG_Server", ServerDO.class);
        List<ServerDO> result = query.getResultList();
        return result;
    }

    @Transactional
    public ServerDO createServer(ServerDO serverDO){
        // Replaces any existing id with a new UUID and returns the same object, which is now
        // managed.
        serverDO.setId(UUIDGenerator.getUUID());
        em.persist(serverDO);
        return serverDO;
    }

    public ServerDO getServerById(String id){
        ServerDO result = em.find(ServerDO.class,id);
        return result;
    }

    @Transactional
    public boolean updateServer(ServerDO serverDO){
        em.merge(serverDO);
        return true;
    }

    @Transactional
    public boolean deleteServer(String id){
        ServerDO serverDO = em.find(ServerDO.class,id);
        if (serverDO != null) {
            em.remove(serverDO);
        }
        // Deleting an unknown id does nothing and still reports true.
        return true;
    }

}
