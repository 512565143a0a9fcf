/*
 * Packs the code files of the picked super controls. For each SuperControlFileUUID node it takes
 * the key up to the first underscore and looks in codePath for three files: that prefix with
 * _html.html, _vue.html and _vue.js. Each file that exists and resolves inside codePath is zipped
 * into <UUID>_code.zip in the package directory. It returns the names of the files found and
 * reports order 2 and name scFiles.
 */
package edu.bratato.platform.service.modelpackage.create.models.form;

import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.modelpackage.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/*
超控代码相关
 */
@Component
public class ScFilesComp implements FormComponent {

    /**
     * The base folder of the code files, read from the codePath property.
     */
    @Value("${codePath}")
    String codePath;

    @Override
    public int getOrder() {
        return 2;
    }

    @Override
    public String getName() {
        return "scFiles";
    }

    @Override
    public Object getModels(PackageParam packageParam) {

        List<ShowUpItem> itemList = ModelFileCreator.getFlattenNodes(ModelFileCreator.getPickedNodes(packageParam.getWholeNodes()),showUpItem -> "SuperControlFileUUID".equals(showUpItem.getType()));

        List<File> fileList = new LinkedList<>();
        List<String> filenames = new LinkedList<>();
        for(ShowUpItem item:itemList) {
            // Only the text before the first underscore is used: key abc_1 gives abc_html.html,
            // abc_vue.html and abc_vue.js.
            File htmlhtml = new File(codePath + "/" + item.getKeyInType().split("_")[0] + "_html.html");
            if(htmlhtml.exists() && isUnderCodePath(htmlhtml)) {
                fileList.add(htmlhtml);
                filenames.add(htmlhtml.getName());
            }
            File vuehtml = new File(codePath + "/" + item.getKeyInType().split("_")[0] + "_vue.html");
            if(vuehtml.exists() && isUnderCodePath(vuehtml)) {
                fileList.add(vuehtml);
                filenames.add(vuehtml.getName());
            }
            File vuejs = new File(codePath + "/" + item.getKeyInType().split("_")[0] + "_vue.js");
            if(vuejs.exists() && isUnderCodePath(vuejs)) {
                fileList.add(vuejs);
                filenames.add(vuejs.getName());
            }
        }
        // The HashSet drops a file found through two nodes with the same prefix, but it also loses
        // their order. The filenames list keeps such repeats.
        fileList = new LinkedList( new HashSet<>(fileList));

        //打包成zip文件
        if(!fileList.isEmpty()) {
            try {
                ZipUtils.toZip(fileList, new FileOutputStream(new File(PackageConfig.getDir(packageParam.getHeader())+"/"+packageParam.getHeader().getUUID()+"_code.zip")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // The names found are returned only if writing the zip succeeded.
        return filenames;

    }

    /**
     * Compares canonical paths, so .. segments and links are resolved first. Path.startsWith
     * matches whole name elements, so codePath /code does not cover /code2. An IOException counts
     * as outside.
     */
    private boolean isUnderCodePath(File file) {
        try {
            File base = new File(codePath + "/").getCanonicalFile();
            return file.getCanonicalFile().toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }
}
