/*
 * Lists, finds and changes form component groups through JPQL on FormComponentGroupDO, sorted by
 * ascending order and then by newest modify time. The no-argument getAll hides groups flagged
 * isHidden. Writes run in transactions. Delete by oid goes through getById and
 * delete(FormComponentGroupDO), returning false when the oid matches nothing.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IFormComponentGroupDao;
import edu.bratato.platform.domain.modeler.FormComponentGroupDO;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FormComponentGroupDaoImpl implements IFormComponentGroupDao {

	@PersistenceContext
	private EntityManager em;

	@Override
	public List<FormComponentGroupDO> getAll() {
		return getAll(false);
	}

	@Override
	public List<FormComponentGroupDO> getAll(boolean withHidden) {
		Query query = em
				.createQuery(
						"select obj from FormComponentGroupDO obj "
								+ (withHidden ? "" : " where obj.isHidden = false ") 
								+ " order by obj.order asc, obj.lastModifyTime desc",
						FormComponentGroupDO.class);
		List<FormComponentGroupDO> res = query.getResultList();
		return res;
	}

	@Override
	public FormComponentGroupDO getById(String oid) {
		return em.find(FormComponentGroupDO.class, oid);
	}

	@Override
	public FormComponentGroupDO getByName(String name) {
		Query query = em
				.createQuery(
						"select obj from FormComponentGroupDO obj where obj.name = :name order by obj.order asc, obj.lastModifyTime desc",
						FormComponentGroupDO.class);
		query.setParameter("name", name);
		List<FormComponentGroupDO> res = query.getResultList();
		// Takes the first match in the sort order, so among same-named groups the lowest order and
		// then the latest edit wins; null when none match.
		return res.size() == 0 ? null : res.get(0);
	}

	@Override
	@Transactional
	public String add(FormComponentGroupDO formComponentGroupDO) {
		// Replaces any caller-supplied oid with a new UUID and returns it.
		formComponentGroupDO.setOid(UUIDGenerator.getUUID());
		em.persist(formComponentGroupDO);
		return formComponentGroupDO.getOid();
	}

	@Override
	@Transactional
	public boolean delete(String oid) {
		FormComponentGroupDO formComponentGroupDO = this.getById(oid);
		return this.delete(formComponentGroupDO);
	}

	@Override
	@Transactional
	public boolean delete(FormComponentGroupDO formComponentGroupDO) {
		if (formComponentGroupDO == null) {
			return false;
		} 
		em.remove(formComponentGroupDO);
		return true;
	}

	@Override
	@Transactional
	public FormComponentGroupDO update(FormComponentGroupDO formComponentGroupDO) {
		formComponentGroupDO.setLastModifyTime(new Date());
		em.merge(formComponentGroupDO);
		// Flushing sends the UPDATE before returning, so a constraint failure surfaces inside this
		// call rather than at commit.
		em.flush();
		// Returns the argument, not the managed copy that merge produces, so later edits to this
		// object are not tracked.
		return formComponentGroupDO;
	}
}
