/*
 * Collects the operations attached to picked relation classes, found under funcModel >
 * RelationOpr. Class nodes are resolved by name through MetaModelService and have their attributes
 * cleared. The operation nodes under each class are loaded by id, detached and stripped of their
 * condition expressions. Each expression goes into a temporary file named by the operation's oid,
 * and the files are zipped into UUID_relationClassOpr.zip next to the package. The method returns
 * one ClassOprs per resolved class, in node order.
 */
package edu.bratato.platform.service.modelpackage.create.models.app;

import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.create.models.app.datastruct.ClassOprs;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean; together with the other three components it shares the getPickedNodes input and the
 * PackageConfig directory.
 */
@Component
public class RelationClassOprComp implements AppComponent {
    @Autowired
    EntityManager em;
    @Autowired
    MetaModelService metaModelService;
    @Autowired
    OperationService operationService;

    @Override
    public int getOrder() {
        // Order 3: output after entity-class operations and before global functions.
        return 3;
    }

    @Override
    public String getName() {
        return "relationClassOpr";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        ShowUpItem showUpItem = getMyShowUpItem(ModelFileCreator.getPickedNodes(packageParam
                .getWholeNodes()));
        if (showUpItem == null) {
            // Returns an empty list when the RelationOpr category was not among the picked nodes.
            return new LinkedList<>();
        }
        List<ClassOprs> res = new LinkedList<>();
        // Name pattern: UUID_relationClassOpr. The zip below uses the same stem with .zip, in the
        // same parent directory.
        File dir = new File(PackageConfig.getDir(packageParam.getHeader()) + "/"
                + packageParam.getHeader().getUUID() + "_relationClassOpr");
        List<File> fileList = new LinkedList<>();
        // A missing directory is created. A plain file at that path is swapped for a directory,
        // and an existing directory is kept.
        if (!dir.exists()) {
            dir.mkdir();
        } else {
            if (!dir.isDirectory()) {
                dir.delete();
                dir.mkdir();
            }
        }
        // Children of the category are class nodes keyed by class name.
        for (ShowUpItem item : showUpItem.getChildren()) {
            MetaClassBO metaClassBO = metaModelService.getClassByName(item.getKeyInType());
            if (metaClassBO == null) {
                // Unresolved class names are skipped, and none of their operation nodes are
                // visited.
                continue;
            }
            ClassOprs classOprs = new ClassOprs();
            // Attributes are cleared so only the class object without them goes into the package.
            metaClassBO.setAttributes(null);
            classOprs.setMetaClassBO(metaClassBO);
            // Operation nodes are keyed by the id passed to getQueryOprById.
            for (ShowUpItem oprItem : item.getChildren()) {
                QueryOprConfig queryOprConfig = operationService.getQueryOprById(oprItem.getKeyInType());
                if (queryOprConfig == null) {
                    // Operations that no longer resolve are left out silently.
                    continue;
                }
                // Must precede setConditionExpre(null); otherwise JPA could flush the cleared
                // expression to the database.
                em.detach(queryOprConfig);
                String conditionExpre = queryOprConfig.getConditionExpre();
                if (null != conditionExpre) {
                    try {
                        // One file per operation oid. Repeated oids overwrite, and the later
                        // expression wins.
                        File file = new File(dir + "/" + queryOprConfig.getOid());
                        PrintStream ps = new PrintStream(new FileOutputStream(file));
                        ps.println(conditionExpre);
                        ps.close();
                        fileList.add(file);
                    } catch (Exception e) {
                        // The exception is printed only, and processing continues with the next
                        // steps.
                        e.printStackTrace();
                    }
                }
                // The packaged operation carries no expression; the zip is the only place it is
                // kept.
                queryOprConfig.setConditionExpre(null);
                classOprs.getOprs().add(queryOprConfig);
            }
            // Added even when its operation list gained nothing.
            res.add(classOprs);
        }
        if (!fileList.isEmpty()) {
            try {
                // Duplicates are removed through LinkedHashSet so that each file is zipped once,
                // in first-write order.
                ZipUtils.toZip(new LinkedList<File>(new LinkedHashSet<File>(fileList)),
                        new FileOutputStream(new File(PackageConfig.getDir(packageParam
                                .getHeader()) + "/" + packageParam.getHeader().getUUID()
                                + "_relationClassOpr.zip")));
                for (File file : fileList) {
                    file.delete();
                }
                dir.delete();
            } catch (Exception e) {
                for (File file : fileList) {
                    file.delete();
                }
                dir.delete();
                // The files and the directory are removed first; then the cause is wrapped in
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        } else {
            // With nothing written, only the empty directory is removed and no zip is made.
            dir.delete();
        }
        return res;
    }

    /**
     * Searches direct children of top-level funcModel categories for a Category keyed RelationOpr;
     * returns the first match or null.
     */
    ShowUpItem getMyShowUpItem(List<ShowUpItem> pickedNodes) {
        for (ShowUpItem item : pickedNodes) {
            if ("Category".equals(item.getType())
                    && "funcModel".equals(item.getKeyInType())) {
                for (ShowUpItem child : item.getChildren()) {
                    if ("Category".equals(child.getType())
                            && "RelationOpr".equals(child.getKeyInType())) {
                        return child;
                    }
                }
            }
        }
        return null;
    }
}
