/*
 * Gathers the picked image nodes into an ImgBase. The ImgBase holds the library named
 * picture_management plus the FileDO record of each picked image, looked up with the node key as
 * an oid. Image files that exist on disk at the record's path and filename are zipped into
 * <UUID>_img.zip in the package directory. It reports order 3 and name imgBase.
 */
package edu.bratato.platform.service.modelpackage.create.models.form;

import edu.bratato.platform.domain.modeler.FileDO;
import edu.bratato.platform.domain.modeler.LibraryDO;
import edu.bratato.platform.service.modeler.FileService;
import edu.bratato.platform.service.modeler.LibraryService;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.create.models.form.datastruct.ImgBase;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.modelpackage.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
图片资源
 */
@Component
public class ImgBaseComp implements FormComponent {

    @Autowired
    LibraryService libraryService;
    @Autowired
    FileService fileService;

    @Override
    public int getOrder() {
        return 3;
    }

    @Override
    public String getName() {
        return "imgBase";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(packageParam.getWholeNodes());
        List<ShowUpItem> itemList = ModelFileCreator.getFlattenNodes(pickedNodes,(showUpItem->"img".equals(showUpItem.getType())) );


        //获取图片库，并将图片资源路径放置在图片库的pictures下
        if(itemList.isEmpty())
            return null;
        // Reached only when at least one img node was picked; with none, null is returned instead
        // of an empty ImgBase.
        ImgBase imgBase = new ImgBase();
        String libraryId = "picture_management";
        LibraryDO libraryDO = libraryService.getLibraryByName(libraryId);
        imgBase.setImgLibrary(libraryDO);

        List<File> fileList = new LinkedList<>();
        for(ShowUpItem item:itemList) {
            // Oids with no record are skipped. A record whose file is missing on disk still
            // appears in pictures but adds nothing to the zip.
            FileDO fileDO = fileService.getFileByOid(item.getKeyInType());
            if(fileDO != null)
                imgBase.getPictures().add(fileDO);
            if(fileDO != null) {
                // The disk location is the record's filePath and filename joined by a slash.
                File file = new File(fileDO.getFilePath()+"/"+fileDO.getFilename());
                if(file.exists()) {
                    fileList.add(file);
                }

            }
        }

        //将图片资源打包
        if(!fileList.isEmpty()) {
            try {
                // A zip failure is reported to the caller; the image records are returned only after the zip is written.
                ZipUtils.toZip(fileList,new FileOutputStream( new File(PackageConfig.getDir(packageParam.getHeader())+"/"+packageParam.getHeader().getUUID()+"_img.zip")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return imgBase;
    }
}
