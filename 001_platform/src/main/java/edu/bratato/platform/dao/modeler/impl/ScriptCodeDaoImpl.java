/*
 * Creates, reads, updates and deletes ScriptCodeDO rows in PLT_MDL_ScriptCode. The object's id
 * (column PLT_ID) serves as the script name and PLT_OID as the key. Each write first resolves the
 * name with getIdByName. Create requires the name to be absent; update and delete require it to be
 * present. Otherwise they throw PlatformException.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IScriptCodeDao;
import edu.bratato.platform.domain.modeler.ScriptCodeDO;
import edu.bratato.platform.exception.PlatformException;

import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ScriptCodeDaoImpl implements IScriptCodeDao{
	public ScriptCodeDaoImpl(){
		
	}
	@PersistenceContext
	private EntityManager em;

	@Override
	public ScriptCodeDO createScriptCode(ScriptCodeDO sc) {
		String name = sc.getId();
		String id = getIdByName(name);
		if (id != null) {
			throw new PlatformException("新建脚本失败: 脚本"+name+"已存在");
		}
		// Drops any oid the caller supplied before persisting, so create never writes under a key
		// chosen by the caller.
		sc.setOid(null);
		em.persist(sc);
		return sc;
	}
	@SuppressWarnings("unchecked")
	@Override
	public List<ScriptCodeDO> getAllScriptCodes() {
		String s="select * from PLT_MDL_ScriptCode";
		Query query=em.createNativeQuery(s,ScriptCodeDO.class);
		return query.getResultList();
	}

	@SuppressWarnings("unchecked")
	@Override
	public ScriptCodeDO getScriptCodeByName(String name) {
	    String id = getIdByName(name);
	    if (id != null) {
		return em.find(ScriptCodeDO.class, id);
	    } else {
		    return null;
	    }
	}

	@Override
	public ScriptCodeDO updateScriptCode(ScriptCodeDO sc) {
		String name = sc.getId();
		String id = getIdByName(name);
		if (id == null) {
			throw new PlatformException("更新脚本失败: 脚本"+name+"不存在");
		}
		// Merge uses the oid already on sc, not the id looked up above. The lookup only proves
		// that some row carries this name. For example, an sc named "a" whose oid points at
		// another row would overwrite that other row.
		em.merge(sc);
		return sc;
	}

	@Override
	public boolean deleteScriptCodeByName(String name) {
		String id = getIdByName(name);
		if (id == null) {
			throw new PlatformException("删除脚本失败: 脚本"+name+"不存在");
		}
		// The row is loaded by its resolved key so that remove gets a managed instance.
		ScriptCodeDO sc = em.find(ScriptCodeDO.class,id);
		em.remove(sc);
		return true;
	}
	@SuppressWarnings("unchecked")
	@Override
	public String getIdByName(String name) {
		String s="select PLT_OID from PLT_MDL_ScriptCode where PLT_ID=?1";
		Query query = em.createNativeQuery(s);
		query.setParameter(1, String.valueOf(name));
		// A scalar query: the first PLT_OID found is cast to String and returned, or null when no
		// row has this PLT_ID.
		List result = query.getResultList();
		if (!result.isEmpty()) {
			for (Iterator i = result.iterator(); i.hasNext();){
				return (String)i.next();
			}
		}
		return null;
	}

}
