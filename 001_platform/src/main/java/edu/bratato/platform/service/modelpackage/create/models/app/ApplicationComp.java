/*
 * Builds the application section of a model package from the picked nodes of the model tree.
 * getMyShowUpItem finds the appModel category under funcModel. getModels then loads each child
 * application by name and calls getAppComp to turn its module, folder and operation nodes into an
 * AppComp tree. Along the way each application's extended config is moved out of the object into a
 * temporary file named by the application id. Those files are zipped into a UUID_extConfig.zip
 * archive next to the package, and the temporary files and directory are then deleted.
 */
package edu.bratato.platform.service.modelpackage.create.models.app;

import edu.bratato.platform.dao.modeler.IMetaClassDao;
import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.service.app.AppInfoService;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.create.models.app.datastruct.AppComp;
import edu.bratato.platform.service.modelpackage.create.models.app.datastruct.Application;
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
 * Spring bean; its order 1 is the lowest among the four components in this package, so
 * applications come first.
 */
@Component
public class ApplicationComp implements AppComponent {

    @Autowired
    AppInfoService appInfoService;
    @Autowired
    IMetaClassDao metaClassEnDao;
    @Autowired
    OperationService operationService;
    @Autowired
    EntityManager em;

//    控制输出顺序
    @Override
    public int getOrder() {
        return 1;
    }

//    该组件的名称
    @Override
    public String getName() {
        return "application";
    }

//    取得该组件的模型对象
    @Override
    public Object getModels(PackageParam packageParam) {
//        遍历得到所有被选中的模型树的节点列表
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(packageParam.getWholeNodes());
//        从被选中的节点列表中找到应用模型对应的 ShowUpItem 节点
        ShowUpItem appModelShowUpItem = getMyShowUpItem(pickedNodes);
        // No appModel category was picked: an empty list is returned before any directory is
        // created.
        if (appModelShowUpItem == null) {
            return new LinkedList<>();
        }
        // Collects every extended-config file written, so they can be zipped and then deleted.
        List<File> fileList = new LinkedList<>();
//        创建一个用于存放应用扩展配置的临时目录
        File dir = new File(PackageConfig.getDir(packageParam.getHeader())+"/"+packageParam.getHeader().getUUID() +"_extConfig");
//        创建一个 List 用于存放所有的应用在模型包中的抽象对象
        List<Application> applicationList = new LinkedList<>();
        // The directory name is the package UUID plus _extConfig. A plain file at that path is
        // replaced by a directory; an existing directory is reused as is.
        if (!dir.exists()) {
            dir.mkdir();
        } else {
            if (!dir.isDirectory()) {
                dir.delete();
                dir.mkdir();
            }
        }
//        获取 ShowUpItem 对象中的所有应用
        for (ShowUpItem showUpItem : appModelShowUpItem.getChildren()) {
            // An Application is added to the list even when the name lookup below returns null; it
            // then carries no info and no children.
            Application application = new Application();  //应用
//            对应的基本信息
            AppInfoDO appInfoDO = appInfoService.getAppInfoByName(showUpItem.getKeyInType());
            if (appInfoDO != null) {
                // Detaching happens before setExtConfig(null), so JPA does not write the cleared
                // field back to the stored record.
                em.detach(appInfoDO);
                String extConfig = appInfoDO.getExtConfig();
                if (null != extConfig) {
                    try {
//                        将应用的扩展配置写入临时目录中的文件
                        File file = new File(dir + "/" + appInfoDO.getId());
                        PrintStream ps = new PrintStream(new FileOutputStream(file));
                        ps.println(extConfig);
                        ps.close();
                        fileList.add(file);
                    } catch (Exception e) {
                        // A failed write is only printed. The config is still cleared below, so it
                        // ends up in neither the package object nor the zip.
                        e.printStackTrace();
                    }
                }
//				去除配置文件
                appInfoDO.setExtConfig(null);
//                创建应用的抽象类
                application.setAppInfoDO(appInfoDO);
                // Each direct child of an application node is a top-level module subtree;
                // getAppComp recurses below it.
                application.setChildren(new LinkedList<AppComp>());
//                遍历模块
                for (ShowUpItem moduleItem : showUpItem.getChildren()) {
//                    递归设置应用的构件，即应用的module
                    application.getChildren().add(getAppComp(moduleItem));
                }
            }
//            将应用的抽象保存到 application 的集合中
            applicationList.add(application);
        }
//        将扩展配置文件打包为 zip 并删除临时文件
        if (!fileList.isEmpty()) {
            try {
                // Wrapping the list in a LinkedHashSet drops repeated File entries but keeps
                // insertion order, so a shared-id file is zipped once.
                ZipUtils.toZip(new LinkedList<File>(new LinkedHashSet<File>(fileList)), new FileOutputStream(new File(PackageConfig.getDir(packageParam.getHeader())+"/"+packageParam.getHeader().getUUID() +"_extConfig.zip")));
                for (File file : fileList) {
                    file.delete();
                }
                // File.delete removes only an empty directory, which is why the files are deleted
                // first.
                dir.delete();
            } catch (Exception e) {
                for (File file : fileList) {
                    file.delete();
                }
                dir.delete();
                // On a zip failure the temporary files are removed the same way, and the cause is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        } else {
            // Nothing was written, so the empty temporary directory is removed and no zip is
            // produced.
            dir.delete();
        }
        return applicationList;
    }

    /**
     * Looks only at top-level picked nodes and their direct children. It returns the first
     * Category child keyed appModel under a Category keyed funcModel, or null if there is none.
     */
    ShowUpItem getMyShowUpItem(List<ShowUpItem> pickedNodes) {
        for (ShowUpItem item : pickedNodes) {
            if ("Category".equals(item.getType()) && "funcModel".equals(item.getKeyInType())) {
                for (ShowUpItem child : item.getChildren()) {
                    if ("Category".equals(child.getType()) && "appModel".equals(child.getKeyInType())) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Maps one node by type. Module loads its meta class and Folder loads a query operation, and
     * both recurse into their children. Opr loads a query operation as a leaf. Any other type
     * returns an AppComp with nothing set. Example: Module > Folder > Opr gives three nested
     * AppComps.
     */
    AppComp getAppComp(ShowUpItem item) {
        AppComp appComp = new AppComp();
        if ("Module".equals(item.getType())) {
            MetaClassDO module = metaClassEnDao.getMetaClassEn(item.getKeyInType());
            appComp.setModule(module);
            appComp.setChildren(new LinkedList<AppComp>());
            for (ShowUpItem child : item.getChildren()) {
                AppComp childAppComp = getAppComp(child);
                appComp.getChildren().add(childAppComp);
            }
        } else if ("Folder".equals(item.getType())) {
            QueryOprConfig folder = operationService.getQueryOprById(item.getKeyInType());
            appComp.setFolder(folder);
            appComp.setChildren(new LinkedList<AppComp>());
            for (ShowUpItem child : item.getChildren()) {
                AppComp childAppComp = getAppComp(child);
                appComp.getChildren().add(childAppComp);
            }
        } else if ("Opr".equals(item.getType())) {
            QueryOprConfig opr = operationService.getQueryOprById(item.getKeyInType());
            appComp.setOpr(opr);
        }
        return appComp;
    }
}
