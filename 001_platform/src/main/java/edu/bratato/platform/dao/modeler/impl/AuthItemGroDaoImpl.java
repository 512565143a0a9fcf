/*
 * Manages authority group records in PLT_MDL_AuthItemGro, looked up by the PLT_groupId column.
 * Deletion and the existence check use the same by-id query. getParentAuthGro and getChildAuthGro
 * turn hierarchy links from PLT_MDL_R_AuthGro2Gro into full group records. Only add, delete and
 * update open transactions; the other reads run outside one.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IAuthItemGroDao;
import edu.bratato.platform.domain.modeler.AuthItemGroDO;

import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service 
public class AuthItemGroDaoImpl implements IAuthItemGroDao{
	@PersistenceContext
	private EntityManager em;
	
	@Override
	@Transactional
	public AuthItemGroDO addAuthGro(AuthItemGroDO age){
		// The caller's id is cleared, so persist never stores an id passed in with the group.
		age.setId(null);
		em.persist(age);
		return age;
	}
	@Override
	@Transactional
	public boolean deleteAuthGro(String name){
		// The lookup runs in this method's transaction, so it yields a managed entity that
		// em.remove accepts. When no row matches, nothing is deleted and the method returns false.
		AuthItemGroDO temp = this.getAuthGroByName(name);
		if(temp!=null){
			em.remove(temp);
			return true;
		}
		return false;
	}
	@Override
	public AuthItemGroDO getAuthGroByName(String name){
		String sqlstr = "select * from PLT_MDL_AuthItemGro where PLT_groupId=?1";
		Query query = em.createNativeQuery(sqlstr, AuthItemGroDO.class);
		query.setParameter(1, name);
		@SuppressWarnings("unchecked")
		List<AuthItemGroDO> list = query.getResultList();
		if(list!=null){
			// When several rows share the group id, only the first one returned by the query is
			// used.
			Iterator iterator = list.iterator();
			if(iterator.hasNext()){
				return (AuthItemGroDO)iterator.next();
			}
		}
		return null;
	}
	@Override
	@Transactional
	public boolean updateAuthGro(AuthItemGroDO age){
		// Always returns true. The managed copy from merge is discarded, so the caller's object
		// stays detached.
		em.merge(age);
		return true;
	}
	@Override
	@SuppressWarnings("unchecked")
	public List<AuthItemGroDO> getAllAuthGro(){
		// Most recently modified groups come first, and groups with the same time are sorted by
		// group id in ascending order.
		String sqlstr = "select * from PLT_MDL_AuthItemGro order by plt_modifytime desc, PLT_groupId asc";
		Query query = em.createNativeQuery(sqlstr, AuthItemGroDO.class);
		List<AuthItemGroDO> list = query.getResultList();
		return list;
	}
	@Override
	@SuppressWarnings("unchecked")
	public boolean hasAuth(String name){
		// Runs the same query as getAuthGroByName and returns true as soon as one row exists.
		String sqlstr = "select * from PLT_MDL_AuthItemGro where PLT_groupId=?1";
		Query query = em.createNativeQuery(sqlstr, AuthItemGroDO.class);
		query.setParameter(1, name);
		List<AuthItemGroDO> list = query.getResultList();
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
	public AuthItemGroDO getParentAuthGro(String name){
		// For a group with several parent links, only the first parent is returned, and the SQL
		// fixes no order among them. Returns null when the group has no parent.
		String sqlstr = "select * from PLT_MDL_AuthItemGro "
				+ "where PLT_groupId in (select PLT_parentId from PLT_MDL_R_AuthGro2Gro where PLT_childId=?1)";
		Query query = em.createNativeQuery(sqlstr, AuthItemGroDO.class);
		query.setParameter(1, name);
		List<AuthItemGroDO> list = query.getResultList();
		if(list!=null){
			Iterator iterator = list.iterator();
			if(iterator.hasNext()){
				return list.get(0);
			}
		}
		return null;
	}
	@Override
	@SuppressWarnings("unchecked")
	public List<AuthItemGroDO> getChildAuthGro(String name){
		// Returns only direct children, in no fixed order; grandchildren require further calls.
		String sqlstr = "select * from PLT_MDL_AuthItemGro "
				+ "where PLT_groupId in (select PLT_childId from PLT_MDL_R_AuthGro2Gro where PLT_parentId=?1)";
		Query query = em.createNativeQuery(sqlstr, AuthItemGroDO.class);
		query.setParameter(1, name);
		List<AuthItemGroDO> list = query.getResultList();
		return list;
	}
	@Override
	@SuppressWarnings("unchecked")
	public List<AuthItemGroDO> getAuthGroByCondition(String condition){
		// The condition is placed into the SQL text exactly as given, so it must be a complete
		// predicate over this table's columns. A null condition throws at the equals check.
		String sqlstr = "select * from PLT_MDL_AuthItemGro where "+condition+";";
		// An empty condition selects every group instead of producing a dangling where.
		if(condition.equals(""))sqlstr = "select * from PLT_MDL_AuthItemGro";
		Query query = em.createNativeQuery(sqlstr, AuthItemGroDO.class);
		List<AuthItemGroDO> list = query.getResultList();
		return list;
	}
}
