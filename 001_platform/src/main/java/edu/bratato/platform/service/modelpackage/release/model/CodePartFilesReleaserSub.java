/*
 * Deploys plugin packages for a release. It reads the listed package entries, reverses their
 * order, unzips the release's uuid-named zip from the package directory into a uuid-named folder,
 * and uploads each listed file found there through CodePartUtil. Success or failure for each file
 * is printed through PrintUtil under the uuid. Paths are checked to stay under the package
 * directory before anything is unzipped. Once that check passes, the temporary folder is deleted
 * at the end even when uploads fail.
 */
package edu.bratato.platform.service.modelpackage.release.model;

import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.CodePartUtil;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.modelpackage.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 用于部署插件包，按逆序进行插件包的部署
 */
@Component
public class CodePartFilesReleaserSub implements SubModelReleaser {

    @Value("${partPath}")
    String partPath;

    @Autowired
    CodePartUtil codePartUtil;

    @Autowired
    PrintUtil printUtil;

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public String getName() {
        return "codePart";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {

        //插件包按传入顺序的逆序发布
        List<LinkedHashMap> temp = PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
        // Each raw entry is converted again into a typed LinkedHashMap, so its keys keep their
        // input order and the typed list can then be reversed. For example, entries A, B, C are
        // uploaded as C, B, A.
        List<LinkedHashMap<String, Object>> partInfoList = new LinkedList<>();
        for (Map map : temp) {
            LinkedHashMap<String, Object> partInfo = PackageConfig.getYamlMapper().
                    convertValue(map, LinkedHashMap.class);
            partInfoList.add(partInfo);
        }
        //reverse
        Collections.reverse(partInfoList);

        //一次性解压到一个临时文件夹, 之后按顺序逐个处理
        File codeFile = new File(PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_part.zip");
        // For example, with uuid u1 the zip is <dir>/u1_part.zip and it is extracted into
        // <dir>/u1_part.
        String partDirName = PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_part";
        File baseDir = new File(PackageConfig.getDir() + "/");
        // Canonical-path checks reject a uuid whose resolved path leaves the package directory.
        // When a check fails the method returns at once, with nothing unzipped, uploaded or
        // deleted.
        if (!isInside(baseDir, codeFile) || !isInside(baseDir, new File(partDirName))) {
            return;
        }
        // If no zip exists, extraction is skipped. A folder already present under this name would
        // still be processed and then deleted.
        if (codeFile.exists()) {
            ZipUtils.unZip(codeFile, partDirName);
        }

        if (new File(partDirName).exists()){
            for (LinkedHashMap<String, Object> partInfo : partInfoList){
                // The "package" value names a file inside the extracted folder. Names that resolve
                // outside that folder fail the second check, and entries whose file does not exist
                // are skipped with no message.
                File file = new File(partDirName + "/" + partInfo.get("package"));
                if (file.exists() && isInside(new File(partDirName), file)) {
                    // Catching per file lets a failed upload be printed with its root cause while
                    // the loop moves on to the next package.
                    try {
                        printUtil.println("开始处理插件包文件" + file.getName(), releaseParam.getUuid());
                        // A missing "cname" or "note" makes toString throw NullPointerException,
                        // which the catch below reports as an upload failure.
                        codePartUtil.uploadParts(file, partInfo.get("cname").toString(), partInfo.get("note").toString());
                        printUtil.println("\t插件包文件" + file.getName() + "上传成功", releaseParam.getUuid());
                    } catch (Exception e) {
                        e.printStackTrace();
                        printUtil.println("\t插件包文件" + file.getName() + "上传失败" +
                                "\n\t\t上传时" + ExceptionUtils.getRootCauseMessage(e), releaseParam.getUuid());
                    }
                }
            }
        }

        try {
            // Removes the extracted folder and ignores any deletion error. The zip file itself is
            // left in place.
            FileUtils.deleteDirectory(new File(partDirName));
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when the target's canonical path starts with the base's canonical path
     * plus a separator. Both the base itself and sibling paths that share its text prefix are
     * therefore rejected, for example /data/pkg2/x against base /data/pkg. An IOException while
     * resolving either path counts as outside.
     */
    private static boolean isInside(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            // A separator is appended only when the canonical base does not already end with one,
            // as a filesystem root does.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
