/*
 * Read-only access to plt_sys_dbversions: the whole history, newest plt_updatetime first, and the
 * current version taken from the plt_dblatestver column.
 */
package edu.bratato.platform.dao.conf;

import edu.bratato.platform.domain.conf.SysDbVerDO;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;

@Service
public class SysDbVerDao {

    @PersistenceContext
    private EntityManager em;

    public List<SysDbVerDO> getSysDbVers(){
        Query query = em.createNativeQuery("select * from plt_sys_dbversions order by plt_updatetime desc",SysDbVerDO.class);

        return query.getResultList();
    }

    public String getCurrentDbVer(){
        Query query = em.createNativeQuery("select min(plt_dblatestver) from plt_sys_dbversions where plt_dblatestver is not null and plt_dblatestver<>''");
        // min over no matching rows still yields one row holding null, so get(0) succeeds and the
        // method returns null.
        return (String)query.getResultList().get(0);
    }
}
