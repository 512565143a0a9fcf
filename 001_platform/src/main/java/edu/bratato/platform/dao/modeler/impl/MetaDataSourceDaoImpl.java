/*
 * Stores and queries data-source definitions in PLT_MDL_MetaDataSource, and finds the meta classes
 * bound to a data source. The create and update paths stamp audit fields with the current user's
 * oid from the injected EnvironmentBuilder before handing the object to the EntityManager, so they
 * depend on buildEnvironment returning an environment. Lookups by oid go through em.find, while
 * name and listing queries use native SQL mapped onto MetaDataSourceDO.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IMetaDataSourceDao;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.UUIDGenerator;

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
public class MetaDataSourceDaoImpl implements IMetaDataSourceDao {
    @PersistenceContext
    private EntityManager em;
    @Autowired
    EnvironmentBuilder environmentBuilder;
    public MetaDataSourceDaoImpl() {}

    @Override
    public MetaDataSourceDO createDataSource(MetaDataSourceDO metaDataSource, boolean useOwnOid) {
        // Creator and last modifier are both the current user. The two timestamps come from
        // separate new Date() calls, so they can differ slightly.
        String userId = environmentBuilder.buildEnvironment().getUserOid();
        metaDataSource.setCreator(userId);
        metaDataSource.setLastModifier(userId);
        metaDataSource.setCreateTime(new Date());
        metaDataSource.setLastModifyTime(new Date());

        // Unless useOwnOid is true, any oid already on the object is replaced with a fresh UUID.
        if(!useOwnOid) {
            metaDataSource.setOid(UUIDGenerator.getUUID());
        }

        em.persist(metaDataSource);
        return metaDataSource;
    }



    @Override
    public List<MetaClassDO> getClassesByDataSource(String dataSourceOid) {
        // A null or blank oid selects classes with no data source, meaning a null or empty column.
        // Otherwise the oid is matched ignoring case.
        if(dataSourceOid != null && !dataSourceOid.trim().equals("")) {
            return (List<MetaClassDO>)em.createNativeQuery("select * from PLT_MDL_MetaClass where UPPER(PLT_dataSourceOid)=UPPER(:dataSourceOid)",MetaClassDO.class)
                    .setParameter("dataSourceOid", dataSourceOid)
                    .getResultList();
        } else {
            return (List<MetaClassDO>)em.createNativeQuery("select * from PLT_MDL_MetaClass where PLT_dataSourceOid is null or PLT_dataSourceOid=''",MetaClassDO.class)
                    .getResultList();
        }
    }

    @Override
    public boolean deleteDataSource(String oid) {
        // Returns false for a null oid or an oid with no row, and true only after the entity has
        // been removed.
        if(oid == null) {
            return false;
        }
        MetaDataSourceDO metaDataSource = em.find(MetaDataSourceDO.class, oid);
        if(metaDataSource == null) {
            return false;
        }
        em.remove(metaDataSource);
        return true;
    }

    @Override
    public boolean updateDataSource(MetaDataSourceDO metaDataSource) {
        // Only the modification fields are refreshed; creator and create time keep whatever the
        // passed object carries.
        metaDataSource.setLastModifyTime(new Date());
        metaDataSource.setLastModifier(environmentBuilder.buildEnvironment().getUserOid());
        em.merge(metaDataSource);
        return true;
    }

    @Override
    public boolean hasDataSource(String oid) {
        if (oid == null) {
            return false;
        }
        // Existence is tested case-insensitively, unlike getMetaDataSourceByOid, which looks up
        // the exact key with em.find.
        Query query = em.createNativeQuery("select PLT_OID from PLT_MDL_MetaDataSource where UPPER(PLT_oid) = UPPER(:oid)");
        query.setParameter("oid", oid);
        List result = query.getResultList();
        if (result != null) {

            return !(result.size() == 0);
        }
        return false;
    }

    @Override
    public MetaDataSourceDO getMetaDataSourceByOid(String oid) {
        // A null oid returns null directly, because em.find rejects a null key with an
        // IllegalArgumentException.
        return oid != null? em.find(MetaDataSourceDO.class, oid): null;
    }

    @Override
    public List<MetaDataSourceDO> getMetaDataSourcesByName(String name) {
        // Names are matched exactly and need not be unique, so a list is returned.
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaDataSource where plt_datasourcename = :name", MetaDataSourceDO.class);
        query.setParameter("name", String.valueOf(name));
        return query.getResultList();
    }

    @Override
    public List<MetaDataSourceDO> getAllDataSources()
    {
        // Most recently modified data sources come first.
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaDataSource order by plt_lastmodifytime desc", MetaDataSourceDO.class);
        return query.getResultList();
    }

}
