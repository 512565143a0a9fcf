package edu.bratato.platform.service.modeler;

import edu.bratato.platform.dao.app.AppInfoDao;
import edu.bratato.platform.dao.modeler.IAuthItem2GroDao;
import edu.bratato.platform.dao.modeler.IAuthItemGroDao;
import edu.bratato.platform.dao.modeler.IAuthorityItemDao;
import edu.bratato.platform.dao.modeler.IClassToAttrDao;
import edu.bratato.platform.dao.modeler.IMetaClassDao;
import edu.bratato.platform.dao.modeler.IOper2C2VDao;
import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.domain.modeler.AuthItem2GroDO;
import edu.bratato.platform.domain.modeler.AuthItemGroDO;
import edu.bratato.platform.domain.modeler.AuthorityItemDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.Oper2C2VDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.app.AppInfoService;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modeler.bo.MetaOperationBO;
import edu.bratato.platform.service.org.bo.Environment;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MetaModelService {

	@Autowired
	IMetaClassDao metaClassEnDao;
	
	@Autowired
	IClassToAttrDao classToAttrEnDao;
	
	@Autowired
	IOper2C2VDao oper2C2VDao;
	
	@Autowired
	IAuthorityItemDao authorityItemDao;

	@Autowired
	IAuthItemGroDao authItemGroDao;
	
	@Autowired
	IAuthItem2GroDao authItem2GroDao;

	@Autowired
	RuleDao ruleDao;

	@Autowired
	AppInfoDao appInfoDao;

	@Autowired
	AppInfoService appInfoService;
	
	public List<MetaClassDO> getModulesByAppId(String appId) {
		// A null appId resolves to the app named "default".
		if (appId == null) {
			AppInfoDO defaultApp = appInfoDao.getByAppName("default");
			appId = defaultApp.getId();
		}
		AppInfoDO appInfoDO = appInfoDao.getById(appId);
		if (appInfoDO == null) {
			throw new PlatformException("AppID错误： 不存在此ID");
		}
		List<MetaClassDO> modules = metaClassEnDao.getModuleByAppId(appId);
		if ("default".equals(appInfoDO.getAppName())) {
			// Modules saved with an empty app id belong to the "default" app, so that app gets
			// them added to its own list.
			modules.addAll(metaClassEnDao.getModuleByAppId(""));
		}
		// List.sort is stable, so sorting by name first and then by state leaves modules grouped
		// by state and ordered by name within each state. Swapping the two sorts would leave them
		// ordered by name only.
		modules.sort(Comparator.comparing(MetaClassDO::getClassName));
		modules.sort(Comparator.comparing(MetaClassDO::getState));
		return modules;
	}

	public List<MetaClassDO> getModulesByAppId(Environment environment, String appId, boolean withDefaultModule) {
		if (appId == null) {
			AppInfoDO defaultApp = appInfoDao.getByAppName("default");
			appId = defaultApp.getId();
		}
		AppInfoDO appInfoDO = appInfoDao.getById(appId);
		if (appInfoDO == null) {
			throw new PlatformException("AppID错误： 不存在此ID");
		}
		// The app-level right "APP_" + app name is checked before any module, so a user without it
		// gets an exception, not an empty list.
		if (!ruleDao.canDoFunc(environment, "APP_" + appInfoDO.getAppName())) {
			throw new PlatformException(String.format("Authorization failure: 当前用户没有对应应用%s的访问权限", appInfoDO.getAppName()));
		}
		// The default module's class name is the app prefix followed by "dft".
		String dftModuleClass = appInfoService.getAppPrefix(appId) + "dft";
		List<MetaClassDO> modules = metaClassEnDao.getModuleByAppId(appId);
		List<MetaClassDO> result = new ArrayList<>();
		if ("default".equals(appInfoDO.getAppName())) {
			modules.addAll(metaClassEnDao.getModuleByAppId(""));
		}
		for (MetaClassDO temp : modules) {
			// The default module is dropped before the permission check, so
			// withDefaultModule=false hides it even from users allowed to see it.
			if (!withDefaultModule && dftModuleClass.equals(temp.getClassName())) {
				continue;
			}
			if (!ruleDao.canDoFunc(environment, temp.getClassName())) {
				continue;
			}
			result.add(temp);
		}
		result.sort(Comparator.comparing(MetaClassDO::getClassName));
		// Same stable two-step sort as above: by state, then by name within a state.
		result.sort(Comparator.comparing(MetaClassDO::getState));
		return result;
	}

	/**
	 * Returns the first module named prefix + "dft" that the user may access. Returns null when
	 * there is no such module or access is denied.
	 */
	public MetaClassDO getDefaultModuleByAppId(Environment environment, String appId) {
		if (appId == null) {
			AppInfoDO defaultApp = appInfoDao.getByAppName("default");
			appId = defaultApp.getId();
		}
		AppInfoDO appInfoDO = appInfoDao.getById(appId);
		if (appInfoDO == null) {
			throw new PlatformException("AppID错误： 不存在此ID");
		}
		if (!ruleDao.canDoFunc(environment, "APP_" + appInfoDO.getAppName())) {
			throw new PlatformException(String.format("Authorization failure: 当前用户没有对应应用%s的访问权限", appInfoDO.getAppName()));
		}
		String dftModuleClass = appInfoService.getAppPrefix(appId) + "dft";
		List<MetaClassDO> modules = metaClassEnDao.getModuleByAppId(appId);
		if ("default".equals(appInfoDO.getAppName())) {
			modules.addAll(metaClassEnDao.getModuleByAppId(""));
		}
		for (MetaClassDO temp : modules) {
			if (!dftModuleClass.equals(temp.getClassName())) {
				continue;
			}
			if (!ruleDao.canDoFunc(environment, temp.getClassName())) {
				continue;
			}
			return temp;
		}
		return null;
	}

	public List<MetaClassBO> getAllModule(Environment environment) {
		List<MetaClassBO> result = new ArrayList<>();
		List<MetaClassDO> temps = metaClassEnDao.getAllModule();
		for (MetaClassDO temp : temps) {
			if (!ruleDao.canDoFunc(environment, temp.getClassName())) {
				continue;
			}
			// Only modules without children are returned. Modules the user cannot access are
			// skipped first.
			if (metaClassEnDao.hasChildren(temp.getClassName())) {
				continue;
			}
			MetaClassBO metaClassBO = getClassByName(temp.getClassName());
			result.add(metaClassBO);
		}	
		return result;
	}

	public MetaClassBO getMetaClassByName(String className) {
		// Returns null for an unknown class name. Relation classes are built by getRelationByName,
		// all others by getClassByName.
		if (!metaClassEnDao.hasClass(className)) {
			return null;
		}
		if(ClassCategory.RelationClass.equals(getClassCategory(className))) {
			return getRelationByName(className);
		} else
			return getClassByName(className);
	}
	
	/**
	 * 获取拥有所有指定属性的类集合 以及 其所有子类
	 */
	public List<MetaClassDO> getClassByAttr(String attrName) {
		List<MetaClassDO> allClass = new ArrayList<MetaClassDO>();
		List<String> seeds = classToAttrEnDao.getClassByAttr(attrName);
		for(String seed : seeds) {
			List<MetaClassDO> offspring = getOffspring(seed);
			if(offspring != null) {
				for(MetaClassDO mce : offspring) {
					// Removes duplicates through MetaClassDO.equals, so a class reachable from
					// several seeds appears once. A null offspring list adds nothing.
					if(!allClass.contains(mce))
						allClass.add(mce);
				}
			}
		}
		return allClass;
	}
	
	/**
	 * 递归获取所有子类信息 
	 * @param className ： 待获取的父类类名
	 * @return 子类及子类的子类信息
	 */
	public List<MetaClassDO> getOffspring(String className) {
		return metaClassEnDao.getOffspring(className);
	}
	
	/**
	 * 批量绑定操作
	 * @param classNames 待绑定类列表
	 * @param operationNames 待绑定操作列表
	 * @param viewNames 待绑定视图列表
	 * @param icon 操作图标
	 * @return 所有绑定的操作名
	 */
	@Transactional
	public List<String> bindOperationBatch(Environment environment, List<String> classNames, List<String> operationNames, List<String> viewNames, String icon) {
		List<String> bindIDs = new ArrayList<String>();
		// Every view name is checked before any binding is written, so an invalid name fails the
		// whole batch up front.
		if(viewNames == null || viewNames.isEmpty())
			throw new PlatformException("请指定视图");
		for (String viewName : viewNames) {
			if (viewName.equals("")) {
				throw new PlatformException("视图名不能为空串, 请指定合法视图名");
			}
		}
		// Binds the full cross product: 2 classes x 3 operations x 2 views gives 12 entries. An
		// existing binding is reused and its operation name is still added, so the list has one
		// entry per combination.
		for(String className : classNames) {
			for(String operationName : operationNames) {
				for(String viewName : viewNames) {
					MetaOperationBO oldMetaOperationBO = getOper2C2V(operationName, className, viewName);
					if (oldMetaOperationBO == null) {
						MetaOperationBO metaOperationBO = new MetaOperationBO();
						metaOperationBO.setBindClassName(className);
						metaOperationBO.setViewName(viewName);
						metaOperationBO.setClassName(operationName);
						metaOperationBO.setIcon(icon);
						MetaOperationBO newMetaOperationBO = bindOperationToClassAndView(environment, metaOperationBO);
						bindIDs.add(newMetaOperationBO.getClassName());
					} else {
						bindIDs.add(oldMetaOperationBO.getClassName());
					}
				}
			}
		}
		return bindIDs;
	}

	public MetaOperationBO bindOperationToClassAndView(Environment environment, MetaOperationBO mo) {
		// Checks run in this order: target class exists, operation exists, binding not already
		// present, view name non-empty, caller may use the operation. The first failing check
		// throws.
		checkClassExists(mo.getBindClassName());
		if(!this.containClass(mo.getClassName())) 
			throw new PlatformException("绑定操作失败：操作" + mo.getClassName() + "不存在");
		if(getOper2C2V(mo.getClassName(), mo.getBindClassName(), mo.getViewName()) != null)
			throw new PlatformException(String.format("绑定操作失败：类%s的视图%s上已经绑定了操作%s", mo.getBindClassName(), mo.getViewName(), mo.getClassName()));
		if(mo.getViewName() == null || mo.getViewName().equals(""))
			throw new PlatformException("绑定操作失败: 必须制定视图名, 不能为空");
		if (!ruleDao.canDoFunc(environment, mo.getClassName())) {
			throw new PlatformException(String.format("Authorization failure: 当前用户没有对操作%s的访问权限", mo.getClassName()));
		}
		Oper2C2VDO ocv = new Oper2C2VDO();
		MOtoOCV(mo, ocv);
		// Writes only when relName is null, empty, "*" or an existing class. Otherwise nothing is
		// stored and null is returned. Null is also returned when creation throws.
		if(mo.getRelName() == null || mo.getRelName().equals("") || this.containClass(mo.getRelName()) || mo.getRelName().equals("*")) {
			try {
				oper2C2VDao.createOper2C2V(ocv);
				return mo;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public boolean deleteOper2C2V(Environment environment, String operName, String className, String viewName) {
		// The existence check comes first, so a missing binding reports Bad Request even to a
		// caller without the right. The right is checked per class and operation, not globally.
		if (oper2C2VDao.getOper2C2V(operName, className, viewName) == null) {
			throw new PlatformException(String.format("Bad Request: 类%s的视图%s并未绑定操作%s", className, viewName, operName));
		}
		if (!ruleDao.canDoClassAuthItem(environment, className, operName)) {
			throw new PlatformException(String.format("Authorization failure: 当前用户没有在类%s中对操作%s的访问权限", className, operName));
		}
		boolean result = oper2C2VDao.deleteOper2C2V(operName, className, viewName);
		return result;
	}
	
	/**
	 * In the BO, className is the operation name and bindClassName is the class it is bound to. In
	 * the DO they become operName and className.
	 */
	private void MOtoOCV(MetaOperationBO mo, Oper2C2VDO ocv) {
		ocv.setClassName(mo.getBindClassName());
		ocv.setNote(mo.getNote());
		ocv.setOperName(mo.getClassName());
		ocv.setPath(mo.getPath());
		ocv.setRelName(mo.getRelName());
		ocv.setViewName(mo.getViewName());
		ocv.setInherited(mo.isInherited());
		ocv.setDiplayName(mo.getDisplayName());
		ocv.setId(mo.getBindID());
		ocv.setIcon(mo.getIcon());
		ocv.setParameter(mo.getParameter());
		ocv.setExtend(mo.getExtend());
	}

    /**
     * Maps class name to display name for item, relation, root and external item classes only. If
     * a name repeats, the later entry replaces the earlier one.
     */
    private Map<String, String> getAllMetaClassNamesMin(){
        Map<String, String> resultList = new HashMap<>();
        List<MetaClassDO> entities = metaClassEnDao.getAllMetaClassEn();
        if(entities != null){
            for(MetaClassDO temp : entities){
                ClassCategory classCategory = temp.getClassCategory();
                if(classCategory.equals(ClassCategory.ItemClass) || classCategory.equals(ClassCategory.RelationClass)
                || classCategory.equals(ClassCategory.Root) || classCategory.equals(ClassCategory.ExternalItemClass)){
                    resultList.put(temp.getClassName(), temp.getDisplayName());
                }
            }
        }
        return resultList;
    }

	////////////////////////
	// MO <--> MC 
	///////////////////////
	//当以类的元信息生成操作的元信息的时候调用
	private void MCtoMO(MetaClassBO mc, MetaOperationBO mo) {
		mo.setAttributes(mc.getAttributes());
		mo.setClassCategory(mc.getClassCategory());
		mo.setClassName(mc.getClassName());
		mo.setClassType(mo.getClassType());
		mo.setDisplayName(mc.getDisplayName());
		mo.setId(mc.getId());
		mo.setIsSystem(mo.getIsSystem());
		mo.setPackagePath(mc.getPackagePath());
		mo.setParentClass(mc.getParentClass());
		mo.setState(mc.getState());
		mo.setZoneName(mc.getZoneName());
	}

	//当get有关操作的接口时调用
	private void OCVtoMO(Oper2C2VDO ocv, MetaOperationBO mo) {
		mo.setBindClassName(ocv.getClassName());
		mo.setNote(ocv.getNote());
		mo.setPath(ocv.getPath());
		mo.setRelName(ocv.getRelName());
		mo.setViewName(ocv.getViewName());
		mo.setInherited(ocv.isInherited());
		mo.setBindID(ocv.getId());
		mo.setIcon(ocv.getIcon());
		mo.setParameter(ocv.getParameter());
		mo.setExtend(ocv.getExtend());
		if(ocv.getDiplayName() != null && !ocv.getDiplayName().equals(""))
			mo.setDisplayName(ocv.getDiplayName());	//ocv的displayname为空则去用metaoperation的dispalyname
	}

	////////////////////////
	// 操作 <--> 类 
	///////////////////////
	public List<MetaClassDO> getClassByOper(String operName) {
		List<MetaClassDO> result = new ArrayList<MetaClassDO>();
		List<Oper2C2VDO> list = oper2C2VDao.getClassByOper(operName);
		for(Oper2C2VDO ocv : list) {
			MetaClassDO mce = metaClassEnDao.getMetaClassEn(ocv.getClassName());
			// Bindings whose class no longer exists are skipped. Each class is listed once even
			// when bound on several views.
			if(mce != null && !result.contains(mce))
				result.add(mce);
		}
		return result;
	}
	
	/**
	 * 	根据操作名、 作用类、视图名 获取视图关系操作
	 */
	public MetaOperationBO getOper2C2V(String OperName, String className, String viewName) {
		MetaOperationBO mo = new MetaOperationBO();
		// Returns null when the operation has no class metadata or no binding exists for this
		// class and view.
		MetaClassBO mc = getClassByName(OperName);
		if(mc == null) {
			return null;
		}
		MCtoMO(mc, mo);
		Oper2C2VDO ocv = oper2C2VDao.getOper2C2V(OperName, className, viewName);
		if(ocv == null) {
			return null;
		}
		OCVtoMO(ocv, mo);
		return mo;
	}

	/**
	 * 	根据操作名、 作用类、视图名 、关系名获取视图关系操作
	 */
	public MetaOperationBO getOper2C2V(String OperName, String className, String viewName, String relName) {
		MetaOperationBO mo = new MetaOperationBO();
		MetaClassBO mc = getClassByName(OperName);
		if(mc == null)
			return null;
		MCtoMO(mc, mo);
		Oper2C2VDO ocv = oper2C2VDao.getOper2C2V(OperName, className, viewName, relName);
		if(ocv == null)
			return null;
		OCVtoMO(ocv, mo);
		return mo;
	}

	/**
	 * 获取视图className上，某一个视图的操作
	 */
	public List<MetaOperationBO> getOperByC2V(Environment environment, String className, String viewName) {
		List<MetaOperationBO> result = new ArrayList<MetaOperationBO>();
		List<Oper2C2VDO> list = oper2C2VDao.getOperByC2V(className, viewName);
		for(Oper2C2VDO ocv : list) {
			// Permission is checked on the bound class, not on the operation. Bindings whose
			// operation has no class metadata are skipped.
			if (!ruleDao.canDoFunc(environment, ocv.getClassName())) {
				continue;
			}
			MetaOperationBO mo = new MetaOperationBO();
			MetaClassBO mc = getClassByName(ocv.getOperName());
			if(mc == null)
				continue;
			MCtoMO(mc, mo);
			OCVtoMO(ocv, mo);
			result.add(mo);
		}
		return result;
	}

	/**
	 * 获取视图className上，某一个视图 及其关系制定的关系上的操作
	 */
	public List<MetaOperationBO> getOperByC2V(Environment environment, String className, String viewName, String relName) {
		List<MetaOperationBO> result = new ArrayList<MetaOperationBO>();
		List<Oper2C2VDO> list = oper2C2VDao.getOperByC2V(className, viewName, relName);
		for(Oper2C2VDO ocv : list) {
			if (!ruleDao.canDoFunc(environment, ocv.getClassName())) {
				continue;
			}
			MetaOperationBO mo = new MetaOperationBO();
			MetaClassBO mc = getClassByName(ocv.getOperName());
			if(mc == null)
				continue;
			MCtoMO(mc, mo);
			OCVtoMO(ocv, mo);
			result.add(mo);
		}
		return result;
	}

	/**
	 * 获取视图className上，所有关系上的操作
	 */
	public List<MetaOperationBO> getOperByClass(Environment environment, String className) {
		List<MetaOperationBO> result = new ArrayList<MetaOperationBO>();
		List<Oper2C2VDO> list = oper2C2VDao.getOperByClass(className);
		for (Oper2C2VDO oper2C2VDO : list) {
			if (!ruleDao.canDoFunc(environment, oper2C2VDO.getClassName())) {
				continue;
			}
			MetaOperationBO metaOperationBO = new MetaOperationBO();
			// Reads the plain class record rather than the full class BO, so attributes are not
			// copied into the result.
			MetaClassDO metaClassDO = metaClassEnDao.getMetaClassEn(oper2C2VDO.getOperName());
			if (metaClassDO == null) {
				continue;
			}
			metaClassDOToMetaOperationBO(metaClassDO, metaOperationBO);
			OCVtoMO(oper2C2VDO, metaOperationBO);
			result.add(metaOperationBO);
		}
		return result;
	}

	private void metaClassDOToMetaOperationBO(MetaClassDO metaClassDO, MetaOperationBO metaOperationBO) {
		metaOperationBO.setClassCategory(metaClassDO.getClassCategory());
		metaOperationBO.setClassName(metaClassDO.getClassName());
		metaOperationBO.setClassType(metaOperationBO.getClassType());
		metaOperationBO.setDisplayName(metaClassDO.getDisplayName());
		metaOperationBO.setId(metaClassDO.getId());
		metaOperationBO.setIsSystem(metaOperationBO.getIsSystem());
		metaOperationBO.setPackagePath(metaClassDO.getPackagePath());
		metaOperationBO.setParentClass(metaClassDO.getParentClass());
		metaOperationBO.setState(metaClassDO.getState());
		metaOperationBO.setZoneName(metaClassDO.getZoneName());
	}
	
	/**
	 * 获取所有绑定视图view的操作
	 */
	public List<MetaOperationBO> getOperByView(String viewName) {
		List<MetaOperationBO> result = new ArrayList<MetaOperationBO>();
		List<Oper2C2VDO> list = oper2C2VDao.getOperByView(viewName);
		for(Oper2C2VDO ocv : list) {
			MetaOperationBO mo = new MetaOperationBO();
			MetaClassBO mc = getClassByName(ocv.getOperName());
			if(mc == null)
				continue;
			MCtoMO(mc, mo);
			OCVtoMO(ocv, mo);
			result.add(mo);
		}
		return result;
	}

	public boolean updateOper2C2V(MetaOperationBO mo) {
		Oper2C2VDO ocv = new Oper2C2VDO();
		// The bind id becomes the row id for the update. Without it nothing is updated and false
		// is returned.
		if(mo.getBindID() == null)
			return false;
		MOtoOCV(mo, ocv);
		return oper2C2VDao.updateOper2C2V(ocv);
	}

	/**
	 * 根据操作获取拥有此操作的所有类 及 视图
	 */
	public List<MetaOperationBO> getClass2ViewByOper(String operName) {
		List<MetaOperationBO> result = new ArrayList<MetaOperationBO>();
		List<Oper2C2VDO> list = oper2C2VDao.getClassByOper(operName);
		for(Oper2C2VDO ocv : list) {
			MetaOperationBO mo = new MetaOperationBO();
			MetaClassBO mc = getClassByName(ocv.getOperName());
			if(mc == null)
				continue;
			MCtoMO(mc, mo);
			OCVtoMO(ocv, mo);
			result.add(mo);
		}
		return result;
	}

	//////////////////////
	// 操作 <--> 权限 
	//////////////////
	public List<AuthItem2GroDO> AddAuthItemstoGroup (List<AuthItem2GroDO> authItem2GroDOList){
		List<AuthItem2GroDO> resultList = new ArrayList<>();
		// Unlike AddAuthItemtoGroup, this adds every entry without checking whether the item is
		// already in the group.
		authItem2GroDOList.forEach((xx -> resultList.add(authItem2GroDao.addAuthItem2Gro(xx))));
		return resultList;
	}

	public AuthItem2GroDO AddAuthItemtoGroup (AuthItem2GroDO xx){
		// Returns null when the item is already in the group.
		if (authItem2GroDao.hasAuthItem(xx.getAuthorityId(), xx.getGroupId()))
			return null;
		return authItem2GroDao.addAuthItem2Gro(xx);
	}

	public List<AuthItemGroDO> CreateAuthorityGroupList (List<AuthItemGroDO> authItemGroDOList){
		List<AuthItemGroDO> resultList = new ArrayList<>();
		// Groups that already exist yield null entries, so results stay aligned by position with
		// the input list.
		authItemGroDOList.forEach((xx -> resultList.add(CreateAuthorityGroup(xx))));
		return resultList;
	}

	public AuthItemGroDO CreateAuthorityGroup (AuthItemGroDO xx){
		// Returns null when the group id already exists.
		if (hasAuthGro(xx.getGroupId()))
			return null;
		return authItemGroDao.addAuthGro(xx);
	}

	public AuthorityItemDO CreateAuthorityItem (AuthorityItemDO xx){
		// Returns null when the authority id already exists.
		if (hasAuth(xx.getAuthorityId()))
			return null;
		return authorityItemDao.addAuthItem(xx);
	}

	public boolean DeleteAuthItemsfromGroup(String groName, List<String> authNameList){
		// Stops at the first failed delete. Items deleted before it stay deleted, since this
		// method is not transactional.
		for (String authName:authNameList){
			if (!authItem2GroDao.deleteAuthItem2Gro(groName,authName))
				return false;
		}
		return true;
    }

	public boolean DeleteAuthItemfromGroup(String groName, String authName){
        return authItem2GroDao.deleteAuthItem2Gro(groName, authName);
    }

}
