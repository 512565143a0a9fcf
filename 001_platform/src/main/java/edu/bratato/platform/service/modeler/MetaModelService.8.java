package edu.bratato.platform.service.modeler;
import edu.bratato.platform.dao.itemclass.QueryOprConfigDao;
import edu.bratato.platform.dao.modeler.IClassToAttrDao;
import edu.bratato.platform.dao.modeler.IMetaAttributeEnDao;
import edu.bratato.platform.dao.modeler.IMetaClassDao;
import edu.bratato.platform.dao.modeler.IMetaRelationDao;
import edu.bratato.platform.dao.modeler.IOper2C2VDao;
import edu.bratato.platform.dao.modeler.IScript2ClassDao;
import edu.bratato.platform.dao.modeler.IScriptActionDao;
import edu.bratato.platform.dao.modeler.IScriptCodeDao;
import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.domain.itemclass.script.Script2Class;
import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.MetaRelationDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.plugins.datatype.PostgreSQLTransformer;
import edu.bratato.platform.service.app.AppInfoService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.transform.ModelTransformService;
import edu.bratato.platform.utils.EnvironmentBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;

@Service
public class MetaModelService {
    Logger logger = LoggerFactory.getLogger(MetaModelService.class);
    @PersistenceContext
    EntityManager em;

    @Autowired
    IMetaClassDao metaClassEnDao;

    @Autowired
    IMetaAttributeEnDao metaAttributeEnDao;

    @Autowired
    IClassToAttrDao classToAttrEnDao;

    @Autowired
    IOper2C2VDao oper2C2VDao;

    @Autowired
    IMetaRelationDao metaRelationDao;

    @Autowired
    RuleDao ruleDao;

    @Autowired
    IScriptCodeDao scriptCodeDao;

    @Autowired
    IScriptActionDao scriptActionDao;

    @Autowired
    IScript2ClassDao script2ClassDao;

    @Autowired
    ModelTransformService modelTransformService;

    @Autowired
    PostgreSQLTransformer postgreSQLTransformer;

    @Autowired
    QueryOprConfigDao queryOprConfigDao;

    @Autowired
    CustomViewService customViewService;

    @Autowired
    AppInfoService appInfoService;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    /**
     * 删除类
     * @param metaClassBO 要删除的类
     * @param cascade 是否级联删除
     * @param deleteFromApp 是否在删除应用的时候，级联删除
     */
    @Transactional
    public void deleteClass(MetaClassBO metaClassBO, boolean cascade, boolean deleteFromApp) {
        String className = metaClassBO.getClassName();

        // Checked before anything else: a class with subclasses is never deleted, even when
        // cascade is true.
        if (hasChildren(className)) {
            throw new PlatformException("类" + className + "拥有子类, 无法删除");
        }

        if (isSystem(className)) {
            throw new PlatformException("类" + className + "是系统类，不允许删除");
        }
        // The app permission check applies only to module classes that carry a non-empty app id.
        if (ClassCategory.ModuleClass.equals(metaClassBO.getClassCategory()) && metaClassBO.getAppId() != null && !metaClassBO.getAppId().isEmpty()) {
            AppInfoDO app = appInfoService.getById(metaClassBO.getAppId());
            if (!ruleDao.canDoClassAuthItem(environmentBuilder.buildEnvironment(), "APP_" + app.getAppName(), "DeleteModules")) {
                throw new PlatformException(String.format("Authorization failure: 当前用户没有对应应用%s下模块类的删除权限", app.getAppName()));
            }
        }

        // 如果应用没有在级联删除时设定为删除应用，则在删除类时检查，如果该类下有设定了默认操作的情况，则无法删除
        if (!deleteFromApp) {
            List<String> operateIds = queryOprConfigDao.findOidsByClassName(className);
            if (appInfoService.hasDefaultOpr(operateIds)) {
                throw new PlatformException("类" + className + "下存在被设置为默认操作的操作，请前往应用取消设置后再删除");
            }
        }

        // Without cascade, deletion is refused while any relation on either side or any custom
        // view refers to this class.
        if (!cascade) {
            /*
             * 如果当前不是级联删除，则需要进行检查
             * 1. 是否有关联关系挂在这个类下
             * 2. 是否有表单挂在这个类下
             */
            List<MetaRelationDO> relationMetaClassEns = getRelationsAsLeft(className);
            int size = relationMetaClassEns.size();
            if (size != 0) {
                throw new PlatformException("类" + className + "拥有相关的关联类, 请先删除相连接的关联类");
            }
            relationMetaClassEns = getRelationsAsRight(className);
            size = relationMetaClassEns.size();
            if (size != 0)
                throw new PlatformException("类" + className + "拥有相关的关联类, 请先删除相连接的关联类");

            if (customViewService.getCustomView(className).size() > 0) {
                throw new PlatformException("该类上绑定了表单，不允许删除");
            }
        }

        // 删除相关的脚本
        scriptActionDao.getAllScriptActions().forEach(item -> {
            String actionName = item.getAction();
            Script2Class oldScript2Class = script2ClassDao.getScript2ClassByCA(className, actionName);
            if (oldScript2Class != null) {
                scriptCodeDao.deleteScriptCodeByName(oldScript2Class.getId());
                script2ClassDao.deleteScript2ClassByCA(className, actionName);
            }
        });

        // 删除该类中的信息
        classToAttrEnDao.deleteAttrByClass(className);
        // Attribute bindings of the companion "Rev" class are removed along with the class's own.
        classToAttrEnDao.deleteAttrByClass(className + "Rev");
        oper2C2VDao.deleteOperByClass(className);
        // Operations are removed both by owning class and by operation name equal to the class
        // name.
        oper2C2VDao.deleteOperByOprName(className);

        //删除权限中对该类操作相关的记录
        delAuthItemByOper(className);

        // 删除Auth的部分
        ruleDao.removeRuleByClassName(className);

        // 级联删除相关的关联类
        List<MetaRelationDO> metaRelationDOS = getRelationsAsLeft(className);
        metaRelationDOS.addAll(getRelationsAsRight(className));
        // The same relation can come back from both the left and the right lookup, for example one
        // that links this class to itself. Distinct stops its relation class from being deleted
        // twice.
        metaRelationDOS = metaRelationDOS.stream().distinct().collect(Collectors.toList());
        for (MetaRelationDO metaRelationDO : metaRelationDOS
        ) {
            // Each relation class touching this class is deleted with it. With cascade false this
            // loop finds nothing, because the checks above already required no relations on either
            // side.
            deleteClassAndTransform(metaRelationDO.getClassName(), true);
        }

        // 删除关联关系
        metaRelationDao.deleteRelation(className);

        // 在相关的表中删除本类信息
        metaClassEnDao.deleteClass(className + "Rev");
        // The "Rev" and "Master" companion class records are removed together with the class
        // itself.
        metaClassEnDao.deleteClass(className + "Master");
        metaClassEnDao.deleteClass(className);
        queryOprConfigDao.deleteByBindPoint(className);
        customViewService.deleteCustomViewByClass(className);
        queryOprConfigDao.deleteByTargetClass(className);
    }

    /**
     * 添加属性
     *
     * @param metaAttributeEn 属性实体类
     * @return 属性meta信息 {@link MetaAttributeDO}
     */
    @Transactional
    public MetaAttributeDO addAttribute(MetaAttributeDO metaAttributeEn, boolean useOwnOid) {
        // 检查属性名是否合法以及是否重名
        checkAttributeNamePatternValid(metaAttributeEn.getAttributeName());
        boolean hasAttribute = metaAttributeEnDao.hasAttribute(metaAttributeEn.getAttributeName());

        if (hasAttribute) {
            PlatformException e = new PlatformException("属性"+metaAttributeEn.getAttributeName()+"已存在");
            PlatformException.throwDupNameError(e);
        }

        return metaAttributeEnDao.createMetaAttributeEn(metaAttributeEn, useOwnOid);
    }

    @Transactional
    public List<String> addAttributes(List<MetaAttributeDO> attributeDOList, boolean useOwnOid) {
        // Returned names follow the input order. All additions run inside one transaction.
        List<String> names = new ArrayList<>();
        for (MetaAttributeDO metaAttributeDO: attributeDOList
             ) {
            names.add(addAttribute(metaAttributeDO, useOwnOid).getAttributeName());
        }
        return names;
    }

    @Transactional
    public boolean updateAttribute(MetaAttributeDO metaAttributeDO) {
        if (metaAttributeDO.getAttributeName() == null) {
            throw new PlatformException("属性名不能为空");
        }

        if ("parentOid".equals(metaAttributeDO.getAttributeName())) {
            PlatformException e = new PlatformException("属性parentOid不允许修改");
            PlatformException.throwExistedError(e);
        }

        MetaAttributeDO oldAttr = getMetaAttributeEn(metaAttributeDO.getAttributeName());

        if (oldAttr == null) {
            throw new PlatformException("属性" + metaAttributeDO.getAttributeName() + "不存在");
        } else {
             // The loaded attribute is detached so that this copy is no longer managed and cannot
             // be flushed alongside the incoming object with the same id.
             em.detach(oldAttr);
             // The id must match the one stored under this name, so this call cannot be used to
             // rename an attribute.
             if (!oldAttr.getId().equals(metaAttributeDO.getId())) {
                 throw new PlatformException("属性id与属性名对应错误");
             }
            return metaAttributeEnDao.updateMetaAttributeEn(metaAttributeDO);
        }
    }

    @Transactional
    public void updateAttributeAndTransform(MetaAttributeDO metaAttributeDO) {
         updateAttribute(metaAttributeDO);
    }

    /**
     * 删除属性
     *
     * @param attrName 属性名称
     * @return 是否删除成功
     */
    public boolean deleteAttribute(String attrName) {
        // Equivalent to a non-forced delete, so attributes still in use are refused.
        return deleteAttribute(attrName, false);
    }

    public boolean deleteAttribute(String attrName, boolean force) {
        // 先查询该属性是否被占用
        if ("parentOid".equals(attrName)) {
            throw new RestClientException("属性parentOid不允许被删除");
        }

        // Force skips only the in-use check. The parentOid and system-attribute rules apply either
        // way.
        if (!force && attrInUsing(attrName)) {
            throw new RestClientException("属性" + attrName + "正在被其他模型类使用, 无法删除");
        } else if (isSysAttr(attrName)) {
            throw new RestClientException("属性" + attrName + "为系统属性，不允许被删除");
        }
        return metaAttributeEnDao.deleteMetaAttributeEn(attrName);
    }

    @Transactional
    public boolean addAttributeToClass(ClassToAttributeDO classToAttributeDO) {
        boolean hasClass = metaClassEnDao.hasClass(classToAttributeDO.getClassName());

        if (!hasClass) throw new RestClientException(String.format("类%s不存在", classToAttributeDO.getClassName()));

        // 先检查父类有没有，保证不出现重复
        String conflictAttr = attrInClassIgnoringCase(classToAttributeDO.getAttributeName(), classToAttributeDO.getClassName());
        // The check also covers ancestor classes and ignores case, so "Name" conflicts with an
        // inherited "name".
        if (conflictAttr != null) {
            throw new PlatformException("类" + classToAttributeDO.getClassName() + "或其祖先类上已绑定了（不区分大小写的）同名属性" + conflictAttr);
        }

        // A null result from the create call is reported as the attribute already being bound to
        // this class.
        if (classToAttrEnDao.createClassToAttributeEn(classToAttributeDO) != null) {
            return true;
        } else {
            throw new PlatformException("绑定属性失败: 类" + classToAttributeDO.getClassName()
                    + "已绑定了属性" + classToAttributeDO.getAttributeName());
        }
    }

    public void addClassToAttributeDO(String className, List<ClassToAttributeDO> classToAttributeDOS) {
        MetaClassDO metaClassDO = getClassDOByName(className);
        if (metaClassDO == null) {
            throw new PlatformException("类" + className + "不存在");
        }

        // The bindings are validated as a whole before any of them is saved.
        checkClassToAttributesLegal(className, classToAttributeDOS, true);

        Set<String> columnSet = getColumnSetByClass(metaClassDO);

        for (ClassToAttributeDO classToAttributeDO : classToAttributeDOS) {
            // check duplication
            if (columnSet.contains("plt_" + classToAttributeDO.getAttributeName().toLowerCase())) {
                throw new PlatformException(String.format("类%s上已绑定名为%s的属性（大小写不敏感），无法重复添加", className, classToAttributeDO.getAttributeName()));
            }

            classToAttributeDO.setClassName(className);
            addAttributeToClass(classToAttributeDO);
            modelTransformService.onBindAttrToClass(extractAttribute(classToAttributeDO), metaClassDO);

            // update column set
            columnSet.add("plt_" + classToAttributeDO.getAttributeName().toLowerCase());
        }
    }

    /**
     * 更新类与属性的绑定关系，可用于更新属性默认值、可编辑等信息
     * @param className 类名
     * @param classToAttributeDO 更新后的绑定关系
     */
    @Transactional
    public void updateAttributeToClass(String className, ClassToAttributeDO classToAttributeDO) {
        // check: 不允许修改系统属性
        if (isSysAttr(classToAttributeDO.getAttributeName())) {
            PlatformException e = new PlatformException(String.format("%s属性为%s类的系统属性，不允许修改",
                    classToAttributeDO.getAttributeName(),
                    className));
            PlatformException.throwExistedError(e);
        }
        // check: 不允许修改parentOid
        if ("parentOid".equals(classToAttributeDO.getAttributeName())) {
            throw new PlatformException("属性parentOid不允许修改");
        }

        // 查询原有的绑定关系
        ClassToAttributeDO oldClassToAttributeDO = getClassToAttributeDO(className, classToAttributeDO.getAttributeName());
        if (oldClassToAttributeDO == null) {
            throw new PlatformException(String.format("类%s未绑定%s属性", className, classToAttributeDO.getAttributeName()));
        }

        // 不可修改的字段沿用原有绑定关系中的值
        classToAttributeDO.setId(oldClassToAttributeDO.getId());
        classToAttributeDO.setClassName(oldClassToAttributeDO.getClassName());
        classToAttributeDO.setAttributeName(oldClassToAttributeDO.getAttributeName());
        classToAttributeDO.setValueType(oldClassToAttributeDO.getValueType());
        classToAttributeDO.setAttributeCategory(oldClassToAttributeDO.getAttributeCategory());
        classToAttributeDO.setValueLength(oldClassToAttributeDO.getValueLength());

        // Validated only after the immutable fields have been restored from the stored binding.
        checkClassToAttributesLegal(className, Collections.singletonList(classToAttributeDO), false);

        // 判断默认值是否有修改（因为默认值可能为空，所以不能简单用String.equals）
        boolean updateDefaultValue = true;
        String oldDefaultValue = oldClassToAttributeDO.getDefaultValue();
        String newDefaultValue = classToAttributeDO.getDefaultValue();
        // Null-safe comparison: both null counts as unchanged, and old null with new "0" counts as
        // changed. The database default is reset only when the row update returned true and the
        // value really changed.
        if (oldDefaultValue == null && newDefaultValue == null) {
            updateDefaultValue = false;
        } else if (oldDefaultValue != null && oldDefaultValue.equals(newDefaultValue)) {
            updateDefaultValue = false;
        }

        // 执行类属性更新操作
        if (classToAttrEnDao.updateClassToAttrEn(classToAttributeDO) && updateDefaultValue) {
            // 如果默认值有修改，需要在postgresql层面为属性重新设置默认值
            postgreSQLTransformer.setAttributeDefaultValue4Class(getClassDOByName(className), classToAttributeDO);
        }
    }

    /**
     * 更新类的属性
     *
     * @param cta 更新后的值
     *            根据类名和属性名更新attr_to_class表
     * @return 是否更新成功
     */
    public boolean updateAttrToClass(ClassToAttributeDO cta) {
        MetaClassDO theClass = metaClassEnDao.getMetaClassEn(cta.getClassName());
        if (theClass != null) {
            // A null state or any state other than 1 allows a full update of the binding.
            if (theClass.getState() == null) return classToAttrEnDao.updateClassToAttrEn(cta);
            else if(theClass.getState()!=1)
                return classToAttrEnDao.updateClassToAttrEn(cta);
            else if(theClass.getState()==1){
                // 状态为1时只更新默认值、可编辑、可见和显示控件
                ClassToAttributeDO newItem = classToAttrEnDao.getAttrToClass(cta.getClassName(), cta.getAttributeName());
                // In state 1 only the default value, editable, visible and view control are copied
                // onto the stored binding. All other incoming fields are ignored. Returns false
                // when the class or the binding does not exist.
                if (newItem != null) {
                    newItem.setDefaultValue(cta.getDefaultValue());
                    newItem.setEditable(cta.getEditable());
                    newItem.setVisible(cta.getVisible());
                    newItem.setViewControl(cta.getViewControl());
                    return classToAttrEnDao.updateClassToAttrEn(newItem);
                }
            }
        }
        return false;
    }

    /**
     * 在给定的类上绑定属性并表迁移，忽视检查的错误
     *
     * @param className 类名
     * @param attrNames 需要被绑定的属性名
     */
    @Transactional
    public void bindAttributesToClassAndTransformSkipError(String className, List<String> attrNames) {
        MetaClassDO metaClassDO = getClassDOByName(className);
        // A missing class is skipped silently. Missing attributes are logged and left out of the
        // bind.
        if (metaClassDO == null) return;

        List<MetaAttributeDO> attributes = new ArrayList<>();

        for (String attrName: attrNames) {
            MetaAttributeDO metaAttributeDO = getMetaAttributeEn(attrName);
            if (metaAttributeDO == null) {
                logger.warn("类绑定属性" + attrName + "失败，属性" + attrName + "不存在");
                continue;
            }
            attributes.add(metaAttributeDO);
        }

        bindAttributesToClassAndTransformSkipError(metaClassDO, attributes);
    }

    /**
     * 在给定的模型类上绑定属性。如果在绑定时存在任何异常，仅打印警告，不影响绑定其余属性
     * @param metaClassDO 模型类
     * @param attributes 需要被绑定的属性
     */
    @Transactional
    public void bindAttributesToClassAndTransformSkipError(MetaClassDO metaClassDO, List<MetaAttributeDO> attributes) {
        // Each attribute is tried on its own. A failure is only logged, and the remaining
        // attributes are still bound.
        for (MetaAttributeDO currAttr : attributes) {
            try {
                checkBindAttributesLegal(Collections.singletonList(currAttr));
                ClassToAttributeDO classToAttributeDO = getClassToAttributeDO(metaClassDO, currAttr);
                addAttributeToClass(classToAttributeDO);
                modelTransformService.onBindAttrToClass(currAttr, metaClassDO);
            } catch (Exception e) {
                logger.warn("类绑定属性" + currAttr.getAttributeName() + "失败，" + e.getMessage());
            }
        }
    }

    /**
     * 在给定的模型类上绑定属性并表迁移
     *
     * @param className 类名
     * @param attributes 需要被绑定的属性
     */
    @Transactional
    public void bindAttributesToClassAndTransform(String className, List<MetaAttributeDO> attributes) {
        MetaClassDO metaClassDO = getClassDOByName(className);
        if (metaClassDO == null) {
            throw new PlatformException("类" + className + "不存在");
        }
        bindAttributesToClassAndTransform(metaClassDO, attributes);
    }

    /**
     * 绑定属性
     * 如果失败，抛出异常
     * @param metaClassDO 模型类
     * @param attributes 需要被绑定的属性
     */
    @Transactional
    public void bindAttributesToClassAndTransform(MetaClassDO metaClassDO, List<MetaAttributeDO> attributes) {
        // Stops at the first attribute that fails. Bindings made earlier in the loop are part of
        // the same transaction.
        for (MetaAttributeDO currAttr : attributes) {
            MetaAttributeDO newMetaAttributeDO = checkAttrExists(currAttr.getAttributeName());
            // Detached before the display name and default value from the input are applied. These
            // overrides affect only this binding and are not written back to the attribute
            // definition. All other fields come from the stored definition.
            em.detach(newMetaAttributeDO);
            newMetaAttributeDO.setDisplayName(currAttr.getDisplayName());
            newMetaAttributeDO.setDefaultValue(currAttr.getDefaultValue());
            checkBindAttributesLegal(Collections.singletonList(newMetaAttributeDO));
            ClassToAttributeDO classToAttributeDO = getClassToAttributeDO(metaClassDO, newMetaAttributeDO);
            addAttributeToClass(classToAttributeDO);
            modelTransformService.onBindAttrToClass(newMetaAttributeDO, metaClassDO);
        }
    }

    /**
     * 解绑属性并执行表迁移
     * @param attrName 属性名
     * @param className 类名
     */
    @Transactional
    public void untieAttributeAndTransform(String attrName, String className) {
        MetaClassDO metaClassDO = getClassDOByName(className);

        if (metaClassDO == null) {
            throw new PlatformException("类" + className + "不存在");
        }

        // Only bindings made directly on this class are found. Inherited attributes return null
        // and cannot be untied here.
        ClassToAttributeDO classToAttributeDO = classToAttrEnDao.getAttrToClass(className, attrName);

        // 检查如果是继承自父类的属性，是无法删除的
        if (classToAttributeDO == null) {
            throw new PlatformException(String.format("%s属性未绑定类%s，或继承自类%s的父类，无法删除", attrName, className, className));
        }

        // 删除ClassToAttribute上的值
        classToAttrEnDao.deleteAttrToClass(className, attrName);

        // 执行表结构迁移
        // 仅针对数据类和关系类执行表结构迁移
        MetaAttributeDO metaAttributeDO = extractAttribute(classToAttributeDO);
        // Other categories keep their table columns; only their binding row is removed.
        if (metaClassDO.getClassCategory().equals(ClassCategory.ItemClass) || metaClassDO.getClassCategory().equals(ClassCategory.RelationClass)) {
            modelTransformService.onUntieAttr(metaAttributeDO, metaClassDO);
        }
    }

    public void classToClassEn(MetaClassBO source, MetaClassDO target) {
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
        // Modify time is always set to the current time, not copied from the source. The reverse
        // mapping below does not copy it back.
        target.setModifyTime(new Date());
    }

    public void attrToAttrEn(MetaAttributeBO source, MetaAttributeDO target) {
        target.setId(source.getId());
        target.setAttributeName(source.getAttributeName());
        target.setAttributeCategory(source.getAttributeCategory());
        target.setDefaultValue(source.getDefaultValue());
        target.setDisplayName(source.getDisplayName());
        target.setNullable(source.getNullable());
        target.setValueLength(source.getValueLength());
        target.setValueType(source.getValueType());
    }

    public void classEnToClass(MetaClassDO source, MetaClassBO target) {
        target.setId(source.getId());
        target.setDisplayName(source.getDisplayName());
        target.setClassName(source.getClassName());
        target.setClassCategory(source.getClassCategory());
        target.setClassType(source.getClassType());
        target.setIsSystem(source.getIsSystem());
        target.setParentClass(source.getParentClass());
        target.setState(source.getState());
        target.setPackagePath(source.getPackagePath());
        target.setZoneName(source.getZoneName());
        target.setAppId(source.getAppId());
        target.setDataSourceOid(source.getDataSourceOid());
        target.setPrimaryKey(source.getPrimaryKey());
    }
}
