/*
 * Static helpers for the import step, backed by Spring beans. init runs after injection and copies
 * each injected bean into a static field, so the static methods work only once the container has
 * built this component. Class lookup, entity insertion and native query creation and execution are
 * handed to those beans. parseStringToTypeObject converts cell text to a Java value by the
 * attribute's data type name.
 */
package edu.bratato.platform.service.quickstart.components.importdata.components;

import edu.bratato.platform.service.importData.ManipulateOneRowData;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.omf.ItemClassAccessService;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ImportDataUtils {

    @Autowired
    MetaModelService metaModelServiceBean;

    static MetaModelService metaModelService;

    @Autowired
    ItemClassAccessService itemClassAccessServiceBean;

    static ItemClassAccessService itemClassAccessService;

    @Autowired
    ManipulateOneRowData manipulateOneRowDataBean;

    static ManipulateOneRowData manipulateOneRowData;

    @PostConstruct
    public void init() {
        metaModelService = metaModelServiceBean;
        itemClassAccessService = itemClassAccessServiceBean;
        manipulateOneRowData = manipulateOneRowDataBean;
    }

    public static MetaClassBO getClassByName(String classname) {
        return metaModelService.getClassByName(classname);
    }

    public static List<Map<String,Object>> addEntityObjects(String className, List<Map<String, Object>> objs) {
        return itemClassAccessService.addEntityObjects(className, objs);
    }

    /*
    inputs:
        str string 字符串
        valueType String类型

    output:
        对应类型的对象，解析失败时返回原字符串
     */
    public static Object parseStringToTypeObject(String str, String valueType) {
        // Null text gives null, so callers can leave the attribute out.
        if (str == null) {
            return null;
        }
        // The original string is the starting value, so unknown type names and failed parses both
        // return str unchanged; for example "abc" as Integer throws NumberFormatException, which
        // is caught, and "abc" comes back.
        Object typeObject = str;
        try {
            // A null valueType makes the switch throw NullPointerException, which the outer catch
            // turns into returning str.
            switch (valueType) {
                case "GUID":
                case "UUID":
                case "String":
                case "Clob":
                case "Json":
                    typeObject = str;
                    break;


                case "Date":
                case "TimeStamp":
                case "Time":
                    try {
                        // The deprecated Date(String) parser is tried first, then
                        // Timestamp.valueOf, which expects yyyy-mm-dd hh:mm:ss. If both throw, the
                        // outer catch returns the string.
                        typeObject = new Date(str);
                    } catch (Exception e){
                        typeObject = new Date(Timestamp.valueOf(str).getTime());
                    }
                    break;


                case "Boolean":
                    // parseBoolean never throws; any text other than "true", in any case, gives
                    // false.
                    typeObject = Boolean.parseBoolean(str);
                    break;
                case "Integer":
                    typeObject = Integer.parseInt(str);
                    break;

                case "Double":
                    typeObject = Double.parseDouble(str);
                    break;
                case "Long":
                    typeObject = Long.parseLong(str);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        return typeObject;
    }


    /*
    直接执行sql
     */
    public static void executeOneSQL(String sql){
        manipulateOneRowData.executeOneSQL(sql);
    }

    /*
    创建一个sql的NativeQuery对象
     */
    public static Query createNativeQuery(String sql){
        return manipulateOneRowData.createNativeQuery(sql);
    }

    /*
    执行Query对象
     */
    public static void executeOneQuery(Query q){
        manipulateOneRowData.executeOneQuery(q);
    }
}
