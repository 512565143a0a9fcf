/*
 * Manages two linked kinds of access rules. Attribute rules are identified by id, unique by name,
 * and hold SQL content. Object rules bind a role oid and a class attribute to an attribute rule by
 * that rule's name. Each create, update and delete runs validation, calls the DAO, then writes a
 * system log entry with the elapsed milliseconds and the before and after objects. Renaming an
 * attribute rule rewrites the ruleName of every object rule that referred to the old name, keeping
 * the name link intact.
 */
package edu.bratato.platform.service.modeler;

import edu.bratato.platform.dao.modeler.IAttrAccessRuleDao;
import edu.bratato.platform.dao.modeler.IObjAccessRuleDao;
import edu.bratato.platform.domain.itemclass.omf.Root;
import edu.bratato.platform.domain.itemclass.org.Group;
import edu.bratato.platform.domain.modeler.AttrAccessRuleDO;
import edu.bratato.platform.domain.modeler.ObjAccessRuleDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.domain.system.valuetype.LogType;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.system.SystemLogService;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ObjAuthService {

    @PersistenceContext
    private EntityManager em;

    @Autowired
    IObjAccessRuleDao objAccessRuleDao;

    @Autowired
    IAttrAccessRuleDao attrAccessRuleDao;

    @Autowired
    MetaModelService metaModelService;

    @Autowired
    OrgService orgService;

    @Autowired
    SystemLogService systemLogService;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    /**
     * 新建对象授权规则
     *
     * @param objAccessRuleDO
     * @param useOwnOid
     * @return
     */
    @Transactional
    public ObjAccessRuleDO createObjRule(ObjAccessRuleDO objAccessRuleDO, boolean useOwnOid) {
        // Start time for the elapsed-milliseconds figure sent to the system log after the DAO
        // call.
        long startTime = System.currentTimeMillis();
        // With useOwnOid false, any incoming id is replaced by a fresh UUID; with true, the
        // caller's id is kept and passed on to the DAO.
        if (!useOwnOid) {
            objAccessRuleDO.setId(UUIDGenerator.getUUID());
        }
        // 对新增的规则合法性进行检查
        validateObjRule(objAccessRuleDO, true);
        ObjAccessRuleDO resObjAccessRuleDO = objAccessRuleDao.createRule(objAccessRuleDO, useOwnOid);
        // Create logs null as the before-object and the saved rule as the after-object, tagged
        // with its class name.
        systemLogService.onCUDwithClassName(environmentBuilder.buildEnvironment(), LogType.OBJ_ACCESSRULE_CREATE, System.currentTimeMillis()-startTime, resObjAccessRuleDO.getClassName(), null, resObjAccessRuleDO);
        return resObjAccessRuleDO;
    }

    public ObjAccessRuleDO getObjRuleById(String ruleId) {
        return objAccessRuleDao.getRuleById(ruleId);
    }

    public List<ObjAccessRuleDO> getObjRulesByRoleAndClassname(String roleOid, String className) {
        return objAccessRuleDao.getRulesByRoleAndClassname(roleOid, className);
    }

    public List<ObjAccessRuleDO> getObjRulesByRolesAndClassname(List<String> roleOids, String className) {
        return objAccessRuleDao.getRulesByRolesAndClassname(roleOids, className);
    }

    public List<ObjAccessRuleDO> getAllObjRules() {
        return objAccessRuleDao.getAllRules();
    }

    @Transactional
    public ObjAccessRuleDO updateObjRule(ObjAccessRuleDO objAccessRuleDO) {
        long startTime = System.currentTimeMillis();
        // Validation returns the stored rule. Detaching it from the persistence context keeps the
        // later update from being written into this object, so it stays the before-image for the
        // log.
        ObjAccessRuleDO oldObjRule = validateObjRule(objAccessRuleDO, false);
        em.detach(oldObjRule);
        ObjAccessRuleDO resObjAccessRuleDO = objAccessRuleDao.updateRule(objAccessRuleDO);
        systemLogService.onCUDwithClassName(environmentBuilder.buildEnvironment(), LogType.OBJ_ACCESSRULE_UPDATE, System.currentTimeMillis()-startTime, resObjAccessRuleDO.getClassName(), oldObjRule, resObjAccessRuleDO);
        return resObjAccessRuleDO;
    }

    @Transactional
    public boolean deleteObjRuleById(String ruleId) {
        long startTime = System.currentTimeMillis();

        // The rule is read before deletion so the log can record it. When the id is unknown,
        // objRule is null and the logged class name is null too.
        ObjAccessRuleDO objRule = getObjRuleById(ruleId);
        boolean res = objAccessRuleDao.deleteRuleById(objRule);
        systemLogService.onCUDwithClassName(environmentBuilder.buildEnvironment(), LogType.OBJ_ACCESSRULE_DELETE, System.currentTimeMillis()-startTime, objRule == null ? null : objRule.getClassName(), objRule, null);
        return res;
    }

    /**
     * 新建属性授权规则
     *
     * @param attrAccessRuleDO
     * @param useOwnOid
     * @return
     */
    @Transactional
    public AttrAccessRuleDO createAttrRule(AttrAccessRuleDO attrAccessRuleDO, boolean useOwnOid) {
        long startTime = System.currentTimeMillis();

        if (!useOwnOid) {
            attrAccessRuleDO.setId(UUIDGenerator.getUUID());
        }
        // On create the name must not be used by another rule; with a fresh UUID, any existing
        // rule of the same name conflicts.
        validateAttrRule(attrAccessRuleDO, true);
        AttrAccessRuleDO res =  attrAccessRuleDao.createRule(attrAccessRuleDO, useOwnOid);
        systemLogService.onCUD(environmentBuilder.buildEnvironment(), LogType.ATTR_ACCESSRULE_CREATE, System.currentTimeMillis()-startTime,null, null, res);
        return res;
    }

    public AttrAccessRuleDO getAttrRuleById(String ruleOid) {
        return attrAccessRuleDao.getRuleById(ruleOid);
    }

    public AttrAccessRuleDO getAttrRuleByName(String name) {
        return attrAccessRuleDao.getRuleByName(name);
    }

    public List<AttrAccessRuleDO> getAllAttrRules() {
        return attrAccessRuleDao.getAllRules();
    }

    @Transactional
    public AttrAccessRuleDO updateAttrRule(AttrAccessRuleDO attrAccessRuleDO) {
        long startTime = System.currentTimeMillis();

        // Validation may already have renamed references in object rules; as in updateObjRule, the
        // old rule is detached so the log keeps its pre-update values.
        AttrAccessRuleDO oldAttrRule = validateAttrRule(attrAccessRuleDO, false);
        em.detach(oldAttrRule);
        AttrAccessRuleDO resAttrAccessRuleDO = attrAccessRuleDao.updateRule(attrAccessRuleDO);
        systemLogService.onCUD(environmentBuilder.buildEnvironment(), LogType.ATTR_ACCESSRULE_UPDATE, System.currentTimeMillis()-startTime,null, oldAttrRule,resAttrAccessRuleDO);
        return resAttrAccessRuleDO;
    }

    @Transactional
    public boolean deleteAttrRuleById(String ruleId, boolean cascade) {
        long startTime = System.currentTimeMillis();
        AttrAccessRuleDO attrAccessRuleDO = getAttrRuleById(ruleId);

        // The cascade flag goes straight to the DAO; the rule is fetched first so it can be
        // logged.
        boolean res = attrAccessRuleDao.deleteRuleById(attrAccessRuleDO, cascade);
        systemLogService.onCUD(environmentBuilder.buildEnvironment(), LogType.ATTR_ACCESSRULE_DELETE, System.currentTimeMillis()-startTime,null, attrAccessRuleDO, null);
        return res;
    }

    /**
     * 对对象授权规则的合法性进行检查
     *
     * @param objAccessRuleDO
     * @param isCreate        创建或更新（true—创建，false—更新）
     */
    private ObjAccessRuleDO validateObjRule(ObjAccessRuleDO objAccessRuleDO, boolean isCreate) {
        // Checks run in a fixed order and the first failure throws. The rule must exist (update
        // only), and the class must exist and be an item, relation or external item class. The
        // attribute must belong to that class, the role must sit inside the role group, the
        // condition must be non-blank, and ruleName must name an existing attribute rule. Returns
        // the stored rule on update and null on create.
        ObjAccessRuleDO oldObjRule = null;
        String className = objAccessRuleDO.getClassName();
        String attrName = objAccessRuleDO.getAttrName();
        String roleOid = objAccessRuleDO.getRoleOid();
        String condition = objAccessRuleDO.getCondition();
        String ruleName = objAccessRuleDO.getRuleName();
        MetaClassBO metaClassBO = metaModelService.getMetaClassByName(className);

        if (!isCreate) {
            oldObjRule = getObjRuleById(objAccessRuleDO.getId());
        }

        if (!isCreate) {
            if (getObjRuleById(objAccessRuleDO.getId()) == null) {
                throw new PlatformException(String.format("不存在id为%s的对象授权规则", objAccessRuleDO.getId()));
            }
        }
        if (metaClassBO == null) {
            throw new PlatformException(String.format("不存在名为%s的类", className));
        } else {
            if (!(metaClassBO.getClassCategory().equals(ClassCategory.ItemClass)
                    || metaClassBO.getClassCategory().equals(ClassCategory.RelationClass)
                    || metaClassBO.getClassCategory().equals(ClassCategory.ExternalItemClass))) {
                throw new PlatformException(String.format("类%s不是实体类或关联类或外部实体类", className));
            }
        }

        // Attribute names are compared exactly against the class's full attribute list, so
        // differences in case or whitespace fail.
        if (!(metaClassBO.getAttributes().stream().map(MetaAttributeBO::getAttributeName).collect(Collectors.toList()).contains(attrName))) {
            throw new PlatformException(String.format("类%s没有%s属性", className, attrName));
        }

        // The role must have the role group among its recursive parents. The admin user oid is
        // exempt, and the check is skipped when no role group exists.
        List<Group> groups = orgService.getRecursiveParents(roleOid);
        Group roleGroup = orgService.getRoleGroup();
        if (!Environment.ADMIN_ENV.getUserOid().equals(roleOid)) {
            if (roleGroup != null && !groups.stream().map(Root::getOid).collect(Collectors.toList()).contains(roleGroup.getOid())) {
                throw new PlatformException(String.format("oid为%s的用户(组)不属于角色组", roleOid));
            }
        }

        if (condition == null || condition.trim().isEmpty()) {
            throw new PlatformException("对象授权规则条件不能为空");
        } else {
            // ruleName links the object rule to an attribute rule by name, which is why
            // validateAttrRule rewrites these references on rename.
            if (getAttrRuleByName(ruleName) == null) {
                throw new PlatformException(String.format("不存在名为%s的属性授权规则", ruleName));
            }
        }
        return oldObjRule;
    }

    /**
     * 对属性授权规则的合法性进行检查
     *
     * @param attrAccessRuleDO
     * @param isCreate
     * @return
     */
    private AttrAccessRuleDO validateAttrRule(AttrAccessRuleDO attrAccessRuleDO, boolean isCreate) {
        String name = attrAccessRuleDO.getName();
        String content = attrAccessRuleDO.getContent();
        AttrAccessRuleDO oldAttrRule;

        // On update the old rule is loaded by id and must exist; on create the by-name lookup
        // result is what gets returned.
        if (!isCreate) {
            oldAttrRule = getAttrRuleById(attrAccessRuleDO.getId());
        } else {
            oldAttrRule = getAttrRuleByName(name);
        }

        if (!isCreate) {
            if (oldAttrRule == null) {
                throw new PlatformException(String.format("不存在id为%s的属性授权规则", attrAccessRuleDO.getId()));
            }
        }

        if (name == null || name.trim().isEmpty()) {
            throw new PlatformException("属性授权规则名称不能为空");
        } else {
            AttrAccessRuleDO sameNameRule = getAttrRuleByName(name);
            // A same-name rule conflicts only when its id differs, so an update that keeps its own
            // name passes. Renaming rule A to the name of rule B throws the duplicate error.
            if ((sameNameRule != null && !(sameNameRule.getId().equals(attrAccessRuleDO.getId())))) {
                PlatformException e = new PlatformException(String.format("已存在名称为%s的属性授权规则", name));
                PlatformException.throwDupNameError(e);
            }

            // 更新生效中的规则名称
            if (!isCreate && !(oldAttrRule.getName().equals(name))) {
                for (ObjAccessRuleDO objAccessRuleDO : getAllObjRules()) {
                    if (objAccessRuleDO.getRuleName().equals(oldAttrRule.getName())) {
                        objAccessRuleDO.setRuleName(name);
                        objAccessRuleDao.updateRule(objAccessRuleDO);
                    }
                }
            }
        }

        // Content is the rule's SQL and must not be blank; this is the last check.
        if (content == null || content.trim().isEmpty()) {
            throw new PlatformException("属性授权规则SQL语句不能为空");
        }

        return oldAttrRule;
    }

}
