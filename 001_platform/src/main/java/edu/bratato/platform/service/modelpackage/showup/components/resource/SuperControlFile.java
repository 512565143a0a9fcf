/*
 * Builds a category node listing the regular files directly inside the directory named by the
 * codePath property, one child per file, titled with the full file name.
 */
package edu.bratato.platform.service.modelpackage.showup.components.resource;

import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SuperControlFile implements ResourceComponent {

    @Value("${codePath}")
    String codePath;

    @Override
    public int getOrder() {
        return 6;
    }

    @Override
    public ShowUpItem getOneItem() {
        ShowUpItem superFilesItem = new ShowUpItem();
        superFilesItem.setKeyInType("SuperControlFile");
        superFilesItem.setTitle("超级控件文件");
        superFilesItem.setType("Category");

        File dir = new File(codePath);
        // listFiles returns null when the path is not a readable directory; the check below turns
        // that into an empty category.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subdirectories are skipped, and nothing below the top level is read.
                if (file.isFile()) {
                    ShowUpItem scfItem = new ShowUpItem();
                    // The key is the name up to the first underscore, so 'abc_panel.js' gives
                    // 'abc'. A name with no underscore keeps the whole name as its key.
                    scfItem.setKeyInType(file.getName().split("_")[0]);
                    scfItem.setType("SuperControlFileUUID");
                    scfItem.setTitle(file.getName());
                    superFilesItem.getChildren().add(scfItem);
                }
            }
        }

        return superFilesItem;
    }
}
