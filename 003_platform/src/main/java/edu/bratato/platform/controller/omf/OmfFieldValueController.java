/*
 * Serves reads and writes of single attribute values on OMF objects. Two POST endpoints first
 * check that the named class exists and contains the attribute. They then ask ObjectAccessService
 * for that attribute's distinct values under a posted condition: one returns the rows and the
 * other returns how many came back. Three more endpoints address one object's attribute by class
 * name, oid and attribute name. They hand it straight to FieldValueService to read a character
 * value, replace a byte value from an upload, or clear it.
 */
package edu.bratato.platform.controller.omf;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.omf.FieldValueService;
import edu.bratato.platform.service.omf.ObjectAccessService;
import edu.bratato.platform.service.omf.req.QueryCountReq;
import edu.bratato.platform.service.omf.req.QueryObjReq;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = "获取对象的单个属性值")
@RestController
@RequestMapping("dwf/v1/omf/")
public class OmfFieldValueController {

    @Autowired
    ObjectAccessService objectAccessService;
    /**
     * metaModelService is used only by the class and attribute checks, and objectAccessService
     * only by the distinct-value queries.
     */
    @Autowired
    MetaModelService metaModelService;
    @Autowired
    EnvironmentBuilder environmentBuilder;

    @Autowired
    FieldValueService fieldValueService;

    @ApiOperation(value = "获取某一列的离散值域（distinct)")
    @PostMapping(path = "classes/{className}/attributes/{attributeName}/distinct-values")
    public ResponseMsg<List<?>> getDistinctValues(
            @ApiParam(value = "类英文名", required = true) @PathVariable String className,
            @ApiParam(value = "属性英文名", required = true) @PathVariable String attributeName,
            @ApiParam(value = "查询条件", required = true) @RequestBody QueryObjReq queryObjReq) {
        // Only the null test uses this object. Because the lookup runs before the attribute check,
        // an unknown class gets the class-missing message rather than the attribute-missing one.
        MetaClassDO metaClassDO = metaModelService.getClassDOByName(className); // varify class and attribute;
        if(metaClassDO == null){
            throw new PlatformException("类"+className+"不存在");
        }
         // The attribute must belong to the class. Either failure throws PlatformException before
         // any data query runs.
         if (!metaModelService.attrInClass(attributeName, className)) {
            throw new PlatformException("类"+className+"不包含属性"+attributeName);
        }

        // A new environment is built for every call and passed with the body's condition, page
        // size and start index, so paging is whatever the client sent. Each distinct value comes
        // back as one map.
        List<Map<String,Object>> vals = objectAccessService.getDistinctValueByCondition(environmentBuilder.buildEnvironment(), className, attributeName,
                queryObjReq.getCondition(), queryObjReq.getPageSize(), queryObjReq.getStartIndex());
        return new ResponseMsg(vals);
    }

    @ApiOperation(value = "获取某一列的离散值域中的元素个数")
    @PostMapping(path = "classes/{className}/attributes/{attributeName}/distinct-values/count")
    public ResponseMsg<Integer> getDistinctValuesCount(
            @ApiParam(value = "类英文名", required = true) @PathVariable String className,
            @ApiParam(value = "属性英文名", required = true) @PathVariable String attributeName,
            @ApiParam(value = "查询条件", required = true) @RequestBody QueryCountReq queryObjReq) {
        MetaClassDO metaClassDO = metaModelService.getClassDOByName(className); // varify class and attribute;
        if(metaClassDO == null){
            throw new PlatformException("类"+className+"不存在");
        }
        if (!metaModelService.attrInClass(attributeName, className)) {
            throw new PlatformException("类"+className+"不包含属性"+attributeName);
        }

        // This is the same query as the list endpoint, but page size and start index are null. The
        // count is the size of the returned list, not a separate count query: if the query yields
        // 3 maps, the response carries 3.
        List<Map<String,Object>> vals = objectAccessService.getDistinctValueByCondition(environmentBuilder.buildEnvironment(), className, attributeName,
                queryObjReq.getCondition(), null, null);
        return new ResponseMsg(Integer.valueOf(vals.size()));
    }

    /**
     * This GET returns the service's createSingleCharacterValue result for one object's attribute,
     * wrapped unchanged.
     */
    @ApiOperation(value = "获取某个字符流值")
    @GetMapping(path = "classes/{className}/objects/{oid}/attributes/{attributeName}")
    public ResponseMsg<?> createSingleCharacterValue(
            @ApiParam(value = "类英文名", required = true, defaultValue = "SourceFile") @PathVariable String className,
            @ApiParam(value = "对象oid", required = true) @PathVariable String oid,
            @ApiParam(value = "属性名", required = true) @PathVariable String attributeName
    ){

        return new ResponseMsg(fieldValueService.createSingleCharacterValue(className,oid,attributeName
        ));
    }

    /**
     * The upload arrives as the multipart part named file and goes to the service with the
     * object's class, oid and attribute. The response has no payload.
     */
    @ApiOperation(value = "修改某个字节流值")
    @PostMapping(path = "classes/{className}/objects/{oid}/attributes/{attributeName}/bytes-update")
    public ResponseMsg<?> updateSingleBytesValue(
        @ApiParam(value = "类英文名", required = true, defaultValue = "SourceFile") @PathVariable String className,
        @ApiParam(value = "对象oid", required = true) @PathVariable String oid,
        @ApiParam(value = "属性名", required = true) @PathVariable String attributeName,
        @ApiParam(value = "待上传的字节流", required = true) @RequestPart MultipartFile file
    ){
        fieldValueService.updateSingleBytesValue(className,oid,attributeName,file);
        return new ResponseMsg();
    }

    /**
     * Clears one attribute of one object through FieldValueService. Unlike the distinct-value
     * endpoints, none of these three object endpoints checks the class or attribute here first.
     */
    @ApiOperation(value = "删除某个字段的值")
    @PostMapping(path = "classes/{className}/objects/{oid}/attributes/{attributeName}/delete")
    public ResponseMsg<?> deleteSingleValue(
        @ApiParam(value = "类英文名", required = true, defaultValue = "SourceFile") @PathVariable String className,
        @ApiParam(value = "对象oid", required = true) @PathVariable String oid,
        @ApiParam(value = "属性名", required = true) @PathVariable String attributeName
    ){
        fieldValueService.deleteSingleValue(className,oid,attributeName);
        return new ResponseMsg();
    }
}
