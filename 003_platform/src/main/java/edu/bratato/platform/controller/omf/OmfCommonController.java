/*
 * Exposes REST endpoints under dwf/v1/omf/ for batch writes and lookups on the objects of a named
 * class. Each handler unwraps its JSON body and hands it directly to one of the injected services,
 * then wraps whatever comes back in ResponseMsg. The services are called with no environment,
 * except the conditional delete, which first asks EnvironmentBuilder to build one. The controller
 * keeps no state of its own besides these injected beans, so its handlers do not depend on each
 * other or on call order. Errors from the services pass through unchanged, except in the
 * conditional delete, which rewraps them as PlatformException.
 */
package edu.bratato.platform.controller.omf;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.omf.ItemClassAccessService;
import edu.bratato.platform.service.omf.ObjectAccessService;
import edu.bratato.platform.service.omf.RelationAccessService;
import edu.bratato.platform.service.omf.bo.CudEvent;
import edu.bratato.platform.service.omf.bo.NextCreateEvent;
import edu.bratato.platform.service.omf.req.DupCheckReq;
import edu.bratato.platform.service.omf.req.QueryCountReq;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags="实体类/关联类对象的通用接口")
@RestController
@RequestMapping("dwf/v1/omf/")
public class OmfCommonController {

	/**
	 * Serves all three batch endpoints: cud-batch, the non-transactional variant and next-create.
	 */
	@Autowired
	ItemClassAccessService itemClassAccessService;

	/**
	 * Used only by the conditional delete, which needs an environment as the first argument to
	 * deleteByCondition.
	 */
	@Autowired
	EnvironmentBuilder environmentBuilder;
	
	@Autowired
	ObjectAccessService objectAccessService;
	
	/**
	 * Performs the conditional delete, even though that path is written in terms of entities.
	 */
	@Autowired
	RelationAccessService relationAccessService;
	
	/**
	 * The Swagger example shows the four action kinds a CudEvent can carry. create and update send
	 * full objects in objs, and the update objects include their oid. delete sends only an oids
	 * list. createOrUpdate mixes an object with an existing oid and an object whose oid is a new
	 * label such as new_obj_3.
	 */
	@ApiOperation("批量处理CUD事务")
	@PostMapping(path = "cud-batch")
	public ResponseMsg cudBatch(@ApiParam("CudEvent结构，请求示例：\n" +
			"```\n" +
			"[\n" +
			"  {\n" +
			"        \"action\":\"create\",\n" +
			"        \"className\":\"TyPartDelivery\",\n" +
			"        \"objs\":[    \n" +
			"                    {\n" +
			"                    \"partName\": \"45053E42809C6C498F430769EE87DF1B\",\n" +
			"                    \"tyWorkOid\": \"\",\n" +
			"                    \"partID\": \"45053E42809C6C498F430769EE87DF1B\",\n" +
			"                    \"partOid\": \"45053E42809C6C498F430769EE87DF1B\",\n" +
			"                    \"deportStatus\": \"备货中24444\",\n" +
			"                    \"partNumber\": 0\n" +
			"                    },\n" +
			"                    {\n" +
			"                    \"deportStatus\": \"备货中24444\",\n" +
			"                    \"partNumber\": 1\n" +
			"                    }\n" +
			"              ]\n" +
			"  },\n" +
			"  {\n" +
			"        \"action\":\"update\",\n" +
			"        \"className\":\"TyWorkOrder\",\n" +
			"        \"objs\":[    \n" +
			"                        {\n" +
			"                          \"workOrderFrom\": \"待办事项23333\",\n" +
			"                          \"workOrderID\": \"TY-GD-2018-001\",\n" +
			"                          \"workOrderStatus\": \"预处理\",\n" +
			"                          \"oid\": \"03A4A1ACFBFC394FA99C0C88CF688F6B\",\n" +
			"                          \"deviceType\": \"挖掘机\",\n" +
			"                          \"deviceID\": \"TY-WJJ-2018-001\",\n" +
			"                          \"workOrderLevel\": \"普通\",\n" +
			"                          \"deviceModel\": \"TY-WJJ-2018\",\n" +
			"                          \"workPatterns\": \"保内保养,保外保养,包内维修,保外维修,保内维修,交机服务,零件推荐\"\n" +
			"                        },\n" +
			"                        {\n" +
			"                          \"workOrderFrom\": \"待办事项24444444\",\n" +
			"                          \"oid\": \"6B59AA1D3A0BA34C80273B3FDF2880A2\",\n" +
			"                          \"workOrderID\": \"TY-GD-2018-002\",\n" +
			"                          \"workOrderStatus\": \"预处理\",\n" +
			"                          \"deviceType\": \"挖掘机\",\n" +
			"                          \"deviceID\": \"TY-WJJ-2018-002\",\n" +
			"                          \"workOrderLevel\": \"普通\",\n" +
			"                          \"deviceModel\": \"D375A-5\",\n" +
			"                          \"workPatterns\": \"保内保养,保外保养\"\n" +
			"                        }\n" +
			"              ]\n" +
			"  },\n" +
			"  {\n" +
			"        \"action\" :\"delete\",\n" +
			"        \"className\":\"TyPartDelivery\",\n" +
			"        \"oids\":[\"7F8802A65B643E4FA1058E16197A23A3\", \"B075591C7FE45E43BFA0978CC409DCAA\"]\n" +
			"  },\n" +
			"  {\n" +
			"        \"action\":\"createOrUpdate\",\n" +
			"        \"className\":\"yzqplain\",\n" +
			"        \"objs\":[    \n" +
			"                        {\n" +
			"                          \"owner\": \"change old obj2\",\n" +
			"                          \"creator\": \"9C92E891E9AE534DB685737DE467A9D0\",\n" +
			"                          \"timeT\": 1558674982454,\n" +
			"                          \"createTime\": 1558674982000,\n" +
			"                          \"lastModifyTime\": 1558674982000,\n" +
			"                          \"lastModifier\": \"9C92E891E9AE534DB685737DE467A9D0\",\n" +
			"                          \"oid\": \"068406DC2026A545AD27D8B76F754E4E\",\n" +
			"                          \"id\": \"YZ20190524131622256\",\n" +
			"                          \"currentProcess\": \"\"\n" +
			"                        },\n" +
			"                        {\n" +
			"                          \"owner\": \"create new obj 3\",\n" +
			"                          \"creator\": \"9C92E891E9AE534DB685737DE467A9D0\",\n" +
			"                          \"timeT\": 1558674982454,\n" +
			"                          \"createTime\": 1558674982000,\n" +
			"                          \"lastModifyTime\": 1558674982000,\n" +
			"                          \"lastModifier\": \"9C92E891E9AE534DB685737DE467A9D0\",\n" +
			"                          \"oid\": \"new_obj_3\",\n" +
			"                          \"id\": \"YZ20190524131622256\",\n" +
			"                          \"currentProcess\": \"\"\n" +
			"                        }\n" +
			"\n" +
			"              ]\n" +
			"  }\n" +
			"\n" +
			"\n" +
			"]\n" +
			"```") @RequestBody List<CudEvent> events) {
		// The whole event list goes to cudBatch in a single call, so the grouping and order of
		// events in the request body are what the service receives.
		return new ResponseMsg(itemClassAccessService.cudBatch(events));
	}


	/**
	 * Takes the same CudEvent list as cud-batch but is labelled non-transactional, and it calls a
	 * different service method.
	 */
	@ApiOperation("批量处理CUD操作（非事务）")
	@PostMapping(path = "cud-batch-non-transactional")
	public ResponseMsg cudBatchNonTransactional(@ApiParam("CudEvent结构，请求示例参见cud-batch接口") @RequestBody List<CudEvent> events) {
		// Calls cudBatchReturnAllByObj rather than cudBatch, so the body of the response is
		// whatever that method returns. It may differ from the result of cud-batch.
		return new ResponseMsg(itemClassAccessService.cudBatchReturnAllByObj(events));
	}

	/**
	 * According to its description, this endpoint requires the _nextCreate and _tobe: keywords. In
	 * the example, values prefixed with _tobe: name objects from the same request. _nextCreate
	 * nests further class/objs groups beneath an object. AllTest01 is declared at the top level
	 * and then used as relation_leftOid one level down, and AllTest02 is used as the uuid of an
	 * AllTestExt two levels down.
	 */
	@ApiOperation("批量处理级联CU操作")
	@PostMapping(path = "next-create")
	public ResponseMsg<List<NextCreateEvent>> nextCreate(@ApiParam("NextCreate结构，需要_nextCreate和_tobe:关键字，请求示例：\n" +
			"```\n" +
			"[\n" +
			"  {\n" +
			"    \"className\": \"AllTest\",\n" +
			"    \"objs\": [\n" +
			"      {\n" +
			"        \"tstring\": \"测试0层AllTest\",\n" +
			"        \"oid\": \"_tobe:AllTest01\",\n" +
			"        \"_nextCreate\":[\n" +
			"          {\n" +
			"            \"className\": \"AllTestRel\",\n" +
			"            \"objs\": [\n" +
			"              {\n" +
			"                \"left_tstring\": \"edited测试0层AllTest\",\n" +
			"                \"relation_oid\": \"DC4E85562396394D8945C5BBFC365D63\",\n" +
			"                \"relation_relstring\": \"测试1层Rel1\",\n" +
			"                \"relation_leftOid\": \"_tobe:AllTest01\",\n" +
			"                \"relation_rightOid\": \"_tobe:AllTest02\",\n" +
			"                \"right_oid\": \"_tobe:AllTest02\",\n" +
			"                \"right_tstring\": \"测试1层AllTest\",\n" +
			"                \"_nextCreate\": [\n" +
			"                  {\n" +
			"                    \"className\": \"AllTestExt\",\n" +
			"                    \"objs\": [\n" +
			"                      {\n" +
			"                        \"text\": \"测试2层Ext\",\n" +
			"                        \"uuid\": \"_tobe:AllTest02\",\n" +
			"                        \"oid\": \"_tobe:AllTestExt01\"\n" +
			"                      }\n" +
			"                    ]\n" +
			"                  }\n" +
			"                ]\n" +
			"              },\n" +
			"              {\n" +
			"                \"relation_oid\": \"_tobe:AllTestRel02\",\n" +
			"                \"relation_relstring\": \"测试1层Rel2\",\n" +
			"                \"relation_leftOid\": \"_tobe:AllTest01\",\n" +
			"                \"relation_rightOid\": \"_tobe:AllTest03\",\n" +
			"                \"right_oid\": \"_tobe:AllTest03\",\n" +
			"                \"right_tstring\": \"_tobe:AllTestExt01\",\n" +
			"                \"_nextCreate\": [\n" +
			"                  {\n" +
			"                    \"className\": \"AllTest\",\n" +
			"                    \"objs\": [\n" +
			"                      {\n" +
			"                        \"tstring\": \"_tobe:AllTestRel02\"\n" +
			"                      }\n" +
			"                    ]\n" +
			"                  }\n" +
			"                ]\n" +
			"              }\n" +
			"            ]\n" +
			"          }\n" +
			"        ]\n" +
			"      }\n" +
			"    ]\n" +
			"  }\n" +
			"]\n" +
			"\n" +
			"```") @RequestBody List<NextCreateEvent> events) {
		// The nested event tree is passed to the service unchanged, and its result is returned as
		// a List<NextCreateEvent>.
		return new ResponseMsg(itemClassAccessService.nextCreate(events));
	}
	
	/**
	 * Checks one candidate object of the class named in the path against the attribute names
	 * listed in the body. The label says the response holds the names of the attributes that are
	 * duplicated.
	 */
	@ApiOperation("对指定类的对象判重，返回重复的属性名")
	@PostMapping(path = "entities/{className}/objects/duplicateValueCheck")
	public ResponseMsg<?> duplicateValueCheck(@ApiParam(value="类英文名",required=true) @PathVariable String className,
			@ApiParam(value="判重属性名和对象，请求示例：\n" +
			"```\n" +
			"{\n" +
			"  \"attrNames\": [\n" +
			"    \"ttimestamp\",\"tstring\"\n" +
			"  ],\n" +
			"  \"obj\": {\n" +
			"      \"tclob\": \"测试default\",\n" +
			"      \"creator\": \"9C92E891E9AE534DB685737DE467A9D0\",\n" +
			"      \"tlong\": 123321,\n" +
			"      \"lastModifier\": \"9C92E891E9AE534DB685737DE467A9D0\",\n" +
			"      \"tstring\": \"E266A117B1173A45B5207A8268056D04\",\n" +
			"      \"tdouble\": 4.01284,\n" +
			"      \"ttimestamp\": 1590657996644,\n" +
			"      \"tdate\": 1590658018529,\n" +
			"      \"createTime\": 1590658018529,\n" +
			"      \"lastModifyTime\": 1590658018529,\n" +
			"      \"tboolean\": false,\n" +
			"      \"tinteger\": 1234567890,\n" +
			"      \"id\": \"AT20200528172658756\"\n" +
			"    }\n" +
			"}\n" +
			"```",required=true) @RequestBody DupCheckReq dupCheckReq) {
		// The request wrapper is split so that obj and attrNames reach the service as separate
		// arguments. The class name comes only from the path.
		return new ResponseMsg<>(objectAccessService.duplicateValueCheck(className, dupCheckReq.getObj(),
				dupCheckReq.getAttrNames()));
	}
	
	/**
	 * Deletes every object of the class that matches the given condition. The condition is taken
	 * from the condition field inside QueryCountReq, so an empty body and a body with a null
	 * condition are both rejected before any delete runs.
	 */
	@ApiOperation("根据条件批量删除某个类的对象")
	@PostMapping(path = "entities/{className}/objects-delete-by-condition")
	public ResponseMsg deleteEntityObjectsByCondition(@ApiParam(value="类英文名",required=true) @PathVariable String className,
			@ApiParam(value = "条件", required = true) @RequestBody QueryCountReq condition) {
		// 判空
		if (condition != null && condition.getCondition() != null) {
			// 执行删除
			try {
				
				// 调用RelationAccessService.deleteByCondition接口，这里不能传空条件
				relationAccessService.deleteByCondition(environmentBuilder.buildEnvironment(), className, condition.getCondition());
			} catch (Exception e) {
				// Every exception from the delete, including a PlatformException, is replaced by a
				// new one. Its message is the class name followed by a newline and the original
				// message, for example for class AllTest the message starts with 类AllTest的对象删除失败.
				throw new PlatformException("类" + className + "的对象删除失败：\n" + e.getMessage());
			}
		} else {
			// This branch is outside the try block, so the missing-condition error is thrown as it
			// stands and is not rewrapped with the class name.
			throw new PlatformException("未传入删除条件");
		}
		// A successful delete returns an empty ResponseMsg and no count of deleted objects.
		return new ResponseMsg();
	}

}
