/*
 * Serves create, update and delete of quick-query operations under dwf/v1/meta via
 * OperationService. Each endpoint first asks EnvironmentBuilder to build an environment and passes
 * it as the service's first argument. Create is synchronized on this controller and returns only
 * the oid of the created operation. Update and delete return an empty ResponseMsg.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 系统操作与快速查询操作相关接口
 */
@Api(tags="系统操作与快速查询操作")
@RestController
@RequestMapping(value = "dwf/v1/meta")
public class OperationController {

    @Autowired
    OperationService operationService;
    /**
     * buildEnvironment is called anew in every endpoint below; this controller keeps no
     * environment between requests.
     */
    @Autowired
    EnvironmentBuilder environmentBuilder;

    /**
     * synchronized, so overlapping create requests on this controller run one after another.
     */
    @ApiOperation(value = "新增快速查询操作")
    @PostMapping(path = "queryoperations-create")
    public synchronized ResponseMsg<String> createQueryOperation(@ApiParam(value = "快速查询操作模型信息，示例：\n" +
            "```\n" +
            "{\n" +
            "\t\"action\": \"url\",\n" +
            "\t\"authority\": \"hahatestQuery\",\n" +
            "\t\"conType\": \"button\",\n" +
            "\t\"conditionExpre\": \"and id=1\",\n" +
            "\t\"displayName\": \"哈哈\",\n" +
            "\t\"icon\": \"arrow.jpg\",\n" +
            "\t\"moduleName\": \"Test123\",\n" +
            "\t\"targetClass\": \"ItemClass\",\n" +
            "\t\"order\": 1,\n" +
            "\t\"viewOid\": \"D605C1B3A2E429489AB61DBCE62AD3DD\"\n" +
            "}\n" +
            "```", required = true) @RequestBody QueryOprConfig queryOprConfig,
                                              @ApiParam(value = "自动生成操作英文名", defaultValue = "false") @RequestParam(required = false) Boolean autoGenerateName) {
        // autoGenerateName is optional and falls back to false. A request without the parameter
        // yields false, and ?autoGenerateName=true yields true.
        if(autoGenerateName == null)
            autoGenerateName = false;
        // A fixed false is passed as the last flag. The service returns an operation object, and
        // only its oid is sent back to the client.
        return new ResponseMsg<>(operationService.createQueryOperation(environmentBuilder.buildEnvironment(), queryOprConfig, autoGenerateName, false).getOid());
    }

    @ApiOperation(value = "删除快速查询操作")
    @PostMapping(path = "queryoperations-delete/{id}")
    public ResponseMsg deleteQueryOperation(@ApiParam(value = "快速查询操作id", required = true) @PathVariable String id) {
        // The path id goes straight to the service, and the response carries no data.
        operationService.deleteQueryOperation(environmentBuilder.buildEnvironment(), id);
        return new ResponseMsg();
    }

    @ApiOperation(value = "更新快速查询操作")
    @PostMapping(path = "queryoperations-update")
    public ResponseMsg updateQueryOperation(@ApiParam(value = "快速查询操作模型信息. 其中的oid指定了要更新哪个操作", required = true) @RequestBody QueryOprConfig queryOprConfig) {
        // The operation to change is chosen by the oid inside the body, not by anything in the
        // path.
        operationService.updateQueryOperation(environmentBuilder.buildEnvironment(), queryOprConfig);
        return new ResponseMsg();
    }

}
