/*
 * Unpacks the release's code archive, PackageConfig's directory plus "/<uuid>_code.zip", into the
 * sibling directory "<uuid>_code" and copies each file at its top level into the configured
 * codePath under the same name. It then deletes the extracted directory but leaves the archive
 * itself in place. A copy failure is logged with its root cause message and the loop moves on to
 * the next file.
 */
package edu.bratato.platform.service.modelpackage.release.model.form;

import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.modelpackage.util.ZipUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ScFilesCC implements FormCC {

    @Value("${codePath}")
    String codePath;

    @Autowired
    PrintUtil printUtil;

    @Override
    public int getOrder() {
        return 2;
    }

    @Override
    public String getName() {
        return "scFiles";
    }

    /**
     * 将超级控件文件压缩包解压，并把其中的文件拷贝到codePath目录下
     *
     * @param releaseParam 参数 取得路径 uuid
     * @param data         未使用
     */
    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        File codeFile = new File(PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_code.zip");
        String codeDirName = PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_code";
        // With no archive present, files left in the extraction directory by an earlier run are
        // still copied.
        if (codeFile.exists()) {
            ZipUtils.unZip(codeFile, codeDirName);
        }
        //将超级控件文件放到codePath中
        if (new File(codeDirName).exists()) {
            File[] fs = new File(codeDirName).listFiles();
            for (File file : fs) {
                // Subdirectories and their contents are skipped; a file with the same name in
                // codePath is overwritten.
                if (!file.isDirectory()) {
                    printUtil.println("开始处理超级控件文件" + file.getName(), releaseParam.getUuid());
                    try {
                        FileUtils.copyFile(file, new File(codePath + "/" + file.getName()));
                        printUtil.println("\t超级控件文件: " + file.getName() + " 被拷贝到相应位置", releaseParam.getUuid());
                    } catch (Exception e) {
                        printUtil.println("\t超级控件文件: " + file.getName() + "没能释放\n\t\t释放时" + ExceptionUtils.getRootCauseMessage(e), releaseParam.getUuid());
                    }
                }
            }
        }

        //删除解压文件
        try {
            // A cleanup failure is ignored, so it cannot fail the release.
            FileUtils.deleteDirectory(new File(codeDirName));
        } catch (Exception e) {
            //do nothing
        }
    }
}
