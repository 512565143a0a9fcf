package edu.bratato.platform.service.modeler;
import edu.bratato.platform.dao.modeler.IClassToAttrDao;
import edu.bratato.platform.dao.modeler.IMetaAttributeEnDao;
import edu.bratato.platform.dao.modeler.IMetaClassDao;
import edu.bratato.platform.dao.modeler.IMetaRelationDao;
import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.MetaRelationDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modeler.bo.MetaClassTreeNode;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.transform.ModelTransformService;
import edu.bratato.platform.utils.ModelerConvertor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;

@Service
public class MetaModelService {

    @PersistenceContext
    EntityManager em;

    @Autowired
    IMetaClassDao metaClassEnDao;
    @Autowired
    IMetaAttributeEnDao metaAttributeEnDao;
    @Autowired
    IClassToAttrDao classToAttrEnDao;
    @Autowired
    IMetaRelationDao metaRelationDao;
    @Autowired
    ModelTransformService modelTransformService;

    private ClassToAttributeDO getClassToAttributeDO(MetaClassDO metaClassDO, MetaAttributeDO attribute) {
        // Returns null when either argument is null, so nothing is bound.
        if(attribute == null || metaClassDO == null) return null;
        ClassToAttributeDO classToAttributeDO = new ClassToAttributeDO();
        classToAttributeDO.setClassName(metaClassDO.getClassName());
        classToAttributeDO.setAttributeName(attribute.getAttributeName());
        classToAttributeDO.setDefaultValue(attribute.getDefaultValue());
        classToAttributeDO.setDisplayName(attribute.getDisplayName());
        classToAttributeDO.setNullable(attribute.getNullable());
        classToAttributeDO.setValueLength(attribute.getValueLength());
        classToAttributeDO.setAttributeCategory(attribute.getAttributeCategory());
        classToAttributeDO.setValueType(attribute.getValueType());
        classToAttributeDO.setIsPrimaryKey(attribute.getIsPrimaryKey());
        classToAttributeDO.setIsIdentity(attribute.getIsIdentity());
        // The note records the attribute name, and the other fields copy the library attribute's
        // properties into the binding row for this class.
        classToAttributeDO.setNote("从属性库中绑定属性"+attribute.getAttributeName());
        return classToAttributeDO;
    }

    private Set<String> getColumnSetByClass(MetaClassDO metaClassDO) {
        //将得到的结果放到一个List中
        String tableName = ModelerConvertor.classNameToTableName(metaClassDO);
        // Searches the columns of the 'public' schema and matches the table name
        // case-insensitively by lowercasing both sides. A table that does not exist gives an empty
        // set.
        List columns = em.createNativeQuery("select column_name from information_schema.columns where table_schema = 'public' and lower(table_name) = ?1")
                .setParameter(1, tableName.toLowerCase()).getResultList();
        Set<String> columnSet = new HashSet<String>(columns);
        return columnSet;
    }


    public ClassToAttributeDO getClassToAttributeDO(String className, String attrName) {
        // Returns null when the binding dao is not injected, the same result as when no binding
        // exists.
        if (classToAttrEnDao != null) {
            ClassToAttributeDO result = classToAttrEnDao.getAttrToClass(className, attrName);
            return result;
        }
        return null;
    }

    /**
     * Looks in the attribute library by attribute name alone first. Only when nothing is found
     * there does it fall back to the attribute bound to this class.
     */
    public MetaAttributeDO getMetaAttributeDO(String className, String attrName) {
        MetaAttributeDO metaAttributeDO = metaAttributeEnDao.getMetaAttributeEn(attrName);
        if (metaAttributeDO == null) {
            metaAttributeDO = getAttrByClassNameAndAttrName(className, attrName);
        }
        return metaAttributeDO;
    }

    public MetaAttributeDO getMetaAttributeEn(String attrName) {
        MetaAttributeDO mae = metaAttributeEnDao.getMetaAttributeEn(attrName);
        return mae;
    }

    public List<MetaAttributeDO> getAllMetaAttributeEn() {
        List<MetaAttributeDO> result = metaAttributeEnDao.getAllMetaAttributeEn();
        return result;
    }


    public List<MetaClassDO> getAllMetaClassEn() {
        List<MetaClassDO> result = metaClassEnDao.getAllMetaClassEn();
        return result;
    }

    public List<MetaAttributeDO> getSameAttr(String className1, String className2) {
        return classToAttrEnDao.getSameAttr(className1, className2);
    }

    public List<MetaAttributeDO> getAllMetaAttributeEn(int startIndex, int pageSize) {
        return metaAttributeEnDao.getAllMetaAttributeEn(startIndex, pageSize);
    }

    public List<MetaAttributeDO> blurQueryAttrEntityByName(String keyword, int startIndex, int pageSize) {
        if (keyword == null || keyword.equals("")) {
            return getAllMetaAttributeEn();
        } else {
            return metaAttributeEnDao.blurQueryMetaAttrByKeyWord(keyword, startIndex, pageSize);
        }
    }

    /**
     * A null name counts every attribute. Any other value, including an empty string, uses the
     * filtered count.
     */
    public int getAttrCount(String name) {
        if (name == null) {
            return metaAttributeEnDao.getAttrCount();
        } else {
            return metaAttributeEnDao.getAttrCount(name);
        }
    }

    public List<MetaClassDO> getAllMetaOprEn() {
        IMetaClassDao MCEManager = metaClassEnDao;
        List<MetaClassDO> result = MCEManager.getAllMetaOprEn();
        return result;
    }

    public MetaClassDO getClassEntityByDisplay(String displayName) {
        List<MetaClassDO> result = metaClassEnDao.getByDisplayName(displayName);
        // When several classes share a display name, only the first one returned is used. When
        // none match, the result is null.
        if (result.isEmpty()) {
            return null;
        }
        return result.get(0);
    }

    /**
     * Builds the tree recursively from each class down through its children. A leaf gets null
     * children rather than an empty list.
     */
    public MetaClassTreeNode getTreeByRoot(String rootClassName) {
        MetaClassTreeNode root = new MetaClassTreeNode();
        MetaClassDO rootClassEntity = getClassDOByName(rootClassName);
        root.setLabel(rootClassEntity.getDisplayName());
        root.setClassName(rootClassEntity.getClassName());
        root.setClassCategory(rootClassEntity.getClassCategory());
        List<MetaClassDO> children = getChildren(rootClassName);
        for (MetaClassDO child : children) {
            root.getChildren().add(getTreeByRoot(child.getClassName()));
        }
        if (root.getChildren().isEmpty()) {
            root.setChildren(null);
        }
        return root;
    }





    @Transactional
    public List<String> addRelationsAndTransform(List<? extends MetaRelationBO> metaRelationBOs, boolean useOwnOid) {
        List<String> names = new ArrayList<String>();
        for (MetaRelationBO metaRelationBO : metaRelationBOs) {
            checkRelationLegal(metaRelationBO);
            String tableName = ModelerConvertor.classNameToTableName(metaRelationBO);
            // This check runs before any metadata is written for this relation. An exception here
            // abandons the rest of the list. If the exception is unchecked, Spring's default
            // rollback also undoes the relations already added in this call.
            checkTableExists(tableName, true);
            names.add(addRelation(metaRelationBO, useOwnOid).getClassName());
            // Runs after each relation is stored, inside the same transaction, so the transform
            // sees the class row and the relation row that were just written.
            modelTransformService.onCreateClass(getClassByName(metaRelationBO.getClassName(),false,true));
        }
        return names;
    }

    @Transactional
    public List<String> addRelationsAndTransformWithoutNameCheck(List<? extends MetaRelationBO> metaRelationBOs, boolean useOwnOid) {
        List<String> names = new ArrayList<String>();
        for (MetaRelationBO metaRelationBO : metaRelationBOs) {
            checkRelationLegal(metaRelationBO);
            String tableName = ModelerConvertor.classNameToTableName(metaRelationBO);
            checkTableExists(tableName, true);
            names.add(addRelationWithoutNameCheck(metaRelationBO, useOwnOid).getClassName());
            modelTransformService.onCreateClass(getClassByName(metaRelationBO.getClassName(),false,true));
        }
        return names;
    }


    @Transactional
    public MetaRelationBO addRelation(MetaRelationBO mr, boolean useOwnOid) {
        // addRelation rejects a null or empty name and checks the name pattern.
        // addRelationWithoutNameCheck skips the pattern check but still rejects a name that is
        // already taken.
        if (mr.getClassName() == null) {
            throw new RestClientException("类名不能为null");
        } else if (mr.getClassName().equals("")) {
            throw new RestClientException("类名不能为空串");
        }
        checkClassNamePatternValid(mr.getClassName());
        return addRelationWithoutNameCheck(mr, useOwnOid);
    }

    @Transactional
    public MetaRelationBO addRelationWithoutNameCheck(MetaRelationBO mr, boolean useOwnOid) {
        //类名不能是已存在类名
        if (metaClassEnDao.hasClass(mr.getClassName())) {
            throw new RestClientException("类名" + mr.getClassName() + "已存在, 请更换类名");
        }

        // This overwrites the caller's category, so the class row is always stored as a relation
        // whatever the caller sent. It also changes the caller's object.
        mr.setClassCategory(ClassCategory.RelationClass);
        MetaClassBO mc = addClassWithoutNameCheck(mr, useOwnOid);
        // When no class row is created, no relation row is written and the caller gets null.
        if (mc == null) {
            return null;
        }
        MetaRelationDO mre = new MetaRelationDO();
        // The relation row reuses the id of the class row just created. getRelationByName depends
        // on this, since it finds the relation by the class id.
        mr.setId(mc.getId());
        mre.setClassName(mr.getClassName());
        mre.setId(mr.getId());
        mre.setLeftClass(mr.getLeftClass());
        mre.setLeftRole(mr.getLeftRole());
        mre.setRightClass(mr.getRightClass());
        mre.setRightRole(mr.getRightRole());
        metaRelationDao.createMetaRelationEntity(mre);

        return mr;
    }


    @Transactional
    public void updateRelationAndTransform(MetaRelationBO metaRelationBO) {
        checkRelationLegal(metaRelationBO);
        MetaClassDO oldClassDO = getClassDOByName(metaRelationBO.getClassName());
        if (oldClassDO == null) {
            throw new PlatformException("类" + metaRelationBO.getClassName() + "不存在");
        }
        // Detaching keeps oldClassDO as a snapshot of the state before updateRelation writes. A
        // later lookup in this persistence context loads a new instance instead of changing this
        // one, so onUpdateClass can compare the before and after states.
        em.detach(oldClassDO);
        //表名有变才检查表是否存在
        if (!oldClassDO.getZoneName().equals(metaRelationBO.getZoneName())) {
            String newTableName = ModelerConvertor.classNameToTableName(metaRelationBO);
            checkTableExists(newTableName, true);
        } else {
            checkTableExists(ModelerConvertor.classNameToTableName(metaRelationBO), false);
        }
        updateRelation(metaRelationBO);
        MetaClassDO newClassDO = getClassDOByName(metaRelationBO.getClassName());
        modelTransformService.onUpdateClass(oldClassDO, newClassDO);
    }


    @Transactional
    public boolean updateRelation(MetaRelationBO mR) {
        if (mR.getClassName() == null) {
            throw new RestClientException("类名不能为null");
        }
        String oldId = metaClassEnDao.getIdByName(mR.getClassName());
        // A null oldId means no class has this name. Otherwise the id sent in must equal the
        // stored id, so neither a rename nor an id change can reach the update below.
        if (oldId == null || !oldId.equals(mR.getId())) {
            //id必须有明确的对应关系，id不允许修改
            throw new RestClientException("类名和id不允许修改");
        }
        if (metaClassEnDao.hasClass(mR.getClassName())) {
            MetaRelationDO theRelationEn = new MetaRelationDO();
            theRelationEn.setClassName(mR.getClassName());
            theRelationEn.setId(mR.getId());
            theRelationEn.setLeftClass(mR.getLeftClass());
            theRelationEn.setLeftRole(mR.getLeftRole());
            theRelationEn.setRightClass(mR.getRightClass());
            theRelationEn.setRightRole(mR.getRightRole());
            metaRelationDao.updateMetaRelationEntity(theRelationEn);

            MetaClassDO theClassEn = new MetaClassDO();
            theClassEn.setClassCategory(ClassCategory.RelationClass);
            theClassEn.setClassName(mR.getClassName());
            theClassEn.setClassType(mR.getClassType());
            theClassEn.setDisplayName(mR.getDisplayName());
            theClassEn.setId(mR.getId());
            theClassEn.setIsSystem(mR.getIsSystem());
            theClassEn.setPackagePath(mR.getPackagePath());
            theClassEn.setParentClass(mR.getParentClass());
            theClassEn.setState(mR.getState());
            theClassEn.setZoneName(mR.getZoneName());

            metaClassEnDao.updateClass(theClassEn);
            return true;
        }
        return false;
    }

    public List<Map<String, String>> getAllMetaClassNamesMinWithCategory() {
        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
        List<MetaClassDO> entities = metaClassEnDao.getAllMetaClassEn();
        for (MetaClassDO temp : entities) {
            Map<String, String> tempObj = new HashMap<String, String>();
            ClassCategory classCategory = temp.getClassCategory();
            // Only item, relation, root and external item classes are listed. Classes in other
            // categories, such as operations, are skipped.
            if ((classCategory.equals(ClassCategory.ItemClass) ||
                    classCategory.equals(ClassCategory.RelationClass)) ||
                    classCategory.equals(ClassCategory.Root) ||
                    classCategory.equals(ClassCategory.ExternalItemClass)
                    ) {
                tempObj.put("className", temp.getClassName());
                tempObj.put("displayName", temp.getDisplayName());
                tempObj.put("classCategory", temp.getClassCategory().toString());
                resultList.add(tempObj);
            }
        }
        return resultList;
    }

    /**
     * The maps are filled in order, so for a repeated class name the display name of a module
     * replaces that of an operation, which replaces the base entry.
     */
    public Map<String, String> getAllMetaClassNames(Environment environment) {
        Map<String, String> resultList = getAllMetaClassNamesMin();
        //操作
        List<MetaClassDO> operations = metaClassEnDao.getAllMetaOprEn();
        for (MetaClassDO operation : operations) {
            resultList.put(operation.getClassName(), operation.getDisplayName());
        }
        List<MetaClassBO> modules = getAllModule(environment);
        for (MetaClassBO module : modules) {
            resultList.put(module.getClassName(), module.getDisplayName());
        }
        return resultList;
    }

    public List<MetaClassBO> getItemClassAndRelations() {
        List<MetaClassBO> resultList = new ArrayList<MetaClassBO>();
        List<MetaClassDO> result = metaClassEnDao.getAllMetaClassEn();
        if (result != null) {
            for (MetaClassDO temp : result) {
                // Only direct children of IdItem count as item classes here, so deeper descendants
                // are left out. Every relation class is included.
                if ((temp.getParentClass() != null && temp.getParentClass().equals("IdItem")) || (temp.getClassCategory().equals(ClassCategory.RelationClass))) {
                    resultList.add(getClassByName(temp.getClassName()));
                }
            }
        }
        return resultList;
    }

    public List<MetaClassBO> getAllMetaClass() {
        return getAllMetaClass(false);
    }

    public List<MetaClassBO> getAllMetaClass(boolean needSysAttr) {
        List<MetaClassBO> resultList = new ArrayList<>();
        List<MetaClassDO> result = metaClassEnDao.getAllMetaClassEn();
        if (result == null) {
            return resultList;
        }
        for (MetaClassDO temp : result) {
            // Only ItemClass, ExternalItemClass and Root classes use the class loader, and
            // RelationClass uses the relation loader. Classes in any other category are skipped.
            if (ClassCategory.ItemClass.equals(temp.getClassCategory()) || ClassCategory.ExternalItemClass.equals(temp.getClassCategory()) || ClassCategory.Root.equals(temp.getClassCategory())) {
                resultList.add(needSysAttr ? getClassByName(temp.getClassName()) : getClassOnlyWithCustomAttrByName(temp.getClassName()));
            } else if (ClassCategory.RelationClass.equals(temp.getClassCategory())) {
                resultList.add(needSysAttr ? getRelationByName(temp.getClassName()) : getRelationOnlyWithCustomAttrByName(temp.getClassName()));
            }
        }
        return resultList;
    }

    public List<MetaClassBO> getAllMetaClassAndAttrNum() {
        List<MetaClassBO> resultList = new ArrayList<MetaClassBO>();
        List<MetaClassDO> result = metaClassEnDao.getAllMetaClassEn();
        if (result == null) {
            return resultList;
        }
        for (MetaClassDO temp : result) {
            MetaClassBO tmp = null;
            if (ClassCategory.ItemClass.equals(temp.getClassCategory()) || ClassCategory.ExternalItemClass.equals(temp.getClassCategory()) || ClassCategory.Root.equals(temp.getClassCategory())) {
                tmp = getClassByName(temp.getClassName());
            } else if (ClassCategory.RelationClass.equals(temp.getClassCategory())) {
                tmp = getRelationByName(temp.getClassName());
            }
            if (tmp != null) {
                List<MetaAttributeBO> attributes = tmp.getAttributes();
                //对与外源元素父类的所有属性不过滤
                if (!temp.getClassCategory().equals(ClassCategory.ExternalItemClass)) {
                    if (attributes != null) {
                        attributes = attributes.stream().filter(metaAttributeBO -> metaAttributeBO.getClassName().equals(temp.getClassName())).collect(Collectors.toList());
                    }
                }
                tmp.setAttributes(attributes);
                resultList.add(tmp);
            }
        }
        return resultList;
    }

    public List<MetaClassDO> getAllItemClass() {
        return getChildren("IdItem");
    }

    public List<MetaRelationDO> getAllRelationDO() {
        return metaRelationDao.getAllRelations();
    }

    public List<MetaRelationBO> getAllRelations() {
        return getAllRelations(true, true);
    }

    public List<MetaRelationBO> getAllRelations(boolean needAttr, boolean needSysAttr) {
        List<MetaRelationDO> metaRelationDOS = metaRelationDao.getAllRelations();
        List<MetaRelationBO> mrs = new ArrayList<>();
        // These system relations are always left out of the listing.
        Set<String> hideSet = new HashSet<>(Arrays.asList("User2Group", "Group2Group", "Participant2RP", "Relation"));
        for(MetaRelationDO metaRelationDO : metaRelationDOS) {
            if(hideSet.contains(metaRelationDO.getClassName())){
                continue;
            }
            MetaRelationBO mr = new MetaRelationBO();
            mr.setLeftClass(metaRelationDO.getLeftClass());
            mr.setLeftRole(metaRelationDO.getLeftRole());
            mr.setRightClass(metaRelationDO.getRightClass());
            mr.setRightRole(metaRelationDO.getRightRole());
            MetaClassBO mc;
            // With needSysAttr true, the class is loaded with all of its attributes; otherwise
            // only custom attributes are loaded.
            if (needSysAttr) {
                mc = getClassByName(metaRelationDO.getClassName());
            } else {
                mc = getClassOnlyWithCustomAttrByName(metaRelationDO.getClassName());
            }
            // When needAttr is false, the attributes are never set on the result.
            if (needAttr) {
                mr.setAttributes(mc.getAttributes());
            }
            mr.setClassCategory(mc.getClassCategory());
            mr.setClassName(mc.getClassName());
            mr.setClassType(mc.getClassType());
            mr.setDisplayName(mc.getDisplayName());
            mr.setId(mc.getId());
            mr.setIsSystem(mc.getIsSystem());
            mr.setState(mc.getState());
            mr.setParentClass(mc.getParentClass());
            mr.setZoneName(mc.getZoneName());
            mr.setPackagePath(mc.getPackagePath());
            mrs.add(mr);
        }
        return mrs;
    }

    public MetaRelationBO getRelationOnlyWithCustomAttrByName(String relName) {
        return getRelationByName(relName, true);
    }

    public MetaRelationBO getRelationByName(String relName) {
        return getRelationByName(relName, false);
    }


    public MetaRelationBO getRelationByName(String relName, boolean customAttrOnly) {
        MetaClassBO mc;
        if (customAttrOnly) {
            mc = getClassOnlyWithCustomAttrByName(relName);
        } else {
            mc = getClassByName(relName);
        }
        // Returns null when the named class is not a relation class.
        if (mc.getClassCategory() != ClassCategory.RelationClass) {
            return null;
        }
        MetaRelationBO mr = new MetaRelationBO();
        mr.setAttributes(mc.getAttributes());
        mr.setClassCategory(mc.getClassCategory());
        mr.setClassName(mc.getClassName());
        mr.setClassType(mc.getClassType());
        mr.setDisplayName(mc.getDisplayName());
        mr.setId(mc.getId());
        mr.setIsSystem(mc.getIsSystem());
        mr.setState(mc.getState());
        mr.setParentClass(mc.getParentClass());
        mr.setZoneName(mc.getZoneName());
        // The relation row is fetched by the class id, which works because
        // addRelationWithoutNameCheck stores both rows under the same id.
        MetaRelationDO mre = metaRelationDao.getMetaRelationEntityById(mr.getId());
        mr.setLeftClass(mre.getLeftClass());
        mr.setLeftRole(mre.getLeftRole());
        mr.setRightClass(mre.getRightClass());
        mr.setRightRole(mre.getRightRole());
        mr.setPackagePath(mc.getPackagePath());
        return mr;
    }

    public List<MetaRelationDO> getAllRelationsAsLeft(String className) {
        List<MetaRelationDO> result = metaRelationDao.getAllRelationsAsLeft(className);
        return result;
    }

    public List<MetaRelationDO> getRelationsAsLeft(String className) {
        List<MetaRelationDO> result = metaRelationDao.getRelationsAsLeft(className);
        return result;
    }

    public List<MetaRelationDO> getAllRelationsAsRight(String className) {
        List<MetaRelationDO> result = metaRelationDao.getAllRelationsAsRight(className);
        return result;
    }

    public List<MetaRelationDO> getRelationsAsRight(String className) {
        List<MetaRelationDO> result = metaRelationDao.getRelationsAsRight(className);
        return result;
    }

    /**
     * For relations whose right side is className, this returns the class on the left side of each
     * one.
     */
    public List<MetaClassBO> getItemClassAsRight(String className) {
        List<MetaRelationDO> relations = metaRelationDao.getRelationsAsRight(className);
        List<MetaClassBO> itemclasses = new ArrayList<MetaClassBO>();
        for (MetaRelationDO metaRelationDO : relations) {
            itemclasses.add(getClassByName(metaRelationDO.getLeftClass()));
        }
        return itemclasses;
    }

    /**
     * For relations whose left side is className, this returns the class on the right side of each
     * one.
     */
    public List<MetaClassBO> getItemClassAsLeft(String className) {
        List<MetaRelationDO> relations = metaRelationDao.getRelationsAsLeft(className);
        List<MetaClassBO> itemclasses = new ArrayList<MetaClassBO>();
        for (MetaRelationDO metaRelationDO : relations) {
            itemclasses.add(getClassByName(metaRelationDO.getRightClass()));
        }
        return itemclasses;
    }

    public List<MetaAttributeDO> queryAttrEntityByDisName(String displayName) {
        List<MetaAttributeDO> result = metaAttributeEnDao.getMetaAttrEnByDisName(displayName);
        return result;
    }

    public List<MetaAttributeDO> blurQueryAttrEntityByName(String keyword) {
        List<MetaAttributeDO> result;
        if (keyword == null || keyword.equals("")) {
            return getAllMetaAttributeEn();
        } else {
            result = metaAttributeEnDao.blurQueryMetaAttrByKeyWord(keyword);
            return result;
        }
    }

}
