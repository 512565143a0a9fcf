/*
 * Keeps library records in PLT_MDL_Library, looked up by plt_libraryid, and stamps creator and
 * modifier from the caller's Environment. Create, update and delete run in transactions and flush
 * at once. Delete finds the row through getLibraryByName before removing it.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.ILibraryDao;
import edu.bratato.platform.domain.modeler.LibraryDO;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LibraryDaoImpl implements ILibraryDao {
	@PersistenceContext
	private EntityManager em;

	@Transactional
	@Override
	public LibraryDO createLibrary(LibraryDO libraryDO,
			Environment environment) {
		// Clears any oid the caller set before persisting, so an existing key on the argument is
		// not reused.
		libraryDO.setOid(null);
		libraryDO.setCreator(environment.getUserOid());
		libraryDO.setCreateTime(new Date());
		libraryDO.setLastModifier(environment.getUserOid());
		// Uses the same Date instance as createTime, so both stamps match on a new library.
		libraryDO.setLastModifyTime(libraryDO.getCreateTime());
		em.persist(libraryDO);
		em.flush();
		return libraryDO;
	}

	@Override
	public LibraryDO getLibraryByName(String libraryId) {
		List<LibraryDO> result = em.createNativeQuery(
				"select * from PLT_MDL_Library where plt_libraryid=?1",
				LibraryDO.class).setParameter(1, libraryId).getResultList();
		if (!result.isEmpty()) {
			// The loop returns on its first pass, giving the first row the query yields. The query
			// has no ordering, so with duplicate ids the database decides which one comes back.
			for (Iterator iterator = result.iterator(); iterator.hasNext();) {
				return (LibraryDO) iterator.next();
			}
		}
		return null;
	}

	@Override
	public List<LibraryDO> getAllLibraries() {
		List<LibraryDO> result = em.createNativeQuery(
				"select * from PLT_MDL_Library", LibraryDO.class)
				.getResultList();
		return result;
	}

	@Override
	@Transactional
	public LibraryDO updateLibrary(LibraryDO libraryDO,
			Environment environment) {
		libraryDO.setLastModifier(environment.getUserOid());
		libraryDO.setLastModifyTime(new Date());
		em.merge(libraryDO);
		em.flush();
		return libraryDO;
	}
	@Override
	@Transactional
	public boolean deleteLibraryByName(String libraryId) {
		em.remove(this.getLibraryByName(libraryId));
		em.flush();
		return true;
	}
}
