/*
 * Stores and reads data dictionary rows in the PLT_MDL_DataDict table through a JPA EntityManager,
 * and the class-level annotation runs every public method in a Spring transaction. Rows whose
 * label and key are both null are read as one record per type by getDataDicts and
 * getDataDictByType. Rows with both set are returned as that type's key/value list by
 * getKeyValuesByType. delDataDictByType removes both kinds of row for a type at once.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IDataDictDao;
import edu.bratato.platform.domain.modeler.DataDictDO;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DataDictDaoImpl implements IDataDictDao {
	@PersistenceContext
	private EntityManager em;

	@Override
	public DataDictDO createDataDict(DataDictDO dataDictDO) {
		// Any oid the caller set is replaced by a fresh UUID; no timestamps are set here, unlike
		// updateDataDict.
		dataDictDO.setOid(UUIDGenerator.getUUID());
		em.persist(dataDictDO);
		return dataDictDO;
	}

	@Override
	public boolean updateDataDict(DataDictDO dataDictDO) {
		dataDictDO.setLastModifyTime(new Date());
		// Always reports true; a failing merge surfaces as an exception rather than a false
		// result.
		em.merge(dataDictDO);
		return true;
	}

	@Override
	public boolean deleteDataDict(String oid) {
		DataDictDO dataDictDO = em.find(DataDictDO.class, oid);
		if ( dataDictDO == null )
			return false;
		em.remove(dataDictDO);
		return true;
	}

	@Override
	public boolean delDataDictByType(String type) {
		// A bulk native delete bypasses the persistence context, so entities of this type already
		// loaded in the session are not marked removed.
		Query q = em.createNativeQuery("delete from PLT_MDL_DataDict where PLT_type=?1");
		q.setParameter(1, type);
		q.executeUpdate();
		return true;
	}

	@Override
	public List<DataDictDO> getAllDataDicts() {
		Query q = em.createNativeQuery("select * from PLT_MDL_DataDict order by PLT_type, plt_lastmodifytime desc", DataDictDO.class);
		return q.getResultList();
	}

	@Override
	public List<DataDictDO> getDataDicts() {
		Query q = em.createNativeQuery("select * from PLT_MDL_DataDict where PLT_label is null and PLT_key is null order by PLT_type, plt_lastmodifytime desc", DataDictDO.class);
		return q.getResultList();
	}

	@Override
	public DataDictDO getDataDictByOid(String oid) {
		return em.find(DataDictDO.class, oid);
	}

	@Override
	public DataDictDO getDataDictByType(String type) {
		Query q = em.createNativeQuery("select * from PLT_MDL_DataDict where PLT_type=?1 and PLT_label is null and PLT_key is null order by PLT_order, plt_lastmodifytime desc", DataDictDO.class);
		q.setParameter(1, type);
		// Takes the first row by PLT_order, newest first on ties; returns null when the type has
		// no row with null label and key.
		if ( q.getResultList().size() == 0 ) return null;
		return (DataDictDO) q.getResultList().get(0);
	}

	@Override
	public List<DataDictDO> getKeyValuesByType(String type) {
		Query q = em.createNativeQuery("select * from PLT_MDL_DataDict where PLT_type=?1 and PLT_label is not null and PLT_key is not null order by PLT_order, plt_lastmodifytime desc", DataDictDO.class);
		q.setParameter(1, type);
		return q.getResultList();
	}
}
