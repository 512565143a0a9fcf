/*
 * Final release step (order 3). It reloads UUID_header.yml, marks it released with a status and a
 * release time, and writes the header JSON back into the package's plt_mdl_modelpackage row. The
 * status comes from the shared PrintUtil log for this UUID: any "Exception:" text written by
 * earlier steps gives PartSuccess, otherwise FullSuccess. The header file on disk is not
 * rewritten.
 */
package edu.bratato.platform.service.modelpackage.release;

import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modelpackage.create.datastruct.Header;
import edu.bratato.platform.service.modelpackage.create.datastruct.ReleaseStatus;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 *
 * Header释放器
 *
 */
@Component
public class HeaderReleaser implements FileReleaser {
    @PersistenceContext
    EntityManager em;

    @Autowired
    PrintUtil printUtil;

    @Override
    public int getOrder(){
        return 3;
    }

    @Override
    @Transactional               // 保证可以精准回溯，如果失败
    public void releaseFile(ReleaseParam releaseParam) throws Exception{
        File headerFile = new File(
                PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_header.yml"
        );
        LinkedHashMap<String,Object> headerMap = null;
        // A missing header file, or a directory of that name, raises PlatformException.
        // ReleaseManager catches it and writes it to the release log.
        if (headerFile.exists() && !headerFile.isDirectory()) {
            try {
                headerMap = (LinkedHashMap<String,Object>) PackageConfig.getYamlMapper()
                        .readValue(headerFile, LinkedHashMap.class);
            } catch (Exception e) {
                throw e;
            }
        }else {
            throw new PlatformException("cannot find header file");
        }
        if (headerMap == null){
            throw new PlatformException("cannot read header file");
        }
        Header header=new Header();
        header.setMap(headerMap);
        header.setReleased(true);
        // For example, when psql printed anything on its error stream, AfterRelSqlScriptReleaser
        // logged "Exception:", so the status becomes PartSuccess.
        if(printUtil.getPrintString(releaseParam.getUuid()).contains("Exception:")){
            header.setReleaseStatus(ReleaseStatus.PartSuccess);
        }else{
            header.setReleaseStatus(ReleaseStatus.FullSuccess);
        }
        LocalDateTime time = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        // The release time uses slashes (yyyy/MM/dd HH:mm:ss), unlike the dash-separated xTime set
        // at upload.
        header.setXxTime(time.format(formatter));

        // The row is found by the UUID read back through Header, and single quotes in the JSON are
        // doubled to stay inside the SQL literal.
        String updateSql = String.format("update plt_mdl_modelpackage set plt_header = '%s' where plt_oid = '%s'",
                JSONObject.fromObject(header.getMap()).toString().replaceAll("'","''"), header.getUUID());
        em.createNativeQuery(updateSql)
                .executeUpdate();
    }
}
