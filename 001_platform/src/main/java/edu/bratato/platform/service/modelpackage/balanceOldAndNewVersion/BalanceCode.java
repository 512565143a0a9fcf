/*
 * Routes model-package operations to either a newer or an older implementation, choosing by the
 * package contents rather than by the caller. An upload is saved under a fresh UUID and unzipped
 * into a sibling folder. If any top-level file ends in "_header.yml", the package goes to the
 * newer service; otherwise it goes to the older one. Release makes the same choice by looking for
 * "<uuid>_header.yml" in ModelPackageYAML. Listing, tree lookup, deletion and download go straight
 * to PackageOtherService, and upload, delete and release are synchronized on this bean so they run
 * one at a time.
 */
package edu.bratato.platform.service.modelpackage.balanceOldAndNewVersion;

import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modelpackage.balanceOldAndNewVersion.oldVersionService.OldVersionModelPackageReleaseService;
import edu.bratato.platform.service.modelpackage.balanceOldAndNewVersion.oldVersionService.OldVersionModelPackageUploadService;
import edu.bratato.platform.service.modelpackage.otherService.PackageOtherService;
import edu.bratato.platform.service.modelpackage.release.ReleaseManager;
import edu.bratato.platform.service.modelpackage.release.datastruct.DupInfo;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.modelpackage.util.ZipUtils;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.UUIDGenerator;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.multipart.MultipartFile;

@Service
public class BalanceCode {

    /**
     * Field-injected, and read only on the older release path to build the environment argument.
     */
    @Autowired
    EnvironmentBuilder environmentBuilder;

    final OldVersionModelPackageUploadService oldVersionModelPackageUploadService;
    final OldVersionModelPackageReleaseService oldVersionModelPackageReleaseService;
    final PackageOtherService packageOtherService;
    final ReleaseManager releaseManager;

    public BalanceCode(OldVersionModelPackageUploadService oldVersionModelPackageUploadService,
                       OldVersionModelPackageReleaseService oldVersionModelPackageReleaseService,
                       PackageOtherService packageOtherService,
                       ReleaseManager releaseManager) {
        this.oldVersionModelPackageUploadService = oldVersionModelPackageUploadService;
        this.oldVersionModelPackageReleaseService = oldVersionModelPackageReleaseService;
        this.packageOtherService = packageOtherService;
        this.releaseManager = releaseManager;
    }


    public String getAllModelPackage() {
        return this.packageOtherService.getAllModelPackage();
    }

    /**
     * Every failure except a PlatformException with code DuplicateName is replaced by a generic
     * format error, so callers see one of two outcomes.
     */
    public synchronized String uploadModelPackage(MultipartFile file) throws Exception {
        try {
            if (file.isEmpty()) {
                throw new RestClientException("模型包文件不存在或已被破坏");
            } else {
                File dir = PackageConfig.getDir();

                String UUID;
                UUID = UUIDGenerator.getUUID();
                // Checked before splitting, since the split on the next line needs a non-null
                // name.
                if (file.getOriginalFilename()==null) throw new RestClientException("模型包文件不存在或已被破坏");
                // Keeps the text before the first dot and then before " (", so "pkg (2).zip"
                // becomes "pkg (2)" and then "pkg"; the older service may still override this name
                // with the one found inside the zip.
                String originalFilename = file.getOriginalFilename().split("\\.")[0].split(" \\(")[0];

                // The zip is named by UUID, not by the uploaded name, so two uploads with the same
                // file name do not overwrite each other here.
                File zipFile = new File(dir.getAbsolutePath() + "/" + UUID+".zip");
                file.transferTo(zipFile);

                File unzipDir = new File(dir.getAbsolutePath() + "/" + UUID);
                ZipUtils.unZip(zipFile, unzipDir.getAbsolutePath());
                Thread.sleep(30);

                if (unzipDir.exists()) {    //zipDir 存在
                    //判断是什么版本的模型包
                    File[] listFiles = unzipDir.listFiles((folder, name) -> name.endsWith("_header.yml"));
                    if (listFiles != null && listFiles.length > 0) { //新版本
                        // Only the zip is handed on; the extraction folder exists solely to
                        // classify the package.
                        FileUtils.deleteQuietly(unzipDir);
                        return packageOtherService.uploadModelPackage(zipFile);
                    } else { // 旧版本
                        FileUtils.deleteQuietly(unzipDir);
                        return this.oldVersionModelPackageUploadService.uploadModelPackage(zipFile,originalFilename);
                    }
                } else { //zipDir 不存在，模型包文件不存在或已被破坏
                    throw new RestClientException("模型包文件不存在或已被破坏");
                }
            }
        } catch (Exception e) {
            // A duplicate name passes through unchanged so the caller can tell a name clash apart
            // from a malformed package.
            if (e instanceof PlatformException && ((PlatformException) e).getCode() == PlatformException.Code.DuplicateName) {
                throw e;
            } else {
                throw new PlatformException("模型包格式非法！");
            }
        }
    }

    public String getInitScriptAndModelPackageTree(String UUID) {
        return this.packageOtherService.getInitScriptAndModelPackageTree(UUID);
    }

    public synchronized String deleteModelPackage(String UUID) {
        return this.packageOtherService.deleteModelPackage(UUID);
    }

    public void downloadModelPackage(String UUID, HttpServletResponse res) throws Exception {
        this.packageOtherService.downloadModelPackage(UUID, res);
    }

    public synchronized List<DupInfo> releaseModelPackage(ReleaseParam rp) throws Exception {
        // Relative path, resolved against the process working directory.
        File dir = new File("ModelPackageYAML");
        File headerFile = new File(dir + "/" + rp.getUuid() + "_header.yml");
        if (headerFile.exists()) { //新版本
            ReleaseParam releaseParam = rp;
            return releaseManager.release(releaseParam);
        } else { //旧版本
            try {
                // The older release takes no first argument here and gets the UUID, both URLs,
                // baseObjOther and a freshly built environment; any failure is printed and
                // rethrown as a format error.
                this.oldVersionModelPackageReleaseService.releaseModelPackage(null, rp.getUuid(), rp.getTomcatUrl(), rp.getBaseUrl(),
                        rp.getBaseObjOther(), environmentBuilder.buildEnvironment());
            }catch (Exception e){
                e.printStackTrace();
                throw new RestClientException("释放失败，模型包格式非法！");
            }
            // The older path reports no duplicates, so an empty list is returned.
            return Collections.emptyList();
        }
    }
}
