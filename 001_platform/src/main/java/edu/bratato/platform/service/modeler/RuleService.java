/*
 * Manages access rules and their conditions, and answers permission checks, by delegating to
 * RuleDao. The write paths validate before they persist. checkRuleLegal resolves the condition,
 * the target class or app, the authority item or group, the participant user or group, and the
 * optional attribute binding. isRuleDuplicate asks the DAO for matching stored rules. Each rule
 * that is created, updated or deleted is logged through SystemLogService with an environment from
 * EnvironmentBuilder, the elapsed milliseconds and the before and after rule; the class name is
 * passed as null when it starts with "APP_". Condition evaluation and every canDo* check pass
 * straight through to RuleDao.
 */
package edu.bratato.platform.service.modeler;

import edu.bratato.platform.dao.modeler.IAuthorityItemDao;
import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.domain.itemclass.rules.AccessRule;
import edu.bratato.platform.domain.itemclass.rules.Condition;
import edu.bratato.platform.domain.modeler.AuthorityItemDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.system.valuetype.LogType;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.app.AppInfoService;
import edu.bratato.platform.service.modeler.bo.ObjectAuthResultBO;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.system.SystemLogService;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.antlr.runtime.RecognitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;

@Service
public class RuleService {

    /**
     * Used only by updateRule, to detach the stored rule before the update.
     */
    @PersistenceContext
	EntityManager em;

    @Autowired
    RuleDao ruleDao;
  
	@Autowired
	MetaModelService metaModelService;

	@Autowired
	OrgService orgService;

	@Autowired
	AppInfoService appInfoService;

	@Autowired
	IAuthorityItemDao authorityItemDao;

	@Autowired
	SystemLogService systemLogService;

	@Autowired
	EnvironmentBuilder environmentBuilder;

	public Boolean evaluateCondition(Map<String, Object> obj, Object env, String AuthToken, String className,
                                     String conditionOid) throws RecognitionException {
		return ruleDao.evaluateCondition(obj, env, AuthToken, className, conditionOid);
	}

	public Boolean validateCondition(String cid) throws RecognitionException {
		return ruleDao.validateCondition(cid);
	}

    public Boolean validateString(String s) throws RecognitionException {
		return ruleDao.validateString(s);
	}

	public void invalidateCache()
    {
        ruleDao.invalidateCache();
    }
	
	/**
	 * 判断授权规则是否存在
	 */
	public boolean isRuleExists(String ruleOid){
		// True when the DAO returns a rule for this oid; no check is made on the oid itself.
		return getRuleByOid(ruleOid) != null;
	}

	public void checkRuleExists(String ruleOid){
		if (getRuleByOid(ruleOid) == null){
			// Reports absence as an exception rather than a boolean, for callers that must stop at
			// this point.
			throw new RestClientException("不存在Oid为" + ruleOid + "的授权规则");
		}
	}
	
	/**
	 * 检查授权规则是否合法
	 */

	public void checkRuleLegal(AccessRule rule) {
		// All four core fields must be set. The attribute name is optional and is checked last.
		if (rule.getConditionId() == null || rule.getClassName() == null
				|| rule.getAuthority() == null || rule.getParticipant() == null){
			throw  new RestClientException("授权规则对象不合法，请检查是否有属性传入为空");
		}

		// The rule's conditionId holds the condition's name, so the condition is looked up by name
		// and not by oid.
		if (getConditionByName(rule.getConditionId()) == null){
			throw new RestClientException("不存在名为" + rule.getConditionId() + "的授权条件");
		}
		
		// A class name with the "APP_" prefix targets an application instead of a meta-model
		// class; for example, "APP_crm" is checked as app "crm".
		if (rule.getClassName().startsWith("APP_"))
		{
			String appName = rule.getClassName().substring("APP_".length());
			AppInfoDO appInfoDO = appInfoService.getAppInfoByName(appName);
			if (appInfoDO == null){
				throw new RestClientException("应用" + appName + "不存在");
			}

			// When the rule's authority is not a known item, an authority item with id
			// "APP_<appName>" is added. This write happens even if a later check throws. The
			// lookup below still tests rule.getAuthority(), so the added item satisfies it only
			// when the authority is that same id.
			if (metaModelService.getAuthItemByName(rule.getAuthority()) == null) {
				AuthorityItemDO authorityItemDO = new AuthorityItemDO();
				authorityItemDO.setAuthorityId("APP_" + appInfoDO.getAppName());
				authorityItemDO.setDisplayName(appInfoDO.getAppName());
				authorityItemDO.setNote("应用-" + appInfoDO.getAppName());
				authorityItemDao.addAuthItem(authorityItemDO);
			}
		}
		else{
			if (metaModelService.getClassByName(rule.getClassName()) == null){
				throw new RestClientException("类" + rule.getClassName() + "不存在");
			}
		}

		// The authority may name either an authority item or an authority group.
		if (metaModelService.getAuthItemByName(rule.getAuthority()) == null
			&& metaModelService.getAuthGroByName(rule.getAuthority()) == null){
			throw new PlatformException("授权项/组" + rule.getAuthority() + "不存在");
		}

		// The participant may name either a user or a user group.
		if (orgService.getUserByName(rule.getParticipant()) == null
				&& orgService.getGroupByName(rule.getParticipant()) == null){
			throw new PlatformException(String.format("不存在名为%s的用户/用户组", rule.getParticipant()));
		}
		
		// A null or empty attribute name means the rule covers the whole class, so the attribute
		// checks are skipped.
		if (rule.getAttrName() == null || rule.getAttrName().isEmpty()){
			return;
		}
		
		// Attribute-level rules may not use the create or delete authorities.
		if (rule.getAuthority().equals("CreateObjects") || rule.getAuthority().equals("DeleteObj")){
			throw new PlatformException("无法更改属性的新增/删除权限");
		}
		
		// The attribute must be bound to the rule's own class. The classes carrying the attribute
		// are scanned for an exact name match, so an "APP_" class name never matches and throws
		// below.
		boolean hasAttr = false;
		for (MetaClassDO metaClassDO : metaModelService.getClassByAttr(rule.getAttrName())){
			if (metaClassDO.getClassName().equals(rule.getClassName())){
				hasAttr = true;
				break;
			}
		}

		if (!hasAttr)
			throw new RestClientException("属性" + rule.getAttrName() + "未与类" + rule.getClassName() + "绑定");
	}

	/**
	 * 检查授权规则是否重复
	 * @param rule
	 * @return
	 */
	public boolean isRuleDuplicate(AccessRule rule) {
		// What counts as a duplicate is decided by RuleDao.getDuplicateRules; any match at all
		// makes this true.
		return !getDuplicateRules(rule).isEmpty();
	}


	/**
	 * 创建新授权条件
	 * @param conditions
	 * @return
	 */
	@Transactional
	public List<Condition> createConditions(List<Condition> conditions) {
		// Returns one DAO result per input condition, in input order.
		List<Condition> returnConditions = new ArrayList<Condition>();
		for (Condition r : conditions) {
			returnConditions.add(ruleDao.addCondition(r));
		}
		return returnConditions;
	}

	/**
	 * 删除授权条件
	 * @param oid
	 * @return
	 */
	@Transactional
	public Boolean removeCondition(String oid)
	{
		Condition condition = getConditionByOid(oid);
		// The "AlwaysTrue" condition is protected from deletion. An unknown oid is not checked
		// here and is handed to the DAO.
		if(condition != null && condition.getConditionId().equals("AlwaysTrue"))
		{
			throw new  PlatformException("不允许删除条件AlwaysTrue");
		}
		return ruleDao.removeCondition(oid);
	}

	/**
	 * 更新授权条件
	 * @param condition
	 * @return
	 */
	@Transactional
	public Boolean updateCondition(Condition condition)
	{
		String conditionId = condition.getConditionId();
		// Blank names are rejected before any lookup.
		if (conditionId == null || conditionId.trim().equals(""))
		{
			throw new RestClientException("条件名不能为空");
		}

		Condition oldCondition = ruleDao.getConditionByOid(condition.getOid());
		if (oldCondition == null)
		{
			throw new PlatformException("更新失败：oid为" + condition.getOid() + "的条件不存在");
		}
		// 单引号转义，防止拼接的查询条件被注入
		String sql = String.format(" and r.oid <> '%s' and r.conditionId = '%s'",
				String.valueOf(condition.getOid()).replace("'", "''"), conditionId.replace("'", "''"));

		// The fragment excludes this condition's own oid, so the update is blocked only if another
		// condition already uses the name.
		if (getConditionByCondition(sql).size() > 0)
		{
			throw new PlatformException("更新条件失败：已存在条件名为" + conditionId +"的其他条件，请更换条件名");
		}
		else
			return ruleDao.updateCondition(condition);
	}

	/**
	 * 通过oid获取条件
	 * @param oid
	 * @return
	 */
	public Condition getConditionByOid(String oid)
	{
		return ruleDao.getConditionByOid(oid);
	}

	/**
	 * 通过id获取条件
	 * @param name
	 * @return
	 */
	public Condition getConditionByName(String name)
	{
		return ruleDao.getConditionByName(name);
	}

	/**
	 * 获取全部授权条件
	 * @return
	 */
	public List<Condition> getAllConditions() {
		return ruleDao.getAllConditions();
	}

	/**
	 * 批量创建授权规则，跳过不合法或重复的规则
	 * @param rules
	 * @param useOwnOid
	 * @return
	 */
	@Transactional
	public List<AccessRule> createRules(List<AccessRule> rules, boolean useOwnOid) {
		// A rule that fails checkRuleLegal is skipped without being reported. Duplicates are
		// checked only against stored rules, so two identical rules in one batch both pass.
		List<AccessRule> filteredRules = new ArrayList<AccessRule>();

		for (AccessRule rule : rules){
			try{
				checkRuleLegal(rule);
			}
			catch (Exception e){
				continue;
			}

			if(!isRuleDuplicate(rule))
				filteredRules.add(rule);
		}

		// An empty result, including one from an empty input list, is an error rather than an
		// empty return.
		if (filteredRules.size() == 0)
			throw new PlatformException("未添加任何规则，可能由于对象重复或不符合规范");

		List<AccessRule> returnRules = new ArrayList<AccessRule>();
		for (AccessRule r : filteredRules) {
			// The timer covers only the insert, so the logged time excludes validation.
			long startTime = System.currentTimeMillis();
			returnRules.add(ruleDao.addRule(r, useOwnOid));

			String className = r.getClassName().startsWith("APP_")?null:r.getClassName();
			systemLogService.onCUDwithClassName(environmentBuilder.buildEnvironment(), LogType.ACCESSRULE_CREATE,
					System.currentTimeMillis() - startTime, className, null, r);

		}

		return returnRules;
	}

	/**
	 * 通过oid删除授权规则
	 * @param rid
	 * @return
	 */
	@Transactional
	public boolean removeRule(String rid) {
		// A missing rule returns false and writes no log entry.
		long startTime = System.currentTimeMillis();
		AccessRule r = ruleDao.getRuleByOid(rid);
		if (r == null)
			return false;
		boolean res = ruleDao.removeRule(r);

		String className = r.getClassName().startsWith("APP_")?null:r.getClassName();
		systemLogService.onCUDwithClassName(environmentBuilder.buildEnvironment(), LogType.ACCESSRULE_DELETE,
				System.currentTimeMillis() - startTime, className, r, null);

		return res;
	}

	/**
	 * 通过oid组删除授权规则
	 * @param rids
	 * @return
	 */
	@Transactional
	public boolean removeRules(List<String> rids){
		for (String rid : rids){
			// Oids that match no rule are ignored, since removeRule just returns false for them;
			// this method returns true regardless.
			removeRule(rid);
		}
		return true;
	}

	/**
	 * 通过类名和授权项删除授权规则
	 * @param className
	 * @param authItem
	 */
	@Transactional
	public void removeRuleByClassNameAndAuthItem(String className, String authItem)
	{
		// Each matched rule is deleted and logged on its own. The logged class name comes from the
		// argument, not from the rule.
		List<AccessRule> rules = ruleDao.getRulesByClassNameAndAuthItem(className,authItem);
		for(AccessRule r : rules)
		{
			long startTime = System.currentTimeMillis();
			ruleDao.removeRule(r);
			systemLogService.onCUDwithClassName(environmentBuilder.buildEnvironment(), LogType.ACCESSRULE_DELETE,
					System.currentTimeMillis() - startTime, className.startsWith("APP_")?null:className, r, null);

		}
	}

	/**
	 * 更新授权规则
	 * @param rule
	 * @return
	 */
	@Transactional
	public boolean updateRule(AccessRule rule)
	{
		// The timer starts before the lookup and validation, so unlike createRules the logged time
		// includes them.
		long startTime = System.currentTimeMillis();

		AccessRule oldRule = getRuleByOid(rule.getOid());
		if (oldRule == null)
		{
			throw new PlatformException("更新授权规则失败: Oid为" + rule.getOid() + "的授权规则不存在");
		}
		// Detaching keeps oldRule as a snapshot for the log, so the update below cannot change it
		// through the persistence context.
		em.detach(oldRule);

		checkRuleLegal(rule);

		if (isRuleDuplicate(rule)) {
			PlatformException.throwExistedError(new PlatformException("已存在相同授权规则"));
		}

		boolean res = ruleDao.updateRule(rule);

		String className = rule.getClassName().startsWith("APP_")?null:rule.getClassName();
		systemLogService.onCUDwithClassName(environmentBuilder.buildEnvironment(), LogType.ACCESSRULE_UPDATE,
				System.currentTimeMillis() - startTime, className, oldRule, rule);

		return res;
	}
  
	public List<AccessRule> getAllRules() {
		return ruleDao.getAllRules();
	}
	
	public AccessRule getRuleByOid(String oid) {
		return ruleDao.getRuleByOid(oid);
	}

	public List<AccessRule> getDuplicateRules(AccessRule r) {
		return ruleDao.getDuplicateRules(r);
	}

	public List<AccessRule> getRulesByCondition(String s) {
		return ruleDao.getRulesByCondition(s);
	}

	public List<AccessRule> getRulesByCondition(String s, int startIndex, int pageSize) {
		return ruleDao.getRulesByCondition(s, startIndex, pageSize);
	}

	public List<Condition> getConditionByCondition(String s, int startIndex, int pageSize) {
		return ruleDao.getConditionByCondition(s, startIndex, pageSize);
	}

	public List<Condition> getConditionByCondition(String s) {
		return ruleDao.getConditionByCondition(s);
	}

	
	public List<AccessRule> getConflictRules(String className, String authToken, String participant, List<String> attrName)
	{ 
		return ruleDao.getConflictRules(className, authToken, participant, attrName);
	}

	public List<AccessRule> getInvalidRules()
	{
		return ruleDao.getInvalidRule();
	}

	public List<AccessRule> getRuleByUser(String uid)
	{
		return ruleDao.getRuleByUser(uid);
	}

	
	public boolean canDoFunc(Environment env, String AuthoritiItem) {
		return ruleDao.canDoFunc(env, AuthoritiItem);

	}

	public boolean canDoClassAttr(Environment env, String className, String attrName, String AuthoritiItem) {
		return ruleDao.canDoClassAttr(env, className, attrName, AuthoritiItem);

	}

	public boolean canDoObjAttr(Environment env, String className, String attrName, String AuthoritiItem, Map<String, Object> obj) {
		return ruleDao.canDoObjAttr(env, className, attrName, AuthoritiItem, obj);
	}

	
	public boolean canDoClassAuthItem(Environment env, String className, String AuthoritiItem) {
		return ruleDao.canDoClassAuthItem(env, className, AuthoritiItem);

	}


	public boolean canDoObjAuthItem(Environment env, String AuthoritiItem, Map<String, Object> obj, String className) {
		// The parameter order differs from the DAO's: className moves ahead of the authority item.
		return ruleDao.canDoObjAuthItem(env, className, AuthoritiItem, obj);
	}

	public boolean canDoObjRelAuthItem(Environment env, String AuthoritiItem, Map<String, Object> obj,String relName)
	{
		return ruleDao.canDoObjRelAuthItem(env,AuthoritiItem,obj,relName);
	}

	
	/**
	 * Each batch overload returns a map from each requested authority item to its result, in place
	 * of a single boolean.
	 */
	public Map<String, Boolean> canDoFunc(Environment env, List<String> AuthoritiItem) {
		return ruleDao.canDoFunc(env, AuthoritiItem);
	}
	
	public Map<String, Boolean> canDoClassAttr(Environment env, String className, String attrName, List<String> AuthoritiItem) {
		return ruleDao.canDoClassAttr(env, className, attrName, AuthoritiItem);
	}

	
	public Map<String, Boolean> canDoObjAttr(Environment env, String className, String attrName, List<String> AuthoritiItem, Map<String, Object> obj) {
		return ruleDao.canDoObjAttr(env, className, attrName, AuthoritiItem, obj);
	}

	
	public Map<String, Boolean> canDoClassAuthItem(Environment env, String className, List<String> AuthoritiItem) {
		return ruleDao.canDoClassAuthItem(env, className, AuthoritiItem);
	}


	public Map<String, Boolean> canDoObjAuthItem(Environment env, List<String> authoritiItem, Map<String, Object> obj, String className) {
		// Unlike the single-item overload, this one keeps the caller's argument order.
		return ruleDao.canDoObjAuthItem(env, authoritiItem, obj, className);
	}


	public ObjectAuthResultBO canDoObjsAuthItem(Environment env,
			String targetClassName, String authoritiItem, List<Map<String, Object>> objs) {
		return ruleDao.canDoObjsAuthItem(env, targetClassName, authoritiItem, objs);
	}


	public Map<String, Boolean> canDoObjRelAuthItem(Environment env, List<String> AuthoritiItem, Map<String, Object> obj,String relName) {
		return ruleDao.canDoObjRelAuthItem(env, AuthoritiItem, obj, relName);
	}
}
