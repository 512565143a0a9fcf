/*
 * Stores, lists, describes, deletes and downloads model packages. Each package keeps its files in
 * the PackageConfig directory, named with its UUID as a prefix, and a row in plt_mdl_modelpackage
 * keyed by the same UUID. Upload copies the archive under a fresh UUID and unzips it. It then
 * checks and enriches the header, renames each extracted file to the new UUID, and inserts the
 * header, tree and script JSON into the table. Deletion and download find files by that UUID
 * prefix, and the lookups query plt_oid. Upload and delete are synchronized on this instance, so
 * they do not interleave with each other.
 */
package edu.bratato.platform.service.modelpackage.otherService;

import com.fasterxml.jackson.databind.ObjectMapper;

import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.modelpackage.util.ZipUtils;
import edu.bratato.platform.utils.UUIDGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;

/**
 *
 * 模型库其他相关操作
 *
 */

@Component
public class PackageOtherService {
    @PersistenceContext
    EntityManager em;


    /**
     * 功能1：获取所有模型包的名称、UUID、创建时间等基本信息
     * @return 模型包的信息的List
     */
    public String getAllModelPackage(){
        // Reads only the plt_header column of every row, with no filter or ordering, and wraps the
        // values in a JSON array; an empty table yields an empty array.
        String sql = "select plt_header from plt_mdl_modelpackage";
        List<Object> res = em.createNativeQuery(sql).getResultList();
        return JSONArray.fromObject(res).toString();
    }


    /**
     * 功能2：将压缩包上传，并解压
     * @param file 压缩包的file
     * @return 模型包header的JSON字符串
     */
    @Transactional
    public synchronized String uploadModelPackage(File file) throws Exception{
        // Every file this method writes goes into the one PackageConfig directory, named after the
        // new UUID.
        ObjectMapper mapper = PackageConfig.getYamlMapper();
        File dir = PackageConfig.getDir();
        try {
            String UUID = UUIDGenerator.getUUID();          // 生成新的UUID
            // The upload is moved to dir/UUID.zip by copying and then deleting the source. It is
            // unpacked into dir/UUID, a working folder that is removed at the end.
            File zipFile = new File(dir.getAbsolutePath()+"/"+UUID+".zip");
            FileUtils.copyFile(file,zipFile);
            FileUtils.deleteQuietly(file);
            File unzipedDir = new File(dir.getAbsolutePath() + "/" + UUID);
            ZipUtils.unZip(zipFile, unzipedDir.getAbsolutePath());
            Thread.sleep(30);
            // If unzipping produced no folder, the method stops here, before any renaming or
            // database work.
            if (!unzipedDir.exists()) {
                throw new RestClientException("模型包文件不存在或已被破坏");
            }
            // 解压文件并将各文件改名
            Map<String,Object> headerMap = null;
            // These three maps stay null when the archive lacks the matching file. headerMap must
            // be filled by a _header.yml entry, because the insert below reads its UUID.
            Map<String,Object> extensionMap = null;
            Map<String,Object> scriptMap = null;
            // Each top-level entry of the unzipped folder is dispatched by filename suffix, in
            // whatever order listFiles returns.
            for(File thefile:unzipedDir.listFiles()){
                if(thefile.getName().endsWith("_header.yml")){
                    // A header counts as valid only if ModelPackageName is present, non-null and
                    // not blank after trimming.
                    headerMap = mapper.readValue(thefile, LinkedHashMap.class);
                    // 检查模型包是否合法，名字是否重复
                    if(!headerMap.containsKey("ModelPackageName") || headerMap.get("ModelPackageName")==null ||
                            "".equals(headerMap.get("ModelPackageName").toString().trim())){
                        throw new RestClientException("模型包格式非法！");
                    }
                    String sqlToCheckSameName = "select plt_header from plt_mdl_modelpackage";
                    // Compares the trimmed name against the ModelPackageName of every stored
                    // header, so " Demo " and "Demo" match. On a match, the zip and the working
                    // folder are removed before PlatformException.throwDupNameError is called.
                    List<String> allHeaders = em.createNativeQuery(sqlToCheckSameName).getResultList();
                    for(int i=0;i<allHeaders.size();i++){
                        JSONObject tempHeaderObj = JSONObject.fromObject(allHeaders.get(i));
                        if(String.valueOf(headerMap.get("ModelPackageName")).trim().equals(
                                String.valueOf(tempHeaderObj.get("ModelPackageName")).trim())){
                            zipFile.delete();
                            FileUtils.deleteDirectory(new File(dir.getAbsolutePath() + "/" + UUID));
                            PlatformException.throwDupNameError(new PlatformException("模型包重名，请修改后重新上传"));
                        }
                    }

                    headerMap.put("UUID",UUID);
                    headerMap.put("xTime",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    headerMap.put("xxTime","");
                    headerMap.put("released",false);
                    headerMap.put("releaseStatus","ToDo");

                    // Written as dir/UUID_header.yml, the name HeaderReleaser reads during
                    // release.
                    File headerFile = new File(dir.getAbsolutePath() + "/" + UUID + "_header.yml");
                    mapper.writeValue(headerFile,headerMap);
                }else if(thefile.getName().endsWith("_afterRel.sql")){
                    // The whole script is joined with \n and the final character, the trailing
                    // newline, is removed, so "a\nb\n" becomes "a\nb". An empty file makes
                    // deleteCharAt throw, which the catch absorbs, leaving sqlStr empty.
                    String sqlStr="";
                    try{
                        StringBuffer buffer = new StringBuffer();
                        try (BufferedReader bf= new BufferedReader(new FileReader(thefile))) {
                            String s = null;
                            while((s = bf.readLine())!=null){
                                buffer.append(s).append("\n");
                            }
                        }
                        buffer.deleteCharAt(buffer.length()-1);
                        sqlStr = buffer.toString();
                    }catch(Exception e){}
                    scriptMap = new LinkedHashMap<>();
                    scriptMap.put("ModelPackageScript",sqlStr);
                    // Also copied as dir/UUID_afterRel.sql, the name AfterRelSqlScriptReleaser
                    // looks for.
                    FileUtils.copyFile(thefile,new File(dir.getAbsolutePath() + "/" + UUID + "_afterRel.sql"));
                }else if(thefile.getName().endsWith("_extension.dat")){
                    // Only the first line is kept as the tree text, and
                    // getInitScriptAndModelPackageTree later parses it as a JSON array. An empty
                    // file leaves nodesStr null.
                    String nodesStr;
                    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(thefile))) {
                        nodesStr = bufferedReader.readLine();
                    }
                    extensionMap=new LinkedHashMap<>();
                    extensionMap.put("ModelPackageTree",nodesStr);
                    FileUtils.copyFile(thefile,new File(dir.getAbsolutePath() + "/" + UUID + "_extension.dat"));
                }else {
                    // Example: "a1b2_model.yml" gives oldUUID "a1b2" and becomes "<new
                    // UUID>_model.yml". "a1b2.yml" has no underscore, so the part before the first
                    // dot is used instead. replace swaps every occurrence of oldUUID in the name.
                    String name = thefile.getName();
                    // 形如 "UUID_XXX" 的文件，取下划线前的部分作为旧UUID
                    String oldUUID = name.split("_")[0];
                    // 形如 "UUID.XXX" 的文件，取点号前的部分作为旧UUID
                    if(name.split("_").length==1) {
                        oldUUID = name.split("\\.")[0];
                    }
                    String newName = name.replace(oldUUID,UUID);
                    FileUtils.copyFile(thefile,new File(dir.getAbsolutePath() + "/" + newName));
                }
            }
            // Only the renamed copies in dir remain; the zip and the working folder are removed.
            FileUtils.deleteQuietly(zipFile);
            FileUtils.deleteQuietly(new File(dir.getAbsolutePath()+"/"+UUID));
            // Single quotes in each JSON text are doubled so that they stay inside their SQL
            // string literals.
            String sql = String.format("insert into plt_mdl_modelpackage ( plt_oid, plt_header, plt_extention, plt_initscript ) values ( '%s' , '%s', '%s', '%s' )",
                    headerMap.get("UUID"), String.valueOf(JSONObject.fromObject(headerMap)).replaceAll("'","''"),
                    String.valueOf(JSONObject.fromObject(extensionMap)).replaceAll("'","''"),
                    String.valueOf(JSONObject.fromObject(scriptMap)).replaceAll("'","''"));
            em.createNativeQuery(sql).executeUpdate();

            // Returns the enriched header, including the generated UUID and upload time.
            return JSONObject.fromObject(headerMap).toString();
        }catch (Exception e){
            throw e;
        }
    }


    /**
     * 功能：获取模型包的初始化脚本和模型树
     * @param UUID 模型包UUID
     * @return 初始化脚本和模型树的JSON字符串
     */
    public String getInitScriptAndModelPackageTree(String UUID) {
        try {
            Map<String,Object> res = new HashMap<>();
            // plt_extention holds {"ModelPackageTree": text} and plt_initscript holds
            // {"ModelPackageScript": text}, both written by uploadModelPackage.
            String sql = "select plt_extention, plt_initscript from plt_mdl_modelpackage where plt_oid = ?1";
            List<Object[]> temp = em.createNativeQuery(sql).setParameter(1, UUID).getResultList();
            // 在数据库中查找模型包记录，如果没有的话，throw Exception
            if (temp.size() > 0) {
                // The tree text is parsed into a JSON array and re-serialised. The key is left out
                // when the stored object is null or empty, and the same applies to InitScript.
                JSONObject extention = JSONObject.fromObject(temp.get(0)[0]);
                if (!extention.isNullObject() && !extention.isEmpty()){
                    res.put("ModelPackageTree", JSONArray.fromObject(extention.get("ModelPackageTree")).toString());
                }

                JSONObject initialScript = JSONObject.fromObject(temp.get(0)[1].toString());
                if (!initialScript.isNullObject() && !initialScript.isEmpty()){
                    res.put("InitScript", initialScript.get("ModelPackageScript"));
                }
                // When no row matches the UUID, control falls past this block to the
                // PlatformException at the end.
                return JSONObject.fromObject(res).toString();
            }
        }catch (Exception e){
            throw e;
        }
        throw new PlatformException("未能获取模型包的详细信息！");
    }


    /**
     * 功能四：将模型包删除
     * @param UUID 模型包UUID
     * @return res 删除成功or失败信息
     */
    @Transactional
    public synchronized String deleteModelPackage(String UUID){
        String res = "";
        File dir = PackageConfig.getDir();

        // Checks that the row exists first, so an unknown UUID raises PlatformException and leaves
        // the files untouched.
        List<String> temp = em.createNativeQuery("select plt_oid from plt_mdl_modelpackage where plt_oid = ?1")
                .setParameter(1, UUID).getResultList();
        if (temp.size() > 0){
            String sql = "delete from plt_mdl_modelpackage where plt_oid = ?1";
            em.createNativeQuery(sql).setParameter(1, UUID).executeUpdate();
            // Removes each file in the package directory whose name starts with the UUID, which
            // covers the renamed copies written at upload, such as UUID_header.yml and
            // UUID_extension.dat.
            for (File file:dir.listFiles()) {
                if(file.getName().startsWith(UUID))
                    FileUtils.deleteQuietly(file);
            }
            res = "删除模型包成功";
        }else {
            throw new PlatformException("模型包不存在！");
        }
        return res;
    }


    /**
     * 功能4.将模型包的相关文件打包下载到本地
     * @param  UUID 模型包UUID
     */
    public void downloadModelPackage(String UUID, HttpServletResponse res) throws Exception{
        try {
            // The archive is streamed straight into the response as UUID.zip.
            res.setHeader("Content-disposition", "attachment;fileName="+ UUID+".zip");
            res.setContentType("application/octet-stream;charset=UTF-8");
            // Lists the folder ModelPackageYAML relative to the process working directory. It zips
            // each plain file whose name starts with the UUID and skips directories.
            File dir = new File("ModelPackageYAML");
            List<File> fileList = new ArrayList<>();
            File[] allFiles = dir.listFiles();
            for(File file:allFiles){
                if(file.getName().startsWith(UUID) && !file.isDirectory()){
                    fileList.add(file);
                }
            }
            ZipUtils.toZip(fileList, res.getOutputStream());
        } catch (Exception ex) {
            throw ex;
        }
    }

}
