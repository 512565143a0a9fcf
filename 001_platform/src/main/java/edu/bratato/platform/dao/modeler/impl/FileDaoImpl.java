/*
 * Persists and reads uploaded file records in PLT_MDL_File, grouped by a library id. The creating
 * user's oid comes from the Environment the caller passes in. Only createFile and deleteFileByOid
 * are transactional, and both flush, so the insert or delete reaches the database before the
 * method returns.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IFileDao;
import edu.bratato.platform.domain.modeler.FileDO;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FileDaoImpl implements IFileDao {
	@PersistenceContext
	private EntityManager em;

	@Override
	@Transactional
	public FileDO createFile(FileDO fileDO, Environment environment) {
		fileDO.setCreator(environment.getUserOid());
		fileDO.setCreateTime(new Date());
		fileDO.setLastModifier(environment.getUserOid());
		// Reuses the same Date object, so creation and last-modify times are identical on a new
		// record.
		fileDO.setLastModifyTime(fileDO.getCreateTime());
		em.persist(fileDO);
		em.flush();
		return fileDO;
	}

	@Override
	public FileDO getFileByOid(String fileOid) {
		return em.find(FileDO.class, fileOid);
	}

	@Override
	public List<FileDO> getFilesByLibraryId(String libraryId) {
		// Newest files come first by last-modify time.
		return em.createNativeQuery(
				"select * from PLT_MDL_File where plt_libraryId = ?1"
						+ " order by plt_lastModifyTime desc", FileDO.class)
				.setParameter(1, libraryId)
				.getResultList();
	}

	@Override
	public List<FileDO> getAllFiles() {
		return em.createNativeQuery(
				"select * from PLT_MDL_File order by plt_lastModifyTime desc",
				FileDO.class).getResultList();
	}

	@Override
	@Transactional
	public boolean deleteFileByOid(String fileOid) {
		// Looks the record up by oid first because remove needs a managed entity.
		em.remove(this.getFileByOid(fileOid));
		em.flush();
		return true;
	}


}
