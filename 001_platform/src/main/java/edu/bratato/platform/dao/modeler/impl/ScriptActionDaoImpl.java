/*
 * Reads script actions from PLT_MDL_ScriptAction. A lookup by name takes two steps: getIdByName
 * resolves the PLT_ACTION text to its PLT_OID with a native query, then em.find loads the entity
 * by that key.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IScriptActionDao;
import edu.bratato.platform.domain.itemclass.script.ScriptAction;

import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ScriptActionDaoImpl implements IScriptActionDao{
	public ScriptActionDaoImpl(){
		
	}
	@PersistenceContext
	private EntityManager em;

	   @SuppressWarnings("unchecked")
	@Override
		public List<ScriptAction> getAllScriptActions() {
			String s="select * from PLT_MDL_ScriptAction";
			Query query=em.createNativeQuery(s,ScriptAction.class);
			return query.getResultList();
		}

		@SuppressWarnings("unchecked")
	@Override
		public ScriptAction getScriptActionByName(String name) {
		    String id = getIdByName(name);
		    if (id != null) {
			// em.find yields null if the row is gone between the two steps.
			return em.find(ScriptAction.class, id);
		    } else {
			    return null;
		    }
		}

		@SuppressWarnings("unchecked")
		@Override
		public String getIdByName(String name) {
			String s="select PLT_OID from PLT_MDL_ScriptAction where PLT_ACTION=?1";
			Query query = em.createNativeQuery(s);
			query.setParameter(1, String.valueOf(name));
			// The query is scalar, so the list holds bare column values. The cast assumes PLT_OID
			// comes back as a String, and only the first match is returned.
			List result = query.getResultList();
			if (!result.isEmpty()) {
				for (Iterator i = result.iterator(); i.hasNext();){
					return (String)i.next();
				}
			}
			return null;
		}

}
