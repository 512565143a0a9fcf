/*
 * Persists and queries meta-relation records in PLT_MDL_MetaRelation, where a relation is named by
 * its PLT_className column and links a left class to a right class. Only the create, update and
 * delete methods carry @Transactional; the reads use the injected EntityManager without a declared
 * transaction. deleteRelation reuses getMetaRelationEntityByName to find what to remove. The
 * getAllRelationsAs queries walk the PLT_MDL_MetaClass parent chain recursively, so relations
 * declared on ancestors are included.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IMetaRelationDao;
import edu.bratato.platform.domain.modeler.MetaRelationDO;

import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MetaRelationDaoImpl implements IMetaRelationDao {
    @PersistenceContext
    private EntityManager em;

    public MetaRelationDaoImpl() {
    }

    @Override
    @Transactional
    public boolean createMetaRelationEntity(MetaRelationDO mre) {
        // Unlike the class and data-source DAOs, no UUID is assigned here: the object is persisted
        // with the oid it carries. The method returns true unless persist throws.
        em.persist(mre);
        return true;
    }

    @Override
    public MetaRelationDO getMetaRelationEntityById(String id) {
        // Direct key lookup; returns null when no relation has this oid.
        return em.find(MetaRelationDO.class, id);
    }

    @Override
    public String getIdByName(String relName) {
        // The relation's name is stored in PLT_className. The match is exact, and the first row
        // wins if several share the name.
        Query query = em.createNativeQuery("select PLT_OID from PLT_MDL_MetaRelation where PLT_className=:relName");
        query.setParameter("relName", String.valueOf(relName));
        List<String> result = query.getResultList();
        if (!result.isEmpty()) {
            Iterator iterator = result.iterator();
            if (iterator.hasNext()) {
                String id = (String) iterator.next();
                return id;
            }
        }
        return null;
    }

    @Override
    public MetaRelationDO getMetaRelationEntityByName(String relName) {
        // Loads the whole entity for the first row with this exact name, or returns null.
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaRelation where PLT_className=:relName", MetaRelationDO.class);
        query.setParameter("relName", String.valueOf(relName));
        List<MetaRelationDO> results = query.getResultList();
        if (!results.isEmpty()) {
            Iterator iterator = results.iterator();
            if (iterator.hasNext()) {
                MetaRelationDO result = (MetaRelationDO) iterator.next();
                return result;
            }
        }
        return null;
    }

    @Override
    @Transactional
    public void updateMetaRelationEntity(MetaRelationDO mre) {
        // merge copies the object's state onto the stored row, or inserts it when the oid is
        // unknown.
        em.merge(mre);
    }


    @Transactional
    @Override
    public void deleteRelation(String className) {
        // A name with no relation is ignored, and nothing is reported to the caller.
        MetaRelationDO mre = getMetaRelationEntityByName(className);
        if (mre != null) {
            em.remove(mre);
        }
    }

    @Override
    public List<MetaRelationDO> getAllRelations() {
        // Most recently modified relations come first; ties are ordered by name.
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaRelation order by plt_modifytime desc, PLT_className asc", MetaRelationDO.class);
        return query.getResultList();
    }

    @Override
    public List<MetaRelationDO> getRelationsAsLeft(String className) {
        // Direct match only: no ancestor walk and no subclass exclusion, unlike
        // getAllRelationsAsLeft.
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaRelation where PLT_LEFTCLASS=:className", MetaRelationDO.class);
        query.setParameter("className", String.valueOf(className));
        return query.getResultList();
    }

    @Override
    public List<MetaRelationDO> getAllRelationsAsLeft(String className) {
        // relations whose left class is the class or one of its ancestors, excluding relations that have subclasses
        String sql = "select * from PLT_MDL_MetaRelation where PLT_LEFTCLASS in ( WITH RECURSIVE findAncestors As (" +
                "     SELECT plt_classname, plt_parentclass FROM PLT_MDL_MetaClass     WHERE PLT_className = :className" +
                "     UNION ALL     SELECT n.plt_classname, n.plt_parentclass     FROM PLT_MDL_MetaClass n JOIN findAncestors fa" +
                "     ON n.plt_classname = fa.plt_parentclass ) SELECT PLT_className FROM findAncestors ) AND plt_classname not in (select distinct r.plt_parentclass from plt_mdl_metaclass r where r.plt_parentclass!=' ')";

        // Example: for class C under B under A, the recursion yields C, B and A, so a relation
        // whose left class is A is returned for C. A relation named R is dropped when some class
        // lists R as its parent. Rows with a null parent fail the != test, so no null enters the
        // NOT IN list; a single null there would make NOT IN return no rows.
        Query query = em.createNativeQuery(
                sql, MetaRelationDO.class);
        query.setParameter("className", String.valueOf(className));
        List<MetaRelationDO> results = query.getResultList();
        return results;
    }

    @Override
    public List<MetaRelationDO> getAllRelationsAsRight(String className) {
        // relations whose right class is the class or one of its ancestors, excluding relations that have subclasses
        String sql = "select * from PLT_MDL_MetaRelation where PLT_RIGHTCLASS in ( WITH RECURSIVE findAncestors As (" +
                "     SELECT plt_classname, plt_parentclass FROM PLT_MDL_MetaClass     WHERE PLT_className = :className" +
                "     UNION ALL     SELECT n.plt_classname, n.plt_parentclass     FROM PLT_MDL_MetaClass n JOIN findAncestors fa" +
                "     ON n.plt_classname = fa.plt_parentclass ) SELECT PLT_className FROM findAncestors ) and plt_classname not in (select distinct r.plt_parentclass from plt_mdl_metaclass r where r.plt_parentclass!=' ')";

        // Same walk and exclusion as getAllRelationsAsLeft, applied to PLT_RIGHTCLASS.
        Query query = em.createNativeQuery(
                sql, MetaRelationDO.class);
        query.setParameter("className", String.valueOf(className));
        List<MetaRelationDO> results = query.getResultList();
        return results;
    }

    @Override
    public List<MetaRelationDO> getRelationsAsRight(String className) {
        // Direct match on the right class only, with no ancestor walk.
        Query query = em.createNativeQuery("select * from PLT_MDL_MetaRelation where PLT_RIGHTCLASS=:className", MetaRelationDO.class);
        query.setParameter("className", String.valueOf(className));
        List<MetaRelationDO> results = query.getResultList();
        return results;
    }
}
