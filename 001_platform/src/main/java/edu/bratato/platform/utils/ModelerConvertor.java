/*
 * Maps modeler classes to database table names and copies class and attribute business objects
 * into their data objects. The MetaClassDO table-name method copies the fields that naming reads
 * into a MetaClassBO and reuses the BO method, so both give the same name for the same class.
 */
package edu.bratato.platform.utils;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;

import java.util.Date;

public class ModelerConvertor {

    /**
     * 将类名转化为数据库表名
     * @param metaClassDO
     * @return 表名
     */
    public static String classNameToTableName(MetaClassDO metaClassDO) {
        // External classes are named by their zone name as it stands, with no prefix or
        // lower-casing.
        if(metaClassDO.getClassCategory().equals(ClassCategory.ExternalItemClass)){
            return metaClassDO.getZoneName();
        }
        // Only category, zone name and class name affect the result of the BO method; the other
        // copied fields are not read there.
        MetaClassBO metaClassBO = new MetaClassBO();
        metaClassBO.setParentClass(metaClassDO.getParentClass());
        metaClassBO.setClassCategory(metaClassDO.getClassCategory());
        metaClassBO.setClassName(metaClassDO.getClassName());
        metaClassBO.setClassType(metaClassDO.getClassType());
        metaClassBO.setId(metaClassDO.getId());
        metaClassBO.setZoneName(metaClassDO.getZoneName());
        return classNameToTableName(metaClassBO);
    }

    /**
     * 将类名转化为数据库表名
     *
     * @param metaClassBO
     * @return 表名
     */
    public static String classNameToTableName(MetaClassBO metaClassBO) {
        if(metaClassBO.getClassCategory().equals(ClassCategory.ExternalItemClass)){
            return metaClassBO.getZoneName();
        }

        ClassCategory category = metaClassBO.getClassCategory();
        String zonename = metaClassBO.getZoneName();
        String tableName = "";
        String tagC;
        // Relation classes get "_r_" between zone and class name, and all others get a single "_".
        if (category.equals(ClassCategory.RelationClass))
            tagC = "_r_";
        else
            tagC = "_";

        String tagZ;
        if (zonename == null || zonename.equals(""))
            tagZ = "";
        else
            tagZ = "_" + zonename.toLowerCase();

        // Examples: class "Order" in zone "Sales" as a relation class gives "plt_sales_r_order",
        // and any other category with no zone gives "plt_order". A null or empty zone adds
        // nothing.
        tableName = String.format("plt%s%s%s", tagZ, tagC, metaClassBO.getClassName().toLowerCase());

        return tableName;
    }


    /**
     * Copy MetaClassBO property to MetaClassDO
     *
     * @param source
     * @return destination
     */
    public static MetaClassDO metaClassBOToDO(MetaClassBO source) {
        MetaClassDO target = new MetaClassDO();
        target.setId(source.getId());
        target.setClassType(source.getClassType());
        target.setClassName(source.getClassName());
        target.setDisplayName(source.getDisplayName());
        target.setClassCategory(source.getClassCategory());
        target.setIsSystem(source.getIsSystem());
        target.setParentClass(source.getParentClass());
        target.setState(source.getState());
        target.setPackagePath(source.getPackagePath());
        target.setZoneName(source.getZoneName());
        target.setAppId(source.getAppId());
        target.setDataSourceOid(source.getDataSourceOid());
        target.setPrimaryKey(source.getPrimaryKey());
        // modifyTime is not copied from the source; each conversion stamps the current time.
        target.setModifyTime(new Date());
        return target;
    }


    /**
     * Copy MetaAttributeBO property to MetaAttributeDO
     *
     * @param source
     * @return destination
     */
    public static MetaAttributeDO metaAttributeBOToDO(MetaAttributeBO source) {
        // The attribute copy sets no timestamp; fields not set here keep whatever a new
        // MetaAttributeDO holds.
        MetaAttributeDO target = new MetaAttributeDO();
        target.setId(source.getId());
        target.setAttributeName(source.getAttributeName());
        target.setAttributeCategory(source.getAttributeCategory());
        target.setDefaultValue(source.getDefaultValue());
        target.setDisplayName(source.getDisplayName());
        target.setNullable(source.getNullable());
        target.setValueLength(source.getValueLength());
        target.setValueType(source.getValueType());
        target.setIsPrimaryKey(source.getIsPrimaryKey());
        return target;
    }

}
