/*
 * Manages data source records in PLT_MDL_MetaDataSource and finds the meta classes tied to them,
 * all inside Spring transactions. Create and update stamp creator, modifier and times with the
 * current user's oid, which EnvironmentBuilder supplies on each call.
 * getClassesBySchemaNDataSource first reads the data source through getSchemaNDataSourceByOid. It
 * then links classes to that data source by matching its name as a prefix of their zone name.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IDataSourceDao;
import edu.bratato.platform.domain.modeler.DataSourceDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DataSourceDaoImpl implements IDataSourceDao
{

	@PersistenceContext
	private EntityManager em;

	@Autowired
	EnvironmentBuilder environmentBuilder;

	@Override
	public DataSourceDO createDataSource(DataSourceDO dataSource,
			boolean useOwnOid)
	{

		String userId = environmentBuilder.buildEnvironment().getUserOid();
		dataSource.setCreator(userId);
		dataSource.setLastModifier(userId);
		dataSource.setCreateTime(new Date());
		dataSource.setLastModifyTime(new Date());
		// With useOwnOid true the caller's oid is kept as the primary key; otherwise a new UUID
		// replaces it.
		if (!useOwnOid)
		{
			dataSource.setOid(UUIDGenerator.getUUID());
		}

		em.persist(dataSource);
		return dataSource;
	}

	@Override
	public boolean deleteSchemaNDataSource(String oid)
	{
		if (oid == null)
		{
			return false;
		}

		DataSourceDO DataSourceDO = em.find(DataSourceDO.class, oid);
		em.remove(DataSourceDO);

		return true;
	}

	@Override
	public boolean updateDataSource(DataSourceDO dataSource)
	{
		dataSource.setLastModifyTime(new Date());
		dataSource.setLastModifier(environmentBuilder.buildEnvironment()
				.getUserOid());
		em.merge(dataSource);
		return true;
	}

	@Override
	public List<MetaClassDO> getClassesBySchemaNDataSource(String dataSourceOid)
	{
				// A null, empty or all-blank oid selects the classes with no data source instead
				// of looking one up.
				if (dataSourceOid == null || dataSourceOid.trim().equals(""))
				{
					// find the classes that are not assigned to any data source.
					Query q = em.createNativeQuery("select * from PLT_MDL_MetaClass where PLT_dataSourceOid is null "
							+ "or PLT_dataSourceOid=''", MetaClassDO.class);
					return q.getResultList();
				}else
				{
					DataSourceDO dataSource = getSchemaNDataSourceByOid(dataSourceOid);
					if (dataSource == null)
					{
						return new ArrayList<MetaClassDO>();
					}
					String datasourceName = dataSource.getDataSourceName();

					Query q = em.createNativeQuery("select * from PLT_MDL_MetaClass where UPPER(PLT_zoneName) like UPPER(?1)",
							MetaClassDO.class);
					// The zone name must start with the data source name and a dot, compared
					// case-insensitively: the name hr gives the pattern hr.%, which matches zone
					// HR.payroll but not hrx.payroll.
					q.setParameter(1, datasourceName + ".%");
					return q.getResultList();
				}
	}

	@Override
	public boolean hasSchemaNDataSource(String oid)
	{
		if (oid == null)
		{
			return false;
		}
		// Compares the oid case-insensitively, whereas getSchemaNDataSourceByOid looks up the
		// exact key with em.find.
		Query query = em
				.createNativeQuery("select PLT_OID from PLT_MDL_MetaDataSource where UPPER(PLT_oid) = UPPER(?1)");
		query.setParameter(1, oid);
		List result = query.getResultList();
		if (result == null || result.size() == 0)
			return false;
		return true;
	}

	@Override
	public boolean isSchemaNDataSource(String oid)
	{
		// True only for one fixed oid; the constant is on the left, so a null argument yields
		// false.
		return "9046E69473A6B748BF2B551F90B00984".equals(oid);
	}

	@Override
	public DataSourceDO getSchemaNDataSourceByOid(String oid)
	{
		return oid != null ? em.find(DataSourceDO.class, oid) : null;
	}

	@Override
	public List<DataSourceDO> getSchemaNDataSourcesByName(String name)
	{
		// Exact name match that returns every row carrying that name.
		Query query = em
				.createNativeQuery("select * from PLT_MDL_MetaDataSource where plt_datasourcename = ?1",
						DataSourceDO.class);
		query.setParameter(1, name);
		return query.getResultList();

	}

	@Override
	public List<DataSourceDO> getAllSchemaNDataSources()
	{
		Query query = em
				.createNativeQuery("select * from PLT_MDL_MetaDataSource order by plt_lastmodifytime desc ",
						DataSourceDO.class);
		return query.getResultList();
	}

}
