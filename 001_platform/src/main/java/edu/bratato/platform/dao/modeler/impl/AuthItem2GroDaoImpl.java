/*
 * Records which authority items belong to which authority groups in PLT_MDL_R_AuthItem2Gro. Only
 * the add and delete methods open transactions; the reads run without one. getAuthItemByGro joins
 * to PLT_MDL_AuthorityItem so it can return full item records for a group. The other queries list
 * or test link rows by authority id and group id.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IAuthItem2GroDao;
import edu.bratato.platform.domain.modeler.AuthItem2GroDO;
import edu.bratato.platform.domain.modeler.AuthorityItemDO;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AuthItem2GroDaoImpl implements IAuthItem2GroDao {
	@PersistenceContext
	private EntityManager em;
	
	public List<AuthItem2GroDO> getAll(){
		// JPQL over the mapped entity returns every link row with no ordering.
		List<AuthItem2GroDO> list = em.createQuery("select obj from AuthItem2GroDO obj").getResultList();
		return list;
	}
	@Override
	@Transactional
	public AuthItem2GroDO addAuthItem2Gro(AuthItem2GroDO xx){
		// Clearing the id before persisting means the caller's id is never stored.
		xx.setId(null);
		em.persist(xx);
		return xx;
	}
	@Override
	@Transactional
	public boolean deleteAuthItem2Gro(String groName, String authName){
		String sqlstr = "delete from PLT_MDL_R_AuthItem2Gro where PLT_authorityId=?1 and PLT_groupId=?2";
		Query query = em.createNativeQuery(sqlstr);
		query.setParameter(1, authName);
		query.setParameter(2, groName);
		// Returns true only when exactly one link row was deleted; no match gives false, and so do
		// duplicate rows.
		if(query.executeUpdate() == 1){
			return true;
		}
		return false;
	}
	@Override
	public List<AuthorityItemDO> getAuthItemByGro(String groName){
		// The IN subquery returns each linked item once, even if several link rows tie it to the
		// same group.
		String sqlstr = "select * from PLT_MDL_AuthorityItem"
				+ " where PLT_authorityId in(select PLT_authorityId from PLT_MDL_R_AuthItem2Gro where PLT_groupId=?1)";
		Query query = em.createNativeQuery(sqlstr, AuthorityItemDO.class);
		query.setParameter(1, groName);
		List<AuthorityItemDO> list = query.getResultList();
		return list;
	}
	@Override
	public boolean hasAuthItem(String authName, String groName){
		String sqlstr = "select * from PLT_MDL_R_AuthItem2Gro where PLT_authorityId=?1 and PLT_groupId=?2";
		// No result class is given, so rows come back as raw column values. Only the row count
		// matters here, not the declared element type.
		Query query = em.createNativeQuery(sqlstr);
		query.setParameter(1, authName);
		query.setParameter(2, groName);
		@SuppressWarnings("unchecked")
		List<AuthorityItemDO> list = query.getResultList();
		// An empty result means the item is not linked to the group.
		if(list == null || list.size() == 0){
			return false;
		}
		return true;
	}
	@Override
	@SuppressWarnings("unchecked")
	public List<AuthItem2GroDO> getAI2GByAI(String authName){
		// Lists every group link that holds the given authority item, in no fixed order.
		String sqlstr = "select * from PLT_MDL_R_AuthItem2Gro where PLT_authorityId=?1";
		Query query = em.createNativeQuery(sqlstr, AuthItem2GroDO.class);
		query.setParameter(1, authName);
		List<AuthItem2GroDO> list = query.getResultList();
		return list;
	}
}
