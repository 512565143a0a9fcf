/*
 * Writes and reads SystemLogDO records through the JPA EntityManager. Login and logout go through
 * onLog, create, update and delete go through the onCUD family, button operations through
 * onClickButton, and add-ins through onAddin. Each overload family funnels into one full-argument
 * method, which builds an Environment from EnvironmentBuilder when none is given, fills the user
 * fields via handleEnvironment and persists within the class-level transaction. Reads build JPQL
 * either by log type or by a caller-supplied condition fragment screened by checkSQLSafety, with
 * optional paging. Counting uses native SQL after convertSql rewrites entity names into table and
 * column names.
 */
package edu.bratato.platform.service.system;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.domain.system.SystemLogDO;
import edu.bratato.platform.domain.system.valuetype.ActionType;
import edu.bratato.platform.domain.system.valuetype.ImplementType;
import edu.bratato.platform.domain.system.valuetype.LogType;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.omf.ObjectAccessService;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.system.req.OnClickReq;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.UUIDGenerator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SystemLogService {
    @PersistenceContext
    EntityManager em;
    @Autowired
    ObjectMapper mapper;
    @Autowired
    EnvironmentBuilder environmentBuilder;
    @Autowired
    OrgService orgService;
    @Autowired
    ObjectAccessService objectAccessService;



    /** Use onLog to store login/logout log; use onCUDwithClassName to store create/update/delete log;
     * use onClickButton to store operation log
     * */

    private static Logger logger = LoggerFactory.getLogger(SystemLogService.class);

    public void onLog(LogType logType, Map<String, String> logInfo){
        onLog(logType, logInfo, null);
    }

    /**
     * Only LOGIN and LOGOUT are accepted; any other type is logged as an error and dropped. A null
     * logType throws NullPointerException while the error message is being built.
     */
    public void onLog(LogType logType, Map<String, String> logInfo, String description){
        if(!LogType.LOGIN.equals(logType) && !LogType.LOGOUT.equals(logType)) {
            logger.error("onLog中不允许传入"+logType.toString()+"类型");
            return;
        }
        if (logInfo == null) {
            logger.error("logInfo为空，无法记录onLog信息");
            return;
        }
        // The user is looked up by the "username" key. The record's creator is that user's oid,
        // and logContent is the whole User serialized to JSON, not the logInfo map.
        User user = orgService.getUserByName(logInfo.get("username"));
        if (user == null) {
            logger.error("登陆/登出用户不存在");
            return;
        }
        SystemLogDO systemLogDO = new SystemLogDO();
        systemLogDO.setOid(UUIDGenerator.getUUID());
        systemLogDO.setCreator(user.getOid());
        systemLogDO.setUserName(logInfo.get("username"));
        systemLogDO.setUserDisplayName(logInfo.get("displayName"));
        systemLogDO.setIp(logInfo.get("ip"));
        systemLogDO.setLogType(logType);
        systemLogDO.setDescription(description);
        try {
            systemLogDO.setLogContent(mapper.writeValueAsString(user));
            em.persist(systemLogDO);
        } catch (JsonProcessingException e) {
            logger.info(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Resolves the class name to a MetaClassBO with checkClassExists. A null name passes a null
     * class, which leaves targetClass unset.
     */
    public void onCUDwithClassName(LogType logType, Long costTime, String className, Object oldObj, Object newObj){
        onCUD(logType, costTime, className == null ? null :
                objectAccessService.checkClassExists(className), oldObj, newObj, null);
    }

    public void onCUDwithClassName(LogType logType, Long costTime, String className, Object oldObj, Object newObj, String description){
        onCUD(logType, costTime, className == null ? null :
                objectAccessService.checkClassExists(className), oldObj, newObj, description);
    }

    public void onCUDwithClassName(Environment env, LogType logType, Long costTime, String className, Object oldObj, Object newObj) {
        onCUD(env, logType, costTime, className == null ? null :
                objectAccessService.checkClassExists(className), oldObj, newObj, null);
    }

    public void onCUDwithClassName(Environment env, LogType logType, Long costTime, String className, Object oldObj, Object newObj, String description) {
        onCUD(env, logType, costTime, className == null ? null :
                objectAccessService.checkClassExists(className), oldObj, newObj, description);
    }

    public void onCUD(LogType logType, Long costTime, MetaClassBO metaClassBO, Object oldObj, Object newObj) {
        onCUD(logType, costTime, metaClassBO, oldObj, newObj, null);
    }

    /**
     * With no Environment given, builds one from the current context before delegating.
     */
    public void onCUD(LogType logType, Long costTime, MetaClassBO metaClassBO, Object oldObj, Object newObj, String description) {
        onCUD(environmentBuilder.buildEnvironment(), logType, costTime, metaClassBO, oldObj, newObj, description);
    }

    public void onCUD(Environment env, LogType logType, Long costTime, MetaClassBO metaClassBO, Object oldObj, Object newObj) {
        onCUD(env, logType, costTime, metaClassBO, oldObj, newObj, null);
    }

    public void onCUD(Environment env, LogType logType, Long costTime, MetaClassBO metaClassBO, Object oldObj, Object newObj, String description) {
        // A null env stops here, so no record is written.
        if (env == null) {
            logger.error("env为空，无法记录"+logType+"信息");
            return;
        }
        // Create types force the old snapshot to an empty map and delete types force the new one
        // to an empty map, so the JSON shows {} rather than null. For example, OBJECT_CREATE with
        // a non-null oldObj still stores oldObj as {}. Other types keep both objects as passed.
        if (LogType.OBJECT_CREATE.equals(logType) || LogType.VIEW_CREATE.equals(logType) || LogType.USER_CREATE.equals(logType) || LogType.GROUP_CREATE.equals(logType))
            oldObj = new HashMap<String, Object>();
        else if (LogType.OBJECT_DELETE.equals(logType) || LogType.VIEW_DELETE.equals(logType) || LogType.USER_DELETE.equals(logType) || LogType.GROUP_DELETE.equals(logType))
            newObj = new HashMap<String, Object>();
        SystemLogDO systemLogDO = new SystemLogDO();
        handleEnvironment(env, systemLogDO);
        systemLogDO.setLogType(logType);
        systemLogDO.setCostTime(costTime);
        if (metaClassBO != null)
            systemLogDO.setTargetClass(metaClassBO.getClassName());
        systemLogDO.setDescription(description);
        ObjCUDLogContent objCUDLogContent = new ObjCUDLogContent();
        objCUDLogContent.setMetaClassBO(metaClassBO);
        // obj2map turns each object into a generic map. A null object stays null, so its side is
        // stored as JSON null.
        objCUDLogContent.setOldObj(obj2map(oldObj));
        objCUDLogContent.setNewObj(obj2map(newObj));
        try {
            // logContent holds the Jackson JSON of metaClassBO, oldObj and newObj together. On a
            // serialization failure the record is not persisted.
            systemLogDO.setLogContent(mapper.writeValueAsString(objCUDLogContent));
            em.persist(systemLogDO);
        } catch (JsonProcessingException e) {
            logger.info(e.getMessage());
            e.printStackTrace();
        }
    }

    public void onClickButton(OnClickReq onClickReq){
        onClickButton(onClickReq.getCostTime(), onClickReq.getOprName(), onClickReq.getClassName(), onClickReq.getAction(),
                onClickReq.getImplement(), onClickReq.getFormName(), onClickReq.getUrl(),onClickReq.getLogContent(),onClickReq.getDescription());
    }

    public void onClickButton(Long costTime, String oprName, String className, ActionType action, ImplementType implement,
                              String formName, String url, String logContent, String description){
        onClickButton(environmentBuilder.buildEnvironment(), costTime, oprName, className, action, implement, formName, url, logContent, description);
    }

    /**
     * Always written as an OPERATION log, and logContent is stored as the raw string given.
     */
    public void onClickButton(Environment env, Long costTime, String oprName, String className, ActionType action,
                              ImplementType implement, String formName, String url, String logContent, String description){
        if (env == null) {
            logger.error("env为空，无法记录onClickButton信息");
            return;
        }
        SystemLogDO systemLogDO = new SystemLogDO();
        handleEnvironment(env, systemLogDO);
        systemLogDO.setLogType(LogType.OPERATION);
        systemLogDO.setCostTime(costTime);
        systemLogDO.setLogContent(logContent);
        systemLogDO.setDescription(description);
        systemLogDO.setOperationName(oprName);
        systemLogDO.setTargetClass(className);
        systemLogDO.setAction(action);
        systemLogDO.setImplementType(implement);
        systemLogDO.setFormName(formName);
        // The url is kept only for URL actions; for any other action it is dropped even if
        // supplied.
        if(ActionType.URL.equals(action))
            systemLogDO.setUrl(url);
        em.persist(systemLogDO);
    }

    public void onAddin(Environment env, LogType logType, Long costTime, String oprName, String className,
                        String logContent, String description) {
        if (env == null) {
            logger.error("env为空，无法记录onAddins信息");
            return;
        }
        // env is checked before the type, so a null env is reported first. A null logType throws
        // NullPointerException in the message.
        if(!LogType.ADDIN.equals(logType)) {
            logger.error("onAddin中不允许传入"+logType.toString()+"类型");
            return;
        }
        SystemLogDO systemLogDO = new SystemLogDO();
        handleEnvironment(env, systemLogDO);
        systemLogDO.setLogType(logType);
        systemLogDO.setCostTime(costTime);
        systemLogDO.setLogContent(logContent);
        systemLogDO.setDescription(description);
        systemLogDO.setOperationName(oprName);
        systemLogDO.setTargetClass(className);
        em.persist(systemLogDO);
    }

    /**
     * 根据日志类型获得所有相关的日志
     * @param logType 日志类型
     * @return 该类型的所有日志
     */
    public List<SystemLogDO> getLogsByType(LogType logType) {
        return getLogsByType(logType, null, null, true);
    }

    /**
     * With withLogContent false, uses a constructor expression over the attribute list from
     * selectAttrConcat, which has 15 attributes (all but logContent). SystemLogDO therefore needs
     * a constructor taking them in that order. Results are newest first by createTime.
     */
    public List<SystemLogDO> getLogsByType(LogType logType, Integer startIndex, Integer pageSize, boolean withLogContent) {
        String sql;
        if (withLogContent)
            sql = String.format("select obj from SystemLogDO obj where obj.logType = '%s' order by obj.createTime desc", logType.name());
        else
            sql = String.format("select NEW SystemLogDO(%s) from SystemLogDO obj where obj.logType = '%s' order by obj.createTime desc", selectAttrConcat(false, false),logType.name());
        Query query = em.createQuery(sql, SystemLogDO.class);
        // A null or non-positive pageSize returns all matching rows. A null or non-positive
        // startIndex starts at the first row.
        if (pageSize != null && pageSize > 0)  //pageSize小于等于零时，表示全部结果
            query.setMaxResults(pageSize);
        if (startIndex != null && startIndex > 0)
            query.setFirstResult(startIndex);
        List<SystemLogDO> res = query.getResultList();
        return res;
    }

    /**
     * Same query with the parameters reordered.
     */
    public List<SystemLogDO> getLogsByType(LogType logType, Boolean withLogContent, Integer startIndex, Integer pageSize) {
        List<SystemLogDO> res = getLogsByType(logType, startIndex, pageSize, withLogContent);
        return res;
    }

    public List<SystemLogDO> getLogsByCondition(String condition) {
        return getLogsByCondition(condition, null, null, true);
    }

    /**
     * The condition is spliced after "where 1=1", so it must start with a connective such as "and
     * obj.userName = 'x'" and may carry its own order by. A null condition becomes empty and
     * returns every log.
     */
    public List<SystemLogDO> getLogsByCondition(String condition, Integer startIndex, Integer pageSize, boolean withLogContent) {
        if (condition == null)
            condition = "";
        objectAccessService.checkSQLSafety(condition);
        String sql;
        if (withLogContent)
            sql = String.format("select obj from SystemLogDO obj where 1=1 %s", condition);
        else
            sql = String.format("select NEW SystemLogDO(%s) from SystemLogDO obj where 1=1 %s", selectAttrConcat(false,false), condition);
        Query query = em.createQuery(sql, SystemLogDO.class);
        if (pageSize != null && pageSize > 0)  //pageSize小于等于零时，表示全部结果
            query.setMaxResults(pageSize);
        if (startIndex != null && startIndex > 0)
            query.setFirstResult(startIndex);
        List<SystemLogDO> res = query.getResultList();
        return res;
    }

    /**
     * Appends newest-first ordering unless the lower-cased condition already contains "order by ".
     * The delegate runs checkSQLSafety again on the extended string.
     */
    public List<SystemLogDO> getLogsByCondition(String condition, Boolean withLogContent, Integer startIndex, Integer pageSize) {
        if (condition == null)
            condition = "";
        objectAccessService.checkSQLSafety(condition);
        if (!condition.toLowerCase().contains("order by "))
            condition += " order by obj.createTime desc";
        List<SystemLogDO> res = getLogsByCondition(condition, startIndex, pageSize, withLogContent);
        return res;
    }

    public int getLogCountByCondition(String condition) {
        if (condition == null)
            condition = "";
        objectAccessService.checkSQLSafety(condition);
        // The same condition fragment is wrapped in a native count subquery after convertSql maps
        // names to plt_ columns and the plt_sys_log table. The result is cast to BigInteger, and a
        // null result counts as 0.
        String subquery = String.format("select * from SystemLogDO obj where 1=1 %s", condition);
        String sql = String.format("select count(*) from (%s) subquery", convertSql(subquery));
        Query query = em.createNativeQuery(sql);
        BigInteger res = (BigInteger)query.getSingleResult();
        return res == null ? 0 : res.intValue();
    }

    /**
     * Converts a page number into an offset. For example, pageIndex 2 with pageSize 10 and
     * totalSize 35 gives 20, while pageIndex 4 gives 40 > 35 and so returns 36, an offset past the
     * data that yields an empty page. A null or negative pageIndex, or pageIndex 0, gives 0. A
     * null or negative pageSize is replaced by totalSize, so pageIndex 1 then gives 35.
     */
    public Integer getStartIndexByPageInfo(Integer pageIndex, Integer pageSize, int totalSize) {
        Integer startIndex = 0;
        if(pageIndex == null || pageIndex < 0)
            return startIndex;
        if(pageSize == null || pageSize < 0)
            pageSize = totalSize;
        if(pageIndex > 0)
            return pageIndex*pageSize > totalSize ? totalSize+1 : pageIndex*pageSize;    //设为total+1，作为不存在的index
        return startIndex;
    }

    /**
     * Each record gets a fresh UUID oid. Creator, names and IP come from the environment.
     */
    private void handleEnvironment(Environment env, SystemLogDO systemLogDO) {
        systemLogDO.setOid(UUIDGenerator.getUUID());
        systemLogDO.setCreator(env.getUserOid());
        systemLogDO.setUserName(env.getUserName());
        systemLogDO.setUserDisplayName(env.getUserDisplayName());
        systemLogDO.setIp(env.getRemoteAddr());
    }

    /**
     * Round-trips the object through fastjson text into a generic map, so the keys are the
     * serialized property names.
     */
    private Map<String, Object> obj2map(Object object) {
        if(object == null)
            return null;
        return JSON.parseObject(
                JSON.toJSONString(object),
                new TypeReference<Map<String, Object>>() {},
                new Feature[0]
        );
    }

    /**
     * Shape of the JSON stored in logContent for create, update and delete logs. Jackson reads it
     * through the getters.
     */
    private static class ObjCUDLogContent {
        MetaClassBO metaClassBO = null;
        Map<String, Object> oldObj;
        Map<String, Object> newObj;

        public MetaClassBO getMetaClassBO() {
            return metaClassBO;
        }

        public void setMetaClassBO(MetaClassBO metaClassBO) {
            this.metaClassBO = metaClassBO;
        }

        public Map<String, Object> getOldObj() {
            return oldObj;
        }

        public void setOldObj(Map<String, Object> oldObj) {
            this.oldObj = oldObj;
        }

        public Map<String, Object> getNewObj() {
            return newObj;
        }

        public void setNewObj(Map<String, Object> newObj) {
            this.newObj = newObj;
        }
    }

    /**
     * Adds the plt_ prefix to obj. references that follow a space, comma or "(" and renames the
     * entity to plt_sys_log. For example, "select * from SystemLogDO obj where 1=1 and obj.ip='x'"
     * becomes "select * from plt_sys_log obj where 1=1 and obj.plt_ip='x'". References in other
     * positions, such as directly after "=", are left unchanged.
     */
    private String convertSql(String sql) {
        if(sql == null)
            return null;
        return sql.replaceAll(" obj\\.", " obj.plt_")
                .replaceAll(",obj\\.", ",obj.plt_")
                .replaceAll("\\(obj\\.", "(obj.plt_")
                .replaceAll(" from SystemLogDO ", " from plt_sys_log ");
    }

    /**
     * Produces a comma-joined list such as " obj.oid, obj.logType, obj.userName", skipping
     * logContent when withLogContent is false. The order of attrs fixes the constructor argument
     * order used by the NEW SystemLogDO queries.
     */
    private String selectAttrConcat(boolean withLogContent, boolean withAs){
        StringBuilder sql = new StringBuilder();
        List<String> attrs = new ArrayList<>(Arrays.asList(
                "oid","logType","logContent","userName","userDisplayName","ip",
                "operationName","action","targetClass","formName","url","implementType",
                "costTime","creator","createTime","description"));
        for (String attr: attrs){
            if (attr.equals("logContent") && !withLogContent)
                continue;
            sql.append(" obj." + attr);
            if (withAs){
                sql.append(" as \"%s\"" + attr);
            }
            sql.append(",");
        }
        // Removes the trailing comma left by the loop.
        if (sql.length() > 0)
            sql.deleteCharAt(sql.length() - 1);
        return sql.toString();
    }
}
