/*
 * Records each model change in the transform log and then passes the same arguments on to the
 * data-model plugin manager. Every public method follows this order: log through TransLogService
 * first, then notify the plugins. The class is @Transactional, so the log row is persisted inside
 * the caller's transaction, and a runtime exception from the plugin call rolls that transaction
 * back under Spring's default rules.
 */
package edu.bratato.platform.service.transform;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.plugins.datatype.DataModelPluginManager;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ModelTransformService {

    /**
     * Writes the JSON log rows; its log methods return null instead of throwing when serialization
     * fails.
     */
    @Autowired TransLogService transLogService;
    @Autowired DataModelPluginManager dataModelPluginManager;

    /**
     * 用于模型更新后，下发变更
     */
    public void onCreateClass(MetaClassBO metaClassBO) {
        // A failed serialization only returns null here, so the plugins are still notified even
        // when no log row was written.
        transLogService.logCreateClass(metaClassBO);
        dataModelPluginManager.onCreateClass(metaClassBO);
    }

    /**
     * Class updates carry both the old and the new entity, so the log row and the plugins can
     * compare them.
     */
    public void onUpdateClass(MetaClassDO oldClassDO, MetaClassDO newClassDO) {
        transLogService.logUpdateClass(oldClassDO, newClassDO);
        dataModelPluginManager.onUpdateClass(oldClassDO, newClassDO);
    }

    public void onDeleteClass(MetaClassBO metaClassBO) {
        transLogService.logDeleteClass(metaClassBO);
        dataModelPluginManager.onDeleteClass(metaClassBO);
    }

    /**
     * Binding and untying log the same attribute/class pair; only the action type written by
     * TransLogService tells them apart.
     */
    public void onBindAttrToClass(MetaAttributeDO attributeDO, MetaClassDO metaClassDO) {
        transLogService.logBindAttributeToClass(attributeDO, metaClassDO);
        dataModelPluginManager.onBindAttrToClass(attributeDO, metaClassDO);
    }

    public void onUntieAttr(MetaAttributeDO metaAttributeDO, MetaClassDO metaClassDO) {
        transLogService.logUntieAttr(metaAttributeDO, metaClassDO);
        dataModelPluginManager.onUntieAttr(metaAttributeDO, metaClassDO);
    }

    public void onUpdateAttribute(MetaClassDO metaClassDO, MetaAttributeDO oldAttrDO, MetaAttributeDO newAttrDO) {
        transLogService.logUpdateAttribute(metaClassDO, oldAttrDO, newAttrDO);
        dataModelPluginManager.onUpdateAttribute(metaClassDO, oldAttrDO, newAttrDO);
    }
}
