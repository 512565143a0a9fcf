/*
 * Dependency analyser for "addin_SelfCode" elements, collecting two kinds of reference from the
 * element's properties. The first is the set of custom-view records saved as '@SuperControl' under
 * class '*' whose display name equals the element's uname. These are found with a native SQL query
 * through the injected EntityManager. The second is the file UUID in url_uuid. The two checks are
 * independent, so an element may yield items of either type, both, or neither.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.view.components.ElementAnalyseComp;

import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;
import edu.bratato.platform.service.modelpackage.dependency.components.view.components.ElementAnalysable;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AddinSelfCodeAnalyser implements ElementAnalysable {
    @Autowired
    EntityManager em;
    @Override
    public Boolean useBasicAnalyser() {
        return true;
    }

    @Override
    public String getElementType() {
        return "addin_SelfCode";
    }

    @Override
    public Set<DependencyItem> analyseElementSelf(Map<String, Object> elementSelf) {
        Set<DependencyItem> res = new HashSet<>();

        Map<String, Object> properties = PackageConfig.getYamlMapper().convertValue(elementSelf.get("properties"), LinkedHashMap.class);

        if(properties.get("uname")!=null && !properties.get("uname").equals("")){
            String uname = properties.get("uname").toString();
            // uname is bound as positional parameter ?1 rather than spliced into the SQL. Every
            // matching row's plt_oid becomes its own "FavoriteSuperControl" item, and no match
            // adds none.
            List<String> temp2 = em.createNativeQuery("select plt_oid from plt_mdl_customview where plt_classname = '*' and plt_viewname = '@SuperControl' and plt_displayname = ?1")
                    .setParameter(1, uname)
                    .getResultList();
            for (int i = 0;i<temp2.size();i++){
                DependencyItem item = new DependencyItem();
                item.setKey(temp2.get(i));
                item.setType("FavoriteSuperControl");
                res.add(item);
            }
        }

        // The UUID is reported as is, with no lookup to confirm that a file exists.
        if(properties.get("url_uuid")!=null && !properties.get("url_uuid").equals("")){
            String fileUUID = properties.get("url_uuid").toString();
            DependencyItem item = new DependencyItem();
            item.setKey(fileUUID);
            item.setType("SuperControlFileUUID");
            res.add(item);
        }

        return res;
    }

    @Override
    public Set<DependencyItem> analyseElementSelf1(JSONObject elementSelf) {
        return Collections.emptySet();
    }
}
