/*
 * Spring service that hands database version lookups to SysDbVerDao unchanged, returning either
 * all version records or the current version string.
 */
package edu.bratato.platform.service.conf;

import edu.bratato.platform.dao.conf.SysDbVerDao;
import edu.bratato.platform.domain.conf.SysDbVerDO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysDbVerService {

    @Autowired
    SysDbVerDao sysDbVerDao;

    public List<SysDbVerDO> getSysDbVers() {
        return sysDbVerDao.getSysDbVers();
    }

    public String getCurrentDbVer() {
        return sysDbVerDao.getCurrentDbVer();
    }

}
