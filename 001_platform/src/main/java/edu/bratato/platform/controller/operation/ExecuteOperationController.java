/*
 * Exposes one POST endpoint that runs an operation's script or stored procedure. The handler fills
 * in defaults for the three optional query parameters. It then passes the operation name, the raw
 * request-body map and those values to OperationService.executeOperation, and wraps whatever that
 * returns in a ResponseMsg.
 */
package edu.bratato.platform.controller.operation;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.valuetype.OprScriptType;
import edu.bratato.platform.service.modeler.OperationService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 执行操作Controller
 */
@Api(tags = "操作执行")
@RestController
@RequestMapping("dwf/v1/meta")
public class ExecuteOperationController {

    /**
     * Field-injected by Spring; the controller holds no other state.
     */
    @Autowired
    OperationService operationService;

    @ApiOperation("执行某个操作的脚本或存储过程")
    @PostMapping(path = "operations/{operationName}/execute")
    public ResponseMsg<?> executeOperation(@ApiParam(value = "操作英文名", required = true, defaultValue = "Upload")
                                               @PathVariable String operationName,
                                           @ApiParam(value = "额外参数，必传的key是className和objs", required = true)
                                               @RequestBody Map<String, Object> params,
                                           @ApiParam("是否是系统操作，默认为否")
                                               @RequestParam(required = false) Boolean isSystemOpr,
                                           @ApiParam("脚本类型")
                                               @RequestParam(required = false) OprScriptType scriptType,
                                           @ApiParam("自定义操作名")
                                               @RequestParam(required = false) String scriptName) {
        // An omitted isSystemOpr becomes false, so the service always receives a non-null flag.
        if (isSystemOpr==null) {
            isSystemOpr = false;
        }
        // An omitted scriptType falls back to OprScriptType.implement.
        if (scriptType==null) {
            scriptType = OprScriptType.implement;
        }
        // A blank name is treated like a missing one. For example, scriptName "   " trims to empty
        // and is replaced with "default", just as null is.
        if (scriptName==null || scriptName.trim().isEmpty()) {
            scriptName = "default";
        }
        // params is forwarded untouched, and the className and objs keys described in the API are
        // not checked here.
        return new ResponseMsg<>(operationService
                .executeOperation(operationName, params, isSystemOpr, scriptType, scriptName));
    }

}
