/*
 * Maintains parent-child links between authority groups in PLT_MDL_R_AuthGro2Gro. The class-level
 * annotation runs every method in a transaction. Links are added as new entities, deleted by the
 * pair of parent and child ids, and listed in either direction. checkValidSubgroup climbs from a
 * proposed parent through its recorded parents and rejects the link if the proposed child appears
 * among those ancestors.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IAuthGro2GroDao;
import edu.bratato.platform.domain.modeler.AuthGro2GroDO;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AuthGro2GroDaoImpl implements IAuthGro2GroDao{
	@PersistenceContext
	private EntityManager em;
	@Override
	public List<AuthGro2GroDO> getAllAuthGro2Gro(){
		String sqlstr = "select * from PLT_MDL_R_AuthGro2Gro";
		Query query = em.createNativeQuery(sqlstr, AuthGro2GroDO.class);
		List<AuthGro2GroDO> list = query.getResultList();
		return list;
	}
	@Override
	public AuthGro2GroDO addGro2Gro(AuthGro2GroDO xx){
		// The caller's id is cleared before persisting, so the stored link never keeps an id
		// passed in with the object.
		xx.setId(null);
		em.persist(xx);
		return xx;
	}
	@Override
	public boolean deleteGro2Gro(String parentName, String childName){
		String sqlstr = "delete from PLT_MDL_R_AuthGro2Gro where PLT_parentId=?1 and PLT_childId=?2";
		Query query = em.createNativeQuery(sqlstr);
		query.setParameter(1, parentName);
		query.setParameter(2, childName);
		// Returns true only when exactly one row was deleted. Zero rows gives false, and so do
		// several duplicate rows for the pair, even though all of them are removed.
		if(query.executeUpdate() == 1){
			return true;
		}
		return false;
	}
	@Override
	public List<AuthGro2GroDO> getChildGro(String parentName){
		String sqlstr = "select * from PLT_MDL_R_AuthGro2Gro where PLT_parentId=?1";
		Query query = em.createNativeQuery(sqlstr, AuthGro2GroDO.class);
		query.setParameter(1, parentName);
		List<AuthGro2GroDO> list = query.getResultList();
		return list;
	}
	@Override
	public List<AuthGro2GroDO> getParentGro(String childName){
		String sqlstr = "select * from PLT_MDL_R_AuthGro2Gro where PLT_childId=?1";
		Query query = em.createNativeQuery(sqlstr, AuthGro2GroDO.class);
		query.setParameter(1, childName);
		List<AuthGro2GroDO> list = query.getResultList();
		return list;
	}
	@Override
	public boolean checkValidSubgroup(String parentName, String childName){
		String tempParent = parentName; // tempParent是将要作为检查起点的权限组
		String sqlstr = "select * from PLT_MDL_R_AuthGro2Gro where PLT_childId=?1";
		// Example: with links Q→P and R→Q, placing R under P reads P's parent Q (not R), then Q's
		// parent R, which equals the child, so the result is false. Placing S under P reaches R,
		// finds no parent row, and returns true.
		while(true) {
			List<AuthGro2GroDO> list = em.createNativeQuery(sqlstr,
							AuthGro2GroDO.class).setParameter(1, tempParent).getResultList();
			if(list.isEmpty()) return true; // 已到达顶层仍未遇到子组，合法
			// At each step only the first parent row is followed, so a group with several parents
			// has just one ancestor chain checked.
			tempParent = list.get(0).getParentId(); // 沿父组向上查找
			if(tempParent.equals(childName))return false; // 子组出现在祖先链中，会形成环，非法
		}
	}
}
