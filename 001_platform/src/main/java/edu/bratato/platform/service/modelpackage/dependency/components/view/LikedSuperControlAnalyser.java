/*
 * Reports the file that a super-control view points to. The item key is used as a view oid in a
 * JPQL query limited to views whose class name is '*' and whose view name ends in "@SuperControl".
 * The first match's V3 content is parsed as a JSON object, and a non-empty "url_uuid" value
 * becomes a single SuperControlFileUUID item. No match, no content or no uuid gives an empty set.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.view;

import edu.bratato.platform.domain.modeler.CustomViewDO;
import edu.bratato.platform.service.modelpackage.dependency.Analysable;
import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Component;

@Component
public class LikedSuperControlAnalyser implements Analysable {
    @PersistenceContext
    EntityManager em;

    @Override
    public String getType() {
        return "FavoriteSuperControl";
    }

    @Override
    public Set<DependencyItem> analyseDependency(DependencyItem item) {
        Set<DependencyItem> res = new HashSet<>();
        String viewOid = item.getKey();

        String queryString = "select obj from CustomViewDO obj where obj." + "className"
                + " = '*' and obj." + "viewName" + " like '%@SuperControl' and obj."
                + "oid" + " = :oid";
        Query query;
        query = em.createQuery(queryString, CustomViewDO.class);
        // The oid is bound as a named parameter; the class and view-name filters are literals in
        // the query text.
        query.setParameter("oid", viewOid);
        @SuppressWarnings("unchecked")
        List<CustomViewDO> result = query.getResultList();
        CustomViewDO customViewDO = null;
        // If several rows share the oid, only the first one is used.
        if (result != null && result.size() > 0) {
            customViewDO = (CustomViewDO) result.get(0);
        }
        if (customViewDO == null) {
            return Collections.emptySet();
        }
        if (customViewDO.getV3Content() == null) {
            return Collections.emptySet();
        }
        // A parse failure, such as content that is not a JSON object, prints the stack trace, and
        // the method returns the still-empty set.
        try {
            Map map = PackageConfig.getJsonMapper().readValue(customViewDO.getV3Content(), LinkedHashMap.class);
            Map<String, Object> properties = (Map<String, Object>) map;
            // Null and the empty string both count as no file; any other value is turned into the
            // key with toString.
            if (properties.get("url_uuid") != null && !properties.get("url_uuid").equals("")) {
                String fileUUID = properties.get("url_uuid").toString();
                DependencyItem depItem = new DependencyItem();
                depItem.setKey(fileUUID);
                depItem.setType("SuperControlFileUUID");
                res.add(depItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
