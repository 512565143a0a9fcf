/*
 * Provides one endpoint that replaces an application's whole menu tree in a single call: its
 * modules together with their first-level and second-level operations.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.service.modeler.ModuleService;
import edu.bratato.platform.service.modeler.bo.ModuleTree;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模块类元信息
 */
@Api(tags = "模块类元信息")
@RestController
@RequestMapping("dwf/v1/meta/")
public class MetaModuleController {

    /**
     * Receives the submitted tree list unchanged and carries out the whole update.
     */
    @Autowired
    ModuleService moduleService;

    @ApiOperation(value = "一次性更新某个应用的整个菜单树，模块-一级操作-二级操作")
    @PostMapping(path = "modules-tree/update" )
    public ResponseMsg updateModulesTree(@RequestBody List<ModuleTree> moduleTrees){
        // An empty success response is returned once the service call completes, so a failure can
        // surface only as an exception thrown by the service.
        moduleService.updateModulesOfApp(moduleTrees);
        return new ResponseMsg();
    }
}
