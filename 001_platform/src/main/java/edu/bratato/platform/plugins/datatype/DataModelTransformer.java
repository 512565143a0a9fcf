/*
 * Contract for reacting to changes in the stored class model: creating, updating and deleting
 * classes, and binding, unbinding or changing attributes. getSupportTypes declares the value types
 * an implementation handles, and DataModelPluginManager uses each pair's first element as the key
 * that routes attribute events to exactly one implementation. DataModelPlugin extends this
 * contract with object-level hooks.
 */
package edu.bratato.platform.plugins.datatype;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;

import java.util.List;

import org.springframework.data.util.Pair;

/**
 * 其职责为读取在数据库的数据对象模型（Meta_Class等表）上的变化，进行转换
 */
public interface DataModelTransformer {

    /**
     * 返回该数据类型转换插件支持的类型。
     */
    List<Pair<String, String>> getSupportTypes();

    /**
     * 目标类在创建时触发事件
     *
     * @param metaClassBO
     */
    void onCreateClass(MetaClassBO metaClassBO);

    /**
     * 目标类在更新后时触发事件
     *
     * @param oldClassDO
     * @param newClassDO
     */
    void onUpdateClass(MetaClassDO oldClassDO, MetaClassDO newClassDO);

    /**
     * 目标类在删除前时触发事件
     *
     * @param metaClassBO
     */
    void onDeleteClass(MetaClassBO metaClassBO);

    /**
     * 目标属性绑定类在绑定时触发事件
     *
     * @param attributeDO
     * @param metaClassDO
     */
    void onBindAttrToClass(MetaAttributeDO attributeDO, MetaClassDO metaClassDO);

    void onUntieAttr(MetaAttributeDO metaAttributeDO,MetaClassDO metaClassDO);

    void onUpdateAttribute(MetaClassDO metaClassDO,MetaAttributeDO oldAttrDO,MetaAttributeDO newAttrDO);

}
