/*
 * Imports an older-format package. It copies the uploaded zip into ModelPackageYAML under an
 * unused UUID, unzips it, and reads the package's .yml. The package is refused if its
 * Header.ModelPackageName already appears in plt_mdl_modelpackage. Otherwise the header is stamped
 * with the UUID, an upload time and released=false, and is written out as <UUID>.yml along with
 * copies of the inner code, img and part zips. The working zip and folder are then removed and a
 * row is inserted. The method is transactional and synchronized, so the name check and the insert
 * of one upload are not interleaved with another call on this bean.
 */
package edu.bratato.platform.service.modelpackage.balanceOldAndNewVersion.oldVersionService;

import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modelpackage.util.ZipUtils;
import edu.bratato.platform.utils.UUIDGenerator;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;
import org.yaml.snakeyaml.Yaml;

@Service
public class OldVersionModelPackageUploadService {
    /**
     * Used both for the duplicate-name query and for the final insert.
     */
    @PersistenceContext
    EntityManager em;

    static Logger logger = LoggerFactory.getLogger(OldVersionModelPackageUploadService.class);

    @Transactional
    public synchronized String uploadModelPackage(File file,String originalFilename) throws Exception {
        //在ModelPackageFile目录下 ModelPackageYAML目录
        File dir = new File("ModelPackageYAML");
        try {
            if (!dir.exists()) {
                dir.mkdir();
            } else if (!dir.isDirectory()) {
                dir.delete();
                dir.mkdir();
            }

            if (dir.isDirectory()) {
                //如果用户上传了同名文件，则创建另一个文件名的模型包
                String UUID;
                File file01;
                // Draws UUIDs until no <UUID>.zip exists in the folder, so an earlier package's
                // zip is never overwritten.
                do {
                    UUID = UUIDGenerator.getUUID();
                    file01 = new File(dir.getAbsolutePath() + "/" + UUID + ".zip");
                } while (file01.exists());
                FileUtils.copyFile(file, file01);
                // The caller's zip is removed once copied, so it no longer exists after this call.
                FileUtils.deleteQuietly(file);
                //解压模型包
                ZipUtils.unZip(file01, dir.getAbsolutePath() + "/" + UUID);
                File unzipedDir = new File(dir.getAbsolutePath() + "/" + UUID);
                Thread.sleep(30);

                if (unzipedDir.exists()) {    //zipDir 存在
                    //取模型包中yml文件的文件名
                    for (File thefile : unzipedDir.listFiles()) {
                        if (thefile.getName().endsWith(".yml")) {
                            originalFilename = thefile.getName().substring(0, thefile.getName().length() - ".yml".length());
                        }
                    }
                }
                // 读取zipDir/originalFilename+".yml" 文件
                Yaml yaml = new Yaml();
                // If no "<name>.yml" exists in the extracted folder, FileReader throws and the
                // exception propagates unchanged.
                FileReader fr = new FileReader(new File(dir.getAbsolutePath() +
                        "/" + UUID + "/" + originalFilename + ".yml"));

                Map<String, Object> ret;
                try {
                    // The cast assumes the document's top level is a mapping, which SnakeYAML
                    // loads as a LinkedHashMap.
                    ret = (LinkedHashMap) yaml.load(fr);
                } finally {
                    fr.close();
                }
                if (ret.get("Header") != null && ((LinkedHashMap) ret.get("Header")).containsKey("ModelPackageName")) {
                    //check duplicated name
                    //select all header
                    String sqlToCheckSameName = "select plt_header from plt_mdl_modelpackage";
                    // Each stored header is JSON text; names are compared after trimming, so "
                    // Demo " matches "Demo", and the comparison is case-sensitive.
                    List<String> allHeaders = this.em.createNativeQuery(sqlToCheckSameName).getResultList();
                    for (int i = 0; i < allHeaders.size(); i++) {
                        Object tempHeaderObj = JSONObject.fromObject(allHeaders.get(i));
                        if (String.valueOf(((LinkedHashMap) ret.get("Header")).get("ModelPackageName")).trim().equals(
                                String.valueOf(((Map) tempHeaderObj).get("ModelPackageName")).trim())) {
                            // Working zip and folder are removed before the duplicate-name error
                            // is raised, leaving nothing behind in the folder for this UUID.
                            file01.delete();
                            FileUtils.deleteDirectory(new File(dir.getAbsolutePath() + "/" + UUID));
                            PlatformException.throwDupNameError(new PlatformException("模型包重名，请修改后重新上传"));
                        }
                    }
                    //update ret yml file
                    //update Header->UUID
                    ((LinkedHashMap) ret.get("Header")).put("UUID", UUID);
                    //update Header->xTime
                    ((LinkedHashMap) ret.get("Header")).put("xTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    //update Header->xxTime
                    ((LinkedHashMap) ret.get("Header")).put("xxTime", "");
                    //update Header->released
                    ((LinkedHashMap) ret.get("Header")).put("released", false);
                    //write updated yml file as UUID.yml
                    try (FileWriter writer = new FileWriter(new File(dir.getAbsolutePath() + "/" + UUID + ".yml"))) {
                        yaml.dump(ret, writer);
                        writer.flush();
                    }

                    //copy code and img zips to ModelPackageYAML as UUID_code.zip and UUID_img.zip
                    if (new File(dir.getAbsolutePath() + "/" + UUID + "/" + originalFilename + "_code.zip").exists() &&
                            new File(dir.getAbsolutePath() + "/" + UUID + "/" + originalFilename + "_img.zip").exists()) {
                        FileUtils.copyFile(new File(dir.getAbsolutePath() + "/" + UUID + "/" + originalFilename + "_code.zip"),
                                new File(dir.getAbsolutePath() + "/" + UUID + "_code.zip"));
                        FileUtils.copyFile(new File(dir.getAbsolutePath() + "/" + UUID + "/" + originalFilename + "_img.zip"),
                                new File(dir.getAbsolutePath() + "/" + UUID + "_img.zip"));
                    }
                    if (new File(dir.getAbsolutePath() + "/" + UUID + "/" + originalFilename + "_part.zip").exists()) {
                        FileUtils.copyFile(new File(dir.getAbsolutePath() + "/" + UUID + "/" + originalFilename + "_part.zip"),
                                new File(dir.getAbsolutePath() + "/" + UUID + "_part.zip"));
                    }
                    //delete UUID.zip  and UUID dir
                    file01.delete();
                    FileUtils.deleteDirectory(new File(dir.getAbsolutePath() + "/" + UUID));
                    // Single quotes are doubled for SQL string literals, e.g. it's becomes it''s;
                    // Header, Extention and InitialScript are each stored as JSON text.
                    String sql = String.format("insert into plt_mdl_modelpackage ( plt_oid, plt_header, plt_extention, plt_initscript ) values ( '%s' , '%s', '%s', '%s' )",
                            ((LinkedHashMap) ret.get("Header")).get("UUID"),
                            String.valueOf(JSONObject.fromObject(ret.get("Header"))).replaceAll("'", "''"),
                            String.valueOf(JSONObject.fromObject(ret.get("Extention"))).replaceAll("'", "''"),
                            String.valueOf(JSONObject.fromObject(ret.get("InitialScript"))).replaceAll("'", "''"));
                    this.em.createNativeQuery(sql).executeUpdate();
                    // The returned JSON is the updated header, so it already holds the new UUID
                    // and released=false.
                    return  JSONObject.fromObject(ret.get("Header")).toString();
                }else{
                    // A package without Header.ModelPackageName has its working files removed and
                    // is rejected as a format error.
                    file01.delete();
                    FileUtils.deleteDirectory(new File(dir.getAbsolutePath() + "/" + UUID));
                    throw new RestClientException("模型包格式非法！");
                }
            }
        }catch (Exception e){
           throw e;
        }

        // Reached only when the ModelPackageYAML directory could not be prepared.
        throw new PlatformException("上传模型包失败！");
    }
}
