/*
 * Validates configuration objects of the message-queue config class "tyMsgQueueMgr" and, for each
 * one, copies a script template onto a business class. The plugin registers itself with the plugin
 * manager as soon as Spring constructs it. Of all the hooks, only onInsertObject and
 * onUpdateObject do work, and they share the same logic: check the bizClassName and actionName
 * fields against the meta model and the DefaultAction enum. They then find the template script
 * bound to the config class for that action and store it against the business class under the same
 * action. Every other hook is empty or returns null.
 */
package edu.bratato.platform.plugins.datatype;

import edu.bratato.platform.domain.itemclass.script.Script2Class;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.ScriptCodeService;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.omf.consts.DefaultAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class TyMsqQueuePlugin implements DataModelPlugin {
    Logger logger = LoggerFactory.getLogger(TyMsqQueuePlugin.class);
    /**
     * The only class name the insert and update hooks act on. It is also the class half of the key
     * used to find the template script.
     */
    private String configClassname = "tyMsgQueueMgr";

    /**
     * Built once in the constructor and only read afterwards, so an action is valid only if its
     * text equals an enum constant name exactly.
     */
    private Map<String,DefaultAction> validActions = new HashMap<>();

    @PersistenceContext
    EntityManager em;

    @Autowired
    MetaModelService metaModelService;
    @Autowired
    ScriptCodeService scriptCodeService;

    @Autowired
    public TyMsqQueuePlugin(DataModelPluginManager dataModelPluginManager) {
        // 向插件管理器注册当前插件
        dataModelPluginManager.register(this);
        // Keys are name(), so a constant X is stored under "X" and matching is case-sensitive.
        for(DefaultAction action : DefaultAction.values()){
            this.validActions.put(action.name(), action);
        }
    }

    @Override
    public String getName() {
        // Returns the simple class name, "TyMsqQueuePlugin".
        return this.getClass().getSimpleName();
    }

    @Override
    public Integer getPriority() {
        return 0;
    }

    /**
     * 当前插件关联的类型类，如果是通用的类型插件，可以返回空
     * @return
     */
    @Override
    public List<Pair<String, String>> getSupportTypes() {
        return new ArrayList<>();
    }

    @Override
    public void onCreateClass(MetaClassBO metaClassBO) {

    }

    @Override
    public void onUpdateClass(MetaClassDO oldClassDO, MetaClassDO newClassDO) {

    }

    @Override
    public void onDeleteClass(MetaClassBO metaClassBO) {

    }

    @Override
    public void onBindAttrToClass(MetaAttributeDO attributeDO, MetaClassDO metaClassDO) {

    }

    @Override
    public void onUntieAttr(MetaAttributeDO metaAttributeDO, MetaClassDO metaClassDO) {

    }

    @Override
    public void onUpdateAttribute(MetaClassDO metaClassDO, MetaAttributeDO oldAttrDO, MetaAttributeDO newAttrDO) {

    }

    @Override
    public void beforeInsertObject(MetaClassBO metaClassBO, Map<String, Object> obj) {

    }

    /**
     * 插入信令配置类，要判断action，创建新的脚本
     * @param metaClassBO
     * @param obj
     */
    @Override
    public void onInsertObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        // Objects of any other class pass through untouched. A null class name would throw
        // NullPointerException here.
        if(!metaClassBO.getClassName().equals(this.configClassname)){
            return;
        }

        // Only null is rejected. Both values are then read with toString, so non-string values are
        // accepted in their string form.
        if(obj.get("bizClassName") == null){
            throw new PlatformException("星河信令配置类对象需填写业务实体类名（bizClassName）");
        }
        if(obj.get("actionName") == null){
            throw new PlatformException("星河信令配置类对象需填写触发行为（actionName）");
        }
        String className = obj.get("bizClassName").toString();
        String actionName = obj.get("actionName").toString();
        // bizClassName must name a class that already exists in the meta model.
        if(metaModelService.getClassDOByName(className) == null){
            throw new PlatformException(String.format("类%s不存在",className));
        }
        // actionName must be the exact name of a DefaultAction constant.
        if(this.validActions.get(actionName) == null){
            throw new PlatformException(String.format("触发行为%s不存在", obj.get("actionName")));
        }
        // The template is the script registered for the config class itself under the same action.
        // For example, bizClassName "Order" with action X takes the script bound to
        // (tyMsgQueueMgr, X) and stores it for (Order, X). If no such binding exists, the object
        // is rejected.
        Script2Class scriptTemplateClass = scriptCodeService.getScript2ClassByCA(this.configClassname, actionName);
        if(scriptTemplateClass == null){
            throw new PlatformException(String.format("尚未配置%s触发行为的信令模板", actionName));
        }
        // The script text is fetched using the id of the template binding found above.
        String scriptTemplate = scriptCodeService.getScriptById(scriptTemplateClass.getId());
        scriptCodeService.addOrUpdateScript2Class(className, actionName, scriptTemplate);
    }

    @Override
    public void beforeDeleteObject(MetaClassBO metaClassBO, String oid) {

    }

    @Override
    public void onDeleteObject(MetaClassBO metaClassBO, String oid) {

    }

    @Override
    public Object onDeleteSingleValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {
        return null;
    }

    @Override
    public void beforeUpdateObject(MetaClassBO metaClassBO, Map<String, Object> obj) {

    }

    /**
     * 更新信令配置类，要判断action，创建新的脚本
     * @param metaClassBO
     * @param obj
     */
    @Override
    public void onUpdateObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        // Same checks and copy as onInsertObject, so every update re-applies the current template.
        // A change to one method must be mirrored in the other.
        if(!metaClassBO.getClassName().equals(this.configClassname)){
            return;
        }
        if(obj.get("bizClassName") == null){
            throw new PlatformException("星河信令配置类对象需填写业务实体类名（bizClassName）");
        }
        if(obj.get("actionName") == null){
            throw new PlatformException("星河信令配置类对象需填写触发行为（actionName）");
        }
        String className = obj.get("bizClassName").toString();
        String actionName = obj.get("actionName").toString();
        if(metaModelService.getClassDOByName(className) == null){
            throw new PlatformException(String.format("类%s不存在",className));
        }
        if(this.validActions.get(actionName) == null){
            throw new PlatformException(String.format("触发行为%s不存在", obj.get("actionName")));
        }
        // Re-reads the template on each update, so the business class receives the template's
        // latest script.
        Script2Class scriptTemplateClass = scriptCodeService.getScript2ClassByCA(this.configClassname, actionName);
        if(scriptTemplateClass == null){
            throw new PlatformException(String.format("尚未配置%s触发行为的信令模板", actionName));
        }
        String scriptTemplate = scriptCodeService.getScriptById(scriptTemplateClass.getId());
        scriptCodeService.addOrUpdateScript2Class(className, actionName, scriptTemplate);
    }

    @Override
    public void onUpdateByteStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid, byte[] payload, String realName) {

    }

    @Override
    public void beforeQueryExecute(MetaClassBO metaClassBO, StringBuilder queryBuilder) {

    }

    @Override
    public void onQueryObject(MetaClassBO metaClassBO, Map<String, Object> obj) {

    }

    @Override
    public Object onQueryCharacterStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {
        return null;
    }

    @Override
    public Pair<Byte[], String> onQueryByteStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {
        return null;
    }

    @Override
    public void onExecuteOperation(String oprName, Object oprResult) {

    }

    @Override
    public void onExecuteInstance(String instanceId, String oprName, Object oprResult) {

    }
}
