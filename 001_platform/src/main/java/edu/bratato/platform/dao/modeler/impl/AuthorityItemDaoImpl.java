/*
 * Manages authority items in PLT_MDL_AuthorityItem, looked up by the PLT_authorityId column. It
 * can also bulk-delete rows in PLT_RUL_AccessRule that name a given authority. Deletion calls
 * getAuthItemByName inside its own transaction, so em.remove receives a managed entity. The
 * condition-based lookups insert a caller-built predicate into the SQL, and the paged variant
 * applies an offset and a row limit through JPA.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IAuthorityItemDao;
import edu.bratato.platform.domain.modeler.AuthorityItemDO;

import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AuthorityItemDaoImpl implements IAuthorityItemDao {
	@PersistenceContext
	private EntityManager em;
	@Override
	@Transactional
	public AuthorityItemDO addAuthItem(AuthorityItemDO aie){
		// The caller's id is cleared, so persist never stores an id passed in with the item.
		aie.setId(null);
		em.persist(aie);
		return aie;
	}
	@Override
	@Transactional
	public boolean deleteAuthItem(String name){
		// An unknown name returns false and leaves the database unchanged.
		AuthorityItemDO temp = this.getAuthItemByName(name);
		if(temp!=null){
			em.remove(temp);
			return true;
		}
		return false;
	}
	
	@Override
	@Transactional
	public boolean delAccessRuleByAuth(String authName)
	{
		String sqlstr = "delete from PLT_RUL_AccessRule where plt_authority=?1";
		Query query = em.createNativeQuery(sqlstr);
		query.setParameter(1, authName);
		// The deleted-row count is ignored, so the method returns true even when no rule
		// referenced the authority.
		query.executeUpdate();
		return true;
	}
	
	@Override
	public AuthorityItemDO getAuthItemByName(String name){
		String sqlstr = "select * from PLT_MDL_AuthorityItem where PLT_authorityId=?1";
		Query query = em.createNativeQuery(sqlstr, AuthorityItemDO.class);
		query.setParameter(1, name);
		@SuppressWarnings("unchecked")
		List<AuthorityItemDO> list = query.getResultList();
		// When several rows share the authority id, only the first returned row is used; when none
		// match, the result is null.
		if(list!=null){
			Iterator iterator = list.iterator();
			if(iterator.hasNext()){
				return (AuthorityItemDO)iterator.next();
			}
		}
		return null;
	}
	@Override
	@Transactional
	public boolean updateAuthItem(AuthorityItemDO aie){
		// Always returns true; the managed copy from merge is not handed back.
		em.merge(aie);
		return true;
	}
	@Override
	@SuppressWarnings("unchecked")
	public List<AuthorityItemDO> getAllAuthItem(){
		// Newest modifications come first, and items with the same time are ordered by authority
		// id ascending.
		String sqlstr = "select * from PLT_MDL_AuthorityItem order by plt_modifytime desc, PLT_authorityId asc";
		Query query = em.createNativeQuery(sqlstr, AuthorityItemDO.class);
		List<AuthorityItemDO> list = query.getResultList();
		return list;
	}
	@Override
	@SuppressWarnings("unchecked")
	public boolean hasAuth(String name){
		// Same query as getAuthItemByName, used only to test whether a row exists.
		String sqlstr = "select * from PLT_MDL_AuthorityItem where PLT_authorityId=?1";
		Query query = em.createNativeQuery(sqlstr, AuthorityItemDO.class);
		query.setParameter(1, name);
		List<AuthorityItemDO> list = query.getResultList();
		if(list!=null){
			Iterator iterator = list.iterator();
			if(iterator.hasNext()){
				return true;
			}
		}
		return false;
	}
	@Override
	@SuppressWarnings("unchecked")
	public List<AuthorityItemDO> getAuthItemByCondition(String condition){
		// Concatenation runs before the null check, and turns a null condition into text without
		// throwing. A null or empty condition then falls back to selecting every item.
		String sqlstr = "select * from PLT_MDL_AuthorityItem where "+condition;
		if(condition==null)sqlstr = "select * from PLT_MDL_AuthorityItem";
		else if(condition.equals(""))sqlstr = "select * from PLT_MDL_AuthorityItem";
		Query query = em.createNativeQuery(sqlstr, AuthorityItemDO.class);
		List<AuthorityItemDO> list = query.getResultList();
		return list;
	}
	@Override
	@SuppressWarnings("unchecked")
	public List<AuthorityItemDO> getAuthItemByCondition(String condition, int startIndex, int pageSize){
		String sqlstr = "select * from PLT_MDL_AuthorityItem where "+condition;
		if(condition==null)sqlstr = "select * from PLT_MDL_AuthorityItem";
		else if(condition.equals(""))sqlstr = "select * from PLT_MDL_AuthorityItem";
		Query query = em.createNativeQuery(sqlstr, AuthorityItemDO.class);
		// startIndex is a zero-based row offset and pageSize is the row limit. For example, 20 and
		// 10 return the 21st through 30th rows of a query with no order clause.
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);
		List<AuthorityItemDO> list = query.getResultList();
		return list;
	}
}
