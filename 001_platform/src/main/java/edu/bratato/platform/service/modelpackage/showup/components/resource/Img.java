/*
 * Builds the category node for images. Each file that the file service lists for the
 * picture_management library becomes a child keyed by the file's oid and titled with its file
 * name.
 */
package edu.bratato.platform.service.modelpackage.showup.components.resource;

import edu.bratato.platform.domain.modeler.FileDO;
import edu.bratato.platform.service.modeler.FileService;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Img implements ResourceComponent {

    @Autowired
    FileService fileService;

    @Override
    public int getOrder() {
        // Rank 7, above SuperControlFile's 6.
        return 7;
    }

    @Override
    public ShowUpItem getOneItem() {
        ShowUpItem imgBaseShowUpItem = new ShowUpItem();
        imgBaseShowUpItem.setKeyInType("img");
        imgBaseShowUpItem.setType("Category");
        imgBaseShowUpItem.setTitle("图片库的图片");
        // The library id is a fixed string, so files from other libraries never appear here. The
        // loop needs a non-null list.
        List<FileDO> img = fileService.getFilesByLibraryId("picture_management");
        for(FileDO fileDO:img){
            ShowUpItem imgShowUpItem = new ShowUpItem();
            imgShowUpItem.setKeyInType(fileDO.getOid());
            imgShowUpItem.setType("img");
            imgShowUpItem.setTitle(fileDO.getFilename());
            imgBaseShowUpItem.getChildren().add(imgShowUpItem);
        }
        return imgBaseShowUpItem;
    }
}
