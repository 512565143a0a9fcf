/*
 * Stores and reads bindings between a script action and a class in table PLT_MDL_Script2Class
 * through native SQL, with every method run in a Spring transaction. The class name and action
 * pair is the business key. Create rejects a pair that already exists and then assigns a fresh
 * UUID oid. Update and delete first load the row by that pair through getScript2ClassByCA, and
 * throw PlatformException when no row is found.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IScript2ClassDao;
import edu.bratato.platform.domain.itemclass.script.Script2Class;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class Script2ClassDaoImpl implements IScript2ClassDao{
	public Script2ClassDaoImpl(){
		
	}
	/**
	 * Injected by the container. The entities returned by the native queries below are managed in
	 * this persistence context, which lets remove and merge act on them directly.
	 */
	@PersistenceContext
	private EntityManager em;

	@SuppressWarnings("unchecked")
	@Override
	public List<Script2Class> getAllScript2Classes() {
		String s="select * from PLT_MDL_Script2Class";
		Query query=em.createNativeQuery(s,Script2Class.class);
		return query.getResultList();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Script2Class> getScript2ClassesByName(String name) {
		String s="select * from PLT_MDL_Script2Class where PLT_ID=?1";
		Query query=em.createNativeQuery(s,Script2Class.class);
		// String.valueOf turns a null argument into the text "null", so a null name matches only
		// rows whose PLT_ID holds that text.
		query.setParameter(1, String.valueOf(name));
		return query.getResultList();
	}
        
    @SuppressWarnings("unchecked")
	@Override
	public Script2Class getScript2ClassByCA(String ClassName, String action) {
		String s="select * from PLT_MDL_Script2Class " +
				" where PLT_CLASSNAME=?1 and PLT_ACTION=?2";
		Query query=em.createNativeQuery(s,Script2Class.class);
		query.setParameter(1, String.valueOf(ClassName));
		query.setParameter(2, String.valueOf(action));
		// The query has no ORDER BY. If several rows share the pair, the loop below returns
		// whichever row the database lists first.
		List result = query.getResultList();
		if (!result.isEmpty()) {
			for (Iterator i = result.iterator(); i.hasNext();){
				return (Script2Class)i.next();
			}
		}
		return null;
	}
    @Override
	public Script2Class createScript2Class(Script2Class s2c) {
		String ClassName = s2c.getClassName();
		String action = s2c.getAction();
		String s="select * from PLT_MDL_Script2Class " +
				" where PLT_CLASSNAME=?1 and PLT_ACTION=?2";
		Query query=em.createNativeQuery(s,Script2Class.class);
		query.setParameter(1, String.valueOf(ClassName));
		query.setParameter(2, String.valueOf(action));
		List<Script2Class> list = query.getResultList();
		// Check-then-insert: the duplicate test and the persist run in the same transaction,
		// before the new row gets its key.
		if (!list.isEmpty()) {
			throw new PlatformException(String.format("新建脚本到类的绑定失败: 脚本动作%s到类%s的绑定已存在",action,ClassName));
		}
		// Any oid the caller set is overwritten, so a new binding always gets a new key.
		s2c.setOid(UUIDGenerator.getUUID());
		em.persist(s2c);
		return s2c;
	}
	
	@Override
	public boolean deleteScript2ClassByCA(String ClassName, String action) {
		Script2Class s2c = getScript2ClassByCA(ClassName,action);
		if(s2c==null)
			throw new PlatformException(String.format("删除脚本到类的绑定失败: 脚本动作%s到类%s的绑定不存在",action,ClassName));
		else {
			// s2c came from a query with an entity result class, so it is managed and em.remove
			// accepts it.
			em.remove(s2c);
			return true;
		}
	}
    
    /**
     * Existence is checked by class name and action; merge then writes the given object under the
     * stored oid.
     */
    @Override
	public Script2Class updateScript2Class(Script2Class s2c) {
		String ClassName = s2c.getClassName();
		String action = s2c.getAction();
		Script2Class exist = getScript2ClassByCA(ClassName,action);
		if(exist==null)
			throw new PlatformException(String.format("更新脚本到类的绑定失败: 脚本动作%s到类%s的绑定不存在",action,ClassName));
		else {
			s2c.setOid(exist.getOid());
			em.merge(s2c);
			// Returns the caller's object, not the managed copy that merge produces, so later
			// changes to the returned object are not tracked.
			return s2c;
		}
	}
}
