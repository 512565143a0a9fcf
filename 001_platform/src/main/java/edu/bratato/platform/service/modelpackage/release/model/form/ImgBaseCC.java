/*
 * Releases an image library and its pictures from a package. The library is looked up by its id: a
 * missing one is created, and for an existing one the save directory is created if absent.
 * Pictures are then taken last to first from a per-release archive unpacked beside the package and
 * passed to the file service. Each picture has its own error handling, so one failure is logged
 * and the rest continue. The unpacked directory is removed at the end.
 */
package edu.bratato.platform.service.modelpackage.release.model.form;

import edu.bratato.platform.dao.modeler.IFileDao;
import edu.bratato.platform.domain.modeler.FileDO;
import edu.bratato.platform.domain.modeler.LibraryDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.FileService;
import edu.bratato.platform.service.modeler.LibraryService;
import edu.bratato.platform.service.modelpackage.create.models.form.datastruct.ImgBase;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.modelpackage.util.ZipUtils;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ImgBaseCC implements FormCC {

    @Autowired
    IFileDao fileDao;
    @Autowired
    FileService fileService;
    @Autowired
    LibraryService libraryService;
    @Autowired
    EnvironmentBuilder environmentBuilder;
    @Autowired
    PrintUtil printUtil;
    @Override
    public int getOrder() {
        return 3;
    }

    @Override
    public String getName() {
        return "imgBase";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        // A package without image data skips this step.
        if(data == null) return;
        ImgBase imgBase = PackageConfig.getYamlMapper().convertValue(data, ImgBase.class);
        LibraryDO libraryDO = imgBase.getImgLibrary();
        printUtil.println("开始处理文件库: " + libraryDO.getLibraryId(), releaseParam.getUuid());
        // The library id is the value passed to the lookup by name.
        LibraryDO oldLibrary = libraryService.getLibraryByName(libraryDO.getLibraryId());
        if(oldLibrary == null){
            libraryService.createLibrary(libraryDO, environmentBuilder.buildEnvironment());
            printUtil.println("\t文件库: "+libraryDO.getLibraryId()+" 不存在，现在给予创建", releaseParam.getUuid());
        }else {
            try {
                String filePath = oldLibrary.getCurrentSavePath();
                File libDir = new File(filePath);
                if(!libDir.exists()) {
                    // 保存目录缺失时直接创建
                    libDir.mkdirs();
                    printUtil.println("\t文件库: "+libraryDO.getLibraryId()+" 存在但是对应文件夹不存在，现在给予创建", releaseParam.getUuid());
                }else {
                    printUtil.println("\t文件库: "+libraryDO.getLibraryId()+" 存在而且对应文件夹存在", releaseParam.getUuid());
                }
            }catch (Exception e){
                // Failures while checking the library are only logged; the pictures are still
                // released.
                e.printStackTrace();
                printUtil.println("\t文件库: "+libraryDO.getLibraryId()+"没能释放 \n\t\t-尝试释放时" + ExceptionUtils.getRootCauseMessage(e), releaseParam.getUuid());
            }
        }
        List<FileDO> imgList = imgBase.getPictures();
        // Pictures are handled from last to first.
        Collections.reverse(imgList);
        // Archive and directory names come from the package directory and the release uuid, e.g.
        // <dir>/u_img.zip unpacked into <dir>/u_img.
        File imgZipFile = new File(PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_img.zip");
        String imgDirName = PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_img";
        // Without the archive, no picture file exists and each one is logged as not released when
        // it fails to open.
        if(imgZipFile.exists()){
            ZipUtils.unZip(imgZipFile, imgDirName);
        }
        for(FileDO imgFile : imgList){
            try {
                imgFile.setLastModifyTime(new Date());
                printUtil.println("开始处理图片文件" + imgFile.getFilename(), releaseParam.getUuid());
                File file = new File(imgDirName + "/" + imgFile.getFilename());
                // Filenames that resolve outside the extraction directory, such as ../x, are
                // rejected and logged like any other failure.
                if(!isInsideDir(file, imgDirName)){
                    throw new PlatformException("文件名不符合规范");
                }
                String cname = imgFile.getCname();
                // Without a display name, the last path segment of the filename is used.
                if(cname == null) cname = file.getName();
                String fileType;
                try {
                    // The type is the text after the last dot, so "a.b.png" gives "png", and a
                    // name without a dot gives no type. Only names made of dots, such as
                    // "..", split to an empty array and reach this catch.
                    fileType = cname.contains(".") ? cname.split("\\.")[cname.split("\\.").length - 1] : "";
                }catch (Exception e){
                    throw new PlatformException("上传文件格式不符合规范，请确保上传文件有后缀");
                }
                // The stream is closed after the create, whether it succeeds or throws.
                try (FileInputStream in = new FileInputStream(file)) {
                    // The file is stored under the picture's own oid and library id.
                    fileService.createFile(imgFile.getOid(), cname, fileType, imgFile.getLibraryId(), in);
                }
                printUtil.println("\t图片文件"+imgFile.getFilename()+"释放成功", releaseParam.getUuid());
            }catch (Exception e){
                printUtil.println("\t图片文件"+imgFile.getFilename()+"没能释放\n\t\t释放时" + ExceptionUtils.getRootCauseMessage(e), releaseParam.getUuid());
            }
        }
        try {
            // Cleanup errors are ignored; this line runs only when the code above completes
            // without throwing.
            FileUtils.deleteDirectory(new File(imgDirName));
        }catch (Exception e){}
    }

    /**
     * True only when the file's canonical path lies strictly below the directory; the directory
     * itself, a sibling such as <dir>_x/f, and any IOException all give false.
     */
    private static boolean isInsideDir(File file, String dirName) {
        try {
            String base = new File(dirName).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
