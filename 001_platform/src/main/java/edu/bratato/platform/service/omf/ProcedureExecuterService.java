/*
 * Calls database hook procedures around object changes. Each procedure is named PLT_OMF_PROCEDURE.
 * followed by before_ or after_, then itemclass or relation, then _create, _update or _delete. One
 * public entry takes an entity object and derives its category, table name and class name; the
 * other takes an already flattened map with those values given. Both end in a single native select
 * that passes class name, table name, oid and user oid to the chosen procedure.
 */
package edu.bratato.platform.service.omf;

import edu.bratato.platform.domain.itemclass.omf.ItemClass;
import edu.bratato.platform.domain.itemclass.omf.Root;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.service.omf.consts.DefaultAction;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.Table;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 调用存储过程的工具类
 */
@Service
public class ProcedureExecuterService {
    /**
     * 执行存储过程
     */
    private void executeProcedure(EntityManager em, String procedure, String tableName, String className, String oid, Environment env) {
        // A null environment and a null user oid both become an empty string, so the procedure
        // always gets a non-null user argument.
        String user = env == null ? "" : env.getUserOid();
        // The procedure name is joined into the SQL text while the four arguments are bound by
        // name. getResultList only makes the statement run, and its text result is discarded.
        Query query = em.createNativeQuery("select cast(" + procedure + "(:className,:tableName,:oid,:user) as text)");
        query.setParameter("className", className);
        query.setParameter("tableName", tableName);
        query.setParameter("oid", oid);
        query.setParameter("user", user == null ? "" : user);
        query.getResultList();
    }

    /**
     * 执行存储过程
     */
    @Transactional
    public void executeProcedure(EntityManager em, DefaultAction action, Root obj, Environment env) {
        // Any object that is not an ItemClass is treated as a relation class.
        ClassCategory classCategory = obj instanceof ItemClass ? ClassCategory.ItemClass : ClassCategory.RelationClass;
        // The entity class must carry a Table annotation; its name becomes the table argument and
        // the simple class name becomes the class argument.
        Table table = obj.getClass().getAnnotation(Table.class);
        executeProcedure(em, action, obj.toMap(), env, classCategory, table.name(), obj.getClass().getSimpleName());
    }

    /**
     * 执行存储过程
     *
     * @param em            实体管理对象
     * @param action        行为
     * @param obj           实体（map形式）
     * @param env           环境
     * @param classCategory 实体分类
     * @param tableName     表名
     * @param className     类名
     */
    @Transactional
    public void executeProcedure(EntityManager em, DefaultAction action, Map<String, Object> obj, Environment env,
                                 ClassCategory classCategory, String tableName, String className) {
        // A null map, a category other than item or relation class, or any action outside the six
        // handled below makes the call do nothing.
        if (obj == null) {
            return;
        }
        String classType = null;
        if (classCategory.equals(ClassCategory.ItemClass)) {
            classType = "itemclass";
        }
        if (classCategory.equals(ClassCategory.RelationClass)) {
            classType = "relation";
        }
        if (classType == null) {
            return;
        }

        String procedureName = null;
        switch (action) {
            case BeforeCreate:
                procedureName = "before_" + classType + "_create";
                break;
            case AfterCreate:
                procedureName = "after_" + classType + "_create";
                break;
            case BeforeUpdate:
                procedureName = "before_" + classType + "_update";
                break;
            case AfterUpdate:
                procedureName = "after_" + classType + "_update";
                break;
            case BeforeDelete:
                procedureName = "before_" + classType + "_delete";
                break;
            case AfterDelete:
                procedureName = "after_" + classType + "_delete";
                break;
            default:
                return;
        }

        // For example, AfterUpdate on a RelationClass calls
        // PLT_OMF_PROCEDURE.after_relation_update.
        String all = "PLT_OMF_PROCEDURE." + procedureName;
        // The map's oid entry must be a String or null, or the cast throws.
        String oid = (String) obj.get("oid");
        executeProcedure(em, all, tableName, className, oid, env);
    }
}
