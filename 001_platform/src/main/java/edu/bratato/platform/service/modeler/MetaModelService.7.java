package edu.bratato.platform.service.modeler;
import edu.bratato.platform.dao.modeler.IAuthorityItemDao;
import edu.bratato.platform.dao.modeler.IClassToAttrDao;
import edu.bratato.platform.dao.modeler.IDataSourceDao;
import edu.bratato.platform.dao.modeler.IMetaAttributeEnDao;
import edu.bratato.platform.dao.modeler.IMetaClassDao;
import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.domain.modeler.AuthorityItemDO;
import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.domain.modeler.DataSourceColumnsDO;
import edu.bratato.platform.domain.modeler.DataSourceDO;
import edu.bratato.platform.domain.modeler.DataSourceTablesDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.app.AppInfoService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.transform.ModelTransformService;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.ModelerConvertor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;

@Service
public class MetaModelService {

	@PersistenceContext
    EntityManager em;
	
    @Autowired
    IDataSourceDao dataSourceDao;
    
    @Autowired
    IMetaClassDao metaClassEnDao;

    @Autowired
    IMetaAttributeEnDao metaAttributeEnDao;

    @Autowired
    IClassToAttrDao classToAttrEnDao;

    @Autowired
    IAuthorityItemDao authorityItemDao;
    
    @Autowired
    RuleDao ruleDao;

    @Autowired
    ModelTransformService modelTransformService;

    @Autowired
    AppInfoService appInfoService;
    
    @Autowired
    DataIntegrateService dataIntegrateService;
    
    @Autowired
    EnvironmentBuilder environmentBuilder;
    
    public List<DataSourceDO> getAllSchemaNDataSources() {
        return getAllSchemaNDataSources(true);
    }

    public List<DataSourceDO> getAllSchemaNDataSources(boolean withPassword) {
        List<DataSourceDO> res = dataSourceDao.getAllSchemaNDataSources();
        // With withPassword false, every returned data source is detached, so later changes to
        // these objects are not tracked.
        if (!withPassword)
            for (DataSourceDO each : res) {
                // Detached first so that nulling the password changes only the returned copy and
                // is never flushed back to the stored data source.
                em.detach(each);
                each.setPassword(null);
            }
        return res;
    }

    public Map<String, List<DataSourceDO>> getDataSourcesGroupByServerIP() {
    	List<DataSourceDO> dataSourcesList = getAllSchemaNDataSources(false);
    	Map<String, List<DataSourceDO>> dataSourcesMapByServerIP = new HashMap<>();
    	// A null or empty list gives an empty map. A data source whose server IP is null makes
    	// groupingBy throw, because it rejects null keys.
    	if(dataSourcesList != null && dataSourcesList.size() != 0) {
    		// 使用 stream() 对数据 ip 分类		
    		dataSourcesMapByServerIP = dataSourcesList.stream().collect(Collectors.groupingBy(d -> d.getServerIp()));
    	}
    	
    	return dataSourcesMapByServerIP;
    }

    @Transactional
    public List<DataSourceTablesDO> getDataSourceAllTablesByOid(String oid) {
        DataSourceDO datasource = getSchemaNDataSourceByOid(oid);
        getDataSourceConnectionStateByDataSource(datasource);
        try {
            // The update refreshes plt_default_detect_tables, and the select below reads that
            // table, so the two must run in this order within one transaction.
            em.createNativeQuery(getUpdateDataSourceAllTablesSql(datasource)).executeUpdate();
            List<DataSourceTablesDO> resultList = em
                    .createNativeQuery(
                            "select " + getTablesConcat() + " from plt_default_detect_tables;",
                            DataSourceTablesDO.class)
                    .getResultList();
            return resultList;
        } catch (Exception ignored) {
            throw new PlatformException(String.format("请安装数据连接适配器后探测"));
        }

    }

    @Transactional
    public List<DataSourceColumnsDO> getDataSourceAllColumnsByOid(String oid, String schemaName, String tableName) {
        DataSourceDO datasource = getSchemaNDataSourceByOid(oid);
        getDataSourceConnectionStateByDataSource(datasource);
        em.createNativeQuery(getUpdateDataSourceAllColumnsSql(datasource)).executeUpdate();
        String sql = "select " + getColumnsConcat() + " from plt_default_detect_columns";
        // The filter applies only when both names are given. If only one is given, all detected
        // columns are returned.
        boolean filtered = tableName != null && schemaName != null;
        if (filtered) {
            // Table and schema names are bound as positional parameters rather than concatenated
            // into the SQL.
            sql = sql + " where plt_table_name = ?1 and plt_table_schema = ?2;";
        } else {
            sql = sql + ";";
        }
        Query query = em.createNativeQuery(sql, DataSourceColumnsDO.class);
        if (filtered) {
            // 表名与模式名作为参数绑定
            query.setParameter(1, tableName);
            query.setParameter(2, schemaName);
        }
        List<DataSourceColumnsDO> resultList = query.getResultList();
        return resultList;
    }

    /* 根据指定数据源的数据粒度信息（模式、表名），在本地创建其外部数据表，返回 MetaClassDO 信息 */
    @Transactional
    public MetaClassDO checkAndCreateForeignTable(String dataSourceOid, String schemaName, String tableName) {    	
    	// 获得指定数据源的数据粒度信息
    	DataSourceDO dataSource = getSchemaNDataSourceByOid(dataSourceOid);
    	MetaClassDO metaClassDO = new MetaClassDO();
    	if(dataSourceDao.hasSchemaNDataSource(dataSourceOid) == false) {
    		throw new PlatformException("oid为" + dataSourceOid + "的数据源不存在");
    	}
    	
    	// 为外部数据表取名
    	String curSchemaName = dataIntegrateService.getSchemaName(dataSource);
    	String curForeignTableName = dataIntegrateService.getForeignTableName(dataSource, schemaName, tableName);
    	
        // The class is bound to this fixed data source oid, not to dataSourceOid. The given data
        // source is used only for naming and for creating the table.
        String heterogeneousDataSourceOid = "9046E69473A6B748BF2B551F90B00984";
        metaClassDO.setDataSourceOid(heterogeneousDataSourceOid);
        // Zone name is "<schema>.<foreign table>" as returned by the integrate service.
        metaClassDO.setZoneName(curSchemaName + "." + curForeignTableName);

        // 先检查外部数据源的连接状态，再创建外部数据表
        try {        	
        	getDataSourceConnectionStateByDataSource(dataSource);
        	String primaryKeyName = dataIntegrateService.createForeignTable(dataSource, schemaName, tableName);
        	metaClassDO.setPrimaryKey(primaryKeyName);

        	return metaClassDO;
        } catch (Exception e) {
            throw new PlatformException(String.format("数据源'%s'创建外部数据表出错: %s", dataSource.getDataSourceName(), e.getMessage()));
        }
    }
    
    @Transactional
    public MetaClassBO addClass(MetaClassBO metaClassBO, boolean useOwnOid) {
        // This variant adds the name pattern check on top of the null and empty checks.
        if (metaClassBO.getClassName() == null)
            throw new RestClientException("类名不能为null");
        if (metaClassBO.getClassName().equals(""))
            throw new RestClientException("类名不能为空串");
        checkClassNamePatternValid(metaClassBO.getClassName());
        return addClassWithoutNameCheck(metaClassBO, useOwnOid);
    }
    
    @Transactional
    public MetaClassBO addClassWithoutNameCheck(MetaClassBO metaClassBO, boolean useOwnOid) {
        if (metaClassBO.getClassName() == null)
            throw new RestClientException("类名不能为null");
        if (metaClassBO.getClassName().equals(""))
            throw new RestClientException("类名不能为空串");

        if (metaClassEnDao.hasClass(metaClassBO.getClassName()) ) {
            PlatformException e = new PlatformException(
                    "类名" + metaClassBO.getClassName() + "已存在, 请更换类名 ( 小大写相同的被认为是相同名称 ）");
            PlatformException.throwDupNameError(e);
        }
        
        
        // A module class gets an authority item named after it below, so an existing item with
        // that name is rejected first.
        if (ClassCategory.ModuleClass.equals(metaClassBO.getClassCategory())) {
            if (getAuthItemByName(metaClassBO.getClassName()) != null) {
                PlatformException e = new PlatformException(
                        "已存在名为" + metaClassBO.getClassName() + "的授权项，请更换模块名（模块授权项名默认与模块名相同）");
                PlatformException.throwDupNameError(e);
            }
            // Permission is checked only for modules bound to an app: resource "APP_" + app name,
            // action "SaveModules".
            if(metaClassBO.getAppId()!=null) {
                AppInfoDO app=appInfoService.getById(metaClassBO.getAppId());
                if(!ruleDao.canDoClassAuthItem(environmentBuilder.buildEnvironment(),"APP_"+app.getAppName(),"SaveModules")) {
                    throw new PlatformException(String.format("Authorization failure: 当前用户没有对应应用%s下模块类的新增权限",app.getAppName()));
                }
            }
        }
        MetaClassDO curClass = new MetaClassDO();
        classToClassEn(metaClassBO, curClass);
        if (!curClass.getIsSystem())
            curClass.setIsSystem(false);
        if (curClass.getZoneName() != null)
            curClass.setZoneName(curClass.getZoneName());
        // Authority items are added only after the class is stored, and they use the stored class
        // name as their authority id.
        curClass = metaClassEnDao.createClass(curClass, useOwnOid);
        if (curClass.getClassCategory().equals(ClassCategory.OperationClass)) {
            AuthorityItemDO aie = new AuthorityItemDO();
            aie.setAuthorityId(curClass.getClassName());
            aie.setDisplayName(curClass.getDisplayName());
            aie.setNote("操作授权项");
            authorityItemDao.addAuthItem(aie);
        }

        if (curClass.getClassCategory().equals(ClassCategory.ModuleClass)) {
            AuthorityItemDO aie = new AuthorityItemDO();
            aie.setAuthorityId(curClass.getClassName());
            aie.setDisplayName(curClass.getDisplayName());
            aie.setNote("模块-" + curClass.getDisplayName());
            authorityItemDao.addAuthItem(aie);
        }
        // The stored id is copied back so the caller receives the id the class was created with.
        metaClassBO.setId(curClass.getId());
        if (metaClassBO.getAttributes() != null) {
            for (MetaAttributeBO attr : metaClassBO.getAttributes()) {
                if (attrInClassIgnoringCase(attr.getAttributeName(), metaClassBO.getParentClass()) != null) {
                    // 新增类的自定义属性，如果与父类已有属性名冲突（忽略大小写），则直接跳过
                    continue;
                }
                // Attribute definitions are shared by name and created only once. The
                // class-to-attribute link is then created only if missing, so re-adding the same
                // attribute creates nothing new.
                if (!metaAttributeEnDao.hasAttribute(attr.getAttributeName())) {
                    MetaAttributeDO curAttr = new MetaAttributeDO();
                    attrToAttrEn(attr, curAttr);
                    metaAttributeEnDao.createMetaAttributeEn(curAttr, useOwnOid);
                }
                // The link is keyed by the class name carried on the attribute.
                if (!classToAttrEnDao.hasAttribute(attr.getClassName(), attr.getAttributeName())) {
                    ClassToAttributeDO curCToA = new ClassToAttributeDO();
                    attrToClassAttr(attr, curCToA);
                    classToAttrEnDao.createClassToAttributeEn(curCToA);
                }
            }
        }
        return metaClassBO;
    }

    @Transactional
    public List<String> addClassesAndTransform(List<MetaClassDO> metaClassDOS, boolean withParentOid, boolean useOwnOid) {
        List<String> classNames = new ArrayList<>();
        // Class names are returned in input order. Through the Spring proxy, all classes share one
        // transaction, so a runtime failure on any class rolls back those added before it.
        for (MetaClassDO metaClassDO : metaClassDOS) {
            checkNameLength(metaClassDO);
            MetaClassBO metaClassBO = new MetaClassBO();
            classEnToClass(metaClassDO, metaClassBO);
            addClass(metaClassBO, useOwnOid);
            classNames.add(metaClassDO.getClassName());
            if (metaClassDO.getClassCategory().equals(ClassCategory.ExternalItemClass))
                getDataSourceByOid(metaClassDO.getDataSourceOid()); // only check exists
            if (metaClassDO.getClassCategory().equals(ClassCategory.ItemClass)
                    || metaClassDO.getClassCategory().equals(ClassCategory.RelationClass)) {
                String tableName = ModelerConvertor.classNameToTableName(metaClassDO);
                // The table check runs before onCreateClass creates the table.
                checkTableExists(tableName, true);

                // Reloaded after creation so the transform sees the class as stored.
                metaClassBO = getClassByName(metaClassDO.getClassName(), false, true);
                modelTransformService.onCreateClass(metaClassBO);

                // A self-referencing tree needs a global "parentOid" attribute that already exists
                // and has value type "String". It is bound to the class only after the table is
                // created.
                if (withParentOid) {
                    MetaAttributeDO metaAttributeDO = checkAttrExists("parentOid");
                    if(!"String".equals(metaAttributeDO.getValueType())) {
                    	throw new PlatformException(String.format("自关联树不支持类型为%s的parentOid属性", metaAttributeDO.getValueType()));
                    }
                    bindAttributesToClassAndTransform(metaClassDO, Collections.singletonList(metaAttributeDO));
                }
            }
        }
        return classNames;
    }

    @Transactional
    public List<String> addClassesAndTransformWithoutNameCheck(List<MetaClassDO> metaClassDOS, boolean useOwnOid) {
        List<String> classNames = new ArrayList<>();
        for (MetaClassDO metaClassDO : metaClassDOS) {
            checkNameLength(metaClassDO);
            MetaClassBO metaClassBO = new MetaClassBO();
            classEnToClass(metaClassDO, metaClassBO);
            addClassWithoutNameCheck(metaClassBO, useOwnOid);
            classNames.add(metaClassDO.getClassName());
            if (metaClassDO.getClassCategory().equals(ClassCategory.ExternalItemClass))
                getDataSourceByOid(metaClassDO.getDataSourceOid()); // only check exists
            if (metaClassDO.getClassCategory().equals(ClassCategory.ItemClass)
                    || metaClassDO.getClassCategory().equals(ClassCategory.RelationClass)) {

                metaClassBO = getClassByName(metaClassDO.getClassName(), false, true);
                modelTransformService.onCreateClass(metaClassBO);
            }
        }
        return classNames;
    }

    @Transactional
    public boolean updateClass(MetaClassDO metaclass) {
        if (metaclass.getClassName() == null)
            throw new RestClientException("类名不能为null");
        if (metaclass.getClassName().equals(""))
            throw new RestClientException("类名不能为空串");
        String oldId = metaClassEnDao.getIdByName(metaclass.getClassName());
        // The id stored under this class name must equal the given id. An unknown name or a
        // different id is rejected, so neither can be changed here. False is returned only when
        // the ids match but the class cannot be loaded.
        if (oldId != null && oldId.equals(metaclass.getId())) {
            MetaClassDO oldMetaClass = getClassDOByName(metaclass.getClassName());
            if (oldMetaClass != null) {
                if (ClassCategory.ModuleClass.equals(metaclass.getClassCategory())) {
                    // For module classes, the stored modify time is kept and the incoming one is
                    // ignored.
                    metaclass.setModifyTime(oldMetaClass.getModifyTime());
                    //权限判断
                    if(metaclass.getAppId()!=null) {//应用类模块才判断
                        AppInfoDO app=appInfoService.getById(metaclass.getAppId());
                        if(!ruleDao.canDoClassAuthItem(environmentBuilder.buildEnvironment(),
                                "APP_"+app.getAppName(),
                                "EditModules")) {
                            throw new PlatformException(String.format("Authorization failure: 当前用户没有对应应用%s下模块类的编辑权限",app.getAppName()));
                        }
                    }
                }
                if (ClassCategory.OperationClass.equals(metaclass.getClassCategory())
                        || ClassCategory.ModuleClass.equals(metaclass.getClassCategory())) {
                    // The authority item shares the class name, so only its display name is
                    // synced. If no item exists, this step is skipped.
                    AuthorityItemDO aie = authorityItemDao.getAuthItemByName(metaclass.getClassName());
                    if (aie != null) {
                        aie.setDisplayName(metaclass.getDisplayName());
                        authorityItemDao.updateAuthItem(aie);
                    }
                }
                if (metaclass.getZoneName() != null)
                    metaclass.setZoneName(metaclass.getZoneName());
                metaClassEnDao.updateClass(metaclass);
                return true;
            }
        } else
            throw new PlatformException("类英文名和id不允许修改");
        return false;
    }

    @Transactional
    public void updateClassAndTransform(MetaClassDO metaClassDO) {
        checkNameLength(metaClassDO);
        // These two system classes can never be changed through this method.
        if (metaClassDO.getClassName().equals("MetaDataSource") ||
                metaClassDO.getClassName().equals("MetaDataSet")) {
            PlatformException e = new PlatformException("类" + metaClassDO.getClassName() + "为系统类，不允许修改");
            PlatformException.throwExistedError(e);
        }
        MetaClassDO oldClassDO = getClassDOByName(metaClassDO.getClassName());
        if(oldClassDO == null)
            throw new PlatformException("类" + metaClassDO.getClassName() + "不存在");
        // 不允许修改表名前缀
        if(!oldClassDO.getZoneName().equals(metaClassDO.getZoneName()))
            throw new PlatformException("不允许修改类表前缀");
        // Detached so that the merge in updateClass leaves this snapshot untouched and
        // onUpdateClass receives the state from before the update.
        em.detach(oldClassDO);
        if (!oldClassDO.getZoneName().equals(metaClassDO.getZoneName())) {
            String newTableName = ModelerConvertor.classNameToTableName(metaClassDO);
            checkTableExists(newTableName, true);
        }
        
        // The metadata is updated before the transform, so the transform runs against the new
        // definition.
        updateClass(metaClassDO);
        if (metaClassDO.getClassCategory().equals(ClassCategory.ExternalItemClass))
            getDataSourceByOid(metaClassDO.getDataSourceOid());

        if (metaClassDO.getClassCategory().equals(ClassCategory.RelationClass)
                || metaClassDO.getClassCategory().equals(ClassCategory.ItemClass)) {
            modelTransformService.onUpdateClass(oldClassDO, metaClassDO);
        }
    }

    @Transactional
    public void deleteClassAndTransform(String className, boolean cascade) {
        MetaClassBO metaClassBO = getClassByName(className);

        // The transform delete runs before the metadata delete, while the class can still be
        // looked up.
        if (ClassCategory.ItemClass.equals(metaClassBO.getClassCategory())
                || ClassCategory.RelationClass.equals(metaClassBO.getClassCategory())) {
            modelTransformService.onDeleteClass(metaClassBO);
        }

        deleteClass(metaClassBO, cascade);
    }

    
    @Transactional
    public void deleteClass(String className) {
        // Defaults to no cascade.
        deleteClass(className, false);
    }

    @Transactional
    public void deleteClass(String className, boolean cascade) {
        deleteClass(getClassByName(className), cascade);
    }

    @Transactional
    public void deleteClass(MetaClassBO metaClassBO) {
        deleteClass(metaClassBO, false);
    }
    
    @Transactional
    public void deleteClass(MetaClassBO metaClassBO, boolean cascade) {
		deleteClass(metaClassBO, cascade, false);
    }

    
}
