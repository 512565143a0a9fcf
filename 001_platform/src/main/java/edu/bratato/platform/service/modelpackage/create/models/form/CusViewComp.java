/*
 * Collects the picked custom views for the model package and moves their v3content text into a
 * separate zip. Each CustomView node key of the form class:view is looked up through
 * CustomViewService. Every matching record is detached, its v3content is written to a file named
 * by its oid in a per-package temporary folder, and then it is cleared before the record is
 * returned. When all nodes are done, the files are zipped into <UUID>_v3content.zip in the
 * directory PackageConfig gives for the header, and the temporary files and folder are deleted. It
 * reports order 4 and name customView.
 */
package edu.bratato.platform.service.modelpackage.create.models.form;

import edu.bratato.platform.domain.modeler.CustomViewDO;
import edu.bratato.platform.service.modeler.CustomViewService;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.modelpackage.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
自定义视图OB
 */
@Component
public class CusViewComp implements FormComponent {

    @Autowired
    CustomViewService customViewService;

    @PersistenceContext
    EntityManager em;

    @Override
    public int getOrder() {
        return 4;
    }

    @Override
    public String getName() {
        return "customView";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(packageParam.getWholeNodes());
        List<ShowUpItem> itemList = ModelFileCreator.getFlattenNodes(pickedNodes, showUpItem -> "CustomView".equals(showUpItem.getType()));
        List<CustomViewDO> res = new LinkedList<>();
        List<File> fileList = new LinkedList<>();
        // The temporary folder sits in the package directory and is named by the header's UUID
        // with a _v3content suffix.
        File dir = new File(PackageConfig.getDir(packageParam.getHeader())+"/"+packageParam.getHeader().getUUID()+"_v3content");

        if(!dir.exists()) {
            dir.mkdir();
        } else {
            // A plain file already at that path is deleted and replaced by a folder.
            if(!dir.isDirectory()) {
                dir.delete();
                dir.mkdir();

            }
        }
        for(ShowUpItem item:itemList) {
            // Keys without exactly one colon are skipped. For example, Order:detail gives class
            // Order and view detail, while Order and a:b:c are ignored.
            if(item.getKeyInType().split(":").length != 2) {
                continue;
            }
            String className = item.getKeyInType().split(":")[0];
            String viewName = item.getKeyInType().split(":")[1];
            List<CustomViewDO> customViewDOList = customViewService.getCustomViewByViewName(viewName, className);
            for(CustomViewDO customViewDO:customViewDOList) {
                em.detach(customViewDO); //JPA会自动更新数据库，所以解除
                try{
                    //导出v3content
                    String v3content = customViewDO.getV3Content();
                    File file = new File(dir+"/"+customViewDO.getOid());
                    PrintStream ps = new PrintStream(new FileOutputStream(file));
                    ps.println(v3content);
                    ps.close();
                    fileList.add(file);
                    //v3content已单独写入以oid命名的文件，此处置空
                    customViewDO.setV3Content(null);
                    res.add(customViewDO);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
        // With no files written, no zip is made and only the folder is removed.
        if(!fileList.isEmpty()) {
            try {
                // LinkedHashSet drops a File listed twice while keeping first-seen order, so each
                // path goes into the zip once.
                ZipUtils.toZip(new LinkedList<>(new LinkedHashSet<>(fileList)), new FileOutputStream(new File(PackageConfig.getDir(packageParam.getHeader())+"/"+packageParam.getHeader().getUUID()+"_v3content.zip")));
                for(File file:fileList) {
                    file.delete();
                }
                // The temporary folder is removed whether zipping succeeds or fails; a failure is
                // reported to the caller.
                dir.delete();
            } catch (Exception e) {
                dir.delete();
                throw new RuntimeException(e);
            }
        } else {
            dir.delete();
        }
        // The returned records carry a null v3content; the text exists only in the zip, under each
        // record's oid.
        return res;


    }
}
