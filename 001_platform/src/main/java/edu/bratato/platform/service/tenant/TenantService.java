/*
 * Manages tenants, each owning a PostgreSQL schema whose tables are built by the data-model plugin
 * manager from the shared meta model. Tenant rows are checked and stored through the DAOs, while
 * the schema itself is created, renamed and probed with native SQL on the entity manager. A
 * tenant's lastTransLogId marks how far its schema has caught up with the model-change log: create
 * sets it to 0, initSchema builds the schema and jumps it to the newest log index, and syncSchema
 * replays newer log entries and advances it. tenantDOToBO derives a schema state from that marker,
 * which initSchema and syncSchema check before acting.
 */
package edu.bratato.platform.service.tenant;

import com.fasterxml.jackson.databind.ObjectMapper;

import edu.bratato.platform.dao.tenants.TenantDao;
import edu.bratato.platform.dao.tenants.TenantToUserDao;
import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.MetaRelationDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.domain.tenants.TenantDO;
import edu.bratato.platform.domain.transfrom.TransformLogDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.plugins.datatype.DataModelPluginManager;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.tenant.bo.TenantBO;
import edu.bratato.platform.service.transform.TransLogService;
import edu.bratato.platform.utils.UUIDGenerator;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TenantService {

    @Autowired
    TenantDao tenantDao;

    @Autowired
    TenantToUserDao tenantToUserDao;

    @Autowired
    OrgService orgService;

    @Autowired
    DataModelPluginManager dataModelPluginManager;

    @Autowired
    MetaModelService metaModelService;

    @Autowired
    TransLogService transLogService;

    @PersistenceContext
    EntityManager em;

    /**
     * Parses the JSON content of each change log in syncSchema into the matching log-content type.
     */
    @Autowired
    ObjectMapper mapper;

    /**
     * Each tenant passes through tenantDOToBO, which runs one pg_namespace lookup and may call
     * getMaxLogIndex for every tenant listed.
     */
    public List<TenantBO> listAllTenants() {

        return tenantDao.getAll()
                .stream()
                .map(tenantDO -> tenantDOToBO(tenantDO))
                .collect(Collectors.toList());
    }

    /**
     * Returns null rather than throwing when no tenant has that name, because tenantDOToBO passes
     * a null through.
     */
    public TenantBO getTenantByName(String name) {

        return tenantDOToBO(tenantDao.getByName(name));

    }

    @Transactional
    public void deleteByName(String name) {

        TenantDO oldTenantDO = tenantDao.getByName(name);
        if (oldTenantDO == null) {
            throw new PlatformException("租户" + name + "不存在");
        }
        // The schema is renamed, not dropped, so its data stays in the database and a later tenant
        // can reuse the old name. Example: a tenant with schema acme and lastTransLogId 7 ends up
        // in a schema named acme_deleted_7_ followed by a UUID.
        if (this.schemaExists(oldTenantDO.getSchemaName())) {
            //删除前改名，防止误删除
            String sql = String.format("ALTER SCHEMA %s RENAME TO %s",
                    quoteIdentifier(oldTenantDO.getSchemaName()),
                    quoteIdentifier(oldTenantDO.getSchemaName() + "_deleted"
                            + "_" + oldTenantDO.getLastTransLogId() + "_" + UUIDGenerator.getUUID()));
            em.createNativeQuery(sql).executeUpdate();

        }
        // Links to users are removed first, then the tenant row itself is deleted by name.
        tenantToUserDao.deleteByTenantId(oldTenantDO.getId());
        tenantDao.deleteByName(name);
    }

    @Transactional
    public void update(TenantDO tenantDO) {
        if (tenantDO.getId() == null) {
            throw new PlatformException("请指定要更新的租户的ID");
        }
        if (tenantDO.getTenantName() == null || tenantDO.getTenantName().isEmpty()) {
            throw new PlatformException("租户名不能为空");
        }
        if (tenantDO.getSchemaName() == null || tenantDO.getSchemaName().isEmpty()) {
            throw new PlatformException("schema名不能为空");
        }
        // Validation runs on the incoming object, but the stored row is what gets changed, so only
        // the note, tenant name and schema name can be altered here.
        TenantDO oldTenantDO = tenantDao.getById(tenantDO.getId());
        if (oldTenantDO == null) {
            throw new PlatformException("ID" + "为" + tenantDO.getId() + "租户不存在");
        }

        // A match on this very tenant is allowed, so saving without changing the name or schema
        // passes; only a match on a different id fails.
        TenantDO sameNameTenantDO = tenantDao.getByName(tenantDO.getTenantName());
        if (sameNameTenantDO != null &&
                !oldTenantDO.getId().equals(sameNameTenantDO.getId())) {
            throw new PlatformException("英文名与其他租户重复");
        }
        // Schema names are compared in lower case, the same form that create and this method
        // store.
        TenantDO sameSchemaTenantDO = tenantDao.getBySchemaName(tenantDO.getSchemaName().toLowerCase());
        if (sameSchemaTenantDO != null &&
                !oldTenantDO.getId().equals(sameSchemaTenantDO.getId())) {
            throw new PlatformException("Schema名与其他租户重复");
        }

        // Captured before the setters overwrite it, because the rename below needs the old name.
        String oldSchemaName = oldTenantDO.getSchemaName();
        oldTenantDO.setNote(tenantDO.getNote());
        oldTenantDO.setTenantName(tenantDO.getTenantName());
        oldTenantDO.setSchemaName(tenantDO.getSchemaName().toLowerCase());
        tenantDao.update(oldTenantDO);
        // The database schema is renamed only when the name really changed and the old schema
        // exists; a tenant never initialised just gets the new name on its row. Example: old acme,
        // new ACME2 gives ALTER SCHEMA "acme" RENAME TO "acme2".
        if (!oldSchemaName.equals(oldTenantDO.getSchemaName()) &&
                this.schemaExists(oldSchemaName)) {
            String sql = String.format("ALTER SCHEMA %s RENAME TO %s",
                    quoteIdentifier(oldSchemaName),
                    quoteIdentifier(oldTenantDO.getSchemaName()));
            em.createNativeQuery(sql).executeUpdate();
        }
    }

    @Transactional
    public Integer create(TenantDO tenantDO) {

        if (tenantDao.getByName(tenantDO.getTenantName()) != null) {
            throw new PlatformException("英文名为" + tenantDO.getTenantName() + "的租户已存在，请更换英文名");
        }
        if (tenantDO.getSchemaName() == null || tenantDO.getSchemaName().isEmpty()) {
            throw new PlatformException("schema名不能为空");
        }
        // The tenant rows are checked for the schema name first. The check below then rejects a
        // schema already present in the database, so a new tenant cannot take over a schema it did
        // not create.
        if (tenantDao.getBySchemaName(tenantDO.getSchemaName().toLowerCase()) != null) {
            throw new PlatformException("Schema名为" + tenantDO.getSchemaName() + "的租户已存在，请更换Schema名");
        }
        if (this.schemaExists(tenantDO.getSchemaName())) {
            throw new PlatformException("Schema:" + tenantDO.getSchemaName() + "已存在，请更换schema名");
        }
        // A new tenant starts at log 0 with no schema, so its schema state is 0 until initSchema
        // is called. Returns the id assigned when the DAO stores the row.
        tenantDO.setLastTransLogId(0);
        tenantDO.setSchemaName(tenantDO.getSchemaName().toLowerCase());
        return tenantDao.add(tenantDO).getId();
    }

    @Transactional
    public void initSchema(String tenantName) {

        TenantDO tenantDO = tenantDao.getByName(tenantName);
        if (tenantDO == null) {
            throw new PlatformException("租户" + tenantName + "不存在");
        }
        String schemaName = tenantDO.getSchemaName();

        TenantBO tenantBO = tenantDOToBO(tenantDO);

        // Only state 0 (no schema yet) may proceed; states 1 and 2 both mean the schema already
        // exists.
        if (tenantBO.getSchemaState() > 0) {
            throw new PlatformException("schema" + tenantDO.getSchemaName() + "已存在");
        }

        em.createNativeQuery("CREATE SCHEMA " + quoteIdentifier(schemaName)).executeUpdate();
        // Putting the tenant schema first on the search path makes tables created without a schema
        // prefix land in it, while public stays reachable.
        em.createNativeQuery("SET search_path TO " + quoteIdentifier(schemaName) + ",public").executeUpdate();
        //调用插件系统的创建类
        List<MetaClassDO> entities = metaModelService.getAllItemClass().stream()
                .filter(metaClassDO -> !metaClassDO.getClassCategory().equals(ClassCategory.ExternalItemClass))
                .collect(Collectors.toList());
        // Tables are built from the current model: every class except external item classes, then
        // one class per relation, each loaded in full through getClassByName.
        for (MetaClassDO metaClassDO : entities) {
            dataModelPluginManager.onCreateClass(metaModelService.getClassByName(metaClassDO.getClassName()));
        }
        List<MetaRelationDO> relationDOS = metaModelService.getAllRelationDO();
        for (MetaRelationDO metaRelationDO : relationDOS) {
            dataModelPluginManager.onCreateClass(metaModelService.getClassByName(metaRelationDO.getClassName()));
        }
        // Reset, so later statements in the same session go back to public.
        em.createNativeQuery("SET search_path TO public").executeUpdate();

        // Marking the tenant at the newest log index keeps syncSchema from replaying changes
        // already contained in the freshly built schema.
        tenantDO.setLastTransLogId(transLogService.getMaxLogIndex());
        tenantDao.update(tenantDO);
    }

    public TenantBO tenantDOToBO(TenantDO tenantDO) {
        if (tenantDO == null) {
            return null;
        }
        TenantBO tenantBO = new TenantBO();
        tenantBO.setId(tenantDO.getId());
        tenantBO.setNote(tenantDO.getNote());
        tenantBO.setSchemaName(tenantDO.getSchemaName());
        tenantBO.setTenantName(tenantDO.getTenantName());

        // Schema state is 0 when no schema of that name exists, 1 when it exists but the change
        // log has grown past lastTransLogId, and 2 when it is up to date. Example: a max log index
        // of 12 with lastTransLogId 9 gives 1; with lastTransLogId 12 it gives 2.
        List schemaList = em.createNativeQuery("SELECT nspname " +
                "FROM pg_namespace " +
                "WHERE nspname = ?1")
                .setParameter(1, tenantDO.getSchemaName().toLowerCase()).getResultList();

        if (schemaList.isEmpty()) {
            tenantBO.setSchemaState(0);
        } else if (transLogService.getMaxLogIndex() > tenantDO.getLastTransLogId()) {
            tenantBO.setSchemaState(1);
        } else {
            tenantBO.setSchemaState(2);
        }
        return tenantBO;
    }

    /**
     * Lower-cases the name and doubles any embedded double quote before wrapping it in double
     * quotes, so My"S becomes "my""s". The lower-casing matches the form in which schema names are
     * stored here.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.toLowerCase().replace("\"", "\"\"") + "\"";
    }

    /**
     * Looks the name up in pg_namespace in lower case, the same form quoteIdentifier produces.
     */
    private boolean schemaExists(String schemaName) {
        List schemaList = em.createNativeQuery("SELECT nspname " +
                "FROM pg_namespace " +
                "WHERE nspname = ?1")
                .setParameter(1, schemaName.toLowerCase()).getResultList();
        return !schemaList.isEmpty();
    }

    @Transactional
    public void syncSchema(String tenantName) {
        // An IOException from reading log JSON stops the replay partway and is rethrown as a
        // RuntimeException.
        try {
            TenantDO tenantDO = tenantDao.getByName(tenantName);
            if (tenantDO == null) {
                throw new PlatformException("租户" + tenantName + "不存在");
            }

            TenantBO tenantBO = tenantDOToBO(tenantDO);
            // Both state 1 and state 2 proceed; a tenant already up to date simply finds no newer
            // logs below.
            if (tenantBO.getSchemaState().equals(0)) {
                throw new PlatformException("租户" + tenantName + "的schema还未初始化，请先初始化");
            }

            // Logs with ids above the tenant's marker are replayed in the order returned, each
            // dispatched on its action type to the matching plugin callback.
            List<TransformLogDO> logs = transLogService.getLogsLargerThan(tenantDO.getLastTransLogId());
            if (logs.isEmpty()) {
                return;
            }
            // Unlike initSchema, this leaves public out of the path while replaying.
            em.createNativeQuery("SET search_path TO " + quoteIdentifier(tenantDO.getSchemaName())).executeUpdate();
            for (TransformLogDO log : logs) {
                String content = log.getContent();
                switch (log.getActionType()) {
                    case ADD_CLASS:
                        MetaClassBO metaClassBO = mapper.readValue(content, MetaClassBO.class);
                        dataModelPluginManager.onCreateClass(metaClassBO);
                        break;
                    case DEL_CLASS:
                        metaClassBO = mapper.readValue(content, MetaClassBO.class);
                        dataModelPluginManager.onDeleteClass(metaClassBO);
                        break;
                    case UPDATE_CLASS:

                        TransLogService.UpdateClassLogContent updateClassLogContent =
                                mapper.readValue(content, TransLogService.UpdateClassLogContent.class);
                        dataModelPluginManager.onUpdateClass(updateClassLogContent.getOldMetaClassDO(),
                                updateClassLogContent.getNewMetaClassDO());

                        break;
                    case UNTIE_ATTR:
                        TransLogService.BindAttrLogContent bindAttrLogContent =
                                mapper.readValue(content, TransLogService.BindAttrLogContent.class);
                        dataModelPluginManager.onUntieAttr(
                                bindAttrLogContent.getAttributeDO(),
                                bindAttrLogContent.getMetaClassDO()
                        );
                        break;
                    case BIND_ATTR_TO_CLASS:
                        bindAttrLogContent =
                                mapper.readValue(content, TransLogService.BindAttrLogContent.class);
                        dataModelPluginManager.onBindAttrToClass(
                                bindAttrLogContent.getAttributeDO(),
                                bindAttrLogContent.getMetaClassDO()
                        );
                        break;
                    case UPDATE_ATTRIBUTE:
                        TransLogService.AttributeUpdateLogContent
                                logContent = mapper.readValue(content,
                                TransLogService.AttributeUpdateLogContent.class);
                        dataModelPluginManager.onUpdateAttribute(logContent.getMetaClassDO(), logContent.getOldAttrDO(),
                                logContent.getNewAttrDO());

                }
            }
            em.createNativeQuery("SET search_path TO public").executeUpdate();
            // The marker moves to the id of the last replayed log, so a repeated call replays
            // nothing until new logs appear.
            tenantDO.setLastTransLogId(logs.get(logs.size() - 1).getId());
            em.merge(tenantDO);

        } catch (IOException e) {
            throw new RuntimeException("数据模型变更日志的内容非法", e);
        }
    }

    public List<User> getUsersOfTenant(Integer tenantId) {

        // An unknown id throws instead of yielding an empty list.
        if (tenantDao.getById(tenantId) == null) {
            throw new PlatformException("id为" + tenantId + "的租户不存在");
        }

        return tenantToUserDao.getUsersOfTenant(tenantId);
    }

    @Transactional
    public void editUsers(Integer tenantId, List<String> uids) {

        if (tenantDao.getById(tenantId) == null) {
            throw new PlatformException("id为" + tenantId + "的租户不存在");
        }

        // Every id is checked for duplicates and for an existing user before anything is written,
        // so one bad id leaves the tenant's users unchanged. An empty list passes the checks and
        // is handed on as it is.
        Set<String> uidSet = new HashSet<>();
        for (String uid : uids) {
            if (uidSet.contains(uid)) {
                throw new PlatformException("id" + uid + "重复");
            }
            uidSet.add(uid);

            User user = orgService.getUserByOid(uid);
            if (user == null) {
                throw new PlatformException("id为" + uid + "的用户不存在");
            }
        }

        tenantToUserDao.editTenantUsers(tenantId, uids);

    }

    /**
     * The user's existence is not checked here, unlike the tenant's in getUsersOfTenant.
     */
    public List<TenantDO> getTenantsOfUser(String uid) {
        return tenantToUserDao.getTenantsOfUser(uid);
    }
}
