/*
 * Finds what an application depends on, given a DependencyItem whose key is the application name.
 * A relative indexPageOpr in the app's extConfig JSON is resolved to a query-operation oid through
 * its last path segment, and that oid is added both as an Opr item and as a GlobalFunction item.
 * The app's default operation is then added as another Opr item.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.app;

import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.service.app.AppInfoService;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modelpackage.dependency.Analysable;
import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppAnalyser implements Analysable {
    @Autowired
    EntityManager em;

    @Autowired
    OperationService operationService;

    @Autowired
    AppInfoService appInfoService;

    @Override
    public String getType() {
        return "App";
    }

    @Override
    public Set<DependencyItem> analyseDependency(DependencyItem dependencyItem) {
        Set<DependencyItem> res = new HashSet<>();

        AppInfoDO appInfoDO = appInfoService.getAppInfoByName(dependencyItem.getKey(), false);

        // The list holds exactly one entry, the app's extConfig, which may be null.
        List<String> extConfigs = new ArrayList<>(Arrays.asList(new String[]{appInfoDO.getExtConfig()}));

        for (String extConfig: extConfigs){
            try{
                // A null config, or one without indexPageOpr, adds nothing; malformed JSON throws,
                // is printed by the catch below, and also adds nothing.
                if (extConfig ==null || JSONObject.fromObject(extConfig).get("indexPageOpr") == null){
                    continue;
                } else {
                    String indexPageOpr = JSONObject.fromObject(extConfig).get("indexPageOpr").toString();
                    // Values starting with http, such as absolute URLs, are not looked up.
                    if (indexPageOpr.startsWith("http")){
                        continue;
                    }
                    // String.split drops trailing empty strings, so "pages/opr/abc/" gives [pages,
                    // opr, abc] and the lookup uses abc; "/" gives an empty array, which the
                    // length check rejects.
                    String[] strs = indexPageOpr.split("/");
                    if (strs.length>0 && strs[strs.length-1] != null && strs[strs.length-1].length()>0){
                        List<String> oprOids = em.createNativeQuery("select plt_oid from plt_fpt_queryoprconfig where plt_authority = ?1")
                                .setParameter(1, strs[strs.length-1]).getResultList();
                        // When several rows share the authority, only the first oid is used; when
                        // none match, no item is added.
                        if (oprOids.size()<=0){
                            continue;
                        }

                        DependencyItem item = new DependencyItem();
                        item.setKey(oprOids.get(0));
                        item.setType("Opr");
                        res.add(item);

                        DependencyItem item1 = new DependencyItem();
                        item1.setKey(oprOids.get(0));
                        item1.setType("GlobalFunction");
                        res.add(item1);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // This runs outside the loop's try, so a failing extConfig does not stop the default
        // operation from being added.
        QueryOprConfig defaultOpr = operationService.getDefaultOprByAppId(dependencyItem.getKey());
        if (defaultOpr != null){
            DependencyItem item = new DependencyItem();
            item.setKey(defaultOpr.getOid());
            item.setType("Opr");
            res.add(item);
        }
        return res;
    }
}
