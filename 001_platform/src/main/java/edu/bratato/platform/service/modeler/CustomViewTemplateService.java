/*
 * Stores, looks up and deletes view templates through the JPA EntityManager. Each template is
 * identified by a generated UUID oid, and its templateName must be unique. Creates and updates
 * first pass checkTemplateLegal, which validates the fields. On create it also rejects a taken
 * name and fills in default device and form types; on update it loads the stored copy. A single
 * persist or merge step then stamps the user and time and flushes. Reads can return either full
 * entities or a constructor projection that leaves out v3Content.
 */
package edu.bratato.platform.service.modeler;

import edu.bratato.platform.dao.itemclass.QueryOprConfigDao;
import edu.bratato.platform.domain.modeler.CustomViewTemplateDO;
import edu.bratato.platform.domain.modeler.valuetype.AppFormType;
import edu.bratato.platform.domain.modeler.valuetype.DeviceType;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.system.SystemLogService;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CustomViewTemplateService {
	
	@PersistenceContext
	EntityManager em;
	
	@Autowired
	MetaModelService metaModelService;
	
	@Autowired
	OrgService orgService;
	
	@Autowired
	QueryOprConfigDao queryOprConfigDao;
	
	@Autowired
	SystemLogService systemLogService;
	
	@Autowired
	EnvironmentBuilder environmentBuilder;
	
	/*
	 * 拼接CustomViewTemplateDO的sql语句(无v3Content项)
	 */
	private static String noContentSelectConcat = "select NEW CustomViewTemplateDO(obj.oid, obj.icon, obj.widgetAnnotation, obj.deviceType, obj.formType,"
			+"obj.templateName, obj.displayName, obj.note,"
			+"obj.lastModifyTime, obj.createTime, obj.lastModifier, obj.creator, obj.thumbnail)"
			+" from CustomViewTemplateDO obj where 1=1 ";
	
	/**
	 * 新建一个或多个视图模板对象(无环境信息)
	 * @param templates
	 * @return
	 */
	public List<String> createViewTemplates(List<CustomViewTemplateDO> templates){
		// The caller's Environment is built by environmentBuilder, and its user oid becomes
		// creator and last modifier.
		return createViewTemplates(templates, environmentBuilder.buildEnvironment());
	}
	
	/**
	 * 新建一个或多个视图模板对象
	 * @param templates
	 * @param env
	 * @return
	 */
	@Transactional
	public List<String> createViewTemplates(List<CustomViewTemplateDO> templates, Environment env){
		List<String> ids = new ArrayList<>();
		// Templates are checked and created one at a time, in list order. A later name check can
		// therefore see a template created earlier in the same call: a list holding two templates
		// named "a" fails on the second one, after the first has been flushed.
		for(CustomViewTemplateDO templateDO:templates){
			checkTemplateLegal(templateDO, true);
			ids.add(createCustomViewTemplate(templateDO, env).getOid());
		}
		return ids;
	}
	
	/**
	 * 单个对象创建，用于内部调用
	 * @param template
	 * @param env
	 * @return
	 */
	@Transactional
	public CustomViewTemplateDO createCustomViewTemplate(CustomViewTemplateDO template, Environment env){
		// Any oid the caller supplied is overwritten. The two new Date() calls are separate, so
		// createTime and lastModifyTime can differ by a few milliseconds.
		template.setOid(UUIDGenerator.getUUID());
		template.setCreator(env.getUserOid());
		template.setCreateTime(new Date());
		template.setLastModifier(env.getUserOid());
		template.setLastModifyTime(new Date());
		em.persist(template);
		// Flushing writes the row before the next template in the list is checked by name.
		em.flush();
		return template;
	}
	
	/**
	 * 更新视图模板对象(无环境信息)
	 * @param template
	 */
	@Transactional
	public void updateViewTemplate(CustomViewTemplateDO template){
		updateViewTemplate(template, environmentBuilder.buildEnvironment());
	}
	
	/**
	 * 更新视图模板对象
	 * @param template
	 * @param env
	 */
	@Transactional
	public void updateViewTemplate(CustomViewTemplateDO template, Environment env){
		// The stored copy is loaded with full content. Because checkTemplateLegal has already
		// rejected a blank name, the equals call below cannot hit a null name.
		CustomViewTemplateDO oldTemplate = checkTemplateLegal(template, false);
		if(!template.getTemplateName().equals(oldTemplate.getTemplateName())){
			throw new PlatformException("模板名不允许修改");
		}
		updateCustomViewTemplate(template, env);
	}
	
	/**
	 * 单个对象更新，用于内部调用
	 * @param template
	 * @param env
	 * @return
	 */
	@Transactional
	public CustomViewTemplateDO updateCustomViewTemplate(CustomViewTemplateDO template, Environment env){
		// Only the modifier fields are set here. merge copies every field of the argument,
		// including creator and createTime, onto the stored row, so the caller must carry them
		// over.
		template.setLastModifier(env.getUserOid());
		template.setLastModifyTime(new Date());
		// merge returns a managed copy, but the method returns the argument itself, which stays
		// unmanaged.
		em.merge(template);
		em.flush();
		return template;
	}
	

	/**
	 * 删除视图模板对象
	 * @param oid
	 */
	@Transactional
	public void deleteCustomViewTemplate(String oid){
		// getById(oid) uses em.find, which gives the managed instance that em.remove requires.
		CustomViewTemplateDO oldTemplate = getById(oid);
		if(oldTemplate == null){
			throw new PlatformException("id为"+oid+"的模板不存在");
		}
		em.remove(oldTemplate);
		em.flush();
	}
	
	/**
	 * 获取视图模板(含v3Content项)
	 * @return
	 */
	public List<CustomViewTemplateDO> getAll(){
		return getAll(true);
	}
	
	/**
	 * 获取视图模板
	 * @param needV3Content
	 * @return
	 */
	public List<CustomViewTemplateDO> getAll(boolean needV3Content){
		if(needV3Content){
			Query query = em.createQuery("select obj from CustomViewTemplateDO obj order by obj.lastModifyTime desc");
			return query.getResultList();
		}else{
			String queryString = noContentSelectConcat + " order by obj.lastModifyTime desc";
			Query query = em.createQuery(queryString);
			return query.getResultList();
		}
	}
	

	/**
	 * 获取视图模板(含v3Content项)
	 * @param oid
	 * @return
	 */
	public CustomViewTemplateDO getById(String oid){
		return getById(oid, true);
	}

	/**
	 * 获取视图模板
	 * @param oid
	 * @param needV3Content
	 * @return
	 */
	public CustomViewTemplateDO getById(String oid, boolean needV3Content){
		if(needV3Content){
			// em.find returns null when no row has this oid.
			return em.find(CustomViewTemplateDO.class, oid);
		}else{
			String queryString = noContentSelectConcat + " and obj.oid = :oid"; 
			Query query = em.createQuery(queryString);
			query.setParameter("oid", oid);
			// getSingleResult throws when no row matches. Every exception here is turned into a
			// null result, the same outcome as em.find for a missing id.
			try{
				return (CustomViewTemplateDO) query.getSingleResult();
			}catch(Exception e){
				return null;
			}
		}
	}
	
	/*
	 * 根据模板名称获取视图模板对象(无deviceType和formType的限制)
	 */
	public List<CustomViewTemplateDO> getByName(String templateName){
		return getByName(templateName, null, null);
	}

	/**
	 * 根据模板名称获取视图模板对象
	 * @param templateName:模板名称(全名)
	 * @param formType: 为null不作为条件
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<CustomViewTemplateDO> getByName(String templateName, DeviceType deviceType, AppFormType formType){
		// A null or blank name returns an empty list without querying.
		if(templateName == null || templateName.trim().isEmpty()){
			return new ArrayList<>();
		}
		// Clearing detaches every entity managed in this persistence context, including ones
		// loaded earlier in the same transaction, so later changes to them are no longer tracked.
		em.clear();
		String queryString = "select obj from CustomViewTemplateDO obj where obj.templateName = :templateName ";
		// Each optional filter is added to the query text and bound below under the same null
		// test; the two must stay in step, or the query fails on an unbound or unknown parameter.
		if(deviceType != null){
			queryString += " and obj.deviceType = :deviceType";
		}
		if(formType != null){
			queryString += " and obj.formType = :formType";
		}
		queryString += " order by obj.lastModifyTime desc";
		Query query = em.createQuery(queryString, CustomViewTemplateDO.class);
		query.setParameter("templateName", templateName);
		if(deviceType != null){
			query.setParameter("deviceType", deviceType);
		}
		if(formType != null){
			query.setParameter("formType", formType);
		}
		List<CustomViewTemplateDO> result = query.getResultList();
		return result;
	}
	
	/*
	 * 根据模板显示名模糊查询(无deviceType和formType的限制)
	 */
	public List<CustomViewTemplateDO> fuzzySearchByDisplayName(String displayName){
		return fuzzySearchByDisplayName(displayName, null, null);
	}

	/**
	 * 根据模板显示名模糊查询
	 * @param displayName
	 * @param deviceType
	 * @param formType
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<CustomViewTemplateDO> fuzzySearchByDisplayName(String displayName, DeviceType deviceType, AppFormType formType){
		if(displayName == null || displayName.trim().isEmpty()){
			return new ArrayList<>();
		}
		em.clear();
		String queryString = "select obj from CustomViewTemplateDO obj where obj.displayName like :displayName ";
				
		if(deviceType != null){
			queryString += " and obj.deviceType = :deviceType";
		}
		if(formType != null){
			queryString += " and obj.formType = :formType";
		}
		queryString += " order by obj.lastModifyTime desc";
		Query query = em.createQuery(queryString, CustomViewTemplateDO.class);
		// The name is wrapped in % for a contains match, so "form" matches "myform1". Any % or _
		// in the input also act as wildcards.
		query.setParameter("displayName", "%" + displayName + "%");
		if(deviceType != null){
			query.setParameter("deviceType", deviceType);
		}
		if(formType != null){
			query.setParameter("formType", formType);
		}

		List<CustomViewTemplateDO> result = query.getResultList();
		return result;
	}
	
	//检查视图模板合法性
	private CustomViewTemplateDO checkTemplateLegal(CustomViewTemplateDO template, boolean isCreate){
		// The name must be non-blank and at most 32 characters; the display name is optional but
		// has the same limit. v3Content must be non-blank on both create and update.
		if(template.getTemplateName() == null || template.getTemplateName().trim().isEmpty()){
			throw new PlatformException("模板名为空");	
		}
		if(template.getTemplateName().length() > 32){
			throw new PlatformException("模板名长度超出32");
		}
		if(template.getDisplayName() != null && template.getDisplayName().length() > 32){
			throw new PlatformException("模板显示名长度超出32");
		}
		if(template.getV3Content() == null || template.getV3Content().trim().isEmpty()){
			throw new PlatformException("模板表单内容为空");
		}
		// On update the stored template is returned, so the caller can compare fields against it.
		if(!isCreate){
			CustomViewTemplateDO oldTemplate = getById(template.getOid());
			if(oldTemplate == null){
				throw new PlatformException("不存在id为"+template.getOid()+"的模板");
			}
			return oldTemplate;
		}else{
			// The name check ignores device and form type. A PC template named "x" therefore
			// blocks a template named "x" for any other device.
			if(getByName(template.getTemplateName()).size() > 0){
				throw new PlatformException("已存在名为"+template.getTemplateName()+"的模板");
			}
			// Defaults are written into the caller's object before it is persisted.
			if(template.getDeviceType() == null){
				template.setDeviceType(DeviceType.actPc);
			}
			if(template.getFormType() == null){
				template.setFormType(AppFormType.PC);
			}
			return template;
		}
	}
}
