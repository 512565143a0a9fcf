/*
 * Serves GET endpoints under dwf/v1/meta/ that list module classes and their operations, wrapping
 * each result in ResponseMsg. Each handler builds an environment through EnvironmentBuilder and
 * hands it to the services or DAOs that do the lookups. The controller itself only fills in
 * defaults, filters names out and reshapes results. The tree endpoint loads all authorised modules
 * and query operation configs once, then groups them in memory by app and by module, so its work
 * grows with apps times modules times configs.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.dao.itemclass.QueryOprConfigDao;
import edu.bratato.platform.dao.modeler.IMetaClassDao;
import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.app.AppInfoService;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modeler.bo.AppTree;
import edu.bratato.platform.service.modeler.bo.ModuleTree;
import edu.bratato.platform.service.modeler.bo.OperationsCollectionBO;
import edu.bratato.platform.service.modeler.bo.QueryOprBO;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "模块类元信息")
@RestController
@RequestMapping("dwf/v1/meta/")
public class MetaModuleCommonController {

    @Autowired
    MetaModelService metaModelService;
    @Autowired
    OperationService operationService;
    @Autowired
    EnvironmentBuilder environmentBuilder;
    @Autowired
    AppInfoService appInfoService;
    @Autowired
    IMetaClassDao metaClassEnDao;
    @Autowired
    QueryOprConfigDao queryOprConfigDao;


    @ApiOperation(value = "获取某个应用上的模块。如果不指定应用id，则返回默认应用上的模块")
    @GetMapping(path = "modules")
    public ResponseMsg<List<MetaClassDO>> getAllModules(
            @ApiParam(value = "应用oid") @RequestParam(required = false) String appId,
            @ApiParam(value = "是否包含默认模块") @RequestParam(required = false,defaultValue = "false") Boolean withDefaultModule){
        // Only null is replaced here; when the parameter is absent, Spring's defaultValue already
        // supplies false.
        if(withDefaultModule == null)
            withDefaultModule = false;
        // Modules whose class name is in this set are dropped by exact, case-sensitive match. The
        // same list is repeated in getAllModuleAndOperations, so a change must be made in both
        // places.
        Set<String> notNeed = new HashSet<String>(Arrays.asList("Modeler","Org","Rules","Omf","Vaults","Module"));
        return new ResponseMsg<>(metaModelService.getModulesByAppId(environmentBuilder.buildEnvironment(),appId,withDefaultModule).stream()
                .filter(module -> (!notNeed.contains(module.getClassName()))).collect(Collectors.toList()));
    }


    @ApiOperation("获取某个应用上默认模块的所有操作")
    @GetMapping(path = "modules-default/operations")
    public ResponseMsg<OperationsCollectionBO> getAllOperationsByDefaultModule(
            @ApiParam(value = "应用oid") @RequestParam(required = false) String appId,
            @ApiParam(value = "若不存在默认模块，是否自动创建") @RequestParam(required = false,defaultValue = "false") Boolean generateDefaultModule){
        if(generateDefaultModule == null)
            generateDefaultModule = false;
        // A null result means the app has no default module. The branch below then either throws
        // PlatformException or, when generateDefaultModule is true, creates one through
        // AppInfoService and carries on with the new class.
        MetaClassDO defaultModuleClass = metaModelService.getDefaultModuleByAppId(environmentBuilder.buildEnvironment(),appId);
        if(defaultModuleClass == null) {
            if (!generateDefaultModule)
                throw new PlatformException("应用" + appId + "上不存在默认模块");
            else
                defaultModuleClass = appInfoService.createDftModule4App(appId);
        }
        return new ResponseMsg<>(operationService.getOperationsCollectionBOByModule(environmentBuilder.buildEnvironment(), defaultModuleClass));

    }

    @ApiOperation("获取某个模块类的所有操作")
    @GetMapping(path = "modules/{name}/operations")
    public ResponseMsg<OperationsCollectionBO> getAllOperationsByModule(
            @ApiParam(value = "模块英文名", required = true) @PathVariable String name){
        // The existence check runs first, so an unknown name fails with a PlatformException that
        // names the module before any operation lookup happens.
        if(metaModelService.getClassByName(name) == null)
            throw new PlatformException("模块" + name + "不存在");
        return new ResponseMsg<>(operationService.getOperationsCollectionBOByModule(environmentBuilder.buildEnvironment(), name));
    }

    @ApiOperation("树形结构获取所有应用、操作和模块")
    @GetMapping(path = "modules-operations")
    public ResponseMsg<List<AppTree>> getAllModuleAndOperations(
            @ApiParam(value = "是否包含默认模块") @RequestParam(required = false,defaultValue = "false") Boolean withDefaultModule){
        List<AppTree> appTrees = new ArrayList<>();
        // Apps, authorised modules and query configs are each loaded once here; the loop below
        // only filters these in-memory lists.
        List<AppInfoDO> apps = appInfoService.listAllAppInfo(false, true, environmentBuilder.buildEnvironment());
        Set<String> notNeed = new HashSet<String>(Arrays.asList("Modeler","Org","Rules","Omf","Vaults","Module"));
        List<MetaClassDO> allmodules = metaClassEnDao.getAuthModule(environmentBuilder.buildEnvironment());
        allmodules = allmodules.stream().filter(module -> (!notNeed.contains(module.getClassName()))).collect(Collectors.toList());
        List<QueryOprConfig> allQueryOprs = queryOprConfigDao.findAuthAll(environmentBuilder.buildEnvironment());
        for(AppInfoDO app:apps){
            AppTree apptree = new AppTree();
            // A module is matched to an app by exact app id, so a module with a null app id is
            // never attached to any app.
            List<MetaClassDO> modules = allmodules.stream().filter(module -> (module.getAppId()!=null && module.getAppId().equals(app.getId()))).collect(Collectors.toList());
            // The app named "default" also takes modules whose app id is the empty string, so
            // those modules appear only under it.
            if("default".equals(app.getAppName()))
                modules.addAll(allmodules.stream().filter(module -> (module.getAppId()!=null && module.getAppId().equals(""))).collect(Collectors.toList()));
            // Class name of the app's default module, built from the id minus its last six
            // characters. For the id "abcdefghij" this gives "APPabcddft". An id shorter than six
            // characters makes substring throw.
            String dftModuleClass = "APP" + app.getId().substring(0, app.getId().length() - 6) + "dft";
            // List.sort is stable, so sorting by class name and then by state orders modules by
            // state, with ties kept in class-name order. For example, (B,1),(A,2),(A,1) becomes
            // (A,1),(B,1),(A,2).
            modules.sort(Comparator.comparing(MetaClassDO::getClassName));
            modules.sort(Comparator.comparing(MetaClassDO::getState));
            List<ModuleTree> moduleTrees = new ArrayList<>();
            for(MetaClassDO module:modules) {
                if(!withDefaultModule && dftModuleClass.equals(module.getClassName()))
                    continue;
                ModuleTree tree = new ModuleTree();
                tree.setModule(module);
                List<QueryOprConfig> queryOprs = allQueryOprs.stream().filter(oprConfig -> oprConfig.getModuleName().equals(module.getClassName())).collect(Collectors.toList());
                // A raw list is used because it mixes two element types: QueryOprBO wrappers for
                // folder entries and plain QueryOprConfig for every other action.
                List queryOprBOList = new ArrayList<>();
                for(QueryOprConfig queryOprConfig:queryOprs){
                    // Only configs whose action is exactly "folder" get wrapped with children;
                    // getAction must not return null here.
                    if(queryOprConfig.getAction().equals("folder")) {
                        QueryOprBO queryOprBO = new QueryOprBO();
                        queryOprBO.setQueryOprConfig(queryOprConfig);
                        List<QueryOprConfig> childQueryOpr = new ArrayList<>();
                        // Configs whose module name equals the folder's display name become
                        // children only when no authorised item has that name. Configs keyed by
                        // the folder's authority value are added in every case, so one config can
                        // appear twice when both names match.
                        if (metaModelService.getAuthItemByName(queryOprConfig.getDisplayName()) == null)
                            childQueryOpr.addAll(allQueryOprs.stream().filter(oprConfig -> oprConfig.getModuleName().equals(queryOprConfig.getDisplayName())).collect(Collectors.toList()));
                        childQueryOpr.addAll(allQueryOprs.stream().filter(oprConfig -> oprConfig.getModuleName().equals(queryOprConfig.getAuthority())).collect(Collectors.toList()));
                        queryOprBO.setChildren(childQueryOpr);
                        queryOprBOList.add(queryOprBO);
                    }else{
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
        return new ResponseMsg<>(appTrees);
    }



}
