/*
 * Final creation step (order 5): inserts the package row into plt_mdl_modelpackage keyed by the
 * header's UUID. The row holds the header JSON, the picked tree and the init script, and this is
 * the row later name checks read.
 */
package edu.bratato.platform.service.modelpackage.create;

import edu.bratato.platform.service.modelpackage.create.datastruct.Header;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ToSqlCreator implements FileCreator {

    @PersistenceContext
    EntityManager em;

    @Override
    public int getOrder() {
        return 5;
    }

    @Transactional
    @Override
    public void createFile(PackageParam packageParam) {
        Header header = packageParam.getHeader();
        String sql;
        Map<String, Object> extensionMap = new LinkedHashMap<>();
        // The tree is stored as a JSON string inside the extension JSON, so it ends up escaped
        // twice.
        extensionMap.put("ModelPackageTree",
                JSONArray.fromObject(ModelFileCreator.getPickedNodes(packageParam.getWholeNodes())).toString());
        Map<String, Object> initscriptMap = new LinkedHashMap<>();
        initscriptMap.put("ModelPackageScript", packageParam.getScript());
        // Single quotes are doubled in each JSON value, in the same way as in the older upload's
        // insert.
        sql = String.format("insert into plt_mdl_modelpackage ( plt_oid, plt_header, plt_extention, plt_initscript ) " +
                        "values ( '%s', '%s', '%s', '%s' )",
                header.getUUID(),
                JSONObject.fromObject(header.getMap()).toString().replaceAll("'", "''"),
                JSONObject.fromObject(extensionMap).toString().replaceAll("'", "''"),
                JSONObject.fromObject(initscriptMap).toString().replaceAll("'", "''"));
        this.em.createNativeQuery(sql).executeUpdate();
    }
}
