/*
 * Implements the DataModelPlugin hooks, most of them empty, with three object rules and one query
 * rule tied to specific class names. beforeInsertObject, beforeDeleteObject and beforeUpdateObject
 * reject an operation by throwing PlatformException. beforeQueryExecute edits the SQL text being
 * built. Each of these skips ExternalItemClass classes and builds the current Environment through
 * EnvironmentBuilder. The delete and update checks load the stored object through
 * ObjectAccessService to compare against it.
 */
package edu.bratato.platform.plugins.datatype;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.omf.ObjectAccessService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class TianyuanDemoPlugin implements DataModelPlugin {
    Logger logger = LoggerFactory.getLogger(TianyuanDemoPlugin.class);

    /**
     * Filled in the constructor from getSupportTypes, which returns an empty list, so the set
     * stays empty.
     */
    Set<String> supportTypesSet = new HashSet<>();
    @PersistenceContext
    EntityManager em;
    @Autowired
    ObjectAccessService objectAccessService;
    @Autowired
    EnvironmentBuilder environmentBuilder;

    /**
     * Runs before field injection; that is fine because getSupportTypes reads no injected field.
     */
    @Autowired
    public TianyuanDemoPlugin(DataModelPluginManager dataModelPluginManager) {
        for (Pair<String, String> pair : getSupportTypes()) {
            supportTypesSet.add(pair.getFirst());
        }
    }

    @Override
    public String getName() {
        return "TianyuanDemoPlugin";
    }

    @Override
    public Integer getPriority() {
        return 0;
    }

    @Override
    public List<Pair<String, String>> getSupportTypes() {
        return new ArrayList<>();
    }

    /**
     * The class and attribute schema hooks that follow do nothing, so this plugin issues no DDL.
     */
    @Override
    public void onCreateClass(MetaClassBO metaClassBO) {
        //当创建类的时候执行
        return;
    }

    @Override
    public void onUpdateClass(MetaClassDO oldClassDO, MetaClassDO newClassDO) {
        //当更新类的时候执行
        return;
    }

    @Override
    public void onDeleteClass(MetaClassBO metaClassBO) {
        //当删除类的时候执行
        return;
    }

    @Override
    public void onBindAttrToClass(MetaAttributeDO attributeDO, MetaClassDO metaClassDO) {
        //当为类绑定属性时执行
        return;
    }

    @Override
    public void onUntieAttr(MetaAttributeDO metaAttributeDO, MetaClassDO metaClassDO) {
        //当取消属性时执行
        return;
    }

    @Override
    public void onUpdateAttribute(MetaClassDO metaClassDO, MetaAttributeDO oldAttrDO, MetaAttributeDO newAttrDO) {
        //当修改绑定到该类的属性时执行
        return;
    }

    /**
     * The Environment is built before the null check on obj. The rule applies only when the
     * current user name and the class name TyWorkOrder both match. An absent wortPatterns value
     * passes the check.
     */
    @Override
    public void beforeInsertObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        //在创建对象之前执行
        //若创建的是外部类，则不需要执行插件
        if (metaClassBO.getClassCategory().equals(ClassCategory.ExternalItemClass)) {
            return;
        }
        Environment env = environmentBuilder.buildEnvironment();

        //obj为空不需要执行
        if (obj == null) {
            return;
        }

        //当前用户为张三, 张三不能创建非保内保养的工单;
        if (env.getUserName().equals("张三") && metaClassBO.getClassName().equals("TyWorkOrder")) {
            // Uses equals against a String literal, so a non-String value never matches and is
            // rejected.
            if (obj.get("wortPatterns") != null && !obj.get("wortPatterns").equals("保内保养")) {
                throw new PlatformException("张三只能创建\"保内保养\"的工单");
            }
        }


    }

    @Override
    public void onInsertObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        //在创建对象之后执行
        return;
    }

    @Override
    public void beforeDeleteObject(MetaClassBO metaClassBO, String oid) {
        //在删除对象之前执行
        //若创建的是外部类，则不需要执行插件
        if (metaClassBO.getClassCategory().equals(ClassCategory.ExternalItemClass)) {
            return;
        }
        // The stored object is read before deletion. If it is missing, the delete is allowed
        // through.
        Environment env = environmentBuilder.buildEnvironment();
        //若obj不存在,也不需要执行
        Map<String, Object> obj = objectAccessService.getByOid(metaClassBO.getClassName(), oid);
        if (obj == null) {
            return;
        }
        //工单只允许创建人删除工单实例;
        if (metaClassBO.getClassName().equals("TyWorkOrder") && !env.getUserOid().equals(obj.get("creator"))) {
            throw new PlatformException("只允许工单的创建人删除工单对象");
        }
    }

    @Override
    public void onDeleteObject(MetaClassBO metaClassBO, String oid) {
        //在删除对象之后执行
        return;
    }

    @Override
    public Object onDeleteSingleValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {
        //在删除单值前执行的方法,没做返回空值,请勿使用
        return null;
    }

    @Override
    public void beforeUpdateObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        //在更新对象之前执行
        //若创建的是外部类，则不需要执行插件
        if (metaClassBO.getClassCategory().equals(ClassCategory.ExternalItemClass)) {
            return;
        }
        Environment env = environmentBuilder.buildEnvironment();
        if (obj == null) {
            return;
        }
        // The incoming map must carry its oid as a String, since the value is cast before lookup.
        // If there is no stored object, the check is skipped.
        Map<String, Object> oldObj = objectAccessService.getByOid(metaClassBO.getClassName(), (String) obj.get("oid"));
        if (oldObj == null) {
            return;
        }

        //客户的创建人可以修改客户的"标签"属性;
        if (metaClassBO.getClassName().equals("Customer") && obj.get("customerLabels") != null && !obj.get("customerLabels").equals(oldObj.get("customerLabels"))) {
            if (!env.getUserOid().equals(oldObj.get("creator"))) {
                throw new PlatformException("只允许\"客户\"创建人修改客户的\"标签\"属性");
            }
        }
    }

    @Override
    public void onUpdateObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        //在更新对象之后执行
        return;
    }

    @Override
    public void onUpdateByteStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid, byte[] payload, String realName) {
        //在更新流之后执行
        return;
    }

    @Override
    public void beforeQueryExecute(MetaClassBO metaClassBO, StringBuilder queryBuilder) {
        //在查询对象之前执行
        //若创建的是外部类，则不需要执行插件
        if (metaClassBO.getClassCategory().equals(ClassCategory.ExternalItemClass)) {
            return;
        }
        Environment env = environmentBuilder.buildEnvironment();

        if (queryBuilder == null) {
            return;
        }
        //工单的查询时, 新增条件"工单状态=待派工";
        if (metaClassBO.getClassName().equals("TyWorkOrder")) {
            // The condition starts with " and", so it relies on the built query already having a
            // WHERE clause. It filters on both the status literal and the current user as creator.
            String condition = String.format(" and plt_workOrderStatus = '待派工' and plt_creator = '%s'", env.getUserOid());
            // Lowercasing with Locale.ROOT finds the last "order by" in any case. Inserting before
            // it keeps the filter inside the WHERE part, e.g. "where 1=1 order by x" becomes
            // "where 1=1  and ... order by x".
            int orderByIndex = queryBuilder.toString().toLowerCase(Locale.ROOT).lastIndexOf("order by");
            if (orderByIndex < 0) {
                queryBuilder.append(condition);
            } else {
                queryBuilder.insert(orderByIndex, condition + " ");
            }
        }

    }

    @Override
    public void onQueryObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        //在对象查询后执行
        return;
    }

    /**
     * Returns null: no character-stream value is supplied.
     */
    @Override
    public Object onQueryCharacterStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {

        //在获取CLOB流时执行,没做返回空值
        return null;
    }

    /**
     * Returns null: no byte-stream value or file name is supplied.
     */
    @Override
    public Pair<Byte[], String> onQueryByteStreamValue(MetaClassDO metaClassDO,
                                                       MetaAttributeDO metaAttributeDO, String oid) {
        //在获取字节流时执行,没做返回空值
        return null;
    }

    @Override
    public void onExecuteOperation(String oprName, Object oprResult) {
        //执行了一个操作后执行
        return;
    }

    @Override
    public void onExecuteInstance(String instanceId, String oprName, Object oprResult) {
        //执行了一个实例操作后执行
        return;
    }
}
