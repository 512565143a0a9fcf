/*
 * Manages the script bound to a class for a named event under dwf/v1/meta/classes/{className}.
 * Deletion first confirms the event name exists, then removes the script code and the class
 * binding, in that order. Add-or-update hands the class, event and script text to
 * ScriptCodeService in a single call. checkScriptActionExists is the guard deletion uses to turn
 * an unknown event name into a PlatformException.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.itemclass.script.Script2Class;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.ScriptCodeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 脚本
 */
@Api(tags = "脚本")
@RestController
@RequestMapping(value = "dwf/v1/meta")
public class ScriptCodeController {

    @Autowired
    ScriptCodeService scriptCodeService;

    @ApiOperation(value = "删除X类在X事件中绑定的脚本")
    @PostMapping(path = "classes/{className}/scripts-delete/{actionName}")
    public ResponseMsg deleteScript2ClassByCA(@ApiParam(value = "类英文名", required = true) @PathVariable String className,
                                              @ApiParam(value = "事件名称", required = true) @PathVariable String actionName) {
        // An unknown event name fails here with PlatformException, before any lookup or deletion
        // happens.
        checkScriptActionExists(actionName);
        Script2Class oldScript2Class = scriptCodeService.getScript2ClassByCA(className, actionName);
        // If no script is bound for this class and event, the delete counts as already done and an
        // empty success response is returned.
        if(oldScript2Class == null)
            return new ResponseMsg();
        // The script code is deleted by the binding's id first, while the binding is still there
        // to supply that id. The binding itself is removed afterwards, and the service's result is
        // wrapped into the response.
        scriptCodeService.deleteScriptCodeByName(oldScript2Class.getId());
        return new ResponseMsg(scriptCodeService.deleteScript2ClassByCA(className, actionName));
    }

    //todo 暂时没有加校验
    @ApiOperation(value = "在X类X事件中新增/更新脚本")
    @PostMapping(path = "classes/{className}/scripts-update/{actionName}")
    public ResponseMsg updateScript2Class(@ApiParam(value = "类英文名", required = true) @PathVariable String className,
                                          @ApiParam(value = "事件名称，取值应为BeforeCreate, AfterCreate, BeforeUpdate, AfterUpdate, BeforeDelete, AfterDelete中的一个", required = true)
                                              @PathVariable String actionName,
                                          @ApiParam(value = "脚本代码字符串", required = true) @RequestParam String scriptExpr) {
        // Whether this adds or replaces is decided by the service. Unlike deletion, actionName is
        // passed on here without the checkScriptActionExists lookup.
        scriptCodeService.addOrUpdateScript2Class(className, actionName, scriptExpr);
        return new ResponseMsg();
    }

    /**
     * Looks the event up by name; a null result means no such event exists.
     */
    private void checkScriptActionExists(String name) {
        if(scriptCodeService.getScriptActionByName(name) == null)
            throw new PlatformException("事件" + name + "不存在");
    }
}
