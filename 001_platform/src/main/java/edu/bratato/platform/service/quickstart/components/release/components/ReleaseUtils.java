/*
 * Static helpers over MetaModelService for creating and deleting meta classes, creating attributes
 * and binding them to classes, plus two checks that need no service: a default value length per
 * type name and a display-name format test. Spring injects the service into an instance field, and
 * init then copies it into a static field. Every static method that calls the service reads that
 * static field, so those methods only work after the bean has been initialized.
 */
package edu.bratato.platform.service.quickstart.components.release.components;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReleaseUtils {
    @Autowired
    MetaModelService temp;

    /**
     * Shared by all static methods. It stays null until init runs, so a service-backed call made
     * earlier throws NullPointerException.
     */
    static MetaModelService metaModelService;
    @PostConstruct
    public void init() {
        metaModelService = temp;
    }

    @Autowired
    public static void setMetaModelService(MetaModelService metaModelService) {
        ReleaseUtils.metaModelService = metaModelService;
    }

    /**
     * Wraps the class in a one-element list and treats a null withParentOid as false. After
     * adding, it reads the class back by name, so the caller gets the stored version rather than
     * the argument.
     */
    public static MetaClassDO createClass(MetaClassDO metaClassDO, Boolean withParentOid, boolean useOwnOid){
        List<MetaClassDO> list = Collections.singletonList(metaClassDO);
        if (withParentOid == null)
            withParentOid = false;
        metaModelService.addClassesAndTransform(list, withParentOid, useOwnOid);
        MetaClassDO metaClassDO1 = metaModelService.getClassDOByName(metaClassDO.getClassName());
        return metaClassDO1;
    }

    public static void deleteClass(String name){
        metaModelService.deleteClassAndTransform(name,false);
    }

    public static MetaAttributeDO getAttributeByName(String name){
        return metaModelService.getMetaAttributeEn(name);
    }

    public static void bindAttributeToClass(String className, MetaAttributeDO metaAttributeDO){
        metaModelService.bindAttributesToClassAndTransform(className,Collections.singletonList(metaAttributeDO));
    }

    public static void createAttribute(MetaAttributeDO metaAttributeDO){
        List<MetaAttributeDO> metaAttributeDOList = Collections.singletonList(metaAttributeDO);
        metaModelService.checkAttributesLegal(metaAttributeDOList, true);
        metaModelService.addAttributes(metaAttributeDOList, false);
    }

    /**
     * Case-sensitive match of a type name to a default length. For example, "Long" gives 18 and
     * "Date" gives 6. Boolean, Json, String and any unmatched name such as "long" give 0. A null
     * valueType throws NullPointerException.
     */
    public static int getValueLength(String valueType){
        int valueLength = 0;
        if (valueType.equals("Boolean") || valueType.equals("Json"))
            valueLength = 0;
        else if (valueType.equals("LocalFile") || valueType.equals("Timeseries"))
            valueLength = 1024;
        else if (valueType.equals("Clob"))
            valueLength = 65535;
        else if (valueType.equals("Date") || valueType.equals("TimeStamp") || valueType.equals("Time"))
            valueLength = 6;
        else if (valueType.equals("Double"))
            valueLength = 15;
        else if (valueType.equals("Integer"))
            valueLength = 9;
        else if (valueType.equals("Long"))
            valueLength = 18;
        else if (valueType.equals("String"))
            valueLength = 0;
        else if (valueType.equals("UUID"))
            valueLength = 32;
        return valueLength;
    }

    public static MetaClassBO getClassByName(String name){
        return metaModelService.getClassByName(name);
    }

    public static Boolean isLegalDisplayName(String displayName){
        // Accepts 1 to 32 non-whitespace characters. For example, "订单名称" passes, "a b" fails on
        // the space, and a 33-character name fails. A null displayName throws
        // NullPointerException.
        Pattern p = Pattern.compile("^[\\S]{1,32}$");
        if (p.matcher(displayName).matches())return true;
        return false;
    }
}
