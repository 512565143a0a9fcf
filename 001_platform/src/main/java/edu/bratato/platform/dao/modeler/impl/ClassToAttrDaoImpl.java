/*
 * Keeps the links between model classes and meta attributes in PLT_MDL_R_Class2Attribute, where a
 * class name plus an attribute name identifies one link. Creation first calls hasAttribute so a
 * class cannot receive the same attribute twice, then assigns a UUID and persists. Most queries
 * sort by plt_order ascending and then by newest modify time, giving a stable display order.
 * getSameAttr reads plt_mdl_metaattribute to return full attribute records that two classes share.
 * Only the create, update and delete methods open transactions.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IClassToAttrDao;
import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClassToAttrDaoImpl implements IClassToAttrDao {
	@PersistenceContext
	private EntityManager em;
	
	public List<ClassToAttributeDO> getAll(){
		// JPQL version of the ordering the native queries use: first by the entity's order field,
		// then by newest modify time.
		List<ClassToAttributeDO> list = em.createQuery("select obj from ClassToAttributeDO obj order by obj.order, obj.modifyTime desc", ClassToAttributeDO.class).getResultList();
		return list;
	}
	/**
	 * 创建一个二元关系
	 */
	@Override
	@Transactional
	public ClassToAttributeDO createClassToAttributeEn(ClassToAttributeDO classtoattributeen) {
		// 首先检查该类中是否已经有同名的属性
		if(hasAttribute(classtoattributeen.getClassName(), classtoattributeen.getAttributeName()))return null;
		// Reached only when the class and attribute pair is new; a duplicate pair makes the method
		// return null instead of an entity. Any id the caller set is overwritten with a fresh
		// UUID.
		classtoattributeen.setId(UUIDGenerator.getUUID());
		em.persist(classtoattributeen);
		return classtoattributeen;
	}
	@Override
	@Transactional
	public boolean deleteAttrByClass(String className){
		// Each link row is loaded and removed one at a time through the EntityManager; the order
		// clause does not change the outcome.
		Query query = em.createNativeQuery("select * from PLT_MDL_R_Class2Attribute where PLT_className =?1 order by plt_order, plt_modifyTime desc",ClassToAttributeDO.class);
		query.setParameter(1, className);
		@SuppressWarnings("unchecked")
		List<ClassToAttributeDO> result = query.getResultList();
		if(!result.isEmpty()){
			Iterator iterator = result.iterator();
			while(iterator.hasNext()){
				ClassToAttributeDO target = (ClassToAttributeDO)iterator.next();
				em.remove(target);
			}
		}
		// Returns true in every case, including when the class had no attribute links.
		return true;
	}
	@Override
	@Transactional
	public boolean deleteAttrToClass(String className, String attrName){
		// When duplicate rows exist for the pair, only the first in display order is removed. The
		// method returns true in every branch, even when no row matched.
		Query query = em.createNativeQuery("select * from PLT_MDL_R_Class2Attribute where PLT_className =?1 and PLT_attributeName =?2 order by plt_order, plt_modifyTime desc",ClassToAttributeDO.class);
		query.setParameter(1, className);
		query.setParameter(2, attrName);
		@SuppressWarnings("unchecked")
		List<ClassToAttributeDO> result = query.getResultList();
		if(!result.isEmpty()){
			Iterator iterator = result.iterator();
			if(iterator.hasNext()){
				ClassToAttributeDO target = (ClassToAttributeDO)iterator.next();
				em.remove(target);
				return true;
			}
			else return true;
		} else return true;
	}
	@Override
	@SuppressWarnings("unchecked")
	public List<ClassToAttributeDO> getAllAttr(){
		// Same rows and ordering as getAll, but read through native SQL.
		Query query = em.createNativeQuery("select * from PLT_MDL_R_Class2Attribute order by plt_order, plt_modifytime desc",ClassToAttributeDO.class);
		List<ClassToAttributeDO> result = query.getResultList();
		return result;
	}
	@Override
	@SuppressWarnings("unchecked")
	public List<ClassToAttributeDO> getAttrByClass(String className){
		Query query = em.createNativeQuery("select * from PLT_MDL_R_Class2Attribute where PLT_className=?1 order by plt_order, plt_modifytime desc",ClassToAttributeDO.class);
		query.setParameter(1, className);
		List<ClassToAttributeDO> result = query.getResultList();
		return result;
	}
	/**
	 * 更新某一个二元关系
	 */
	@Override
	@Transactional
	public boolean updateClassToAttrEn(ClassToAttributeDO classtoattributeen) {
		// Refreshing the modify time before merge moves this link ahead of other links with the
		// same plt_order value in sorted lists.
		classtoattributeen.setModifyTime(new Date());
		em.merge(classtoattributeen);
		return true;
	}
	@Override
	@SuppressWarnings("unchecked")
	public boolean hasAttribute(String className, String attrName){
		// createClassToAttributeEn relies on this check to reject a second link for the same class
		// and attribute pair. Returns true when at least one row matches.
		Query query = em.createNativeQuery("select * from PLT_MDL_R_Class2Attribute where PLT_className=?1 and PLT_attributeName=?2 order by plt_order, plt_modifytime desc",ClassToAttributeDO.class);
		query.setParameter(1, className);
		query.setParameter(2, attrName);
		List<ClassToAttributeDO> result = query.getResultList();
		if(!result.isEmpty())
		{
			Iterator iterator = result.iterator();
			if(!iterator.hasNext())
			{
				return false;
			}
			return true;
		}
		return false;
	}
	/**
	 * 判断属性是否被用了
	 */
	@Override
	public boolean attrInUsing(String attrName){
		// Only the id column is selected, so the rows are not ClassToAttributeDO objects; the
		// answer depends only on whether any row exists.
		Query query = em.createNativeQuery("select PLT_OID from PLT_MDL_R_Class2Attribute where PLT_attributeName =?1 order by plt_order, plt_modifytime desc");
		query.setParameter(1, attrName);
		@SuppressWarnings("unchecked")
		List<ClassToAttributeDO> result = query.getResultList();
		if(result == null || result.size() == 0)return false;
		else return true;
	}
	/**
	 * 类到属性以两个名字作为唯一标识，返回其中之一。
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ClassToAttributeDO getAttrToClass(String className, String attrName){
		// When duplicates exist, returns the row with the lowest plt_order and, among equal
		// orders, the newest modify time. Returns null when no row matches.
		Query query = em.createNativeQuery("select * from PLT_MDL_R_Class2Attribute where PLT_className=?1 and PLT_attributeName=?2 order by plt_order, plt_modifytime desc",ClassToAttributeDO.class);
		query.setParameter(1, className);
		query.setParameter(2, attrName);
		List<ClassToAttributeDO> result = query.getResultList();
		if(!result.isEmpty()){
			Iterator iterator = result.iterator();
			if(iterator.hasNext()){
				return result.get(0);
			}
			else return null;
		} else return null;
	}
	/**
	 * 得到具有指定属性的所有类
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<String> getClassByAttr(String attrName){
		// Returns plain class name strings, one per matching link row, so a class linked twice to
		// the attribute appears twice.
		Query query = em.createNativeQuery("select plt_classname from plt_mdl_r_class2attribute where plt_attributeName=?1 order by plt_order, plt_modifytime desc");
		query.setParameter(1, attrName);
		List<String> result = query.getResultList();
		return result;
	}
	/**
	 * 取出两个类中的相同的属性
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<MetaAttributeDO> getSameAttr(String className1, String className2){
		// Example: if class A has attributes x and y and class B has y and z, only the
		// metaattribute row for y is returned. The outer query reads metaattribute rows rather
		// than link rows, so shared names are not repeated by duplicate links.
		String sqlstr = "select * from plt_mdl_metaattribute t where t.plt_attributename in (select r.plt_attributename from plt_mdl_r_class2attribute r where r.plt_classname=?1" +
				") and t.plt_attributename in (select plt_attributename from plt_mdl_r_class2attribute where plt_classname=?2" +
				")";
		Query query = em.createNativeQuery(sqlstr, MetaAttributeDO.class);
		query.setParameter(1, className1);
		query.setParameter(2, className2);
		return query.getResultList();
	}
}
