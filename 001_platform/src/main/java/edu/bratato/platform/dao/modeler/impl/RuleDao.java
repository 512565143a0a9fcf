/*
 * Stores and queries access rules and their named conditions through JPA, and answers permission
 * checks from them. Native PostgreSQL queries use recursive CTEs to widen each lookup: an
 * authority item grows to the groups above it, a class to related classes, and a user to the
 * groups it belongs to, directly or through other groups. filterRules returns the conditions of
 * the highest-level matching rules, and evaluate runs each one through a CondExecutor. That
 * executor reads per-call state from static FunctorUtil setters, so every evaluation sets that
 * state and runs while holding the lock on FunctorUtil.Functors. The canDo* methods combine these
 * results into allow or deny answers, and their list overloads map each authority item to its
 * answer.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.itemclass.QueryOprConfigDao;
import edu.bratato.platform.dao.modeler.impl.condition.CondExecutor;
import edu.bratato.platform.dao.modeler.impl.condition.CondNew2Lexer;
import edu.bratato.platform.dao.modeler.impl.condition.CondNew2Parser;
import edu.bratato.platform.dao.modeler.impl.condition.CondValidator;
import edu.bratato.platform.dao.modeler.impl.condition.FunctorUtil;
import edu.bratato.platform.domain.itemclass.rules.AccessRule;
import edu.bratato.platform.domain.itemclass.rules.Condition;
import edu.bratato.platform.service.modeler.bo.ObjectAuthResultBO;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RuleDao{

	/**
	 * Container-managed persistence context used by every query here; it is also handed to
	 * FunctorUtil so condition functors can run their own lookups.
	 */
	@PersistenceContext
	private EntityManager em;	
	
	/**
	 * Consulted only when a class-level check finds no matching rule, to decide whether the
	 * operation is allowed by default.
	 */
	@Autowired
	private QueryOprConfigDao queryOprConfigDao;

	
	/********************************************** Condition ***************************************************/
	
	public Condition addCondition(Condition condition){
		// A fresh UUID replaces any oid already on the argument, so callers cannot choose the key.
		condition.setOid(UUIDGenerator.getUUID());
		em.persist(condition);
		
		return condition;
	}
	
	public Condition getConditionByOid(String oid){
		return em.find(Condition.class, oid);
	}
	
	public Condition getConditionByName(String name){
		// Matches on the conditionId column, not on the oid, so the name here is the condition's
		// business id.
		Query query = em.createQuery("select c from Condition c where c.conditionId = ?1").setParameter(1, name);
		List<Condition> list = query.getResultList();
		// The loop returns the first row at once. If several conditions share one id, which one
		// comes back depends on row order, and this query does not fix that order.
		if(!list.isEmpty()){
			for(Condition condition:list){
				return condition;
			}
		}
		
		return null;
	}
	

	
	public void invalidateCache()
	{
	}

	
	/**
	 * Returns false when no condition has this oid; otherwise the entity is removed within the
	 * current persistence context.
	 */
	public Boolean removeCondition(String oid){
		Condition c =  em.find(Condition.class, oid);
		if(c == null) return false;
		
		em.remove(c);
		
		return true;
	}
	
	public Boolean updateCondition(Condition c){
		// merge copies the detached state onto a managed instance; the result is true whatever the
		// merge changed.
		em.merge(c);
		return true;
	}
	
	
	
	/********************************************** accessRule ***************************************************/
	
	public AccessRule addRule(AccessRule r, boolean useOwnOid){
		// With useOwnOid true the caller's oid is kept as the primary key, so it must already be
		// set and unique.
		if(!useOwnOid){
			r.setOid(UUIDGenerator.getUUID());
		}
		em.persist(r);
		
		return r;
	}
	
	public List<AccessRule> getAllRules(){
		// Newest first by modifyTime, with ties ordered by oid so paging over equal timestamps
		// stays stable.
		return em.createQuery("select r from AccessRule r order by r.modifyTime desc, r.oid asc").getResultList();
	}
	
	public AccessRule getRuleByOid(String oid){
		return em.find(AccessRule.class, oid);
	}
	
	
	/**
	 * Compares every identifying field except oid. Under '=' a null never matches, so a rule with
	 * a null in any of these fields finds no duplicates, not even itself.
	 */
	public List<AccessRule> getDuplicateRules(AccessRule r){
		List<AccessRule> l = (List<AccessRule>)em.createQuery("select r from AccessRule r where r.participant = :participant "
				+ "and r.conditionId = :conditionId and r.className = :className and r.authority = :authority "
						+ "and r.attrName = :attrName and r.isInheritant = :isInheritant and r.level = :level")
				.setParameter("participant", r.getParticipant())
				.setParameter("conditionId", r.getConditionId())
				.setParameter("className", r.getClassName())
				.setParameter("authority", r.getAuthority())
				.setParameter("attrName", r.getAttrName())
				.setParameter("isInheritant", r.getIsInheritant())
				.setParameter("level", r.getLevel()).getResultList();
		
		return l;
	}
	
	public List<AccessRule> getRulesByClassNameAndAuthItem(String className, String authItem){
		return em.createQuery("select r from AccessRule r where r.className = :className and r.authority = :authItem", AccessRule.class)
				.setParameter("className", className).setParameter("authItem", authItem).getResultList();
	}
	
	public List<AccessRule> getRulesByCondition(String s){
		// The string is appended after "where 1=1", so it must be empty or start with a connector,
		// for example " and r.className = 'X' order by r.oid".
		List<AccessRule> l = (List<AccessRule>)em.createQuery("select r from AccessRule r where 1=1 " + s).getResultList();
		return l;
	}
	
	public boolean removeRule(String rid){
		// em.find yields null for an unknown id, so the overload below returns false instead of
		// throwing.
		return removeRule(em.find(AccessRule.class, rid));
	}
	
	
	public boolean removeRule(AccessRule r){
		if(r == null) return false;
		
		em.remove(r);
		
		return true;
	}
	
	/**
	 * Bulk JPQL delete: it runs directly in the database and does not touch AccessRule instances
	 * already loaded in this persistence context.
	 */
	@Transactional
	public void removeRuleByClassName(String className){
		String hql = "delete from AccessRule r where r.className = :className";
		em.createQuery(hql).setParameter("className",className).executeUpdate();
	}
	
	@Transactional
	public void removeRuleByClassNameAndAuthItem(String className, String authItem){
		String hql = "delete from AccessRule r where r.className = :className and r.authority = :authItem";
		em.createQuery(hql).setParameter("className",className).setParameter("authItem", authItem).executeUpdate();
	}
	
	@Transactional
	public void removeRuleByParticipant(String participant){
		// Participant holds a user or group name, as the plt_name joins in the native queries
		// show, not an oid.
		String hql = "delete from AccessRule r where r.participant = :participant";
		em.createQuery(hql).setParameter("participant",participant).executeUpdate();
	}
	
	public boolean updateRule(AccessRule r){
		em.merge(r);
		
		return true;
	}
	
	public List<Condition> getAllConditions(){
		// Newest first, then by conditionId to keep ties in a fixed order.
		return em.createQuery("select c from Condition c order by c.modifyTime desc, c.conditionId asc").getResultList();
	}
	
	public Boolean evaluateCondition(Map<String, Object> obj, Object env, String AuthToken, String className, String conditionOid) throws RecognitionException
	{
		// Returns null, not false, for an unknown condition oid, so callers must tell "missing"
		// apart from "denied".
		Condition c = em.find(Condition.class, conditionOid);
		if(c == null) return null;
		// FunctorUtil keeps static state, so it is set and read only while holding this lock,
		// which keeps another thread from swapping it mid-evaluation. env must be an Environment
		// or the cast throws ClassCastException. Unlike the private evaluate, a
		// RecognitionException is passed on to the caller here.
		synchronized(FunctorUtil.Functors){
			CondExecutor executor = new CondExecutor();
			FunctorUtil.setExecutor(executor);
			FunctorUtil.setEntityManager(em);
			FunctorUtil.setObj(obj);
			FunctorUtil.setEnv((Environment)env);
			return executor.evaluate(obj, env, AuthToken, className, c.getConditionExpre());
		}
	}
	
	public Boolean validateCondition(String cid) throws RecognitionException{
		// Returns null when the condition does not exist; otherwise the validator's verdict on the
		// stored expression.
		Condition c = em.find(Condition.class, cid);
		if(c == null) return null;

		// 这里转了好几次，可以优化
        CondNew2Lexer lex = new CondNew2Lexer(new ANTLRStringStream(c.getConditionExpre()));
    	CommonTokenStream tokens = new CommonTokenStream(lex);
    	CondNew2Parser g = new CondNew2Parser(tokens);
    	// Parses the expression into an AST; a syntax error surfaces as RecognitionException
    	// thrown from program().
    	CondNew2Parser.program_return r = g.program();
    	CommonTree t = (CommonTree)r.getTree();
    	
    	CommonTreeNodeStream nodes = new CommonTreeNodeStream(t);
    	// The tree walker needs the original token stream to recover token text while validating.
    	nodes.setTokenStream(tokens);
        CondValidator v = new CondValidator(nodes);
        
        FunctorUtil.setEntityManager(em); // 必须要提供entityManager作为某些Functor的依赖，如role
        
        return v.program();
	}
	
	public Boolean validateString(String s){
		return null;
	}
	
	
	
	public List<AccessRule> getConflictRules(String className, String authToken, String participant, List<String> attrName){
		// The participant name is resolved first as a user and then, if no user has it, as a
		// group; flg becomes 1 only on the group path. If several rows match, the loop keeps the
		// last oid.
		String sql = "select PLT_OID from PLT_ORG_User where plt_name=?1";
		String participantid="";
		Query query = em.createNativeQuery(sql).setParameter(1, participant);
		List result = query.getResultList();
		int flg=0;
		if(!result.isEmpty()){
			for(Object o:result){
				participantid=(String)o;
			}
		}
		
		if(participantid.equals(""))
		{
			sql = "select PLT_OID from PLT_ORG_Group where plt_name=?1";
			query = em.createNativeQuery(sql).setParameter(1, participant);
			result = query.getResultList();
			if(!result.isEmpty()){
				for(Object o:result){
					participantid=(String)o;
					flg=1;
				}
			}
		}
		
		if(participantid.equals(""))
		{
			// An unknown participant gives null rather than an empty list.
			return null;
		}
		
		List<Object> params = new ArrayList<Object>();
		String attrs = "";
		// Builds one placeholder per attribute name. For ["a","b"] on an empty params list, attrs
		// becomes "?1,?2" and params holds "a","b", so later binds start at ?3.
		if(attrName != null && attrName.size() != 0)
		{
			for(int i =0; i<attrName.size();i++)
			{
				String temp = attrName.get(i);
				attrs += bind(params, temp);
				if(i!=attrName.size()-1)
				{
					attrs += ",";
				}
			}
		}
		String sqlstr;
		// plt_className is selected from bb only when a non-empty class name is given, because
		// only then is the bb subquery joined below.
		if(className != null)
		{
			if(!className.equals(""))
			{
				sqlstr = "select * from plt_rul_accessrule ar join (select aa.plt_authority, bb.plt_className, cc.plt_name as plt_participant from "
						+ "(select plt_authority from (select plt_authorityid as plt_authority from plt_mdl_authorityitem t";
			}
			else
			{
				sqlstr = "select * from plt_rul_accessrule ar join (select aa.plt_authority, cc.plt_name as plt_participant from "
						+ "(select plt_authority from (select plt_authorityid as plt_authority from plt_mdl_authorityitem t";
			}
		}
		else
		{
			sqlstr = "select * from plt_rul_accessrule ar join (select aa.plt_authority, cc.plt_name as plt_participant from "
					+ "(select plt_authority from (select plt_authorityid as plt_authority from plt_mdl_authorityitem t";
		}
		// authToken is bound six times, as ?3 to ?8 in the two-attribute example. The authority
		// set is the item itself, groups that directly contain it, a group with that id, and every
		// ancestor group reached through plt_mdl_r_authgro2gro.
		sqlstr +=" where t.plt_authorityid = "+bind(params, authToken);
		sqlstr +=" union (select a.plt_groupid as plt_authority";
		sqlstr +=" from Plt_Mdl_r_Authitem2gro a";
		sqlstr +=" where a.plt_authorityid = "+bind(params, authToken)+")";
		sqlstr +=" union (select plt_groupid as plt_authority";
		sqlstr +=" from plt_mdl_authitemgro g";
		sqlstr +=" where g.plt_groupid = "+bind(params, authToken)+")";
		sqlstr +=" union (with RECURSIVE tmp_authCTE as (" +
				" select plt_childid, plt_parentid, 1 as Lev " +
				" from plt_mdl_r_authgro2gro " +
				" where plt_childid in (select plt_authorityid as plt_authority from plt_mdl_authorityitem "
				+ "where plt_authorityid = "+bind(params, authToken);
		sqlstr +=" union (select plt_groupid as plt_authority";
		sqlstr +=" from Plt_Mdl_r_Authitem2gro";
		sqlstr +=" where plt_authorityid = "+bind(params, authToken)+")";
		sqlstr +=" union (select plt_groupid as plt_authority";
		sqlstr +=" from plt_mdl_authitemgro";
		// The recursive step joins a row whose child is the current parent, climbing from child to
		// parent; the Lev column counts depth but only plt_parentid is returned.
		sqlstr +=" where plt_groupid = "+bind(params, authToken)+"))" +
				" union all " +
				" select r2.plt_childid, r2.plt_parentid, tmp_authCTE.Lev + 1 " +
				" from plt_mdl_r_authgro2gro r2 " +
				" inner join tmp_authCTE on tmp_authCTE.plt_parentid = r2.plt_childid " +
				" ) select plt_parentid as plt_authority from tmp_authCTE)) auth ) aa";
		if(className != null && !className.equals(""))
		{
			// The class walk starts at className and adds rows whose plt_parentClass is a class
			// already found, so it collects the class and its descendants. filterRules walks the
			// other way, toward ancestors.
			sqlstr +=" cross join (with RECURSIVE tmp_classCTE as (" +
				" select plt_className, plt_parentClass, 1 as Lev " +
				" from plt_mdl_metaclass " +
				" where plt_className = "+bind(params, className);
			sqlstr +=" union all " +
				" select r2.plt_className, r2.plt_parentClass, tmp_classCTE.Lev + 1 " +
				" from plt_mdl_metaclass r2 " +
				" inner join tmp_classCTE on tmp_classCTE.plt_className = r2.plt_parentClass " +
				" ) select plt_className from tmp_classCTE) bb";
		}
		// For a user, participants are the user's name, the groups it belongs to directly, and
		// groups reached from those through PLT_ORG_R_Group2Group from left oid to right oid,
		// transitively.
		if(flg == 0){
			sqlstr +=" cross join (select plt_name";
			sqlstr +=" from (select plt_name";
			sqlstr +=" from PLT_ORG_User u";
			sqlstr +=" where u.plt_oid = "+bind(params, participantid);
			sqlstr +=" union (select plt_name";
			sqlstr +=" from PLT_ORG_Group g";
			sqlstr +=" where g.plt_oid in";
			sqlstr +=" (select t.plt_rightoid as plt_oid";
			sqlstr +=" from PLT_ORG_R_User2Group t";
			sqlstr +=" where t.plt_leftoid =";
			sqlstr +=" "+bind(params, participantid);
			sqlstr +=" union (with RECURSIVE tmp_rg2gCTE as (" +
					" select plt_rightoid, Plt_leftoid, 1 as Lev " +
					" from PLT_ORG_R_Group2Group " +
					" where plt_leftoid in (select plt_rightoid from PLT_ORG_R_User2Group where plt_leftoid = "+bind(params, participantid)+")" +
					" union all " +
					" select r2.plt_rightoid, r2.Plt_leftoid, tmp_rg2gCTE.Lev + 1 " +
					" from PLT_ORG_R_Group2Group r2 " +
					" inner join tmp_rg2gCTE on tmp_rg2gCTE.plt_rightoid = r2.Plt_leftoid " +
					" ) select plt_rightoid as plt_oid from tmp_rg2gCTE)))";
			sqlstr +=") usr ) cc" ;
		}else if(flg == 1){
			// For a group, participants are that group's name and every group reachable from it
			// through PLT_ORG_R_Group2Group.
			sqlstr +=" cross join (select plt_name";
			sqlstr +=" from (select plt_name";
			sqlstr +=" from PLT_ORG_Group g";
			sqlstr +=" where g.plt_oid in";
			sqlstr +=" (select t.plt_oid";
			sqlstr +=" from PLT_ORG_Group t";
			sqlstr +=" where t.plt_oid =";
			sqlstr +=" "+bind(params, participantid);
			sqlstr +=" union (with RECURSIVE tmp_rrrg2gCTE as (" +
					" select plt_rightoid, Plt_leftoid, 1 as Lev " +
					" from PLT_ORG_R_Group2Group " +
					" where plt_leftoid = "+bind(params, participantid) +
					" union all " +
					" select r2.plt_rightoid, r2.Plt_leftoid, tmp_rrrg2gCTE.Lev + 1 " +
					" from PLT_ORG_R_Group2Group r2 " +
					" inner join tmp_rrrg2gCTE on tmp_rrrg2gCTE.plt_rightoid = r2.Plt_leftoid " +
					" ) select plt_rightoid as plt_oid from tmp_rrrg2gCTE))";
			sqlstr +=") rg2g ) cc" ;
		}
		sqlstr +=") filter";
		if(className != null)
		{
			if(!className.equals(""))
			{
				// The class column is part of the join only when bb exists; otherwise rules on any
				// class match.
				sqlstr +=" on ar.plt_classname=filter.plt_classname and ar.plt_authority=filter.plt_authority and ar.plt_participant=filter.plt_participant";
			}
			else
			{
				sqlstr +=" on ar.plt_authority=filter.plt_authority and ar.plt_participant=filter.plt_participant";
			}
		}
		else
		{
			sqlstr +=" on ar.plt_authority=filter.plt_authority and ar.plt_participant=filter.plt_participant";
		}
		// With attribute names, only rules on those attributes are returned; highest plt_level
		// comes first in either case.
		if(!attrs.equals(""))
		{
			sqlstr +=" where ar.PLT_ATTRNAME in ("+attrs+") order by ar.plt_level DESC";
		}
		else
		{
			sqlstr +=" order by ar.plt_level DESC";
		}
		Query conflictQuery = em.createNativeQuery(sqlstr, AccessRule.class);
		// Parameters are bound after the whole string is built; each ?n marker already carries its
		// own index, so binding in list order fills every marker.
		setParameters(conflictQuery, params);
		List<AccessRule> list = conflictQuery.getResultList();
		return list;
	}
	
	public List<AccessRule> getInvalidRule(){
		// Lists rules whose authority, condition id, class, attribute or participant no longer
		// exists in its source table; any one missing reference is enough.
		String sqlstr = "select * from plt_rul_accessrule r where " +
						"r.plt_authority not in " +
						"(select plt_authorityId as plt_authrity from plt_mdl_authorityitem union " +
						"(select plt_groupId as plt_authrity from plt_mdl_authitemgro)) or " +
						"r.plt_conditionid not in (select plt_conditionId from plt_rul_condition) or " +
						"r.plt_classname not in (select plt_classname from plt_mdl_metaclass) or " +
						"nullif(r.plt_attrname, '') not in(select plt_attributeName from plt_mdl_metaattribute) or " + // '' is a class rule, as in filterRules
						"r.plt_participant not in " +
						"(select plt_name from PLT_ORG_User union " +
						"(select plt_name from PLT_ORG_Group))";
		Query query = em.createNativeQuery(sqlstr, AccessRule.class); 
		List<AccessRule> list = query.getResultList();
		return list;
	}
	
	public List<Condition> getConditionByCondition(String s, int startIndex, int pageSize){
		// Same contract for s as getRulesByCondition; startIndex is a zero-based row offset and
		// pageSize caps the rows returned.
		Query query = em.createQuery("select r from Condition r where 1=1 " + s);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);
        
		List<Condition> l = (List<Condition>)query.getResultList();
		return l;
	}

	
	public List<AccessRule> getRulesByCondition(String s, int startIndex, int pageSize){
		Query query = em.createQuery("select r from AccessRule r where 1=1 " + s);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);
        
		List<AccessRule> l = (List<AccessRule>)query.getResultList();
		return l;
	}
	
	public List<Condition> getConditionByCondition(String s){
		Query query = em.createQuery("select r from Condition r where 1=1 " + s);
		List<Condition> l = (List<Condition>)query.getResultList();
		return l;
	}
	
	public List<AccessRule> getRuleByUser(String uOid){
		List<Object> params = new ArrayList<Object>();
		// Rules whose participant is the user's name, a group the user belongs to directly, or a
		// group reached from those groups transitively. uOid is bound three times, as ?1 to ?3.
		String sqlstr = "select * from Plt_Rul_Accessrule f " +
				"where f.plt_participant in (select plt_name " +
				"from plt_org_user u " +
				"where u.plt_oid = " + bind(params, uOid) + " " +
				"union (select plt_name " +
				"from plt_org_group g " +
				"where g.plt_oid in " +
				"(select t.plt_rightoid as plt_oid " +
				"from plt_org_r_user2group t " +
				"where t.plt_leftoid = " + bind(params, uOid) + " " +
				"union (with RECURSIVE tmp_g2gCTE as (" +
				" select plt_leftoid, Plt_Rightoid, 1 as Lev " +
				" from plt_org_r_group2group " +
				" where plt_leftoid in (select plt_rightoid from plt_org_r_user2group where plt_leftoid = "+bind(params, uOid)+")" +
				" union all " +
				" select r2.plt_leftoid, r2.Plt_Rightoid, tmp_g2gCTE.Lev + 1 " +
				" from plt_org_r_group2group r2 " +
				" inner join tmp_g2gCTE on tmp_g2gCTE.plt_rightoid = r2.Plt_leftoid " +
				" ) select plt_rightoid as plt_oid from tmp_g2gCTE))))";
		Query userQuery = em.createNativeQuery(sqlstr, AccessRule.class);
		setParameters(userQuery, params);
		List<AccessRule> l = (List<AccessRule>)userQuery.getResultList();
		return l;
	}
	
	/**
	 * Appends the value and returns the 1-based positional marker for it. The third call on a
	 * fresh list returns "?3", matching the index setParameters later uses.
	 */
	private static String bind(List<Object> params, Object value){
		params.add(value);
		return "?" + params.size();
	}
	
	private static void setParameters(Query query, List<Object> params){
		// Parameter i+1 receives element i, which mirrors the numbering bind hands out.
		for(int i = 0; i < params.size(); i++){
			query.setParameter(i + 1, params.get(i));
		}
	}
	
	/**
	 * Uses the same authority and participant expansion as getConflictRules, but returns
	 * conditions, not rules, and treats participantid as a user oid only. rank() over plt_level
	 * desc with rnk = 1 keeps the conditions of the top-level matching rules, ties included: for
	 * levels 3, 3 and 1 the two level-3 conditions are returned. distinct drops a condition shared
	 * by both.
	 */
	private List<Condition> filterRules(String className, String authToken, String participantid, List<String> attrName){
		List<Object> params = new ArrayList<Object>();
		String attrs = "";
		if(attrName != null && attrName.size() != 0)
		{
			for(int i =0; i<attrName.size();i++)
			{
				String temp = attrName.get(i);
				attrs += bind(params, temp);
				if(i!=attrName.size()-1)
				{
					attrs += ",";
				}
			}
		}
		String sqlstr;
		if(className != null)
		{
			if(!className.equals(""))
			{
				sqlstr = "select distinct c.* from plt_rul_condition c join (select rank() over(order by ar.plt_level desc) rnk, ar.plt_conditionid from plt_rul_accessrule ar join (select aa.plt_authority, bb.plt_className, cc.plt_name as plt_participant from "
						+ "(select plt_authority from (select plt_authorityid as plt_authority from plt_mdl_authorityitem t";
			}
			else
			{
				sqlstr = "select distinct c.* from plt_rul_condition c join (select rank() over(order by ar.plt_level desc) rnk, ar.plt_conditionid from plt_rul_accessrule ar join (select aa.plt_authority, cc.plt_name as plt_participant from "
						+ "(select plt_authority from (select plt_authorityid as plt_authority from plt_mdl_authorityitem t";
			}
		}
		else
		{
			sqlstr = "select distinct c.* from plt_rul_condition c join (select rank() over(order by ar.plt_level desc) rnk, ar.plt_conditionid from plt_rul_accessrule ar join (select aa.plt_authority, cc.plt_name as plt_participant from "
					+ "(select plt_authority from (select plt_authorityid as plt_authority from plt_mdl_authorityitem t";
		}
		sqlstr +=" where t.plt_authorityid = "+bind(params, authToken);
		sqlstr +=" union (select a.plt_groupid as plt_authority";
		sqlstr +=" from Plt_Mdl_r_Authitem2gro a";
		sqlstr +=" where a.plt_authorityid = "+bind(params, authToken)+")";
		sqlstr +=" union (select plt_groupid as plt_authority";
		sqlstr +=" from plt_mdl_authitemgro g";
		sqlstr +=" where g.plt_groupid = "+bind(params, authToken)+")";
		sqlstr +=" union (with RECURSIVE tmp_CTE as (" +
				" select r.plt_parentid, r.plt_childid, 1 as Lev" +
				" from plt_mdl_r_authgro2gro r" +
				" where r.plt_childid in (" +
				" select plt_authorityid as plt_authority" +
				" from plt_mdl_authorityitem" +
				" where plt_authorityid = "+bind(params, authToken);
		sqlstr +=" union (select plt_groupid as plt_authority" +
				" from Plt_Mdl_r_Authitem2gro where plt_authorityid = "+bind(params, authToken)+")";
		sqlstr +=" union ( select plt_groupid as plt_authority" +
				" from plt_mdl_authitemgro where plt_groupid = "+bind(params, authToken)+")" +
				")" +
				" union all" +
				" select r2.plt_parentid, r2.plt_childid, tmp_CTE.Lev + 1" +
				" from plt_mdl_r_authgro2gro r2" +
				" inner join tmp_CTE on tmp_CTE.plt_parentid = r2.plt_childid" +
				" ) select plt_parentid from tmp_CTE)) auth ) aa";
		if(className != null && !className.equals(""))
		{
			if(className.startsWith("APP_")){
				// For "APP_Orders", appName becomes "Orders". bb holds "APP_Orders" only if that
				// app row exists; otherwise bb is empty, the cross join yields nothing, and no
				// rules match.
				String appName = className.substring("APP_".length());
				sqlstr +=" cross join (select 'APP_'||plt_appname as plt_className from plt_mdl_appinfo where plt_appname = "+bind(params, appName)+") bb";
			}else{
				// Starts at className and adds each row whose plt_className is the current class's
				// parent, so bb holds the class and all its ancestors.
				sqlstr +=" cross join (with RECURSIVE tmpclass_CTE as (" +
					" select plt_className, plt_parentClass, 1 as Lev " +
					" from plt_mdl_metaclass " +
					" where plt_className = "+bind(params, className);
				sqlstr +=" union all " +
					" select r2.plt_className, r2.plt_parentClass, tmpclass_CTE.Lev + 1 " +
					" from plt_mdl_metaclass r2 " +
					" inner join tmpclass_CTE on tmpclass_CTE.plt_parentClass = r2.plt_className " +
					" ) select plt_className from tmpclass_CTE) bb";
			}
			
		}
		sqlstr +=" cross join (select plt_name";
		sqlstr +=" from (select plt_name";
		sqlstr +=" from PLT_ORG_User u";
		sqlstr +=" where u.plt_oid = "+bind(params, participantid);
		sqlstr +=" union (select plt_name";
		sqlstr +=" from PLT_ORG_Group g";
		sqlstr +=" where g.plt_oid in";
		sqlstr +=" (select t.plt_rightoid as plt_oid";
		sqlstr +=" from PLT_ORG_R_User2Group t";
		sqlstr +=" where t.plt_leftoid =";
		sqlstr +=" "+bind(params, participantid);
		sqlstr +=" union (with RECURSIVE tmporg_CTE as (" +
				" select plt_rightoid, plt_leftoid, 1 as Lev " +
				" from PLT_ORG_R_Group2Group " +
				" where plt_leftoid in (select plt_rightoid from PLT_ORG_R_User2Group where plt_leftoid = "+bind(params, participantid)+")" +
				" union all " +
				" select r2.plt_rightoid, r2.plt_leftoid, tmporg_CTE.Lev + 1 " +
				" from PLT_ORG_R_Group2Group r2 " +
				" inner join tmporg_CTE on tmporg_CTE.plt_rightoid = r2.Plt_leftoid " +
				" ) select plt_rightoid from tmporg_CTE )))) usr ) cc) filter" ;
		if(className != null)
		{
			if(!className.equals(""))
			{
				sqlstr +=" on ar.plt_classname=filter.plt_classname and";
				sqlstr +=" ar.plt_authority=filter.plt_authority and";
				sqlstr +=" ar.plt_participant=filter.plt_participant";
			}
			else
			{
				sqlstr +=" on";
				sqlstr +=" ar.plt_authority=filter.plt_authority and";
				sqlstr +=" ar.plt_participant=filter.plt_participant";
			}
		}
		else
		{
			sqlstr +=" on";
			sqlstr +=" ar.plt_authority=filter.plt_authority and";
			sqlstr +=" ar.plt_participant=filter.plt_participant";
		}
		if(!attrs.equals(""))
		{
			// A rule found through an ancestor class counts only if it is inheritable; rules on
			// className itself always count. With an empty, non-null className, "" is bound here,
			// so only inheritable rules or rules whose class is "" pass.
			if(className != null)
			{
				sqlstr +=" where ar.PLT_ATTRNAME in ("+attrs+") and (ar.PLT_ISINHERITANT=true or ar.plt_className="+bind(params, className)+")" +
						" order by ar.plt_level DESC) rules on rules.rnk = 1 and c.plt_conditionid = rules.plt_conditionid";
			}
			else
			{
				sqlstr +=" where ar.PLT_ATTRNAME in ("+attrs+")" +
						" order by ar.plt_level DESC) rules on rules.rnk = 1 and c.plt_conditionid = rules.plt_conditionid";
			}
		}
		else
		{
			if(className != null)
			{
				// Without attribute names, only class-level rules count, meaning those whose
				// attribute is empty or null. isnull is PostgreSQL's postfix null test.
				sqlstr +=" where (ar.PLT_ATTRNAME = '' or ar.plt_attrname isnull) and (ar.PLT_ISINHERITANT=true or ar.plt_className="+bind(params, className)+")" +
					" order by ar.plt_level DESC) rules on rules.rnk = 1 and c.plt_conditionid = rules.plt_conditionid";
			}
			else
			{
				sqlstr +=" where (ar.PLT_ATTRNAME = '' or ar.plt_attrname isnull)" +
						" order by ar.plt_level DESC) rules on rules.rnk = 1 and c.plt_conditionid = rules.plt_conditionid";
			}

		}
		Query query1 = em.createNativeQuery(sqlstr, Condition.class);
		setParameters(query1, params);
		// Query result rows are mapped straight onto Condition entities.
		List<Condition> cl = query1.getResultList();
		
		
		return cl;
	}
	
	private boolean evaluate(Map<String, Object> obj, Environment env,String authToken, String className, Condition c){
		if(c==null)
		{
			// A null condition counts as failed, not passed.
			return false;
		}
		
		
		// 这里表达式需要串行后执行 有待优化
		synchronized(FunctorUtil.Functors){
			// A fresh executor is built for each call and registered with FunctorUtil together
			// with em, obj and env, so functors invoked from the expression see this call's
			// context.
			CondExecutor executor = new CondExecutor();
			FunctorUtil.setExecutor(executor);
			FunctorUtil.setEntityManager(em);
			FunctorUtil.setObj(obj);
			FunctorUtil.setEnv(env);
			try {
				return executor.evaluate(obj, env, authToken, className, c.getConditionExpre());
			} catch (RecognitionException e) {
				// A parse error turns into an unchecked exception whose message carries the
				// error's line and column, so the canDo* callers need no throws clause.
				throw new RuntimeException("条件表达式错误" + e.line + ":" + e.charPositionInLine);
			}
		}
	}
	
	
	/**Class Rule*/
	public boolean canDoClassAuthItem(Environment env,String className, String authoritiItem){
		
		// Missing or empty arguments allow the class operation, unlike the object checks, which
		// deny in that case. A fixed user oid bypasses all rules.
		if(className==null||authoritiItem==null || env== null|| className.equals("")||authoritiItem.equals("")||env.getUserOid()==null)
		{
			return true;
		}else if ("9C92E891E9AE534DB685737DE467A9D0".equals(env.getUserOid())){//adm 直接设置不判断
			return true;
		}
		
		List<Condition> cl = filterRules(className, authoritiItem, env.getUserOid(),null);
		// Each applicable condition must hold, evaluated with no object; the first failure denies.
		for(Condition c:cl){
			if(!this.evaluate(null,env,authoritiItem, className,c)){
				return false;
			}
		}
		
		/*
		 * 以下处理逻辑是这样的：
		 * 如果框架指定的权限项对应的规则未被找到，则除已配置的查询操作及save/edit/refresh/delete外默认可以操作
		 * 否则如果权限得到条件校验则该操作可以操作
		 */
		if(cl.size()==0){
			// With no rule, "save" is denied while an item like "export" is allowed unless
			// queryOprConfigDao returns an entry for it.
			return queryOprConfigDao.getByName(authoritiItem) == null && 
					!("save".equals(authoritiItem) ||
							"edit".equals(authoritiItem) || 
							"refresh".equals(authoritiItem) || 
							"delete".equals(authoritiItem));
		}
		return true;
	}
	
	public boolean canDoFunc(Environment env, String AuthoritiItem){
		// Missing arguments deny. The user name read below must be non-null, since equals is
		// called on it.
		if(AuthoritiItem==null || env== null|| AuthoritiItem.equals("")||env.getUserOid()==null)
		{
			return false;
		}
		
		/*
		 * 这里做了一个特殊处理，当admin用户登录时，不需要检验那些权限，默认允许所有权限
		 */
		if(env.getUserName().equals("admin")){
			return true;
		}
		
		// A null class name drops the class filter, so rules on any class for this item and user
		// apply.
		List<Condition> cl = filterRules(null,AuthoritiItem,env.getUserOid(),null);
		for(Condition c:cl){
			if(!this.evaluate(null,env,AuthoritiItem,null,c)){
				return false;
			}
		}
		
		// Default deny: with no matching rule, the function is refused.
		return cl.size()!=0;
	}
	
	public boolean canDoObjAttr(Environment env,String className, String attrName, String AuthoritiItem, Map<String, Object> obj){
		// className is not checked here; when it is null, filterRules ignores the class and
		// matches rules of any class.
		if(obj ==null || AuthoritiItem==null || env== null || attrName == null|| AuthoritiItem.equals("")||env.getUserOid()==null||attrName.equals(""))
		{
			return false;
		}
		else if ("9C92E891E9AE534DB685737DE467A9D0".equals(env.getUserOid())){//adm
			return true;
		}
		List<String> al = new ArrayList<String>();
		al.add(attrName);
		
		// Only rules on this single attribute are considered, and the object is passed so
		// conditions can test its fields.
		List<Condition> cl = filterRules(className, AuthoritiItem, env.getUserOid(),al);
		for(Condition c:cl){
			if(!this.evaluate(obj,env,AuthoritiItem, className,c)){
				return false;
			}
		}
		
		// Default deny: an attribute with no matching rule cannot be accessed on the object.
		return cl.size()!=0;
	}
	
	public boolean canDoObjAuthItem(Environment env,String className, String AuthoritiItem, Map<String, Object> obj){
		if(obj ==null || AuthoritiItem==null || env== null|| AuthoritiItem.equals("")||env.getUserOid()==null)
		{
			return false;
		}
		else if ("9C92E891E9AE534DB685737DE467A9D0".equals(env.getUserOid())){//adm
			return true;
		}
		
		// Class-level rules only (attrName null), evaluated against this object's field map.
		List<Condition> cl = filterRules(className, AuthoritiItem, env.getUserOid(),null);
		for(Condition c:cl){
			if(!this.evaluate(obj,env,AuthoritiItem,className,c)){
				return false;
			}
		}
		
		return cl.size()!=0;
	}
	
	
	public ObjectAuthResultBO canDoObjsAuthItem(Environment env,String targetClassName, String authoritiItem, List<Map<String,Object>> objs){
		ObjectAuthResultBO r=new ObjectAuthResultBO();
		// On invalid input both lists stay as the freshly built result left them, so no object is
		// classified.
		if(objs == null ||   authoritiItem==null || env== null|| authoritiItem.equals("")||env.getUserOid()==null)	{	
			return r;
		}
		else if ("9C92E891E9AE534DB685737DE467A9D0".equals(env.getUserOid())){//adm
			r.getPositiveList().addAll(objs);
			return r;
		}
		
		// Conditions are fetched once and reused for every object, so the rule query runs a single
		// time per call.
		List<Condition> cl = filterRules(targetClassName, authoritiItem, env.getUserOid(),null);
          
			if(cl.size()==0) {
				// No matching rule means every object is denied.
				r.getNegativeList().addAll(objs);
				return r;
			} 
			for(Map<String,Object> obj:objs){
				boolean allConditionOK=true;
				  // Stops at the first failing condition; an object is positive only if all
				  // conditions hold for it.
				  for(Condition c:cl){
					if(!this.evaluate(obj,env,authoritiItem,targetClassName,c)){
						allConditionOK=false;
						break;
					}
				  }
				if(allConditionOK){
					r.getPositiveList().add(obj);
				} else {
					r.getNegativeList().add(obj);
				}
			}
		return r;
	}
	
	public boolean canDoClassAttr(Environment env,String className, String attrName, String AuthoritiItem){
		// Same outcomes as canDoClassAuthItem, but limited to rules on one attribute; missing
		// arguments allow.
		if(className==null||AuthoritiItem==null || env== null|| attrName == null|| className.equals("")||AuthoritiItem.equals("")||env.getUserOid()==null||attrName.equals(""))
		{
			return true;
		}else if ("9C92E891E9AE534DB685737DE467A9D0".equals(env.getUserOid())){//adm 直接设置不判断
			return true;
		}
		
		List<String> al = new ArrayList<String>();
		al.add(attrName);
		
		List<Condition> cl = filterRules(className, AuthoritiItem, env.getUserOid(),al);
		for(Condition c:cl){
			if(!this.evaluate(null,env,AuthoritiItem, className,c)){
				return false;
			}
		}
		
		/*
		 * 以下处理逻辑是这样的：
		 * 如果框架指定的权限项对应的规则未被找到，则除已配置的查询操作及save/edit/refresh/delete外默认可以操作
		 * 否则如果权限得到条件校验则该操作可以操作
		 */
		if(cl.size()==0){
			// Same default as for class items: configured query operations and save, edit, refresh
			// and delete are denied when no rule exists, anything else is allowed.
			return queryOprConfigDao.getByName(AuthoritiItem) == null && 
					!("save".equals(AuthoritiItem) ||
							"edit".equals(AuthoritiItem) || 
							"refresh".equals(AuthoritiItem) || 
							"delete".equals(AuthoritiItem));
		}
		return true;
	}

	public Map<String,Boolean> canDoClassAttr(Environment env,String ClassName, String attrName, List<String> AuthoritiItem){
		// Results are keyed by item in a HashMap, so a repeated item keeps one entry, and each
		// item runs its own rule query.
		Map<String,Boolean> resultList = new HashMap<String,Boolean>();
		for(String authItem:AuthoritiItem){
			resultList.put(authItem, canDoClassAttr(env, ClassName, attrName, authItem));
		}
		return resultList;
	}
	
	public Map<String, Boolean> canDoClassAuthItem(Environment env,String className, List<String> AuthoritiItem){
		// Each item is checked independently through the single-item overload; map order follows
		// HashMap, not the input list.
		Map<String,Boolean> resultList = new HashMap<String,Boolean>();
		for(String authItem:AuthoritiItem){
			resultList.put(authItem, canDoClassAuthItem(env, className, authItem));
		}
		return resultList;
	}
	
	public Map<String, Boolean> canDoFunc(Environment env, List<String> AuthoritiItem){
		// Each item runs the single-item check, so the admin and deny-by-default rules apply per
		// item.
		Map<String,Boolean> resultList = new HashMap<String,Boolean>();
		for(String authItem:AuthoritiItem){
			resultList.put(authItem, canDoFunc(env, authItem));
		}
		return resultList;
	}

	public Map<String, Boolean> canDoObjAttr(Environment env,String ClassName, String attrName, List<String> AuthoritiItem, Map<String, Object> obj){
		// One rule query and evaluation pass per item, all against the same object.
		Map<String,Boolean> resultList = new HashMap<String,Boolean>();
		for(String authItem:AuthoritiItem){
			resultList.put(authItem, canDoObjAttr(env, ClassName, attrName, authItem, obj));
		}
		return resultList;
	}

	public Map<String, Boolean> canDoObjAuthItem(Environment env,List<String> AuthoritiItem, Map<String, Object> obj,String className) {
		// Object checks per item, with the class name forwarded unchanged.
		Map<String,Boolean> resultList = new HashMap<String,Boolean>();
		for(String authItem:AuthoritiItem){
			resultList.put(authItem, canDoObjAuthItem(env, className, authItem, obj));
		}
		return resultList;
	}
	
	
	public boolean canDoObjRelAuthItem(Environment env,String AuthoritiItem, Map<String, Object> obj, String relName){
		// relName takes the place of a class name in both the rule query and the evaluation, so
		// APP_ names and ancestor walking apply to it too.
		if(obj ==null || AuthoritiItem==null || env== null|| relName == null|| AuthoritiItem.equals("")||env.getUserOid()==null)
		{
			return false;
		}else if ("9C92E891E9AE534DB685737DE467A9D0".equals(env.getUserOid())){//adm 直接设置不判断
			return true;
		}
		
		List<Condition> cl = filterRules(relName, AuthoritiItem, env.getUserOid(),null);
		for(Condition c:cl){
			if(!this.evaluate(obj,env,AuthoritiItem,relName,c)){
				return false;
			}
		}
		// Default deny when no rule names this relation.
		return cl.size()!=0;	
	}
	
	public Map<String,Boolean> canDoObjRelAuthItem(Environment env,List<String> AuthoritiItem, Map<String, Object> obj,String relName){
		// Per-item map built through the single-item relation check.
		Map<String,Boolean> resultList = new HashMap<String,Boolean>();
		for(String authItem:AuthoritiItem){
			resultList.put(authItem, canDoObjRelAuthItem(env, authItem, obj, relName));
		}
		return resultList;
	}
	

	
}
