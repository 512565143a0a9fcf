/*
 * Releases application trees from a package into the platform. The raw data is converted into
 * Application objects, an optional per-release zip of extra configuration is unpacked, and each
 * application is saved before its component tree is walked recursively to save modules, folder
 * operations and operations. Every save tries an update first and falls back to a create. On a
 * duplicate error it either replaces the existing record, when the release parameters list it for
 * override, or records a DupInfo under the release uuid and skips it. The unpacked directory is
 * deleted after all applications are handled.
 */
package edu.bratato.platform.service.modelpackage.release.model.app;

import edu.bratato.platform.dao.app.AppInfoDao;
import edu.bratato.platform.dao.itemclass.QueryOprConfigDao;
import edu.bratato.platform.dao.modeler.IMetaClassDao;
import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.AppFormType;
import edu.bratato.platform.service.app.AppInfoService;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modelpackage.create.models.app.datastruct.AppComp;
import edu.bratato.platform.service.modelpackage.create.models.app.datastruct.Application;
import edu.bratato.platform.service.modelpackage.release.datastruct.DupInfo;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.DupInfoUtil;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.modelpackage.util.ZipUtils;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean. The unchecked warnings come from the raw List and Map types used when converting
 * the YAML data.
 */
@Component
@SuppressWarnings({"unchecked", "Duplicates"})
public class ApplicationCC implements AppCC {
    @Autowired
    AppInfoDao appInfoDao;
    @Autowired
    QueryOprConfigDao queryOprConfigDao;
    @Autowired
    PrintUtil printUtil;
    @Autowired
    DupInfoUtil dupInfoUtil;
    @Autowired
    MetaModelService metaModelService;
    @Autowired
    IMetaClassDao metaClassDao;
    @Autowired
    AppInfoService appInfoService;
    @Autowired
    OperationService operationService;
    @Autowired
    EnvironmentBuilder environmentBuilder;
    // Lazy reference to this bean's Spring proxy. Calling deleteOldAndCreateNewModule and
    // deleteOldAndCreateNewOpr through it, rather than through this, is what makes their
    // @Transactional take effect. @Lazy lets the bean be injected into itself without a
    // circular-dependency failure.
    @Autowired
    @Lazy
    ApplicationCC self;

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public String getName() {
        return "application";
    }

    // Expects data to be a list of maps, each convertible into an Application that carries an
    // AppInfoDO and a child AppComp tree.
    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        List<LinkedHashMap> temp = ((List) PackageConfig.getYamlMapper().convertValue(data, LinkedList.class));
        List<Application> applicationList = new LinkedList<>();
        for (Map map : temp) {
            Application a = PackageConfig.getYamlMapper().convertValue(map, Application.class);
            applicationList.add(a);
        }
        // Applications are processed in the reverse of their order in data, and the same in-place
        // reversal is applied at every level of the component tree.
        Collections.reverse(applicationList);

        // The optional archive is <dir>/<uuid>_extConfig.zip and unpacks into
        // <dir>/<uuid>_extConfig, with one file per application id. Without the zip, every
        // application ends up with a null extConfig.
        File extConfigZipFile = new File(PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_extConfig.zip");
        String extConfigDirName = PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_extConfig";
        if (extConfigZipFile.exists()) ZipUtils.unZip(extConfigZipFile, extConfigDirName);

        for (Application application : applicationList) {
            AppInfoDO appInfoDO = application.getAppInfoDO();
            appInfoDO.setModifyTime(new Date());
            printUtil.println("开始处理应用" + appInfoDO.getAppName(), releaseParam.getUuid());
            String extConfig = null;
            // The file name is the application's id. A missing file leaves extConfig null.
            File extConfigFile = new File(extConfigDirName + "/" + appInfoDO.getId());
            if (extConfigFile.exists()) {
                try (BufferedReader bf = new BufferedReader(new FileReader(extConfigFile))) {
                    StringBuffer buffer = new StringBuffer();
                    String s = null;
                    while ((s = bf.readLine()) != null) {
                        // Each line is trimmed before being rejoined with \n, so indentation in
                        // the config is not preserved.
                        buffer.append(s.trim());
                        buffer.append("\n");
                    }
                    // Drops the last \n appended by the loop: lines "  a" and "b " give "a\nb".
                    // For an empty file the buffer is empty, so deleteCharAt throws, the empty
                    // catch swallows it, and extConfig stays null.
                    buffer.deleteCharAt(buffer.length() - 1);
                    extConfig = buffer.toString();
                } catch (Exception e) {

                }
            }
            // Always assigned, so whatever extConfig came with the packaged data is replaced by
            // the file contents or by null.
            appInfoDO.setExtConfig(extConfig);
            // Any exception from the update is treated as the record not existing yet and triggers
            // a create. The update exception is kept for the error report.
            try {
                this.appInfoService.update(appInfoDO);
                printUtil.printUpdate("应用" + appInfoDO.getAppName(), releaseParam.getUuid());
            } catch (Exception e) {
                try {
                    this.appInfoService.create(appInfoDO, true, false);
                    printUtil.printCreate("应用" + appInfoDO.getAppName(), releaseParam.getUuid());
                } catch (Exception e1) {
                    // Only a duplicate error can lead to override. Any other create failure is
                    // logged with both exceptions, and continue skips this application's modules
                    // and its default-module checks.
                    if (dupInfoUtil.isDupError(e1)) {
                        DupInfo dupInfo = new DupInfo(appInfoDO.getAppName(), "应用", null, null);
                        // Override is used only when overrideInfo contains a DupInfo matching this
                        // name and type; otherwise the conflict is recorded.
                        if (releaseParam.getOverrideInfo().contains(dupInfo)) {
                            try {
                                // Replaces the app by name. If that also fails, all three
                                // exceptions are logged and the application's subtree is skipped.
                                deleteOldAndCreateNewApp(appInfoDO);
                                printUtil.printOverride("应用" + appInfoDO.getAppName(), releaseParam.getUuid());
                            } catch (Exception e2) {
                                printUtil.printThreeErr("应用" + appInfoDO.getAppName(), e, e1, e2, releaseParam.getUuid());
                                continue;
                            }
                        } else {
                            // Without an override, the conflict is stored under the release uuid
                            // and the application's subtree is not released.
                            addAppDupInfo(appInfoDO, releaseParam.getUuid());
                            printUtil.printTwoErr("应用" + appInfoDO.getAppName(), e, e1, releaseParam.getUuid());
                            continue;
                        }
                    } else {
                        printUtil.printTwoErr("应用" + appInfoDO.getAppName(), e, e1, releaseParam.getUuid());
                        continue;
                    }
                }
            }

            // Reached only when the application was updated, created or overridden. The reversal
            // mutates the deserialized children list in place.
            List<AppComp> appCompList = application.getChildren();
            Collections.reverse(appCompList);
            for (AppComp appComp : appCompList) {
                releaseModule(appComp, releaseParam);
            }

            // Ensures structural modules exist after the children are released: a default module
            // for every app, plus "top" and "btm" modules for Mobile apps. Each is created only
            // when hasDefaultModule reports it missing, so repeating a release does not duplicate
            // them.
            try {

                if (!this.appInfoService.hasDefaultModule(appInfoDO.getId()))
                    this.appInfoService.createDftModule4App(appInfoDO.getId());
                if (AppFormType.Mobile.equals(appInfoDO.getType())) {
                    if (!this.appInfoService.hasDefaultModule(appInfoDO.getId(), "top"))
                        this.appInfoService.createTopModule4MobileApp(appInfoDO.getId());
                    if (!this.appInfoService.hasDefaultModule(appInfoDO.getId(), "btm"))
                        this.appInfoService.createBtmModule4MobileApp(appInfoDO.getId());
                }
            } catch (Exception e) {
                // A failure here only prints a stack trace, and the loop goes on to the next
                // application.
                e.printStackTrace();
            }
        }
        // Removes the unpacked config directory and ignores any failure. The zip itself is left in
        // place.
        try {
            FileUtils.deleteDirectory(new File(extConfigDirName));
        } catch (Exception e) {
        }
    }

    // Replaces an application with the same name. The existing one, if found, is deleted by id
    // with flag true. The packaged AppInfoDO is then updated, or created when the update throws.
    public void deleteOldAndCreateNewApp(AppInfoDO appInfoDO) {
        AppInfoDO existApp = this.appInfoDao.getByAppName(appInfoDO.getAppName());
        if (existApp != null) this.appInfoService.deleteById(existApp.getId(), true);
        try {
            this.appInfoService.update(appInfoDO);
        } catch (Exception e) {
            this.appInfoService.create(appInfoDO, true, false);
        }
    }

    // Records a name-only conflict for an application under the release uuid.
    private void addAppDupInfo(AppInfoDO appInfoDO, String uuid) {
        DupInfo dupInfo = new DupInfo(appInfoDO.getAppName(), "应用", null, null);
        dupInfoUtil.put(uuid, dupInfo);
    }

    // Releases one component and then, recursively, its children. The first non-null of module,
    // folder and opr picks the branch, and a component with none of them is ignored. In the module
    // and folder branches a failed save returns early, so the whole subtree is skipped. Children
    // are reversed in place before the walk, so children [A, B, C] are released as C, B, A.
    private void releaseModule(AppComp appComp, ReleaseParam releaseParam) {
        if (appComp.getModule() != null) {
            MetaClassDO metaClassDO = appComp.getModule();
            metaClassDO.setModifyTime(new Date());
            printUtil.println("开始处理模块" + metaClassDO.getClassName(), releaseParam.getUuid());

            try {
                // Same update, create, then override-or-record sequence as for applications.
                metaModelService.updateClassAndTransform(metaClassDO);
                printUtil.printUpdate("模块" + metaClassDO.getClassName(), releaseParam.getUuid());
            } catch (Exception e) {
                try {
                    metaModelService.addClassesAndTransform(Collections.singletonList(metaClassDO), false, true);
                    printUtil.printCreate("模块" + metaClassDO.getClassName(), releaseParam.getUuid());
                } catch (Exception e1) {
                    if (dupInfoUtil.isDupError(e1)) {
                        DupInfo dupInfo = new DupInfo(metaClassDO.getClassName(), "模块", null, null);
                        if (releaseParam.getOverrideInfo().contains(dupInfo)) {
                            try {
                                // Goes through self so that deleting the old class and adding the
                                // new one run inside the @Transactional boundary.
                                self.deleteOldAndCreateNewModule(metaClassDO);
                                printUtil.printOverride("模块" + metaClassDO.getClassName(), releaseParam.getUuid());
                            } catch (Exception e2) {
                                printUtil.printThreeErr("模块" + metaClassDO.getClassName(), e, e1, e2, releaseParam.getUuid());
                                return;
                            }
                        } else {
                            addModuleDupInfo(metaClassDO, releaseParam.getUuid());
                            printUtil.printTwoErr("模块" + metaClassDO.getClassName(), e, e1, releaseParam.getUuid());
                            return;
                        }
                    } else {
                        printUtil.printTwoErr("模块" + metaClassDO.getClassName(), e, e1, releaseParam.getUuid());
                        return;
                    }
                }
            }

            // Children are released depth-first, only after the module itself was saved.
            List<AppComp> appCompList = appComp.getChildren();
            Collections.reverse(appCompList);
            for (AppComp ac : appCompList) {
                releaseModule(ac, releaseParam);
            }
        } else if (appComp.getFolder() != null) {
            QueryOprConfig queryOprConfig = appComp.getFolder();
            printUtil.println("开始处理folder操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), releaseParam.getUuid());
            queryOprConfig.setModifyTime(new Date());
            try {
                // A fresh environment is built for every OperationService call.
                operationService.updateQueryOperation(environmentBuilder.buildEnvironment(), queryOprConfig);
                printUtil.printUpdate("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), releaseParam.getUuid());
            } catch (Exception e) {
                try {
                    operationService.createQueryOperation(environmentBuilder.buildEnvironment(), queryOprConfig, false, true);
                    printUtil.printCreate("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), releaseParam.getUuid());
                } catch (Exception e1) {
                    if (dupInfoUtil.isDupError(e1)) {
                        // Conflicts for operations are keyed by authority, not by display name.
                        DupInfo dupInfo = new DupInfo(queryOprConfig.getAuthority(), "操作", null, null);
                        if (releaseParam.getOverrideInfo().contains(dupInfo)) {
                            try {
                                self.deleteOldAndCreateNewOpr(queryOprConfig);
                                printUtil.printOverride("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), releaseParam.getUuid());
                            } catch (Exception e2) {
                                printUtil.printThreeErr("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), e, e1, e2, releaseParam.getUuid());
                                return;
                            }
                        } else {
                            addOprDupInfo(queryOprConfig, releaseParam.getUuid());
                            printUtil.printTwoErr("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), e, e1, releaseParam.getUuid());
                            return;
                        }
                    } else {
                        printUtil.printTwoErr("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), e, e1, releaseParam.getUuid());
                        return;
                    }
                }
            }

            List<AppComp> appCompList = appComp.getChildren();
            Collections.reverse(appCompList);
            for (AppComp ac : appCompList) {
                releaseModule(ac, releaseParam);
            }
        } else if (appComp.getOpr() != null) {
            QueryOprConfig queryOprConfig = appComp.getOpr();
            printUtil.println("开始处理操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), releaseParam.getUuid());
            queryOprConfig.setModifyTime(new Date());
            try {
                operationService.updateQueryOperation(environmentBuilder.buildEnvironment(), queryOprConfig);
                printUtil.printUpdate("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), releaseParam.getUuid());
            } catch (Exception e) {
                try {
                    operationService.createQueryOperation(environmentBuilder.buildEnvironment(), queryOprConfig, false, true);
                    printUtil.printCreate("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), releaseParam.getUuid());
                } catch (Exception e1) {
                    if (dupInfoUtil.isDupError(e1)) {
                        DupInfo dupInfo = new DupInfo(queryOprConfig.getAuthority(), "操作", null, null);
                        if (releaseParam.getOverrideInfo().contains(dupInfo)) {
                            try {
                                self.deleteOldAndCreateNewOpr(queryOprConfig);
                                printUtil.printOverride("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), releaseParam.getUuid());
                            } catch (Exception e2) {
                                printUtil.printThreeErr("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), e, e1, e2, releaseParam.getUuid());
                            }
                        } else {
                            addOprDupInfo(queryOprConfig, releaseParam.getUuid());
                            printUtil.printTwoErr("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), e, e1, releaseParam.getUuid());
                        }
                    } else {
                        printUtil.printTwoErr("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), e, e1, releaseParam.getUuid());
                    }
                }
            }
        }
    }

    // Replaces a module. The existing class is looked up by name ignoring case, so a class whose
    // name differs only in case is replaced too. It is deleted with its transform before the
    // packaged class is added. The transaction applies only when this is called through self.
    @Transactional
    public void deleteOldAndCreateNewModule(MetaClassDO metaClassDO) {
        MetaClassDO oldClass = this.metaClassDao.getMetaClassEnIgnoreCase(metaClassDO.getClassName());
        if (oldClass != null) {
            this.metaModelService.deleteClassAndTransform(oldClass.getClassName(), true);
        }
        this.metaModelService.addClassesAndTransform(Collections.singletonList(metaClassDO), false, true);
    }

    // Unlike the application and operation conflicts, the module conflict also carries the class
    // name with type 类.
    private void addModuleDupInfo(MetaClassDO metaClassDO, String uuid) {
        DupInfo dupInfo = new DupInfo(metaClassDO.getClassName(), "模块", metaClassDO.getClassName(), "类");
        dupInfoUtil.put(uuid, dupInfo);
    }

    // Deletes every operation that shares the authority, then creates the packaged one. A null
    // lookup result just skips the deletion. When called through self, the deletes and the create
    // share one transaction.
    @Transactional
    public void deleteOldAndCreateNewOpr(QueryOprConfig queryOprConfig) {
        List<QueryOprConfig> oldQueryOprs = this.queryOprConfigDao.findByAuthority(queryOprConfig.getAuthority());
        if (oldQueryOprs != null) {
            for (QueryOprConfig q : oldQueryOprs) {
                this.operationService.deleteQueryOperation(environmentBuilder.buildEnvironment(), q.getOid());
            }
        }

        this.operationService.createQueryOperation(environmentBuilder.buildEnvironment(), queryOprConfig, false, true);
    }

    // Records an authority-keyed conflict for a folder or an operation under the release uuid.
    private void addOprDupInfo(QueryOprConfig queryOprConfig, String uuid) {
        DupInfo dupInfo = new DupInfo(queryOprConfig.getAuthority(), "操作", null, null);
        dupInfoUtil.put(uuid, dupInfo);
    }
}
