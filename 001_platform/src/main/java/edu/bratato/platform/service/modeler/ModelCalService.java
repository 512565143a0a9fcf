/*
 * Maps a parenthesised list of class names to the distinct resource names linked to those classes
 * in Res2Class2AttrDO. It does this with one JPQL query that binds the parsed names as a
 * collection parameter.
 */
package edu.bratato.platform.service.modeler;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Service;

@Service
public class ModelCalService {
	@PersistenceContext
	private EntityManager em;

	public List<String> calRelativeResource(String inputs){
		//inputs的形式为('Bill','VoucherLedger',xxx)
        Query q =  em.createQuery("select distinct t.resourceName from Res2Class2AttrDO t where t.className in :classNames");
		q.setParameter("classNames", parseClassNames(inputs));
		List<String> result = (List<String>)q.getResultList();
		return result;
	}

	// 将('A','B')形式的字符串拆分为类名列表
	private static List<String> parseClassNames(String inputs) {
		// Example: " ('Bill', 'VoucherLedger') " is trimmed, loses its outer parentheses, is split
		// on commas, and has each part unquoted, giving [Bill, VoucherLedger]. "()" gives an empty
		// list, and a comma inside quotes still splits.
		String body = inputs.trim();
		if (body.startsWith("(")) {
			body = body.substring(1);
		}
		if (body.endsWith(")")) {
			body = body.substring(0, body.length() - 1);
		}
		List<String> classNames = new ArrayList<>();
		for (String part : body.split(",")) {
			String name = part.trim();
			if (name.length() >= 2 && name.startsWith("'") && name.endsWith("'")) {
				name = name.substring(1, name.length() - 1);
			}
			if (!name.isEmpty()) {
				classNames.add(name);
			}
		}
		return classNames;
	}

}
