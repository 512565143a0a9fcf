/*
 * Queries and changes form component records through JPQL on FormComponentDO. Each list and lookup
 * sorts by ascending order, then by newest modify time. The overloads without a withHidden flag
 * pass false, so rows with isHidden set stay out unless a caller asks for them. Writes are
 * transactional; delete by oid loads the entity through getById and hands it to
 * delete(FormComponentDO), which returns false when nothing was found.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IFormComponentDao;
import edu.bratato.platform.domain.modeler.FormComponentDO;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FormComponentDaoImpl implements IFormComponentDao {
	@PersistenceContext
	private EntityManager em;

	@Override
	public List<FormComponentDO> getAll() {
		return getAll(false);
	}

	@Override
	public List<FormComponentDO> getAll(boolean withHidden) {
		Query query = em
				.createQuery(
						"select obj from FormComponentDO obj "
								+ (withHidden ? "" : " where obj.isHidden = false ") 
								+ "order by obj.order asc, obj.lastModifyTime desc",
						FormComponentDO.class);
		List<FormComponentDO> res = query.getResultList();
		return res;
	}

	@Override
	public FormComponentDO getById(String oid) {
		return em.find(FormComponentDO.class, oid);
	}

	@Override
	public FormComponentDO getByName(String name) {
		Query query = em
				.createQuery(
						"select obj from FormComponentDO obj where obj.name = :name order by obj.order asc, obj.lastModifyTime desc",
						FormComponentDO.class);
		query.setParameter("name", name);
		List<FormComponentDO> res = query.getResultList();
		// If several components share a name, the one with the lowest order wins, and on equal
		// order the most recently modified.
		return res.size() == 0 ? null : res.get(0);
	}

	@Override
	public List<FormComponentDO> getByGroupId(String groupId) {
		return getByGroupId(groupId, false);
	}

	@Override
	public List<FormComponentDO> getByGroupId(String groupId, boolean withHidden) {
		Query query = em
				.createQuery(
						"select obj from FormComponentDO obj where obj.formComponentGroupOid = :groupId "
								+ (withHidden ? "" : " and obj.isHidden = false ") 
								+ "order by obj.order asc, obj.lastModifyTime desc",
						FormComponentDO.class);
		query.setParameter("groupId", groupId);
		List<FormComponentDO> res = query.getResultList();
		return res;
	}

	@Override
	public List<FormComponentDO> getByCondition(String condition) {
		return this.getByCondition(condition, false);
	}

	@Override
	public List<FormComponentDO> getByCondition(String condition, boolean withHidden) {
		// A null condition is treated as empty, giving the plain filtered listing.
		if (condition == null) {
			condition = "";
		}
		Query query = em
				.createQuery(
						"select obj from FormComponentDO obj where 1=1 "
								+ (withHidden ? "" : " and obj.isHidden = false ") 
								+ condition + " order by obj.order asc, obj.lastModifyTime desc",
						FormComponentDO.class);
		List<FormComponentDO> res = query.getResultList();
		return res;
	}

	@Override
	@Transactional
	public String add(FormComponentDO formComponentDO) {
		// Always overwrites the caller's oid with a new UUID and returns it.
		formComponentDO.setOid(UUIDGenerator.getUUID());
		em.persist(formComponentDO);
		return formComponentDO.getOid();
	}

	@Override
	@Transactional
	public boolean delete(String oid) {
		FormComponentDO formComponentDO = this.getById(oid);
		return this.delete(formComponentDO);
	}

	@Override
	@Transactional
	public boolean delete(FormComponentDO formComponentDO) {
		if (formComponentDO == null) {
			return false;
		} 
		em.remove(formComponentDO);
		return true;
	}

	@Override
	@Transactional
	public FormComponentDO update(FormComponentDO formComponentDO) {
		formComponentDO.setLastModifyTime(new Date());
		em.merge(formComponentDO);
		return formComponentDO;
	}

}
