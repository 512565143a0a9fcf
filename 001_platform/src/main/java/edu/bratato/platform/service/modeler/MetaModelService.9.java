package edu.bratato.platform.service.modeler;
import edu.bratato.platform.dao.dwf3s.DataSourceUtils;
import edu.bratato.platform.dao.modeler.IClassToAttrDao;
import edu.bratato.platform.dao.modeler.IMetaAttributeEnDao;
import edu.bratato.platform.dao.modeler.IMetaClassDao;
import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.domain.modeler.DataSourceDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;
import edu.bratato.platform.service.omf.ObjectAccessService;
import edu.bratato.platform.utils.Base64Decoder;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;

@Service
public class MetaModelService {

	@Autowired
	IMetaClassDao metaClassEnDao;
	@Autowired
	IMetaAttributeEnDao metaAttributeEnDao;
	@Autowired
	IClassToAttrDao classToAttrEnDao;
	@Autowired
	ObjectAccessService objectAccessService;
	@Autowired
	EnvironmentBuilder environmentBuilder;
	public void attrToClassAttr(MetaAttributeBO from, ClassToAttributeDO to) {
		to.setAttributeName(from.getAttributeName());
		to.setClassName(from.getClassName());
		to.setDefaultValue(from.getDefaultValue());
		to.setEditable(from.isEditable());
		to.setViewControl(from.getViewControl());
		to.setVisible(from.isVisible());
		to.setIsUnique(from.getIsUnique());
	}

	/**
	 * Unlike attrToClassAttr, this keeps the target's class name and view control and also copies
	 * the display name.
	 */
	public void attrToClassAttrAll(MetaAttributeBO from, ClassToAttributeDO to) {
		to.setAttributeName(from.getAttributeName());
		to.setDefaultValue(from.getDefaultValue());
		to.setEditable(from.isEditable());
		to.setVisible(from.isVisible());
		to.setIsUnique(from.getIsUnique());
		to.setDefaultValue(from.getDefaultValue());
		to.setDisplayName(from.getDisplayName());

	}
	/**
	 * A null source leaves the target untouched. A null or empty default value keeps the target's
	 * current default.
	 */
	public void classAttrToMetaAttr(ClassToAttributeDO from, MetaAttributeBO to) {
		if (from == null) {
			return;
		}
		to.setAttributeName(from.getAttributeName());
		to.setClassName(from.getClassName());
		if (from.getDefaultValue() != null
				&& !from.getDefaultValue().equals("")) {
			to.setDefaultValue(from.getDefaultValue());
		}
		to.setEditable(from.getEditable());
		to.setVisible(from.getVisible());
		to.setViewControl(from.getViewControl());
		to.setIsUnique(from.getIsUnique());
	}

	@Transactional
	public void attrEnToMetaAttr(MetaAttributeDO from, MetaAttributeBO to) {
		if(from==null) return;
		to.setId(from.getId());
		to.setDisplayName(from.getDisplayName());
		to.setDefaultValue(from.getDefaultValue());


		to.setValueLength(from.getValueLength()); 
		to.setAttributeCategory(from.getAttributeCategory());
		to.setAttributeName(from.getAttributeName());
		 
		to.setNullable(from.getNullable()); 
		
		to.setValueType(from.getValueType());
	}
	
	/**
	 * Builds a new attribute from the type and key fields of a link row. Display and visibility
	 * fields are not copied.
	 */
	private MetaAttributeDO extractAttribute(ClassToAttributeDO classToAttributeDO) {
    	MetaAttributeDO metaAttributeDO = new MetaAttributeDO();
    	metaAttributeDO.setAttributeName(classToAttributeDO.getAttributeName());
    	metaAttributeDO.setValueType(classToAttributeDO.getValueType());
    	metaAttributeDO.setNullable(classToAttributeDO.getNullable());
    	metaAttributeDO.setValueLength(classToAttributeDO.getValueLength());
    	metaAttributeDO.setDefaultValue(classToAttributeDO.getDefaultValue());
    	metaAttributeDO.setAttributeCategory(classToAttributeDO.getAttributeCategory());
    	metaAttributeDO.setIsPrimaryKey(classToAttributeDO.getIsPrimaryKey());
    	metaAttributeDO.setIsIdentity(classToAttributeDO.getIsIdentity());
    	return metaAttributeDO;
    }
	
	public Boolean execSql(String sql) {
		return execSql(getDefaultDataSource(), sql);
	}
	
	/**
	 * Statement and connection are closed on every path. Any failure surfaces as
	 * PlatformException, so the result is never false.
	 */
	public Boolean execSql(MetaDataSourceDO dataSource, String sql) {
		try (Connection conn = DataSourceUtils.getDataSourceConnection(dataSource);
				Statement stmt = conn.createStatement()) {
			stmt.execute(sql);
		} catch (Exception e) {
			throw new PlatformException(e);
		}
		return true;
	}
	
	/**
	 * Caps the length so the value fits its column type: 9 digits always fit an int, 18 always fit
	 * a long, and 15 is about the decimal precision of a double. For example, a Long of length 20
	 * becomes 18. Null lengths and other types stay as given.
	 */
	private void setDefaultValueLength(MetaAttributeDO metaAttributeDO) {
		if(AttributeValueType.Integer.toString().equals(metaAttributeDO.getValueType())
                &&metaAttributeDO.getValueLength() !=null
                &&metaAttributeDO.getValueLength() > 9) {
            metaAttributeDO.setValueLength(9);
        }else if(AttributeValueType.Long.toString().equals(metaAttributeDO.getValueType())
                &&metaAttributeDO.getValueLength() !=null
                &&metaAttributeDO.getValueLength() > 18) {
            metaAttributeDO.setValueLength(18);
        }else if(AttributeValueType.Double.toString().equals(metaAttributeDO.getValueType())
                &&metaAttributeDO.getValueLength() !=null
                &&metaAttributeDO.getValueLength() > 15) {
            metaAttributeDO.setValueLength(15);
        }
	}
	
	/**
	 * Decodes in place, so a second call would decode the already plain password again. A null
	 * password is left alone, and a null or empty decode result is rejected.
	 */
	private void decodePassword(MetaDataSourceDO metaDataSource) {
		if(metaDataSource.getPassword() == null) return;
    	//解码
        String password = Base64Decoder.decode(Base64Decoder.removePrefixSuffix(metaDataSource.getPassword()));
        if(password == null) {
            throw new PlatformException("请加密后传入密码");
        }else if(password.isEmpty()){
            throw new PlatformException("密码不能为空");
        }
        metaDataSource.setPassword(password);
	}
	
	/**
	 * Same rules as the MetaDataSourceDO overload.
	 */
	private void decodePassword(DataSourceDO dataSource) {
		if(dataSource.getPassword() == null) return; 
		//解码
		String password = Base64Decoder.decode(Base64Decoder.removePrefixSuffix(dataSource.getPassword()));
		if(password == null) {
			throw new PlatformException("请加密后传入密码");
		}else if(password.isEmpty()){
			throw new PlatformException("密码不能为空");
		}
		dataSource.setPassword(password);
	}
	
	/**
	 * The class is expected to exist; a null result from the lookup throws here.
	 */
	public boolean isSystem(String className){
		MetaClassDO mce = metaClassEnDao.getMetaClassEn(className);
		return mce.getIsSystem();
	}

	public boolean hasChildren(String className){
		return metaClassEnDao.hasChildren(className);
	}

	/**
	 * Matches by exact class name over the list getAncestor returns.
	 */
	public boolean isAncestor(String ancestorName, String curClass){
		List<MetaClassDO> ancestors = getAncestor(curClass);
		for(MetaClassDO temp: ancestors){
			if(temp.getClassName().equals(ancestorName)){
				return true;
			}
		}
		return false;
	}

	public boolean containClass(String className){
		return metaClassEnDao.hasClass(className);
	}
	
	/**
	 * Any object of the class with a non-empty currentProcess blocks deletion, and the first one
	 * found throws.
	 */
	public void checkProcessByClassName(String className) {
		List<Map<String, Object>> objs = new ArrayList<Map<String, Object>>();
		try {
			objs = objectAccessService.getByCondition(environmentBuilder.buildEnvironment(), className, "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		for(Map<String, Object> obj: objs){
			String curProcess = (String)obj.get("currentProcess");
			if(curProcess!=null&&!curProcess.isEmpty()) throw new PlatformException("类"+className+"的对象"+obj.get("oid")+"在流程中，无法删除");
		}
	}

	/**
	 * Class name and zone prefix are mandatory and are checked before any length test, while the
	 * display name is optional. Names may have up to 32 characters and the prefix up to 20.
	 */
	private void checkNameLength(MetaClassDO metaClassDO) {

		if(metaClassDO.getClassName() == null || metaClassDO.getClassName().isEmpty()){
			throw new PlatformException("类英文名为空");
		}
		
		if(metaClassDO.getZoneName() == null || metaClassDO.getZoneName().isEmpty() ) {
			throw new PlatformException("类表前缀为空");
		}
		if(metaClassDO.getClassName().length() > 32 || (metaClassDO.getDisplayName() != null && metaClassDO.getDisplayName().length() >32)) {
			throw new PlatformException("类英文名或显示名长度超出32");
		}

		// The class category must be non-null here. External item classes skip the prefix length
		// limit.
		if(!metaClassDO.getClassCategory().equals(ClassCategory.ExternalItemClass)&&metaClassDO.getZoneName().length() > 20) {
			throw new PlatformException("类表前缀长度超出20");
		}
	}

	public void checkClassExists(String className) {
		MetaClassDO metaClassDO = getClassDOByName(className);
        if(metaClassDO == null) {
            throw new RestClientException("模型类" + className + "的meta信息不存在");
        }
	}

	/**
	 * The name must start with a letter and hold only letters and digits. A null name throws from
	 * the matcher.
	 */
	private void checkClassNamePatternValid(String className) {
		Pattern p = Pattern.compile("[A-Za-z][A-Za-z0-9]*");
		if (!p.matcher(className).matches()) {
			throw new PlatformException("类名不合法, 需满足下列Pattern: [A-Za-z][A-Za-z0-9]*");
		}
	}
	
	private void checkDataSourceNamePatternValid(String className) {
		Pattern p = Pattern.compile("[A-Za-z][A-Za-z0-9]*");
		if (!p.matcher(className).matches()) {
			throw new PlatformException("数据源名不合法, 需满足下列Pattern: [A-Za-z][A-Za-z0-9]*");
		}
	}

	/**
	 * Null checks run first so the length and equals calls below never meet a null name. Left and
	 * right may name the same class; only the relation's own name must differ from both. The
	 * existence lookups come last, after the cheaper checks.
	 */
	private void checkRelationLegal(MetaRelationBO metaRelationBO) {		
		String className =  metaRelationBO.getClassName();
		String leftClass = metaRelationBO.getLeftClass();
		String rightClass = metaRelationBO.getRightClass();
		if(className==null||leftClass==null||rightClass==null) {
			throw new RestClientException("关联类英文名、左类名或右类名为空");
		}else if(className.length() > 32 || (metaRelationBO.getDisplayName() != null && metaRelationBO.getDisplayName().length() >32)) {
			throw new RestClientException("关联类英文名或显示名长度超出32");
		} 
		else if(( metaRelationBO.getLeftRole()!=null && metaRelationBO.getLeftRole().length()>20)||  
				(metaRelationBO.getRightRole()!=null && metaRelationBO.getRightRole().length()>20)) {
			throw new RestClientException("关联类左类或右类角色名称长度超出20");
		}
		// Unlike checkNameLength, this gives external item classes no exemption from the
		// 20-character prefix limit.
		if(metaRelationBO.getZoneName() == null || metaRelationBO.getZoneName().isEmpty() ) {
			throw new PlatformException("类表前缀为空");
		}
		else if(metaRelationBO.getZoneName().length() > 20 ) {
			throw new PlatformException("类表前缀长度超出20");
		}
		if(className.equals(leftClass)) {
			throw new RestClientException("关联类名与左类名不能相同");
		}else if(className.equals(rightClass)) {
			throw new RestClientException("关联类名与右类名不能相同");
		}
		MetaClassBO leftMetaClassBO = getClassByName(leftClass);
		if(leftMetaClassBO == null) {
			throw new RestClientException("类" + leftClass + "不存在");
		}
		MetaClassBO rightMetaClassBO = getClassByName(rightClass);
		if(rightMetaClassBO == null) {
			throw new RestClientException("类" + rightClass + "不存在");
		}
		
	}

	public boolean hasAttribute(String attrName){
		boolean result = metaAttributeEnDao.hasAttribute(attrName);
		return result;
	}

	/**
	 * An attribute counts as in use only when a class linked to it still exists as a meta class.
	 * Links to missing classes are ignored.
	 */
	public boolean attrInUsing(String attrName){
		List<String> seeds  = classToAttrEnDao.getClassByAttr(attrName);
		for(String seed: seeds){
			if(metaClassEnDao.hasClass(seed)){
				return true;
			}
		}
		return false;
	}


	/**
	 * Exact, case-sensitive match against the fixed system attribute names.
	 */
	private boolean isSysAttr(String attrName){
		Set<String> sysAttrs = new HashSet<String>();
		sysAttrs.add("creator");
		sysAttrs.add("lastModifier");
		sysAttrs.add("rightRev");
		sysAttrs.add("leftClass");
		sysAttrs.add("order");
		sysAttrs.add("rightClass");
		sysAttrs.add("leftOid");
		sysAttrs.add("rightOid");
		sysAttrs.add("lastModifyTime");
		sysAttrs.add("version");
		sysAttrs.add("createTime");
		sysAttrs.add("currentProcess");
		sysAttrs.add("oid");
		sysAttrs.add("id");
		sysAttrs.add("owner");
		return sysAttrs.contains(attrName);
	}
	// fixed oids of the system attributes
	private boolean isSysAttrByOid(String oid){
		Set<String> sysAttrs = new HashSet<String>();
		sysAttrs.add("CD07BB3F4972C6428E01F4FB60FB043F");
		sysAttrs.add("CBF8B1C49FCC644EBEE876B0F7173947");
		sysAttrs.add("8E665B292832DB4D87321B43710ADAE5");
		sysAttrs.add("0E8587E286CA3F459FD6EADE03C5C445");
		sysAttrs.add("39CC8A8A0BFB4347B7CAD80CFE7A49C3");
		sysAttrs.add("A9E28B75BD8C534AA8FD17B9BF7EF641");
		sysAttrs.add("459E62CC99A51A4AB44ECCC6CDC37A0A");
		sysAttrs.add("8764B9061B3A144B8627B35FAB104B64");
		sysAttrs.add("0A47385CAB7DCE42BCE79A76CC8BB166");
		sysAttrs.add("688981A69C954443A7DC2FB9E5428AF2");
		sysAttrs.add("858ED67DB814E942B44253D56CB978E4");
		sysAttrs.add("48F1C0BB58D46F4D8476CA30098C1648");
		sysAttrs.add("9FFF098856DA2343A876BAF211D9980C");
		sysAttrs.add("BB5875755869D9479418491A54AA6495");
		sysAttrs.add("112BF7F620407845B8077730582EE22C");
		return sysAttrs.contains(oid);
	}


	/**
	 * parentOid gets its own message because it must be created as a String attribute.
	 */
	public MetaAttributeDO checkAttrExists(String name) {
		MetaAttributeDO attr = getMetaAttributeEn(name);
		if(attr == null) {
			if("parentOid".equals(name)) {
				throw new PlatformException("属性"+ name + "不存在，请新建该属性，请注意属性类型需为String");
			}
            throw new PlatformException("属性" + name + "不存在");
        }else {
        	return attr;
        }
	}
	
	/**
	 * Unlike class names, this allows an empty name, underscores and a leading digit. A null name
	 * throws from the matcher.
	 */
	private void checkAttributeNamePatternValid(String attributeName) {
		Pattern p = Pattern.compile("[_a-zA-Z0-9]*");
		if(!p.matcher(attributeName).matches()) {
			throw new PlatformException("属性名不合法, 需满足下列Pattern: [_a-zA-Z0-9]*");
		}
	}
	
	public void checkAttributesLegal(List<MetaAttributeDO> attrList, boolean isCreate) {
		checkAttributesLegal(attrList, isCreate, true);
	}
}
