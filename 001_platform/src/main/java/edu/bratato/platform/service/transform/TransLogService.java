/*
 * Appends model-change records to the TransformLogDO table and reads them back in id order. Each
 * log method sets an action type, serializes the change to JSON with Jackson as the row content,
 * persists the row and returns its id. The content is a class BO or one of the nested holder
 * classes that pair old with new values or an attribute with its class. getMaxLogIndex gives the
 * newest id and getLogsLargerThan returns every row after a known id. This class has no
 * @Transactional of its own, so persist expects a transaction opened by the caller, such as
 * ModelTransformService.
 */
package edu.bratato.platform.service.transform;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.transfrom.TransformLogDO;
import edu.bratato.platform.domain.transfrom.valuetype.TransformActionType;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TransLogService {

    /**
     * Container-managed EntityManager shared by all the log and query methods.
     */
    @PersistenceContext EntityManager em;
    /**
     * Turns the change objects into the JSON stored in each row's content; Jackson reads their
     * fields through the public getters.
     */
    @Autowired ObjectMapper mapper;

    /**
     * 数据库中最新的提交的日志编号（如果没有任何记录，则返回-1）
     * @return 最新的id
     */
    public Integer getMaxLogIndex() {
        // A JPA max() over an empty table yields one null result rather than no row, which is why
        // the next line checks for null.
        Integer maxLogId = em.createQuery(
            "select max(obj.id) from TransformLogDO obj",
            Integer.class
        ).getSingleResult();

        // With no rows this gives -1, so getLogsLargerThan(-1) then returns every row whose id is
        // above -1.
        maxLogId = maxLogId == null ? -1 : maxLogId;

        return maxLogId;
    }

    public Integer logCreateClass(MetaClassBO metaClassBO) {
        TransformLogDO transformLogDO = new TransformLogDO();
        transformLogDO.setActionType(TransformActionType.ADD_CLASS);
        try {
            transformLogDO.setContent(
                mapper.writeValueAsString(metaClassBO)
            );
            em.persist(transformLogDO);
            return transformLogDO.getId();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Old and new classes go into one JSON object with the properties oldMetaClassDO and
     * newMetaClassDO.
     */
    public Integer logUpdateClass(MetaClassDO oldClassDO, MetaClassDO newClassDO) {
        UpdateClassLogContent updateClassLogContent = new UpdateClassLogContent();
        updateClassLogContent.setNewMetaClassDO(newClassDO);
        updateClassLogContent.setOldMetaClassDO(oldClassDO);

        TransformLogDO transformLogDO = new TransformLogDO();
        transformLogDO.setActionType(TransformActionType.UPDATE_CLASS);
        try {
            transformLogDO.setContent(
                mapper.writeValueAsString(updateClassLogContent)
            );
            em.persist(transformLogDO);
            return transformLogDO.getId();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }

    }

    public Integer logDeleteClass(MetaClassBO metaClassBO) {
        TransformLogDO transformLogDO = new TransformLogDO();
        transformLogDO.setActionType(TransformActionType.DEL_CLASS);
        transformLogDO.setContent(metaClassBO.getClassName());

        try {
            transformLogDO.setContent(
                mapper.writeValueAsString(metaClassBO)
            );
            em.persist(transformLogDO);
            return transformLogDO.getId();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Attribute and class are stored together as one JSON object with the properties attributeDO
     * and metaClassDO.
     */
    public Integer logBindAttributeToClass(MetaAttributeDO attributeDO, MetaClassDO metaClassDO) {
        BindAttrLogContent bindAttrLogContent = new BindAttrLogContent();
        bindAttrLogContent.setAttributeDO(attributeDO);
        bindAttrLogContent.setMetaClassDO(metaClassDO);

        TransformLogDO transformLogDO = new TransformLogDO();
        transformLogDO.setActionType(TransformActionType.BIND_ATTR_TO_CLASS);
        try {
            transformLogDO.setContent(
                mapper.writeValueAsString(bindAttrLogContent)
            );
            em.persist(transformLogDO);
            return transformLogDO.getId();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same BindAttrLogContent shape as binding, so the JSON is identical and only
     * UNTIE_ATTR marks the row as a removal.
     */
    public Integer logUntieAttr(MetaAttributeDO metaAttributeDO, MetaClassDO metaClassDO) {
        BindAttrLogContent bindAttrLogContent = new BindAttrLogContent();
        bindAttrLogContent.setMetaClassDO(metaClassDO);
        bindAttrLogContent.setAttributeDO(metaAttributeDO);

        TransformLogDO transformLogDO = new TransformLogDO();
        transformLogDO.setActionType(TransformActionType.UNTIE_ATTR);
        try {
            transformLogDO.setContent(
                mapper.writeValueAsString(bindAttrLogContent)
            );
            em.persist(transformLogDO);
            return transformLogDO.getId();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * The holder is built inside the try block, but only writeValueAsString can throw the caught
     * exception.
     */
    public Integer logUpdateAttribute(MetaClassDO metaClassDO, MetaAttributeDO oldAttrDO, MetaAttributeDO newAttrDO) {
        TransformLogDO transformLogDO = new TransformLogDO();
        transformLogDO.setActionType(TransformActionType.UPDATE_ATTRIBUTE);
        try {
            AttributeUpdateLogContent attributeUpdateLogContent = new AttributeUpdateLogContent();
            attributeUpdateLogContent.setMetaClassDO(metaClassDO);
            attributeUpdateLogContent.setNewAttrDO(newAttrDO);
            attributeUpdateLogContent.setOldAttrDO(oldAttrDO);
            transformLogDO.setContent(
                    mapper.writeValueAsString(attributeUpdateLogContent)
            );
            em.persist(transformLogDO);
            return transformLogDO.getId();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Ids are compared strictly and sorted ascending; with rows 3, 4 and 5 and logId 3, the result
     * is rows 4 then 5. This is a raw Query, so the list is unchecked.
     */
    public List<TransformLogDO> getLogsLargerThan(Integer logId) {
        Query query = em.createQuery("select obj from TransformLogDO obj where obj.id > :id order by obj.id");
        query.setParameter("id", logId);
        return query.getResultList();
    }

    /**
     * JSON holder for a class update; the public no-argument constructor and the getter/setter
     * pairs let Jackson write it and build it again.
     */
    public static class UpdateClassLogContent {
        MetaClassDO oldMetaClassDO;
        MetaClassDO newMetaClassDO;

        public UpdateClassLogContent() {

        }

        public MetaClassDO getOldMetaClassDO() {
            return oldMetaClassDO;
        }

        public void setOldMetaClassDO(MetaClassDO oldMetaClassDO) {
            this.oldMetaClassDO = oldMetaClassDO;
        }

        public MetaClassDO getNewMetaClassDO() {
            return newMetaClassDO;
        }

        public void setNewMetaClassDO(MetaClassDO newMetaClassDO) {
            this.newMetaClassDO = newMetaClassDO;
        }
    }

    /**
     * JSON holder shared by the bind and untie log entries.
     */
    public static class BindAttrLogContent {
        MetaAttributeDO attributeDO;
        MetaClassDO metaClassDO;

        public BindAttrLogContent() {

        }

        public MetaAttributeDO getAttributeDO() {
            return attributeDO;
        }

        public void setAttributeDO(MetaAttributeDO attributeDO) {
            this.attributeDO = attributeDO;
        }

        public MetaClassDO getMetaClassDO() {
            return metaClassDO;
        }

        public void setMetaClassDO(MetaClassDO metaClassDO) {
            this.metaClassDO = metaClassDO;
        }
    }

    /**
     * JSON holder for an attribute update together with its owning class; it relies on the
     * implicit default constructor.
     */
    public static class AttributeUpdateLogContent {
        MetaClassDO metaClassDO;
        MetaAttributeDO oldAttrDO;
        MetaAttributeDO newAttrDO;

        public MetaClassDO getMetaClassDO() {
            return metaClassDO;
        }

        public void setMetaClassDO(MetaClassDO metaClassDO) {
            this.metaClassDO = metaClassDO;
        }

        public MetaAttributeDO getOldAttrDO() {
            return oldAttrDO;
        }

        public void setOldAttrDO(MetaAttributeDO oldAttrDO) {
            this.oldAttrDO = oldAttrDO;
        }

        public MetaAttributeDO getNewAttrDO() {
            return newAttrDO;
        }

        public void setNewAttrDO(MetaAttributeDO newAttrDO) {
            this.newAttrDO = newAttrDO;
        }
    }
}
