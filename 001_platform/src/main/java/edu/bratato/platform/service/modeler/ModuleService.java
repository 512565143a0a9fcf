/*
 * Saves a reordered app menu. Each ModuleTree holds a module class and its first-level operations,
 * and folders carry second-level operations. List position becomes the stored sequence (module
 * state, operation order). Each save is gated by a RuleDao permission check: EditModules on
 * APP_<appName> for modules, and EditOperations on the operation's module name for operations.
 */
package edu.bratato.platform.service.modeler;

import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.service.app.AppInfoService;
import edu.bratato.platform.service.modeler.bo.ModuleTree;
import edu.bratato.platform.service.modeler.bo.QueryOprBO;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ModuleService {

    @Autowired
    MetaModelService metaModelService;

    @Autowired
    OperationService operationService;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    @Autowired
    RuleDao ruleDao;

    @Autowired
    AppInfoService appInfoService;

    /**
     * 更新应用下的所有模块以及模块下的功能
     *
     * @param moduleTrees
     */
    @Transactional
    public void updateModulesOfApp(List<ModuleTree> moduleTrees) {
        // Null or empty input does nothing rather than failing.
        if (moduleTrees == null || moduleTrees.isEmpty()) {
            return;
        }
        Environment environment = environmentBuilder.buildEnvironment();
        for (int i = 0; i < moduleTrees.size(); i++){
            //更新模块类
            MetaClassDO module = moduleTrees.get(i).getModule();
            // The index i is written into state, so the first tree in the list gets state 0.
            module.setState(i);

            AppInfoDO app = appInfoService.getById(module.getAppId());
            // Permission is checked per module against the app its appId points to. A refused
            // module is skipped, but its operations are still processed.
            if (ruleDao.canDoClassAuthItem(environmentBuilder.buildEnvironment(), "APP_" + app.getAppName(), "EditModules")){
                metaModelService.updateClass(module);
            }

            //更新模块内的一级功能
            List<QueryOprBO> firstLevelOprs = moduleTrees.get(i).getChildren();
            for (int j = 0; j < firstLevelOprs.size(); j++) {
                QueryOprConfig firstLevelOpr = firstLevelOprs.get(j).getQueryOprConfig();
                // The order is set before the permission check, so the object carries it whether
                // or not the save happens.
                firstLevelOpr.setOrder(j);

                //判断是否有权限更新
                if (ruleDao.canDoClassAuthItem(environment, firstLevelOpr.getModuleName(), "EditOperations")){
                    operationService.updateQueryOperation(environment, firstLevelOpr);
                    
                    //判断功能是否是文件夹
                    if ("folder".equals(firstLevelOpr.getAction())) {
                        List<QueryOprConfig> secondLevelOprs = firstLevelOprs.get(j).getChildren();
                        for (int k = 0; k < secondLevelOprs.size(); k ++) {
                            QueryOprConfig secondLevelOpr = secondLevelOprs.get(k);
                            secondLevelOpr.setOrder(k);
                            if (ruleDao.canDoClassAuthItem(environment, secondLevelOpr.getModuleName(), "EditOperations")) {
                                operationService.updateQueryOperation(environmentBuilder.buildEnvironment(), secondLevelOpr); 
                            }
                        }
                    }
                }
            }
        }
    }
}
