/*
 * Reads and writes AppInfoDO records through an injected JPA EntityManager, with lookups by id,
 * app name, type and default operation, plus insert, merge and removal. List queries sort by
 * newest modifyTime first, then by type and appName. Writes run in Spring transactions. Both
 * deletes load the entity first and remove it only when found, so an unknown id or name is
 * ignored.
 */
package edu.bratato.platform.dao.app;

import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 应用功能 服务层
 */
@Service
public class AppInfoDao {

    @PersistenceContext
    EntityManager em;

    public List<AppInfoDO> getAll(){
        // The query is untyped, so the raw result list is returned unchecked as List<AppInfoDO>.
        return em.createQuery("select obj from AppInfoDO obj order by obj.modifyTime desc, obj.type, obj.appName")
                .getResultList();
    }

    public AppInfoDO getById(String id){
        return em.find(AppInfoDO.class, id);
    }

    public AppInfoDO getByAppName(String appName){
        List<AppInfoDO> list = em.createQuery("select obj from AppInfoDO obj where obj.appName = :appName", AppInfoDO.class)
                .setParameter("appName", appName).getResultList();
        // appName is not required to be unique here: with several matches the first row of an
        // unordered result wins, and no match gives null.
        if(list.isEmpty()) return null;
        return list.get(0);
    }

    public List<AppInfoDO> getByType(String type){
        return em.createQuery("select obj from AppInfoDO obj where obj.type = :type order by obj.modifyTime desc, obj.type, obj.appName")
                .setParameter("type", type)
                .getResultList();
    }

    public List<AppInfoDO> getByDefaultOprId(String oprId){
        return em.createQuery("select obj from AppInfoDO obj where obj.defaultOpr = :oprId order by obj.modifyTime desc, obj.type, obj.appName")
                .setParameter("oprId", oprId)
                .getResultList();
    }

    /**
     * 根据默认操作id批量查询
     */
    public List<AppInfoDO> getByDefaultOprIds(List<String> oprIds){
        String condition = "";
        for(int i = 0; i < oprIds.size(); i++){
            condition += " or obj.defaultOpr = :oprId" + i + " ";
        }
        // An empty id list builds no clause, so an empty list is returned without running a query.
        if(condition.length() == 0) return new ArrayList<>();
        // Strips the leading ' or'. For ids [a, b] the condition ends up as ' and ( obj.defaultOpr
        // = :oprId0 or obj.defaultOpr = :oprId1 )', placed after the '1=1' placeholder.
        condition = condition.substring(" or".length());
        condition = " and (" + condition + ")";
        String sql = "select obj from AppInfoDO obj where 1=1 " + condition
                + " order by obj.modifyTime desc, obj.type, obj.appName";
        Query query = em.createQuery(sql);
        // Binds each value under the same indexed name built above: oprIdi takes oprIds.get(i).
        for(int i = 0; i < oprIds.size(); i++){
            query.setParameter("oprId" + i, oprIds.get(i));
        }
        List<AppInfoDO> res = query.getResultList();
        return res;
    }

    @Transactional
    public void update(AppInfoDO appInfoDO){
        em.merge(appInfoDO);
    }

    @Transactional
    public String add(AppInfoDO appInfoDO, boolean useOwnOid){
        // When useOwnOid is false, any id already set is replaced by a new UUID. When it is true,
        // the object's own id is persisted. Either way that id is returned.
        if(!useOwnOid) appInfoDO.setId(UUIDGenerator.getUUID());
        em.persist(appInfoDO);
        return appInfoDO.getId();
    }

    @Transactional
    public void delete(String id){
        AppInfoDO oldAppInfoDO = getById(id);
        if(oldAppInfoDO != null) em.remove(oldAppInfoDO);
    }

    @Transactional
    public void deleteByName(String appName){
        AppInfoDO oldAppInfoDO = getByAppName(appName);
        if(oldAppInfoDO != null) em.remove(oldAppInfoDO);
    }

}
