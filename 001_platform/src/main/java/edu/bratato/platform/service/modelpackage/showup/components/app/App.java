/*
 * Builds the "应用" category of the show-up tree from the apps, modules and query operations visible
 * in the given environment. getAppTrees loads the apps, authorised modules and authorised
 * operations once. It then groups modules under their app and operations under their module,
 * expanding "folder" operations into child operations. getOneItem walks the resulting AppTree
 * structure and emits nested ShowUpItem nodes typed App, Module, Folder and Opr.
 */
package edu.bratato.platform.service.modelpackage.showup.components.app;

import edu.bratato.platform.dao.itemclass.QueryOprConfigDao;
import edu.bratato.platform.dao.modeler.IMetaClassDao;
import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.service.app.AppInfoService;
import edu.bratato.platform.service.modeler.bo.AppTree;
import edu.bratato.platform.service.modeler.bo.ModuleTree;
import edu.bratato.platform.service.modeler.bo.QueryOprBO;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class App implements AppComponent {

    @Autowired
    AppInfoService appInfoService;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    @Autowired
    IMetaClassDao metaClassEnDao;

    @Autowired
    QueryOprConfigDao queryOprConfigDao;


    /**
     * Fixed order value 1; the other AppComponent implementations here return 2, 3 and 4.
     */
    @Override
    public int getOrder() {
        return 1;
    }

    /**
     * Each level keys its node differently: apps by app name, modules by class name and operations
     * by oid. Titles join that name or authority with a display name as "x : y".
     */
    @Override
    public ShowUpItem getOneItem(Environment env) {


        ShowUpItem appsManagement = new ShowUpItem();
        appsManagement.setKeyInType("appModel");
        appsManagement.setTitle("应用");
        appsManagement.setType("Category");
        List<AppTree> appTrees = this.getAppTrees(env);
        for(AppTree appTree: appTrees) {
            ShowUpItem appItem = new ShowUpItem();
            appItem.setKeyInType(appTree.getApp().getAppName());
            appItem.setTitle(appTree.getApp().getAppName() + " : " + appTree.getApp().getTitle());
            appItem.setType("App");
            for (ModuleTree moduleTree : appTree.getChildren()) {
                ShowUpItem moduleItem = new ShowUpItem();
                moduleItem.setKeyInType(moduleTree.getModule().getClassName());
                moduleItem.setTitle(moduleTree.getModule().getClassName() + " : " + moduleTree.getModule().getDisplayName());
                moduleItem.setType("Module");
                // A module's children mix QueryOprBO folders and plain QueryOprConfig entries, so
                // instanceof tells them apart.
                for (Object object : moduleTree.getChildren()) {
                    if (object instanceof QueryOprBO) {
                        QueryOprBO queryOprBO = (QueryOprBO) object;
                        ShowUpItem folderOprItem = new ShowUpItem();
                        folderOprItem.setKeyInType(queryOprBO.getQueryOprConfig().getOid());
                        folderOprItem.setTitle(queryOprBO.getQueryOprConfig().getAuthority() + " : " + queryOprBO.getQueryOprConfig().getDisplayName());
                        // Only an action of exactly "folder" yields a Folder node with nested Opr
                        // children; any other action makes a leaf Opr and its children are
                        // ignored.
                        if ("folder".equals(queryOprBO.getQueryOprConfig().getAction())) {
                            folderOprItem.setType("Folder");
                            if (queryOprBO.getChildren() != null) {
                                for (QueryOprConfig queryOprConfig : queryOprBO.getChildren()) {
                                    ShowUpItem oprItem = new ShowUpItem();
                                    oprItem.setKeyInType(queryOprConfig.getOid());
                                    oprItem.setTitle(queryOprConfig.getAuthority() + " : " + queryOprConfig.getDisplayName());
                                    oprItem.setType("Opr");
                                    folderOprItem.getChildren().add(oprItem);
                                }
                            }
                        }else{
                            folderOprItem.setType("Opr");

                        }
                        moduleItem.getChildren().add(folderOprItem);

                    } else {
                        QueryOprConfig queryOprConfig = (QueryOprConfig) object;
                        ShowUpItem oprItem = new ShowUpItem();
                        oprItem.setKeyInType(queryOprConfig.getOid());
                        oprItem.setTitle(queryOprConfig.getAuthority() + " : " + queryOprConfig.getDisplayName());
                        oprItem.setType("Opr");
                        moduleItem.getChildren().add(oprItem);
                    }
                }
                appItem.getChildren().add(moduleItem);
            }
            appsManagement.getChildren().add(appItem);
        }
        return appsManagement;
    }

    /**
     * Loads everything up front and filters in memory per app and per module. The result holds one
     * AppTree per app, one ModuleTree per module, and for each module a raw list of folder BOs and
     * plain operations.
     */
    List<AppTree> getAppTrees(Environment env ){


        List<AppTree> appTrees = new ArrayList<>();
        List<AppInfoDO> apps = appInfoService.listAllAppInfo(false, true, env);
        Set<String> notNeed = new HashSet<>();
        // Modules with these class names are left out of every app's tree.
        notNeed.addAll(Arrays.asList("Modeler", "Org", "Rules", "Omf", "Vaults", "Module"));
        List<MetaClassDO> allmodules = metaClassEnDao.getAuthModule(env);
        allmodules = allmodules.stream().filter(module -> !notNeed.contains(module.getClassName())).collect(Collectors.toList());
        List<QueryOprConfig> allQueryOprs = queryOprConfigDao.findAuthAll(env);
        for (AppInfoDO app : apps) {
            AppTree apptree = new AppTree();
            // A module belongs to an app when its appId equals the app's id; a module with a null
            // appId is never attached to any app.
            List<MetaClassDO> modules = allmodules.stream().filter(module -> module.getAppId() != null && module.getAppId().equals(app.getId())).collect(Collectors.toList());
            // The app named "default" also takes modules whose appId is the empty string, so those
            // unassigned modules appear under it.
            if ("default".equals(app.getAppName())) {
                modules.addAll(allmodules.stream().filter(module -> module.getAppId() != null && module.getAppId().equals("")).collect(Collectors.toList()));
            }
            //先按照名字进行排序，再按照state进行排序
            modules.sort(Comparator.comparing(MetaClassDO::getClassName));
            // List.sort is stable, so this sort orders by state and keeps name order within equal
            // states. For example, (B,1), (A,2), (C,1) becomes A,B,C after the name sort and B,C,A
            // after this one. Both keys must be non-null, since Comparator.comparing throws on
            // null.
            modules.sort(Comparator.comparing(MetaClassDO::getState));
            List<ModuleTree> moduleTrees = new ArrayList<>();
            for (MetaClassDO module : modules) {
                ModuleTree tree = new ModuleTree();
                tree.setModule(module);
                // An operation attaches to a module when its moduleName equals the module's class
                // name; moduleName must be non-null for this equals call.
                List<QueryOprConfig> queryOprs = allQueryOprs.stream().filter(oprConfig -> oprConfig.getModuleName().equals(module.getClassName())).collect(Collectors.toList());
                // Raw list because it holds both QueryOprBO and QueryOprConfig elements, which
                // getOneItem separates.
                List queryOprBOList = new ArrayList<>();
                for (QueryOprConfig queryOprConfig : queryOprs) {
                    if (queryOprConfig.getAction().equals("folder")) {
                        QueryOprBO queryOprBO = new QueryOprBO();
                        queryOprBO.setQueryOprConfig(queryOprConfig);
                        List<QueryOprConfig> childQueryOpr = new ArrayList<>();
                        // A folder's children are the operations whose moduleName equals the
                        // folder's authority. They are drawn from the full authorised list, not
                        // just this module's operations.
                        childQueryOpr.addAll(allQueryOprs.stream().filter(oprConfig -> oprConfig.getModuleName().equals(queryOprConfig.getAuthority())).collect(Collectors.toList()));
                        queryOprBO.setChildren(childQueryOpr);
                        queryOprBOList.add(queryOprBO);
                    } else {
                        queryOprBOList.add(queryOprConfig);
                    }
                }
                tree.setChildren(queryOprBOList);
                moduleTrees.add(tree);
            }
            apptree.setApp(app);
            apptree.setChildren(moduleTrees);
            appTrees.add(apptree);
        }
        return appTrees;
    }

}
