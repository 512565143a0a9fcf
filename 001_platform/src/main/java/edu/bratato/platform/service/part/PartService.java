/*
 * Manages plug-in parts stored as folders under partPath and model packages stored as rows in
 * plt_mdl_modelpackage plus files under PackageConfig.getDir(). Most state-changing calls first
 * read assemble-all.yaml through getAssembleStatus and refuse to proceed while status or sdkStatus
 * is 9, then run assemble.py through CommandExecutor with a sub-command. Part upload unpacks a
 * release zip, installs its inner part zip into partPath, registers the parts through the script
 * and passes any bundled model zips to uploadModelPackage. uploadModelPackage chooses the
 * new-layout or old-layout handler, and each handler inserts one row. SDK upload checks, patches
 * and stages a zip under sdkPath, and the download methods stream logs, part zips and the SDK zip
 * to the servlet response.
 */
package edu.bratato.platform.service.part;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.conf.SysDbVerService;
import edu.bratato.platform.service.part.req.AssemblePartReq;
import edu.bratato.platform.service.part.req.AssemblyLogType;
import edu.bratato.platform.utils.Base64Decoder;
import edu.bratato.platform.utils.CommandExecutor;
import edu.bratato.platform.utils.FileOperator;
import edu.bratato.platform.utils.UUIDGenerator;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.modelpackage.util.ZipUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;
import org.springframework.web.multipart.MultipartFile;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Holds no per-request state beyond the injected paths and the entity manager. The upload and
 * model-package methods are synchronized on this instance, so within one instance they run one at
 * a time.
 */
@Service
public class PartService {
    /**
     * Root folder with one subfolder per part, the assemble-all.yaml status file and the zipfiles
     * folder that holds release package backups.
     */
    @Value("${partPath}")
    private String partPath;

    /**
     * Folder containing assemble.py; every script call in this class runs it with python3.
     */
    @Value("${addinPath}")
    private String addinPath;

    /**
     * Folder read by getLog for every log type except the three deploy-module logs.
     */
    @Value("${assembleLogPath}")
    private String assembleLogPath;

    /**
     * SDK root: uploadSdk stages under _tmp and _latestSdk here, and downloadSdk reads
     * zipfile/sdk.zip and a version file from it.
     */
    @Value("${sdkPath}")
    private String sdkPath;

    /**
     * Folder holding the deploy-module logs that getLog serves for the three module log types.
     */
    @Value("${deployPath}")
    private String deployPath;

    static Logger logger = LoggerFactory.getLogger(PartService.class);

    @PersistenceContext
    EntityManager em;

    @Autowired
    SysDbVerService sysDbVerService;

    /**
     * Checks the assembly status and then hands the uninstall to the script with the uninstallOnly
     * sub-command. A status 9 in either field aborts the call with an "in progress" message.
     * Unlike the other script-driven methods, failures here are not rewrapped, so the
     * PlatformException from getAssembleStatus reaches the caller unchanged.
     */
    public void uninstall() {
        JSONObject assembleStatus = this.getAssembleStatus();
        if (assembleStatus.getInt("status") == 9) throw new PlatformException("代码正在装配，请稍后再试");
        if (assembleStatus.getInt("sdkStatus") == 9) throw new PlatformException("sdk正在升级，请稍后再试");

        String[] args1 = new String[]{"python3", addinPath + "/assemble.py", "uninstallOnly"};
        CommandExecutor proc1 = new CommandExecutor();
        proc1.exeCmd(args1);
    }

    /**
     * Proceeds only when the yaml status is exactly 2. A negative value means an assembly error, 9
     * means assembly in progress, below 2 means not yet compiled and above 2 means already
     * restarted. For example, status 3 throws the "already restarted" message. Every failure,
     * including these checks, is rewrapped with a restart-failed prefix in front of the original
     * message.
     */
    public void install() {
        try {
            JSONObject assembleStatus = this.getAssembleStatus();
            int status = assembleStatus.getInt("status");
            // The checks run in this order so a negative status gets the error message rather than
            // "not compiled", and 9 gets its in-progress message before the generic "above 2" test
            // could catch it.
            if (status < 0) throw new PlatformException("装配错误，无法重启");
            if (status == 9) throw new PlatformException("代码正在装配，无法重启");
            if (status < 2) throw new PlatformException("尚未编译，无需重启");
            if (status > 2) throw new PlatformException("已成功重启过，无需再次重启");
            if (assembleStatus.getInt("sdkStatus") == 9) throw new PlatformException("sdk正在升级，无法重启");
            
            String[] args = new String[]{"python3", addinPath + "/assemble.py", "assembleOnly"};
            CommandExecutor proc = new CommandExecutor();
            proc.exeCmd(args);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PlatformException("重启失败：" + e.getMessage());
        }
    }

    /**
     * Validates each requested part, joins the names with '/' and passes the list to the script.
     * separated=true selects sprAssemble and false selects relAssemble. For example,
     * [{"name":"a"},{"name":"b"}] becomes the argument "a/b". Any failure is rewrapped with an
     * assembly-failed prefix.
     */
    public void assemble(JSONArray parts, Boolean separated) {
        try {
            JSONObject assembleStatus = this.getAssembleStatus();
            if (assembleStatus.getInt("status") == 9) throw new PlatformException("代码正在装配，请稍后再试");
            if (assembleStatus.getInt("sdkStatus") == 9) throw new PlatformException("sdk正在升级，请稍后再试");
            
            StringBuilder partList = new StringBuilder();
            List<String> nameList = new ArrayList<>();
            for (int j = 0; j < parts.size(); j++) {
                String partName = parts.getJSONObject(j).getString("name");
                // A part name must be non-empty, exist as a folder directly addressed under
                // partPath and appear only once in the request.
                if (partName == null || partName.isEmpty()) throw new PlatformException("请按示例格式传入插件名");
                // 检查输入的插件是否存在
                if (!(new File(partPath + File.separator + partName)).exists())
                    throw new PlatformException("插件" + partName + "不存在");
                // 检查插件是否重复输入
                for (String each : nameList) {
                    // A linear scan over the names accepted so far; for short part lists the
                    // quadratic cost does not matter.
                    if (each.equals(partName)) throw new PlatformException("插件" + partName + "输入重复");
                }
                nameList.add(partName);
                partList.append(partName).append("/");
            }
            // Removes the trailing '/'. An empty parts array leaves the builder empty, so
            // deleteCharAt(-1) throws and the caller sees an assembly failure.
            partList.deleteCharAt(partList.length() - 1);

            String assembleType;
            // separated is a boxed Boolean, so a null value throws on unboxing, and that also ends
            // up as an assembly failure.
            if (separated) {
                assembleType = "sprAssemble";
            } else {
                assembleType = "relAssemble";
            }
            String[] args = new String[]{"python3", addinPath + "/assemble.py", assembleType, partList.toString()};
            CommandExecutor proc = new CommandExecutor();
            proc.exeCmd(args);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PlatformException("装配失败：" + e.getMessage());
        }
    }

    /**
     * Needs the _latestSdk folder left by a successful uploadSdk and blocks while either status is
     * 9. The method returns true after starting the script and otherwise throws, so it never
     * returns false.
     */
    public Boolean upgradeSdk() {
        try {
            JSONObject assembleStatus = this.getAssembleStatus();
            if (assembleStatus.getInt("status") == 9) throw new PlatformException("代码正在装配，无法升级sdk");
            if (assembleStatus.getInt("sdkStatus") == 9) throw new PlatformException("上次sdk升级仍在进行中，无法升级sdk");
            
            File latestSdk = new File(sdkPath + "/_latestSdk"); //查看latestSdk是否存在
            if (!latestSdk.isDirectory())
                throw new PlatformException("未上传sdk包或上次sdk升级失败，请重新上传sdk包");

            String[] args = new String[]{"python3", addinPath + "/assemble.py", "sdkAssemble"};
            CommandExecutor proc = new CommandExecutor();
            proc.exeCmd(args);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PlatformException("sdk升级失败：" + e.getMessage());
        }
        return true;
    }

    /**
     * Passes argv straight to the script's initAssembleAll sub-command with no status checks;
     * uploadSdk and part upload call the same sub-command with their own arguments.
     */
    public void initAssembleAll(String argv) {
        String[] args = new String[]{"python3", addinPath + "/assemble.py", "initAssembleAll", argv};
        CommandExecutor proc = new CommandExecutor();
        proc.exeCmd(args);
    }

    /**
     * Returns the status with the full part list sorted by recency, with no keyword filter and no
     * paging.
     */
    public JSONObject getAssembleStatus() {
        return getAssembleStatus(null, null, null);
    }

    /**
     * Re-reads assemble-all.yaml with SnakeYAML's SafeConstructor on every call, so each status
     * check sees the current file. Copies the top-level fields, turns the Parts mapping into a
     * list of maps each tagged with its key as "name", and sorts newest lastModifyTime first. The
     * list is then either filtered by keyword or paged. Any failure, including a missing file,
     * becomes a read-failure PlatformException.
     */
    public JSONObject getAssembleStatus(Integer pageIndex, Integer pageSize, String keyword) {
        JSONObject result = new JSONObject();
        List<Map<String, Object>> resultParts = new ArrayList<>();
        try {
            File yamlFile = new File(partPath + File.separator + "assemble-all.yaml");
            if (!yamlFile.exists()) {
                throw new PlatformException("文件" + partPath + File.separator + "assemble-all.yaml不存在");
            }
            Yaml yaml = new Yaml(new SafeConstructor());
            Map<String, Object> assembleAll;
            try (FileReader fr = new FileReader(yamlFile)) {
                assembleAll = yaml.load(fr);
            }
            result.put("sdk", assembleAll.get("version"));
            result.put("lastAssembleTime", assembleAll.get("lastAssembleTime"));
            result.put("lastCompileTime", assembleAll.get("lastCompileTime"));
            result.put("lastModifyTime", assembleAll.get("lastModifyTime"));
            // Callers read status and sdkStatus with getInt, so the yaml must hold numeric values
            // for both.
            result.put("status", assembleAll.get("status"));
            result.put("sdkStatus", assembleAll.get("sdkStatus"));
            result.put("sdkLastModifyTime", assembleAll.get("sdkLastModifyTime"));
            result.put("sdkLastAssembleTime", assembleAll.get("sdkLastAssembleTime"));
            // When Parts is absent, "parts" in the result stays an empty list.
            Map<String, Object> allParts = (Map<String, Object>) assembleAll.get("Parts");
            if (allParts != null) {
                List<Map<String, Object>> parts = new ArrayList<>();
                List<Map<String, Object>> filteredParts = new ArrayList<>();
                List<Map<String, Object>> pagedParts = new ArrayList<>();
                for (Map.Entry<String, Object> part : allParts.entrySet()) {
                    Map<String, Object> partInfo = (Map<String, Object>) part.getValue();
                    // Writes "name" into the map just loaded from the file, so the change never
                    // reaches the yaml on disk.
                    partInfo.put("name", part.getKey());
                    parts.add(partInfo);
                }
                parts.sort(new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        // Each part's lastModifyTime must load as a floating-point number; an
                        // integer or missing value makes the cast throw and the call fail as a
                        // read error. The operands are swapped to sort descending, so parts with
                        // 2000.0 and 1000.0 come out in that order.
                        Timestamp lastModifyTime_o1 = new Timestamp(((Double) o1.get("lastModifyTime")).longValue());
                        Timestamp lastModifyTime_o2 = new Timestamp(((Double) o2.get("lastModifyTime")).longValue());
                        return lastModifyTime_o2.compareTo(lastModifyTime_o1);
                    }
                });
                // The filter matches by case-sensitive substring against name, cname or note, and
                // pageIndex and pageSize are ignored whenever a keyword is given.
                if (keyword != null && !keyword.isEmpty()) {
                    //有输入keyword关键字的情况
                    for (Map<String, Object> each : parts) {
                        if ((each.get("name") != null && String.valueOf(each.get("name")).contains(keyword)) ||
                            (each.get("cname") != null && String.valueOf(each.get("cname")).contains(keyword)) ||
                            (each.get("note") != null && String.valueOf(each.get("note")).contains(keyword))) {
                            filteredParts.add(each);
                        }
                    }
                    resultParts = filteredParts;
                } else {
                    //keyword关键字为null或者""的情况
                    if (pageIndex == null && pageSize == null) {
                        //如果没有传入pageIndex和pageSize参数则返回全部列表
                        pagedParts = parts;
                    } else {
                        //pageIndex和pageSize只要有一个不为null则认为需要返回一页
                        //如果pageIndex为null，则为默认值0
                        //如果pageSize为null，则为默认值parts.size()
                        if (pageIndex == null || pageIndex < 0) {
                            // A null or negative pageIndex becomes 0.
                            pageIndex = 0;
                        }
                        if (pageSize == null || pageSize < 0) {
                            // pageIndex is an element offset, not a page number. For example, with
                            // 10 parts, pageIndex 4 and pageSize 3 return items 4 to 6, and
                            // pageIndex 9 with pageSize 5 is capped at index 10 and returns one
                            // item.
                            pageSize = parts.size();
                        }
                        // pageIndex equal to the list size yields an empty sublist. pageIndex
                        // greater than the size skips the branch and leaves pagedParts as the
                        // empty list.
                        if (pageIndex <= parts.size()) {
                            pagedParts = parts.subList(pageIndex,
                                Math.min(pageIndex + pageSize, parts.size()));
                        }
                    }
                    resultParts = pagedParts;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new PlatformException("读取yaml文件失败：" + e.getMessage());
        }
        // JSONObject.put converts the list into a JSONArray of JSONObjects, which is why callers
        // read "parts" back as a List<Map> or a JSONArray.
        result.put("parts", resultParts);
        return result;
    }

    /**
     * The strict form: every lookup failure throws instead of returning an empty string.
     */
    private String getPackageName(String name) {
        // 返回包名
        return getPackageName(name, true);
    }

    /**
     * Finds the part's "package" value in the status list. When throwException is false, an empty
     * name, an empty package value or a name not in the list all give "". The per-entry folder
     * check still throws whatever the flag, provided the list is non-empty.
     */
    private String getPackageName(String name, boolean throwException) {
        // 返回包名，throwException为false时出错返回空字符串
        if (name == null || name.isEmpty()) {
            if (throwException) {
                throw new PlatformException("输入的插件名为空");
            } else {
                return "";
            }
        }
        JSONObject status = this.getAssembleStatus();
        List<Map> allParts = (List<Map>) status.get("parts");
        for (Map eachPart : allParts) {
            // 检查输入的插件是否存在
            if (!(new File(partPath + File.separator + name)).exists())
                throw new PlatformException("插件" + name + "不存在");
            if (name.equals(eachPart.get("name"))) {
                // Callers use this value as a file name inside partPath/zipfiles.
                String packageName = (String) eachPart.get("package");
                if (packageName == null || packageName.isEmpty()) {
                    if (throwException) {
                        throw new PlatformException("插件" + name + "所属包名为空");
                    } else {
                        return "";
                    }
                } else {
                    return packageName;
                }
            }
        }
        if (throwException) {
            throw new PlatformException("插件" + name + "所属包不存在");
        } else {
            return "";
        }
    }

    /**
     * Blocks only when the named part's own entry has status 9; names not in the list pass
     * silently.
     */
    public void checkPartStatus(String name) {
        if (name == null || name.isEmpty()) throw new PlatformException("输入的插件名为空");
        JSONObject status = this.getAssembleStatus();
        List<Map> allParts = (List<Map>) status.get("parts");
        for (Map eachPart : allParts) {
            String eachPartName = (String) eachPart.get("name");
            Integer eachPartStatus = (Integer) eachPart.get("status");
            if (name.equals(eachPartName) && eachPartStatus == 9) {
                throw new PlatformException("代码正在装配，暂时无法删除");
            }
        }
    }

    /**
     * Deletes one part. force=true skips the in-progress check. The normalized-path comparison
     * accepts only a folder that is a direct child of partPath, so a name like "../x" or "a/b" is
     * reported as not existing. For example, with partPath /p and name "../etc", the path
     * normalizes to /etc, its parent / is not /p, and the call throws.
     */
    public void deleteAssemble(String name, boolean force) {
        if (!force) this.checkPartStatus(name);
        File file = new File(partPath + File.separator + name);
        if (file.exists() && new File(partPath).toPath().toAbsolutePath().normalize().equals(file.toPath().toAbsolutePath().normalize().getParent())) {
            // Looks up the backup zip before the part folder is deleted, because getPackageName
            // throws once that folder is gone. An empty package name points at the zipfiles folder
            // itself, which isFile then rejects.
            File packageFile = new File(partPath + File.separator + "zipfiles" + File.separator + this.getPackageName(name, false));
            if (packageFile.isFile()) {
                packageFile.delete();
            }
            // After the files are gone, the script's removeAssembleAll sub-command drops the part
            // from its records.
            FileOperator.deleteFile(file);
            String[] args = new String[]{"python3", addinPath+"/assemble.py", "removeAssembleAll", name};
            CommandExecutor proc = new CommandExecutor();
            proc.exeCmd(args);
        } else {
            throw new PlatformException("插件包" + name + "不存在");
        }
    }

    /**
     * params is the body of a JSON array without the brackets, e.g. {"parts":[{"name":"a"}]}. Only
     * the first element's parts array is validated. The raw text is written to zip_<uuid>.json,
     * the script's zip sub-command builds <uuid>.zip from it, and the json file is deleted. The
     * resulting zip is then itself wrapped by ZipUtils.toZip into the response.
     */
    public void downloadAssemble(String params, HttpServletResponse res) {
        String uuid = "default";
        String zipPath = partPath + "/zipfiles";
        try {
            // Wrapping the text in brackets lets one object or several comma-separated objects
            // parse as an array.
            JSONArray zipArray = JSONArray.fromObject("[" + params + "]");
            if (zipArray.size() == 0) throw new PlatformException("输入为空");
            JSONObject sdk = zipArray.getJSONObject(0);
            // Any missing part, part-web entry or part-svc entry aborts the call before the script
            // runs.
            checkModuleExists(sdk.getJSONArray("parts"));
            uuid = UUIDGenerator.getUUID();
            (new File(zipPath)).mkdir();
            File file = new File(zipPath + "/zip_" + uuid + ".json");
            if (!file.exists()) {
                file.createNewFile();
            }
            try (BufferedWriter bfWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)))) {// 数据流
                bfWriter.write(params);
                bfWriter.flush();
            }
            String[] args = new String[]{"python3", addinPath+"/assemble.py", "zip",zipPath+"/zip_"+uuid+".json", zipPath + File.separator + uuid + ".zip"};
            CommandExecutor proc = new CommandExecutor();
            proc.exeCmd(args);
            Thread.sleep(10);
            file.delete();
        } catch (Exception e) {
            throw new PlatformException(e.getMessage());
        }
        try {
            res.setHeader("Content-disposition", "attachment;fileName=" + uuid + ".zip");
            res.setContentType("application/vnd.ms-excel;charset=UTF-8");
            List<File> fileList = new ArrayList<>();
            File zipfile = new File(zipPath + File.separator + uuid + ".zip");
            // If the script produced no zip, the list stays empty and toZip receives no files.
            if (zipfile.exists()) fileList.add(zipfile);
            ZipUtils.toZip(fileList, res.getOutputStream());
        } catch (Exception e) {
            throw new PlatformException(e.getMessage());
        }
    }

    /**
     * The three deploy-module types are read from deployPath and every other type from
     * assembleLogPath. In both cases the file is named getFileName() + ".log", while the
     * attachment name uses the enum's string form. The file is copied in 4 KB chunks, and the
     * response stream is left open for the container.
     */
    public void getLog(AssemblyLogType type, HttpServletResponse res) {
        try {
            res.setHeader("Content-disposition", "attachment;fileName=" + type + ".log");
            res.setContentType("application/vnd.ms-excel;charset=UTF-8");
            String filePath;
            File path;
            if (AssemblyLogType.DWF_MODELER.equals(type) || AssemblyLogType.DWF_APP.equals(type) || AssemblyLogType.DWF_MONITOR.equals(type)) {
                // 获取dwf模块日志
                filePath = deployPath + File.separator + type.getFileName() + ".log";
                path = new File(filePath);
                if (!path.isFile())
                    throw new PlatformException("文件" + type.getFileName() + ".log不存在，请检查系统启动时配置的日志路径");
            } else {
                // 获取装配日志
                filePath = assembleLogPath + File.separator + type.getFileName() + ".log";
                path = new File(filePath);
                if (!path.isFile()) {
                    throw new PlatformException("文件" + type.getFileName() + ".log不存在，可能因为尚未编译，没有产生日志");
                }
            }
            try (InputStream in = new FileInputStream(filePath)) {
                byte[] buffer = new byte[1024 * 4];
                OutputStream out = res.getOutputStream();
                int len;
                // Stops at end of stream, where read returns -1.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            }
        } catch (Exception e) {
            throw new PlatformException("日志下载错误：" + e.getMessage());
        }

    }

    /**
     * Stages an uploaded SDK zip. It is written to _tmp/zipfile/sdk.zip and unpacked to _tmp/sdk,
     * then checked by sdkCheck and patched by sdkPomReplace and sdkResourceBackup. Only then does
     * it replace _latestSdk and trigger initAssembleAll with the argument uploadSdk. Returns true
     * or throws.
     */
    public boolean uploadSdk(MultipartFile file) throws IOException {
        if (file.isEmpty()) {
            throw new PlatformException("sdk包错误：上传文件为空");
        }
        JSONObject status = this.getAssembleStatus();
        if (status.getInt("sdkStatus") == 9) {
            throw new PlatformException("sdk包错误：目前有sdk正在升级中，请等更新完毕再上传新的sdk包");
        }
        String oriFileName = file.getOriginalFilename();
        if (oriFileName == null) {
            throw new PlatformException("sdk包错误：上传文件名为空");
        }
        // Takes the text after the last dot, which must be exactly lowercase "zip". For example,
        // "sdk.ZIP" is rejected, and a bare name "zip" with no dot also passes because split
        // returns the whole name.
        String originalFileType = oriFileName.split("\\.")[oriFileName.split("\\.").length - 1];
        if (!originalFileType.equals("zip")) {
            throw new PlatformException("sdk包错误：上传文件不是.zip文件");
        }
        File tmp = new File(sdkPath + "/_tmp"); //临时目录
        File tmpZipfile = new File(sdkPath + "/_tmp/zipfile"); //zip包目录
        File tmpZip = new File(sdkPath + "/_tmp/zipfile/sdk.zip");//zip包
        File tmpSdk = new File(sdkPath + "/_tmp/sdk");//解压后目录
        File latest = new File(sdkPath + "/_latestSdk"); //最新版目录
        File latestZipfile = new File(sdkPath + "/_latestSdk/zipfile");//最新版zip包目录
        File latestSdk = new File(sdkPath + "/_latestSdk/sdk");//最新版sdk包目录
        try {
            // Clears any _tmp left by an earlier failed upload so its files cannot mix into this
            // one.
            if (tmp.exists()) FileUtils.deleteDirectory(tmp);//删除文件夹
            if (!tmp.exists()) {//创建文件夹
                tmp.mkdir();
            }
            if (!tmpSdk.exists()) tmpSdk.mkdir();
            if (!tmpZipfile.exists()) tmpZipfile.mkdir();
            if (!latest.exists()) latest.mkdir();
            if (!latestSdk.exists()) latestSdk.mkdir();
            if (!latestZipfile.exists()) latestZipfile.mkdir();
            file.transferTo(tmpZip);//写入文件到zipfile目录
            if (!tmpZip.isFile()) throw new PlatformException("transferTo失败");
            //解压到sdk目录
            ZipUtils.unZip(tmpZip, tmpSdk.getAbsolutePath());
            //考察sdk包是否正确
            sdkCheck(tmpZip, tmpSdk);
            //替换pom
            sdkPomReplace(tmpSdk);
            //备份resource
            sdkResourceBackup(tmpSdk);
            //文件替换
            FileUtils.deleteDirectory(latest);//删除文件夹
            // Runs only after every check has passed, so an SDK rejected by the checks leaves the
            // previous _latestSdk in place.
            FileUtils.copyFileToDirectory(tmpZip, latestZipfile);//覆盖tmp到latest的zipFile文件夹
            FileUtils.copyDirectory(tmpSdk, latestSdk);//覆盖tmp到lastest的sdk文件夹
            FileUtils.deleteDirectory(tmp);//删除临时目录
            //初始化
            String[] args = new String[]{"python3", addinPath+"/assemble.py", "initAssembleAll", "uploadSdk"};
            CommandExecutor proc = new CommandExecutor();
            proc.exeCmd(args);
        } catch (Exception e) {
            // On failure only _tmp is removed. An IOException from this delete escapes through the
            // declared throws clause instead of the wrapped message.
            FileUtils.deleteDirectory(tmp);
            throw new PlatformException("sdk包错误：" + e.getMessage());
        }
        return true;
    }


    /**
     * Validates the request and decodes its note in place. The part's existence is tested by the
     * presence of its assemble-part.yaml. An empty string goes in the argument slot where part
     * upload passes the backup zip name, and null cname or note become empty strings.
     */
    public boolean updateAssemblePart(String name, AssemblePartReq assemblePartReq) {
        checkAssemblePartReq(assemblePartReq);
        // 检查插件的assemble-part.yaml是否存在
        File assemblePartFile = new File(partPath + File.separator + name + File.separator + "assemble-part.yaml");
        // 如果不存在该yaml文件，说明插件名不正确
        if (!assemblePartFile.isFile()) {
            throw new PlatformException("不存在插件" + name);
        }
        String cname = assemblePartReq == null || assemblePartReq.getCname() == null ? "" : assemblePartReq.getCname();
        String note = assemblePartReq == null || assemblePartReq.getNote() == null ? "" : assemblePartReq.getNote();
        String[] args = new String[]{"python3", addinPath+"/assemble.py", "updateAssemblePart", name,
            "", cname, note};
        CommandExecutor proc = new CommandExecutor();
        proc.exeCmd(args);
        return true;
    }



    /**
     * Resolves the part's package file under partPath/zipfiles and sends it whole. The file is
     * read into memory, Content-Length is set from the file length, and the response stream is
     * closed afterward. An empty or missing package name throws from getPackageName before any
     * I/O.
     */
    public void downloadPart(String name, HttpServletResponse res) {
        String packageName = this.getPackageName(name);
        File zipfile = new File(partPath + "/zipfiles/" + packageName);
        if (!zipfile.exists()) throw new PlatformException("插件包" + packageName + "不存在");
        try {
            InputStream fis = new BufferedInputStream(new FileInputStream(zipfile));
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            res.addHeader("Content-Disposition", "attachment;filename=" + new String(zipfile.getName().getBytes()));
            res.addHeader("Content-Length", "" +zipfile.length());
            OutputStream toClient = new BufferedOutputStream(res.getOutputStream());
            res.setContentType("application/octet-stream");
            toClient.write(buffer);
            toClient.flush();
            toClient.close();
        } catch (IOException e) {
            throw new PlatformException(e.getMessage());
        }
    }

    /**
     * Sends sdkPath/zipfile/sdk.zip. When the scripts/version file exists under the fixed
     * top-level SDK folder, its content with newlines removed becomes a name suffix. For example,
     * "3.1\n" gives the attachment name sdk-3.1.zip, and no version file gives sdk.zip.
     */
    public void downloadSdk(HttpServletResponse res) {
        File sdkZips = new File(sdkPath + File.separator + "zipfile");
        if (!sdkZips.exists()) throw new PlatformException("路径" + sdkPath + "/zipfile不存在");
        String sdkVersion = "";
        File version = new File(sdkPath + File.separator + "DWF3.0" + File.separator + "scripts" + File.separator + "version");
        if (version.exists()) sdkVersion = "-" + FileOperator.readFileContent(version).replaceAll("\n", "");
        logger.info("sdkVerison: " + sdkVersion);
        File file = new File(sdkZips + File.separator + "sdk.zip");
        if (!file.exists()) throw new PlatformException("sdk包" + file.getName() + "不存在");
        try {
            InputStream fis = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            res.addHeader("Content-Disposition", "attachment;filename=" + "sdk" + sdkVersion + ".zip");
            res.addHeader("Content-Length", "" + file.length());
            OutputStream toClient = new BufferedOutputStream(res.getOutputStream());
            res.setContentType("application/octet-stream");
            toClient.write(buffer);
            toClient.flush();
            toClient.close();
        } catch (Exception e) {
            throw new PlatformException(e.getMessage());
        }
    }

    /**
     * A null request is allowed and skips every check. cname is limited to 32 characters and, when
     * non-empty, may contain only ASCII letters, digits and CJK ideographs in the range U+4E00 to
     * U+9FA5.
     */
    private void checkAssemblePartReq(AssemblePartReq assemblePartReq) {
        if (assemblePartReq == null) {
            return;
        }
        if (assemblePartReq.getCname() != null) {
            if (assemblePartReq.getCname().length() > 32) {
                throw new PlatformException("插件中文名长度超出限制(32)");
            }
            if (!assemblePartReq.getCname().isEmpty()) {
                if (!assemblePartReq.getCname().matches("[a-zA-Z0-9\u4e00-\u9fa5]+")) {
                    throw new PlatformException("插件中文名只允许输入中文、英文、数字");
                }
            }
        }
        // Decodes the note from Base64 and writes it back into the request object, so the
        // 200-character limit applies to the decoded text. Running this method twice on the same
        // object would decode twice, so each request must pass through it only once.
        String note = Base64Decoder.decode(assemblePartReq.getNote());
        assemblePartReq.setNote(note);
        if (assemblePartReq.getNote() != null) {
            if (assemblePartReq.getNote().length() > 200) {
                throw new PlatformException("插件备注长度超出限制(200)");
            }
        }
    }

    /**
     * 上传插件包的入口
     */
    @Transactional
    public synchronized String uploadReleasePartPackage(MultipartFile multipartFile, boolean cover,
        boolean coverModelPackage, AssemblePartReq assemblePartReq) {
        // Copies the upload into a fresh <packageDir>/<UUID>/ folder, keeping only the base name
        // of the client file name, then delegates to uploadReleasePartFile. The UUID folder is
        // deleted whether that call succeeds or fails. A null client name becomes "null" and is
        // then rejected as not being a .zip.
        if (multipartFile.isEmpty()) {
            throw new PlatformException("插件包错误：上传文件为空");
        }
        String UUID = UUIDGenerator.getUUID();
        File dir = PackageConfig.getDir();
        File tmpFileDir = new File(dir + File.separator + UUID);
        File file = new File(tmpFileDir + File.separator + new File(String.valueOf(multipartFile.getOriginalFilename())).getName());
        try {
            if (!dir.exists()) {
                dir.mkdir();
            } else if (!dir.isDirectory()) {
                // A plain file sitting at the package directory path is deleted and replaced by a
                // directory.
                dir.delete();
                dir.mkdir();
            }
            if (!dir.isDirectory()) {
                throw new PlatformException("插件包错误：上传失败，目录" + dir.getAbsolutePath() + "不存在");
            }
            if (!tmpFileDir.exists()) {
                tmpFileDir.mkdir();
            }
            FileUtils.copyInputStreamToFile(multipartFile.getInputStream(), file);
            String oid = uploadReleasePartFile(file, cover, coverModelPackage, assemblePartReq);
            deleteFiles(Collections.singletonList(tmpFileDir));
            return oid;
        } catch (Exception e) {
            deleteFiles(Collections.singletonList(tmpFileDir));
            logger.error("", e);
            throw new PlatformException(e.getMessage());
        }
    }
    /**
     * 上传插件包，也是插件包上传的辅助方法
     */
    @Transactional
    public synchronized String uploadReleasePartFile(File file, boolean cover, boolean coverModelPackage,
        AssemblePartReq assemblePartReq) {
        // Expects a zip holding <name>.yml and <name>_part.zip, where the yml's CodePart keys list
        // the part names. The upload is copied to <UUID>.zip and unpacked, the yml and inner zip
        // are copied to <UUID>.yml and <UUID>_part.zip, and the whole upload is kept as a
        // timestamped backup in partPath/zipfiles. The inner zip is then unpacked into partPath,
        // the parts are registered through the script, and the model zips under each part's
        // part-model folder are uploaded.
        checkAssemblePartReq(assemblePartReq);
        if (!file.exists()) {
            throw new PlatformException("插件包错误：上传文件为空");
        }
        // Drops everything from the first dot and any " (n)" suffix; for example, "demo (1).zip"
        // gives "demo". The name found in the yml inside the zip replaces this value later.
        String originalFilename = file.getName().split("\\.")[0].split(" \\(")[0];
        String originalFileType = file.getName().split("\\.")[file.getName().split("\\.").length - 1];
        if (!originalFileType.equals("zip")) {
            throw new PlatformException("插件包错误：上传文件不是.zip文件");
        }
        String UUID = UUIDGenerator.getUUID();
        // The backup name is the current epoch milliseconds, '_', the base name and ".zip", e.g.
        // <millis>_demo.zip; the millisecond prefix keeps repeated uploads of one name apart.
        String backupFileName = new Date().getTime() + "_" + originalFilename + "." + originalFileType;
        File dir = PackageConfig.getDir();
        File uuidFile = new File(dir + File.separator + UUID + ".zip");
        File unzipedDir = new File(dir + File.separator + UUID);
        File backupFile = new File(partPath + "/zipfiles/" + backupFileName);
        File ymlFile = new File(dir + File.separator + UUID + ".yml");
        File partFile = new File(dir + File.separator + UUID + "_part.zip");
        // Once the parts are unzipped into the parts folder they stay, and so does their backup zip.
        boolean partsInstalled = false;
        try {
            if (!dir.exists()) {
                // 目录不存在则创建，存在但不是目录则删除后重新创建
                dir.mkdir();
            } else if (!dir.isDirectory()) {
                dir.delete();
                dir.mkdir();
            }
            boolean uploadSuccess = false;
            if (dir.isDirectory()) {
                FileUtils.copyFile(file, uuidFile);
                ZipUtils.unZip(uuidFile, unzipedDir.getAbsolutePath());
                //等待解压完成
                Thread.sleep(30);
                if (!unzipedDir.exists()) {
                    throw new PlatformException("解压失败");
                } else {
                    boolean hasYamlFile = false;
                    File oriYmlFile = null;
                    // The first .yml found sets the base name. listFiles has no defined order, so
                    // which file wins among several is not fixed.
                    for (File eachFile : unzipedDir.listFiles()) {
                        if (eachFile.getName().endsWith(".yml")) {
                            originalFilename = eachFile.getName().substring(0, eachFile.getName().length() - ".yml".length());
                            oriYmlFile = eachFile;
                            hasYamlFile = true;
                            break;
                        }
                    }
                    if (!hasYamlFile) {
                        throw new PlatformException("当前插件包不符合规范（没有yml文件）");
                    }
                    FileUtils.copyFile(oriYmlFile, ymlFile);
                    // The inner zip must be named exactly the yml base name followed by
                    // "_part.zip".
                    File oriZipFile = new File(unzipedDir + File.separator + originalFilename + "_part.zip");
                    if (!oriZipFile.exists()) {
                        throw new PlatformException("当前插件包不符合规范（没有part.zip文件）");
                    }
                    FileUtils.copyFile(oriZipFile, partFile);
                    // The backup is written before any part is installed, and the failure path
                    // deletes it again while partsInstalled is still false.
                    FileUtils.copyFile(uuidFile, backupFile);
                    deleteFiles(Arrays.asList(uuidFile, unzipedDir));
                    uploadSuccess = true;
                }
            }
            if (uploadSuccess) {
                Map<String, Object> ymlMap;
                try (FileReader fr = new FileReader(ymlFile)) {
                    // The yml's top level must be a mapping for this cast to succeed.
                    ymlMap = (LinkedHashMap) new Yaml(new SafeConstructor()).load(fr);
                }
                if (ymlMap != null) {
                    JSONObject codePart = JSONObject.fromObject(ymlMap.get("CodePart"));
                    List<String> conflict = new ArrayList<>();
                    List<String> newPartList = new ArrayList<>();
                    StringBuilder coveredParts = new StringBuilder();
                    Iterator it = codePart.keys();
                    while (it.hasNext()) {
                        String name = (String) it.next();
                        newPartList.add(name);
                        File partDir = new File(partPath + File.separator + name);
                        // 如果该插件已存在且cover为true则删除该插件，否则记为冲突
                        if (partDir.exists()) {
                            // With cover set, each existing part is checked for status 9 and its
                            // folder is deleted before the new files are unpacked. Without cover,
                            // existing parts are only collected as conflicts.
                            if (cover) {
                                checkPartStatus(name);
                                FileOperator.deleteFile(partDir);
                                coveredParts.append(name).append("/");
                            } else {
                                conflict.add(name);
                            }
                        }
                    }
                    // cover为false且存在同名插件时释放失败
                    if (!conflict.isEmpty()) {
                        // With cover off, any existing name aborts the upload before anything is
                        // unpacked or deleted.
                        throw new PlatformException("释放失败，插件包" + String.join(",", conflict) + "已存在");
                    }
                    // 解压插件到parts目录，再通过assemble.py将新的插件加入到assemble-all.yaml中
                    ZipUtils.unZip(partFile, partPath);
                    partsInstalled = true;

                    String[] args1;
                    // Covered names are joined with '/', e.g. "a/b", and an empty string is passed
                    // when nothing was replaced.
                    if (coveredParts.length() > 0) coveredParts.deleteCharAt(coveredParts.length() - 1);
                    args1 = new String[]{"python3", addinPath + "/assemble.py", "initAssembleAll", "update", coveredParts.toString()};
                    CommandExecutor proc1 = new CommandExecutor();
                    proc1.exeCmd(args1);
                    Thread.sleep(10);
                    // 更新每个插件的包名、中文名和备注
                    for (String each : newPartList) {
                        String cname = "", note = "";
                        if (assemblePartReq != null) {
                            cname = assemblePartReq.getCname() == null ? "" : assemblePartReq.getCname();
                            note = assemblePartReq.getNote() == null ? "" : assemblePartReq.getNote();
                        }
                        // Every part in the package gets the same cname and note and the backup
                        // zip name, in the argument slot where updateAssemblePart passes an empty
                        // string.
                        args1 = new String[]{"python3", addinPath + "/assemble.py", "updateAssemblePart", each, backupFileName, cname, note};
                        proc1 = new CommandExecutor();
                        proc1.exeCmd(args1);
                        Thread.sleep(10);
                    }
                    for (String partName : newPartList) {
                        // Only .zip files directly inside part-model are uploaded as model
                        // packages; subfolders are skipped, and coverModelPackage decides how
                        // duplicate names are handled.
                        File partModel = new File(partPath + File.separator + partName + "/part-model");
                        if (partModel.exists()) {
                            // 上传模型包
                            for (File eachModel : partModel.listFiles()) {
                                if (!eachModel.isDirectory() && eachModel.getName().endsWith(".zip")) {
                                    uploadModelPackage(eachModel, coverModelPackage);
                                }
                            }
                        }
                    }
                    // uuidFile and unzipedDir were already removed after the copy; deleteFile
                    // ignores paths that no longer exist.
                    deleteFiles(Arrays.asList(ymlFile, partFile, uuidFile, unzipedDir));
                    return "插件包" + String.join(",", newPartList) + "释放成功";
                } else {
                    throw new PlatformException("释放失败，无法读取插件包中的yml文件");
                }
            } else {
                throw new PlatformException("上传失败，目录" + dir.getAbsolutePath() + "不存在");
            }
        } catch (Exception e) {
            // The two lists differ only in backupFile.
            deleteFiles(partsInstalled ? Arrays.asList(uuidFile, unzipedDir, ymlFile, partFile)
                    : Arrays.asList(uuidFile, unzipedDir, backupFile, ymlFile, partFile));
            logger.error("", e);
            throw new PlatformException("插件包错误：" + e.getMessage());
        }
    }

    /**
     * 删除模型包
     */
    @Transactional
    public synchronized boolean deleteModelPackage(String UUID) {
        // Deletes every entry in the package directory whose name starts with the id, such as
        // <id>.zip, the <id> folder, <id>.yml and <id>_header.yml. It then deletes the row if one
        // exists. The files are removed even when no row exists, and the return value reports only
        // whether a row was found.
        File dir = PackageConfig.getDir();
        for (File file : Objects.requireNonNull(dir.listFiles())) {
            if (file.getName().startsWith(UUID)) {
                FileUtils.deleteQuietly(file);
            }
        }
        List<String> temp = em.createNativeQuery(
                "select plt_oid from plt_mdl_modelpackage where plt_oid = ?1").setParameter(1, UUID).getResultList();
        if (temp.isEmpty()) {
            return false;
        } else {
            em.createNativeQuery(
                    "delete from plt_mdl_modelpackage where plt_oid = ?1").setParameter(1, UUID).executeUpdate();
            return true;
        }
    }

    /**
     * 上传模型包
     */
    @Transactional
    public synchronized String uploadModelPackage(File file, boolean cover) {
        // Copies the model zip to <UUID>.zip and unpacks it into a <UUID> folder. A top-level
        // *_header.yml selects the new-format handler, and its absence selects the old-format one.
        // The original name drops only the last extension, so "pkg.v2.zip" gives "pkg.v2". A name
        // with no dot makes substring throw before any copying starts.
        if (!file.exists()) {
            throw new PlatformException("模型包上传失败，文件不存在");
        }
        File dir = PackageConfig.getDir();
        if (!dir.exists()) {
            dir.mkdir();
        } else if (!dir.isDirectory()) {
            dir.delete();
            dir.mkdir();
        }
        if (dir.exists()) {
            String UUID = UUIDGenerator.getUUID();
            File zipFile = new File(dir.getAbsolutePath() + File.separator + UUID + ".zip");
            File unzipDir = new File(dir.getAbsolutePath() + "/" + UUID);
            String fileName = file.getName();
            String originalFilename = fileName.substring(0, fileName.lastIndexOf("."));
            if (zipFile.exists() || unzipDir.exists()) {
                if (cover) {
                    deleteModelPackage(UUID);
                } else {
                    throw new RestClientException("模型包上传失败，已存在uuid为" + UUID + "的模型包");
                }
            }
            try {
                FileUtils.copyFile(file, zipFile);
                ZipUtils.unZip(zipFile, unzipDir.getAbsolutePath());
                //等待解压完成
                Thread.sleep(30);
                if (!unzipDir.exists()) {
                    throw new RestClientException("解压错误");
                }
                File[] listFiles = unzipDir.listFiles((dirs, name) -> name.endsWith("_header.yml"));
                if (listFiles == null || listFiles.length <= 0) {
                    // 没有_header.yml文件则按旧格式处理
                    return uploadModelPackageOldVer(UUID, originalFilename, cover);
                } else {
                    return uploadModelPackageNewVer(UUID, cover);
                }
            } catch (Exception e) {
                deleteFiles(Arrays.asList(zipFile, unzipDir));
                throw new PlatformException("模型包上传失败，" + e.getMessage());
            }
        } else {
            throw new RestClientException("模型包上传失败，路径" + dir.getAbsolutePath() + "不存在");
        }
    }

    // 这里有两部分file，一部分是从原有的一些子文件处理合并，一部分是可以直接复制
    @Transactional
    public synchronized String uploadModelPackageNewVer(String UUID, boolean cover) {
        // Walks the top-level entries of the <UUID> folder. The header yml is parsed with Jackson,
        // checked, enriched and rewritten as <UUID>_header.yml. The first line of *_extension.dat
        // and the full text of *_afterRel.sql go into their own maps and are copied under the new
        // id. Every other entry is copied with its old id prefix swapped for the new one. A single
        // row then stores the header, extension and script maps as JSON.
        File dir = PackageConfig.getDir();
        File zipFile = new File(dir.getAbsolutePath() + File.separator + UUID + ".zip");
        File unzipDir = new File(dir.getAbsolutePath() + "/" + UUID);
        try {
            if (dir.isDirectory()) {
                ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
                Map<String, Object> headerMap = null;
                Map<String, Object> extensionMap = null;
                Map<String, Object> scriptMap = null;
                //解析出其中的_header.yml、sql脚本和扩展数据
                for (File eachFile: unzipDir.listFiles()) {
                    if (eachFile.getName().endsWith("_header.yml")) {
                        // 解析模型包头信息，检查重名后写入新的header文件
                        headerMap = yamlMapper.readValue(eachFile, LinkedHashMap.class);
                        // ModelPackageName must be present, non-null and non-blank after trimming.
                        if (!headerMap.containsKey("ModelPackageName") ||
                            headerMap.get("ModelPackageName") == null || headerMap.get("ModelPackageName").toString().trim().isEmpty()) {
                            throw new RestClientException("格式非法");
                        }
                        // Runs before the new id is added, so the comparison is against existing
                        // rows only. With cover set, each same-named package's row and files are
                        // removed through deleteModelPackage.
                        checkDuplicateModelPackage(headerMap, cover, false);
                        headerMap.put("UUID", UUID);
                        headerMap.put("xTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                        headerMap.put("xxTime", "");
                        headerMap.put("released", false);
                        headerMap.put("releaseStatus", "ToDo");
                        File headerFile = new File(dir.getAbsolutePath() + File.separator + UUID + "_header.yml");
                        yamlMapper.writeValue(headerFile, headerMap);
                    } else if (eachFile.getName().endsWith("_afterRel.sql")) {
                        // 读取sql脚本内容
                        String sqlStr = "";
                        try (BufferedReader bf = new BufferedReader(new FileReader(eachFile))) {
                            StringBuilder buffer = new StringBuilder();
                            String s;
                            while ((s = bf.readLine()) != null) {
                                buffer.append(s);
                                buffer.append("\n");
                            }
                            // Removes the final newline. Any read failure, including an empty file
                            // where deleteCharAt(-1) throws, leaves sqlStr as the empty string.
                            buffer.deleteCharAt(buffer.length() - 1);
                            sqlStr = buffer.toString();
                        } catch (Exception e) {
                        }
                        scriptMap = new LinkedHashMap<>();
                        scriptMap.put("ModelPackageScript", sqlStr);
                        FileUtils.copyFile(eachFile, new File(dir.getAbsolutePath() + File.separator + UUID + "_afterRel.sql"));
                    } else if (eachFile.getName().endsWith("_extension.dat")) {
                        String nodesStr;
                        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(eachFile))) {
                            // Only the first line is kept, and an empty file gives null.
                            nodesStr = bufferedReader.readLine();
                        }
                        extensionMap = new LinkedHashMap<>();
                        extensionMap.put("ModelPackageTree",nodesStr);
                        FileUtils.copyFile(eachFile, new File(dir.getAbsolutePath() + File.separator + UUID + "_extension.dat"));
                    } else {
                        String name = eachFile.getName();
                        // The text before the first '_' is taken as the old id, e.g.
                        // "abc_code.zip" becomes <UUID>_code.zip. A name without '_', such as
                        // "abc.zip", uses the text before the first dot instead. replace swaps
                        // every occurrence of that text in the name.
                        String oldUUID = name.split("_")[0];
                        if (name.split("_").length == 1) {
                            oldUUID = name.split("\\.")[0];
                        }
                        String newName = name.replace(oldUUID, UUID);
                        FileUtils.copyFile(eachFile, new File(dir.getAbsolutePath() + File.separator + newName));
                    }
                }
                // headerMap is non-null here because uploadModelPackage routes only folders with a
                // _header.yml to this method. Single quotes inside each JSON value are doubled to
                // fit the quoted SQL literals.
                String sql = String.format("insert into plt_mdl_modelpackage " +
                    "(plt_oid, plt_header, plt_extention, plt_initscript) values " +
                    "('%s', '%s', '%s', '%s')", headerMap.get("UUID"),
                    String.valueOf(JSONObject.fromObject(headerMap)).replaceAll("'", "''"),
                    String.valueOf(JSONObject.fromObject(extensionMap)).replaceAll("'", "''"),
                    String.valueOf(JSONObject.fromObject(scriptMap)).replaceAll("'", "''"));
                em.createNativeQuery(sql).executeUpdate();
                deleteFiles(Arrays.asList(zipFile, unzipDir));
                return UUID;
            } else {
                throw new RestClientException("路径" + dir.getAbsolutePath() + "不存在");
            }
        } catch (Exception e) {
            deleteFiles(Arrays.asList(zipFile, unzipDir));
            throw new PlatformException(e.getMessage());
        }
    }

    // 旧版格式模型包的处理
    @Transactional
    public synchronized String uploadModelPackageOldVer(String UUID, String originalFilename, boolean cover) {
        // Picks the first .yml in the folder as the base name, falling back to the passed name. It
        // requires a Header mapping containing ModelPackageName and adds the id, xTime, xxTime and
        // released to that header. The whole document is rewritten as <UUID>.yml. _code.zip and
        // _img.zip are copied only when both exist, and _part.zip whenever it exists. The inserted
        // row takes its three columns from the Header, Extention and InitialScript sections.
        File dir = PackageConfig.getDir();
        File zipFile = new File(dir.getAbsolutePath() + File.separator + UUID + ".zip");
        File unzipDir = new File(dir.getAbsolutePath() + "/" + UUID);
        try {
            if (dir.isDirectory()) {
                for (File eachFile : Objects.requireNonNull(unzipDir.listFiles())) {
                    if (eachFile.getName().endsWith(".yml")) {
                        originalFilename = eachFile.getName().substring(0, eachFile.getName().length() - ".yml".length());
                        break;
                    }
                }
                Yaml yaml = new Yaml(new SafeConstructor());
                Map<String, Object> ret;
                try (FileReader fr = new FileReader(new File(dir.getAbsolutePath() + File.separator + UUID + File.separator + originalFilename + ".yml"))) {
                    ret = (LinkedHashMap) yaml.load(fr);
                }
                // A Header that is not a mapping fails the cast and is reported through the catch
                // below.
                if (ret.get("Header") == null || !((LinkedHashMap) ret.get("Header")).containsKey("ModelPackageName"))
                    throw new RestClientException("格式非法");
                checkDuplicateModelPackage(ret, cover, true);
                ((LinkedHashMap) ret.get("Header")).put("UUID", UUID);
                ((LinkedHashMap) ret.get("Header")).put("xTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                ((LinkedHashMap) ret.get("Header")).put("xxTime", "");
                ((LinkedHashMap) ret.get("Header")).put("released", false);

                try (FileWriter writer = new FileWriter(new File(dir.getAbsolutePath() + File.separator + UUID + ".yml"))) {
                    yaml.dump(ret, writer);
                    writer.flush();
                }
                // 查看_code.zip以及_img.zip是否存在。如果存在直接进行拷贝处理。
                if (new File(dir.getAbsolutePath() + File.separator + UUID + File.separator + originalFilename + "_code.zip").exists() &&
                    new File(dir.getAbsolutePath() + File.separator + UUID + File.separator + originalFilename + "_img.zip").exists()) {
                    FileUtils.copyFile(new File(dir.getAbsolutePath() + File.separator + UUID + File.separator + originalFilename + "_code.zip"), new File(dir.getAbsolutePath() + File.separator + UUID + "_code.zip"));
                    FileUtils.copyFile(new File(dir.getAbsolutePath() + File.separator + UUID + File.separator + originalFilename + "_img.zip"), new File(dir.getAbsolutePath() + File.separator + UUID + "_img.zip"));
                }
                // 如果有part.zip文件，也要移动到目标文件夹
                if (new File(dir.getAbsolutePath() + File.separator + UUID + File.separator + originalFilename + "_part.zip").exists()) {
                    FileUtils.copyFile(new File(dir.getAbsolutePath() + File.separator + UUID + File.separator + originalFilename + "_part.zip"), new File(dir.getAbsolutePath() + File.separator + UUID + "_part.zip"));
                }
                // Quotes are doubled exactly as in the new-format insert, so rows from both
                // formats have the same column layout.
                String sql = String.format("insert into plt_mdl_modelpackage " +
                    "(plt_oid, plt_header, plt_extention, plt_initscript) values " +
                    "('%s', '%s', '%s', '%s')", ((LinkedHashMap) ret.get("Header")).get("UUID"),
                    String.valueOf(JSONObject.fromObject(ret.get("Header"))).replaceAll("'", "''"),
                    String.valueOf(JSONObject.fromObject(ret.get("Extention"))).replaceAll("'", "''"),
                    String.valueOf(JSONObject.fromObject(ret.get("InitialScript"))).replaceAll("'", "''"));
                em.createNativeQuery(sql).executeUpdate();
                deleteFiles(Arrays.asList(zipFile, unzipDir));
                return UUID;
            } else {
                throw new RestClientException("路径" + dir.getAbsolutePath() + "不存在");
            }
        } catch (Exception e) {
            deleteFiles(Arrays.asList(zipFile, unzipDir));
            throw new PlatformException(e.getMessage());
        }
    }

    /**
     * Loads every stored header and compares trimmed ModelPackageName values; new-format input
     * holds the name at the top level, while old-format input holds it under Header. Both sides go
     * through String.valueOf, so an absent name compares as "null". With cover set, every matching
     * package is deleted; otherwise the first match raises the duplicate-name error.
     */
    private void checkDuplicateModelPackage(Map<String, Object> yaml, boolean coverModelPackage, boolean oldVersion) {
        String sqlToCheckSameName = "select plt_oid, plt_header from plt_mdl_modelpackage";
        Query query = em.createNativeQuery(sqlToCheckSameName);
        // Hibernate's alias-to-map transformer turns each row into a map keyed by column name,
        // which requires Hibernate to be the JPA provider.
        query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<Map<String, Object>> modelPackageObjs = query.getResultList();
        for (Map<String, Object> modelPackageObj: modelPackageObjs) {
            String mdl_oid = (String) modelPackageObj.get("plt_oid");
            String mdl_header = (String) modelPackageObj.get("plt_header");
            JSONObject tmpHeader = JSONObject.fromObject(mdl_header);
            if (!oldVersion && (String.valueOf(yaml.get("ModelPackageName")).trim().equals(String.valueOf(tmpHeader.get("ModelPackageName")).trim()))) {
                if (coverModelPackage) {
                    deleteModelPackage(mdl_oid);
                } else {
                    PlatformException.throwDupNameError(new PlatformException("存在重名模型包，请修改后重新上传"));
                }
            } else if (oldVersion && (String.valueOf(((LinkedHashMap) yaml.get("Header")).get("ModelPackageName")).trim().equals(String.valueOf(tmpHeader.get("ModelPackageName")).trim()))) {
                if (coverModelPackage) {
                    deleteModelPackage(mdl_oid);
                } else {
                    PlatformException.throwDupNameError(new PlatformException("存在重名模型包，请修改后重新上传"));
                }
            }
        }
    }


    private void checkModuleExists(String params) {
        checkModuleExists(JSONArray.fromObject(params));
    }

    /**
     * Validates the request against the current assemble-all.yaml contents.
     */
    private void checkModuleExists(JSONArray assembleArray) {
        checkModuleExists(assembleArray, this.getAssembleStatus());
    }

    private void checkModuleExists(String params, JSONObject status) {
        checkModuleExists(JSONArray.fromObject(params), status);
    }

    /**
     * Checks each requested part: names must be unique within the request, and an entry with the
     * same name must exist in the status list. If the request gives part-web or part-svc arrays,
     * each item must be a key of that part's mapping and appear only once. status "parts" is a
     * JSONArray because getAssembleStatus stored a list in a JSONObject.
     */
    private void checkModuleExists(JSONArray assembleArray, JSONObject status) {
        JSONArray relParts = (JSONArray) status.get("parts");
        if (assembleArray.size() == 0) throw new PlatformException("输入为空");
        List<String> assemblePartList = new ArrayList<>();
        for (int i = 0; i < assembleArray.size(); i++) {
            JSONObject assemblePart = assembleArray.getJSONObject(i);
            String assemblePartName = assemblePart.getString("name");
            for (String each : assemblePartList) {
                if (each.equals(assemblePartName))
                    throw new PlatformException("存在相同插件包名" + assemblePartName);
            }
            assemblePartList.add(assemblePartName);
            // skipped统计名字不匹配的已有插件数，全部不匹配说明该插件不存在
            int skipped = 0;
            int j;
            for (j = 0; j < relParts.size(); j++) {
                JSONObject relPart = relParts.getJSONObject(j);
                if (!(assemblePartName.equals(relPart.getString("name")))) {
                    // 名字不匹配则跳过
                    skipped++;
                    continue;
                }
                if (assemblePart.containsKey("part-web")) {
                    if (!relPart.containsKey("part-web")) {
                        throw new PlatformException(String.format("%s/part-web不存在", assemblePartName));
                    }
                    List<Object> duplicateCheck = new ArrayList<>();
                    for (Object assemblePartWeb : assemblePart.getJSONArray("part-web")) {
                        if (!relPart.getJSONObject("part-web").containsKey(assemblePartWeb)) {
                            throw new PlatformException(String.format("%s/part-web/%s不存在", assemblePartName, assemblePartWeb));
                        }
                        if (duplicateCheck.contains(assemblePartWeb)) {
                            throw new PlatformException(String.format("part-web中%s输入重复", assemblePartWeb));
                        }
                        duplicateCheck.add(assemblePartWeb);
                    }
                }
                if (assemblePart.containsKey("part-svc")) {
                    if (!relPart.containsKey("part-svc")) {
                        throw new PlatformException(String.format("%s/part-svc不存在", assemblePartName));
                    }
                    List<Object> duplicateCheck = new ArrayList<>();
                    for (Object assemblePartSvc : assemblePart.getJSONArray("part-svc")) {
                        if (!relPart.getJSONObject("part-svc").containsKey(assemblePartSvc)) {
                            throw new PlatformException(String.format("%s/part-svc/%s不存在", assemblePartName, assemblePartSvc));
                        }
                        if (duplicateCheck.contains(assemblePartSvc)) {
                            throw new PlatformException(String.format("part-svc中%s输入重复", assemblePartSvc));
                        }
                        duplicateCheck.add(assemblePartSvc);
                    }
                }
            }
            // An empty status list gives 0 == 0, so every requested name is reported as missing.
            if (skipped == relParts.size()) {
                throw new PlatformException(String.format("%s不存在", assemblePartName));
            }
        }
    }

    /**
     * For each top-level directory of the unpacked SDK, marks its child names as seen and records
     * that directory as the SDK folder. It then checks the seven required files under it, and one
     * missing file keeps allFileExists false. The recorded folder must carry the literal name
     * checked below, all six modules must have been seen, and all files must exist. Returns the
     * folder name, or null when an argument is null.
     */
    private String sdkCheck(File oriZipFile, File unzipedFile) {
        String sdkFolderName = "";
        if (oriZipFile == null || unzipedFile == null) {
            return null;
        }
        HashMap<String, Boolean> qualified = new HashMap<String, Boolean>() {{
            put("dwf-app", false);
            put("dwf-modeler", false);
            put("dwf-common", false);
            put("app-web", false);
            put("modeler-web", false);
            put("scripts", false);
        }};
        List<String> filePath = new ArrayList<>(Arrays.asList(
            "/dwf-app/pom.xml",
            "/dwf-app/pom.xml.original",
            "/dwf-common/pom.xml",
            "/dwf-common/pom.xml.original",
            "/dwf-modeler/pom.xml",
            "/dwf-modeler/pom.xml.original",
            "/scripts/version"
        ));
        boolean allFileExists = true;
        for (File root : unzipedFile.listFiles()) {
            if (root.isDirectory()) {
                for (File folder : root.listFiles()) {
                    qualified.put(folder.getName(), true);
                    sdkFolderName = root.getName();
                }
                if (!sdkFolderName.isEmpty()) {
                    //检查文件存不存在
                    for (String each : filePath) {
                        if (!new File(root.getAbsolutePath() + each).isFile()) {
                            allFileExists = false;
                            break;
                        }
                    }
                }
            }
        }
        if (sdkFolderName.isEmpty()) throw new PlatformException("sdk包不符合要求，目录结构错误");
        // The folder-name check comes before the module check, so a wrongly named root reports a
        // name error even when modules are also missing.
        if (!"DWF3.0".equals(sdkFolderName)) throw new PlatformException("sdk包不符合要求，总目录名错误");
        if (qualified.get("dwf-app") && qualified.get("dwf-modeler") && qualified.get("dwf-common") &&
            qualified.get("app-web") && qualified.get("modeler-web") && qualified.get("scripts")) {
            if (allFileExists) {
                return sdkFolderName;
            } else {
                throw new PlatformException("sdk包不符合要求，缺少必要文件");
            }
        } else {
            throw new PlatformException("sdk包不符合要求，缺少必要模块");
        }
    }

    /**
     * For the three backend module folders under each top-level directory, overwrites pom.xml with
     * pom.xml.original. Both files must exist, which sdkCheck has normally already confirmed.
     */
    private void sdkPomReplace(File unzipedFile) throws IOException {
        if (unzipedFile == null) {
            return;
        }
        List<String> folderNames = new ArrayList<>(Arrays.asList(
            "dwf-app",
            "dwf-common",
            "dwf-modeler"
        ));
        for (File root : unzipedFile.listFiles()) {
            if (root.isDirectory()) {
                for (File folder : root.listFiles()) {
                    if (folderNames.contains(folder.getName())) {
                        File pomFile = new File(folder.getAbsolutePath() + "/pom.xml");
                        File originPomFile = new File(folder.getAbsolutePath() + "/pom.xml.original");
                        if (!(pomFile.isFile() && originPomFile.isFile())) {
                            throw new PlatformException(String.format("文件%s/pom.xml或%s/pom.xml.original不存在", folder.getName(), folder.getName()));
                        }
                        FileUtils.copyFile(originPomFile, pomFile);
                    }
                }
            }
        }
    }

    /**
     * Copies each backend module's src/main/resources to a sibling "-backup" folder. An existing
     * backup is left untouched, so only the first copy is kept. The leading '/' in each path
     * doubles the separator, which java.io.File collapses.
     */
    private void sdkResourceBackup(File unzipedFile) throws IOException {
        if (unzipedFile == null) {
            return;
        }
        List<String> dirPath = new ArrayList<>(Arrays.asList(
            "/dwf-app/src/main/resources",
            "/dwf-common/src/main/resources",
            "/dwf-modeler/src/main/resources"
        ));
        for (File root : unzipedFile.listFiles()) {
            if (root.isDirectory()) {
                for (String each : dirPath) {
                    File dir = new File(root.getAbsolutePath() + File.separator + each);
                    File dirBackup = new File(root.getAbsolutePath() + File.separator + each + "-backup");
                    logger.info("sdkResourceDir " + dir);
                    logger.info("sdkResourceDirBackup " + dirBackup);
                    if (dir.isDirectory() && !dirBackup.isDirectory()) {
                        FileUtils.copyDirectory(dir, dirBackup);
                    }
                }
            }
        }
    }

    /**
     * Runs deleteFile on each entry in list order.
     */
    private void deleteFiles(List<File> files) {
        files.forEach(this::deleteFile);
    }

    /**
     * Deletes a file, or a directory tree through commons-io, which returns quietly for a path
     * that does not exist. Exceptions are swallowed so cleanup inside a catch block never replaces
     * the original error.
     */
    private void deleteFile(File file) {
        try {
            if (file.isFile()) {
                file.delete();
            } else {
                FileUtils.deleteDirectory(file);
            }
        } catch (Exception ignored) {
        }
    }
}
