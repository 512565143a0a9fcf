/*
 * Serves data dictionary entries over POST endpoints under dwf/v1, covering whole dictionaries
 * identified by type and key-value rows within them identified by oid. Create and update handlers
 * first build an environment object through EnvironmentBuilder and pass it with the request body
 * to DataDictService, returning the DataDictDO the service gives back. Delete handlers take only
 * the type or oid path variable and return the service's Boolean. The JSON samples in the
 * @ApiParam texts document which fields each call expects.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.DataDictDO;
import edu.bratato.platform.service.modeler.DataDictService;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "数据字典")
@RestController
@RequestMapping("dwf/v1")
public class DataDictController {
    @Autowired
    DataDictService dataDictService;
    @Autowired
    EnvironmentBuilder environmentBuilder;

    @ApiOperation(value = "添加数据字典")
    @PostMapping(path = "dict-create")
    public ResponseMsg<DataDictDO> createDataDict(
            @ApiParam(value = "数据字典（type必填，desc选填），示例：\n" +
                "```\n" +
                "{\n" +
                "\t\"type\":\"sex\", \n" +
                "\t\"desc\":\"性别\"\n" +
                "}\n```", required = true)
            @RequestBody DataDictDO dataDictDO) {
        // The environment is built anew on each request rather than kept in a field, so every
        // create gets whatever buildEnvironment returns at that moment.
        return new ResponseMsg<DataDictDO>(dataDictService.createDataDict(environmentBuilder.buildEnvironment(), dataDictDO));
    }

    @ApiOperation(value = "根据类型修改数据字典")
    @PostMapping(path = "dict-update")
    public ResponseMsg<DataDictDO> updateDataDict(
            @ApiParam(value = "数据字典（type必填，desc选填），示例：\n" +
                "```\n" +
                "{\n" +
                "\t\"type\":\"sex\", \n" +
                "\t\"desc\":\"性别\"\n" +
                "}\n```", required = true)
            @RequestBody DataDictDO dataDictDO) {
        // Updates select the dictionary by the type field in the body, following the same sample
        // as creation.
        return new ResponseMsg<DataDictDO>(dataDictService.updateDataDict(environmentBuilder.buildEnvironment(), dataDictDO));
    }

    @ApiOperation(value = "根据类型删除数据字典")
    @PostMapping(path = "dict-delete/{type}")
    public ResponseMsg<Boolean> delDataDictByType(
            @ApiParam(value = "类型", required = true)
            @PathVariable String type) {
        // Unlike create and update, deletion by type passes no environment, only the path value.
        // For example, dict-delete/sex hands "sex" to the service, and its Boolean goes back
        // unchanged in the ResponseMsg.
        return new ResponseMsg<Boolean>(dataDictService.delDataDictByType(type));
    }

    @ApiOperation(value = "添加键值")
    @PostMapping(path = "key-value-create")
    public ResponseMsg<DataDictDO> createKeyValue(
            @ApiParam(value = "键值（type/key/label必填，desc/order选填），示例\n" +
                "```\n" +
                "{\n" +
                "\t\"type\":\"sex\", \n" +
                "\t\"desc\":\"性别\", \n" +
                "\t\"key\":\"0\", \n" +
                "\t\"label\":\"男\"\n" +
                "}\n```", required = true)
            @RequestBody DataDictDO dataDictDO) {
        // Per its documented sample, a key-value row repeats the dictionary's type and adds key
        // and label, e.g. type sex with key "0".
        return new ResponseMsg<DataDictDO>(dataDictService.createKeyValue(environmentBuilder.buildEnvironment(), dataDictDO));
    }

    @ApiOperation(value = "根据oid修改键值")
    @PostMapping(path = "key-value-update")
    public ResponseMsg<DataDictDO> updateKeyValue(
            @ApiParam(value = "键值，示例\n" +
                "```\n" +
                "{\n" +
                "\t\"oid\":\"主键uuid\", \n" +
                "\t\"desc\":\"性别\", \n" +
                "\t\"key\":\"0\", \n" +
                "\t\"label\":\"男\"\n" +
                "}\n```", required = true)
            @RequestBody DataDictDO dataDictDO) {
        // Updates locate the row by the oid in the body rather than by type, which is why this
        // sample carries oid instead of type.
        return new ResponseMsg<DataDictDO>(dataDictService.updateKeyValue(environmentBuilder.buildEnvironment(), dataDictDO));
    }

    @ApiOperation(value = "根据oid删除键值")
    @PostMapping(path = "key-value-delete/{oid}")
    public ResponseMsg<Boolean> delKeyValueByType(
            @ApiParam(value = "主键", required = true)
            @PathVariable String oid) {
        // Removes one key-value row by the oid path variable through delKeyValueByOid and returns
        // its Boolean.
        return new ResponseMsg<Boolean>(dataDictService.delKeyValueByOid(oid));
    }
}
