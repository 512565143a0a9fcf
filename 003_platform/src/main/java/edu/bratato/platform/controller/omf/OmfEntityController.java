/*
 * Exposes REST endpoints under dwf/v1/omf/ to create, update, delete and query entity objects by
 * class name, plus self-relation trees and saved datasets. Writes go to ItemClassAccessService.
 * Reads go to ObjectAccessService and can be extended with time series from IotdbAccessService,
 * referenced objects, or a total count wrapped in PagedRsp. Most handlers build a fresh
 * Environment from EnvironmentBuilder on each call. Read failures from the services are rethrown
 * as PlatformException carrying the class or dataset name. Paging parameters become a map with
 * "startIndex" and "rowsNumber" keys via ObjectAccessService.getSampleReq.
 */
package edu.bratato.platform.controller.omf;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.controller.modeler.rsp.PagedRsp;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.bo.SeriesInfo;
import edu.bratato.platform.service.omf.EntitySelfRelationQueryer;
import edu.bratato.platform.service.omf.IotdbAccessService;
import edu.bratato.platform.service.omf.ItemClassAccessService;
import edu.bratato.platform.service.omf.ObjectAccessService;
import edu.bratato.platform.service.omf.bo.SelfRelTreeNode;
import edu.bratato.platform.service.omf.bo.SelfRelTreeReq;
import edu.bratato.platform.service.omf.req.QueryCountReq;
import edu.bratato.platform.service.omf.req.QueryObjReq;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler path below is relative to dwf/v1/omf/, and the Swagger tag groups them in the API
 * docs.
 */
@Api(tags = "实体对象")
@RestController
@RequestMapping("dwf/v1/omf/")
public class OmfEntityController {

	/**
	 * Injected services shared by all handlers; the controller keeps no per-request state in
	 * fields, so handlers only read these references.
	 */
	@Autowired
	ItemClassAccessService itemClassAccessService;
	@Autowired
	EnvironmentBuilder environmentBuilder;
	@Autowired
	ObjectAccessService objectAccessService;
	@Autowired
	IotdbAccessService iotdbAccessService;
	@Autowired
	EntitySelfRelationQueryer entitySelfRelationQueryer;
	/**
	 * Passes the raw attribute maps for one class straight to the service and returns its result
	 * unchanged. Unlike the other write endpoints, no Environment is built or passed here.
	 */
	@ApiOperation(value = "批量新增某个实体类的对象")
	@PostMapping("entities/{className}/objects-create")
	public ResponseMsg<?> createEntityObjects(@ApiParam(value = "类英文名", required = true, defaultValue = "SourceFile") @PathVariable String className,
											  @ApiParam(value = "实体对象的Json形式字符串，请求示例：\n" +
							"```\n" +
							"[\n" +
							"    {\n" +
							"        \"stringattr\": \"stringAttr\",\n" +
							"        \"integerattr\": 123,\n" +
							"        \"boolattr\": true,\n" +
							"        \"longattr\": 1234455678990089,\n" +
							"        \"uuidattr\": \"fdsafddsa\",\n" +
							"        \"doubleattr\": 123.3242,\n" +
							"        \"clobattr\": \"1\"\n" +
							"    }\n" +
							"]\n" +
							"```", required = true) @RequestBody List<Map<String, Object>> objs) {
		return new ResponseMsg<>(itemClassAccessService.addEntityObjects(className, objs));
	}
	/**
	 * The body maps each class name to a list of attribute maps and returns a map of the same
	 * shape from the service.
	 */
	@ApiOperation(value = "批量新增多个实体类的多个对象")
	@PostMapping("multi-entities/objects-create")
	public ResponseMsg<Map<String, List<Map<String, Object>>>> createMultiEntityObjects(@ApiParam(value = "实体对象的Json形式字符串，请求示例：\n" +
			"```\n" +
			"{\n" +
			"    \"sell\":[\n" +
			"        {\n" +
			"            \"sales\": \"销售甲\",\n" +
			"            \"money\": \"120\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"sales\": \"销售乙\",\n" +
			"            \"money\": \"300\"\n" +
			"            },\n" +
			"    ],\n" +
			"    \"sampletest\":[\n" +
			"        {\n" +
			"            \"imageUrl\": \"https://www.baidu.com\"\n" +
			"        }\n" +
			"    ]\n" +
			"}\n" +
			"```", required = true)
														@RequestBody LinkedHashMap<String, List<Map<String, Object>>> input){
		// Binding the body to LinkedHashMap keeps the class keys in the order they appear in the
		// JSON when the service receives them.
		return new ResponseMsg<>(itemClassAccessService.addMultiEntitiesObjects(input, environmentBuilder.buildEnvironment()));
	}

	/**
	 * Keys are class names and values are oid lists for that class. Service failures are not
	 * caught here, so they propagate unwrapped, and success returns an empty ResponseMsg.
	 */
	@ApiOperation(value = "批量删除多个实体类的多个对象")
	@PostMapping("multi-entities/objects-delete")
	public ResponseMsg deleteMultiEntityObjects(@ApiParam(value = "请求示例：\n" +
			"```\n" +
			"{\n" +
			"    \"sell\":[\"53B68E57C5D8D94F937A1F0354CAB473\",\"D1F0C69C4CB01E49B989750EA791DE23\"],\n" +
			"    \"sampletest\":[\"2AEB81D1FDAA3048A2B1A7CA980CA621\"]\n" +
			"}\n" +
			"```"
			) @RequestBody LinkedHashMap<String, List<String>> input){
		itemClassAccessService.deleteMultiEntitiesObjs(input, environmentBuilder.buildEnvironment());
		return new ResponseMsg();
	}

	/**
	 * Deletes the listed oids of one class; like the multi-class delete, it returns an empty
	 * ResponseMsg and does not wrap exceptions.
	 */
	@ApiOperation(value = "批量删除某个实体类的对象")
	@PostMapping("entities/{className}/objects-delete")
	public ResponseMsg deleteEntityObjects(@ApiParam(value = "类英文名", required = true) @PathVariable String className,
										   @ApiParam(value = "要删除的对象的oid/主键列表", required = true) @RequestBody List<String> oids){
		itemClassAccessService.deleteByOids(className,oids, environmentBuilder.buildEnvironment());
		return new ResponseMsg();
	}
	/**
	 * Same input shape as the multi-class create, but each object must carry its "oid" so the
	 * service can find the row to update.
	 */
	@ApiOperation(value = "批量更新多个实体类的多个对象")
	@PostMapping("multi-entities/objects-update")
	public ResponseMsg<Map<String, List<Map<String, Object>>>> updateMultiEntityObjects(@ApiParam(value = "实体对象的Json形式字符串，请求示例：\n" +
			"```\n" +
			"{\n" +
			"    \"sell\":[\n" +
			"        {\n" +
			"            \"oid\":\"53B68E57C5D8D94F937A1F0354CAB473\",\n" +
			"            \"sales\": \"销售甲\",\n" +
			"            \"money\": \"120￥\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"oid\":\"D1F0C69C4CB01E49B989750EA791DE23\",\n" +
			"            \"sales\": \"销售乙\",\n" +
			"            \"money\": \"300￥\"\n" +
			"        },\n" +
			"    ],\n" +
			"    \"sampletest\":[\n" +
			"        {\n" +
			"            \"oid\":\"2AEB81D1FDAA3048A2B1A7CA980CA621\",\n" +
			"            \"imageUrl\": \"https://www.baidu.com\"\n" +
			"        }\n" +
			"    ]\n" +
			"}\n" +
			"", required = true)
														@RequestBody LinkedHashMap<String, List<Map<String, Object>>> input){
		return new ResponseMsg<>(itemClassAccessService.updateMultiEntitiesObjects(input, environmentBuilder.buildEnvironment()));

	}

	/**
	 * Each map in the list names its target object by "oid"; the service's result is returned as
	 * the response data.
	 */
	@ApiOperation("批量更新实体类对象, oid指定了要更新对象的oid/主键")
	@PostMapping("entities/{className}/objects-update")
	public ResponseMsg<?> updateEntityObject(@ApiParam(value = "类英文名", required = true) @PathVariable String className,
											 @ApiParam(value = "实体对象的Json形式字符串，请求示例：\n" +
							"```\n" +
							"[\n" +
							"    {\n" +
							"        \"oid\": \"7245BA2A54DDE34FABB9F5F809C8AEBD\",\n" +
							"        \"stringattr\": \"stringAttr\",\n" +
							"        \"integerattr\": 123,\n" +
							"        \"boolattr\": true,\n" +
							"        \"longattr\": 1234455678990089,\n" +
							"        \"uuidattr\": \"fdsafddsa\",\n" +
							"        \"doubleattr\": 123.3242,\n" +
							"        \"clobattr\": \"1\"\n" +
							"    }\n" +
							"]\n" +
							"```", required = true) @RequestBody List<Map<String, Object>> objs) {
		return new ResponseMsg<>(itemClassAccessService.updateEntityObjs(className,objs, environmentBuilder.buildEnvironment()));
	}

	/**
	 * This is a POST rather than a GET so that an optional SeriesInfo list can be sent in the
	 * body.
	 */
	@ApiOperation("获得某个实体类的某个对象")
	@PostMapping("entities/{className}/objects/{oid}")
	public ResponseMsg<?> getEntityObject(@ApiParam(value = "类英文名", required = true) @PathVariable String className,
										  @ApiParam(value = "oid/主键", required = true) @PathVariable String oid,
										  @ApiParam("查询条件") @RequestBody(required = false) List<SeriesInfo> seriesInfos) {
		Map<String, Object> obj;
		try {
			// Any failure while loading the object, checked or not, becomes a PlatformException
			// whose message names the class.
			obj = objectAccessService.getByOid(environmentBuilder.buildEnvironment(), className, oid);
		} catch (Exception e) {
			throw new PlatformException("类" + className + "查询失败：" + e.getMessage());
		}
		// The series lookup runs only for a non-empty list. Its return value is ignored, so any
		// series data can reach the response only through the obj map passed in. It builds a
		// second Environment rather than reusing the first.
		if(seriesInfos != null && !seriesInfos.isEmpty()) {
			iotdbAccessService.getSeries(environmentBuilder.buildEnvironment(),className, obj, seriesInfos);
		}
		return new ResponseMsg(obj);
	}

	/**
	 * Turns the oid list into an OR condition and runs it through the generic condition query,
	 * with optional paging and total count.
	 */
	@ApiOperation("根据oids获得某个实体类的对象")
	@PostMapping("entities/{className}/objects/oids")
	public ResponseMsg<?> getEntityObjectsByOids(@ApiParam(value = "类英文名", required = true) @PathVariable String className,
								  @ApiParam(value = "oid/主键", required = true) @RequestBody List<String> oids,
								  @ApiParam("分页页码") @RequestParam(required = false) Integer pageIndex,
								  @ApiParam("每页数据条数") @RequestParam(required = false) Integer pageSize,
								  @ApiParam("是否返回总数据条数") @RequestParam(required = false) Boolean totalCount) {
		// An empty list returns an empty list at once, even when totalCount is true, so callers
		// then get a plain list instead of a PagedRsp.
		if(oids.isEmpty()) {
			return new ResponseMsg<>(new ArrayList<>());
		}
		// Example: oids ["A","B"] build " and ( obj.oid = 'A' or obj.oid = 'B' or". The two
		// trailing characters are removed, and ")" closes the group as " and ( obj.oid = 'A' or
		// obj.oid = 'B' )".
		StringBuilder condition = new StringBuilder();
		condition.append(" and (");
		int initLength = condition.length();
		for(String oid: oids) {
			// quotes are doubled so the oid stays inside its string literal
			condition.append(" obj.oid = '"+String.valueOf(oid).replace("'", "''") + "' or");
		}
		// drop the trailing "or"
		if(condition.length() > initLength) {
			// Two deletes remove exactly the letters "o" and "r", leaving the preceding space
			// before the closing parenthesis.
			condition.deleteCharAt(condition.length()-1);
			condition.deleteCharAt(condition.length()-1);
		}
		condition.append(")");
		Environment env = environmentBuilder.buildEnvironment();
		// A null query object means only pageIndex and pageSize decide the window.
		Map<String, Integer> sampleReq = getSampleReq(null, pageIndex, pageSize);
		List<Map<String, Object>> rst;
		try {
			// The argument order is rowsNumber, then startIndex; no sampling method is passed.
			rst = objectAccessService.getByCondition(env, className,condition.toString(), sampleReq.get("rowsNumber"), sampleReq.get("startIndex"), null);
		} catch(Exception e) {
			throw new PlatformException("类"+className+"查询失败："+e.getMessage());
		}
		// The count reuses the same oid condition but no paging, so it reports how many of the
		// requested oids exist.
		if(totalCount != null && totalCount) {
			PagedRsp pagedRsp = new PagedRsp();
			pagedRsp.setData(rst);
			BigInteger count;
			try {
				count = objectAccessService.getObjCountByCondition(env, className, condition.toString());
			} catch(Exception e) {
				throw new PlatformException("类"+className+"查询失败："+e.getMessage());
			}
			pagedRsp.setTotalCount(count);
			return new ResponseMsg<>(pagedRsp);
		} else {
			return new ResponseMsg<>(rst);
		}

	}


	/**
	 * Despite the summary text, the body's condition narrows the rows. The body's start index and
	 * page size are combined with the pageIndex and pageSize query parameters into the sampling
	 * window.
	 */
	@ApiOperation("获取某个实体类的所有对象（不包括子类的对象）")
	@PostMapping("entities/{className}/objects")
	public ResponseMsg<?> getAllEntityObjectByClassName(@ApiParam(value = "类英文名", required = true) @PathVariable String className,
														@ApiParam(value = "查询条件", required = true) @RequestBody QueryObjReq queryObjReq,
														@ApiParam("分页页码") @RequestParam(required = false) Integer pageIndex,
														@ApiParam("每页数据条数") @RequestParam(required = false) Integer pageSize,
														@ApiParam("是否返回总数据条数") @RequestParam(required = false) Boolean totalCount){
		Environment env = environmentBuilder.buildEnvironment();
		Map<String, Integer> sampleReq = getSampleReq(queryObjReq, pageIndex, pageSize);
		List<Map<String, Object>> rst;
		try {
			rst = objectAccessService.getByCondition(env, className,queryObjReq.getCondition(), sampleReq.get("rowsNumber"), sampleReq.get("startIndex"), queryObjReq.getSampleMethod());
		} catch(Exception e) {
			throw new PlatformException("类"+className+"查询失败："+e.getMessage());
		}
		Object realData;
		// Referenced objects are merged in only when refs is non-empty. This call is outside any
		// try block, so its failures are not wrapped into PlatformException.
		if(queryObjReq.getRefs() != null && !queryObjReq.getRefs().isEmpty()) {
			realData = objectAccessService.refObjsIncluded(environmentBuilder.buildEnvironment(), className, rst, queryObjReq.getRefs());
		} else {
			realData = rst;
		}
		// The count runs the body's condition without paging, while the data field holds the
		// possibly ref-expanded page.
		if(totalCount != null && totalCount) {
			PagedRsp pagedRsp = new PagedRsp();
			pagedRsp.setData(realData);
			BigInteger count;
			try {
				count = objectAccessService.getObjCountByCondition(env, className,queryObjReq.getCondition());
			} catch(Exception e) {
				throw new PlatformException("类"+className+"查询失败："+e.getMessage());
			}
			pagedRsp.setTotalCount(count);
			return new ResponseMsg<>(pagedRsp);
		} else {
			return new ResponseMsg<>(realData);
		}

	}

	/**
	 * Counts objects of the class that match the body's condition, passed through as is.
	 */
	@ApiOperation("获取某个实体类的所有对象的个数")
	@PostMapping("entities/{className}/objects/count")
	public ResponseMsg<BigInteger> getEntityObjectsCount(@ApiParam(value = "类英文名", required = true) @PathVariable String className,
			@ApiParam(value = "查询条件") @RequestBody QueryCountReq queryCountReq){
		BigInteger res;
		try {
			res = objectAccessService.getObjCountByCondition(environmentBuilder.buildEnvironment(), className, queryCountReq.getCondition());
		} catch(Exception e) {
			throw new PlatformException("类"+className+"查询失败："+e.getMessage());
		}
		return new ResponseMsg<>(res);
	}

	/**
	 * Builds a tree of objects linked to parents of the same class through the foreignKey
	 * attribute.
	 */
	@ApiOperation(value = "查询实体对象自关联结果（以树的形式返回）")
	@PostMapping("entities/{className}/tree")
	public ResponseMsg<?> getSelfRelationTree(@ApiParam(value = "类英文名", required = true, defaultValue = "AllTestSelf") @PathVariable String className,
												  @ApiParam(value = "查询条件：\n" +
							"```\n" +
							"{\n" +
							"\t\"rootCondition\": \"and obj.parentOid is null\",\n" +
							"\t\"childrenCondition\":\"order by obj.lastModifyTime asc\",\n" +
							"\t\"leafCondition\":\"and obj.oid='10'\",\n" +
							"\t\"recursiveLevel\": 5, \n" +
							"\t\"pageSize\": 10, \n" +
							"\t\"startIndex\": 0 \n" +
							"}\n" +
							"```", required = true) @RequestBody SelfRelTreeReq selfRelTreeReq,
												  		@ApiParam("是否返回总数据条数") @RequestParam(required = false) Boolean totalCount,
												  		@ApiParam("节点孩子数") @RequestParam(required = false) Boolean childInfo,
												  		@ApiParam("外键对应的属性名") @RequestParam(required = false, defaultValue = "parentOid")String foreignKey) {
		// A missing childInfo becomes false before being handed to the queryer.
		if(childInfo == null) {
			childInfo = false;
		}
		// Spring's defaultValue covers a missing parameter, but an explicit empty value like
		// "?foreignKey=" arrives as an empty string, so it is reset to "parentOid" here.
		if(foreignKey == null || foreignKey.isEmpty()) {
			foreignKey = "parentOid";
		}
		List<SelfRelTreeNode> realData;
		try {
			// This queryer takes no Environment, unlike the object access calls.
			realData = entitySelfRelationQueryer.querySelfRelationTree(className, foreignKey, selfRelTreeReq, childInfo);
		} catch(Exception e) {
			throw new PlatformException("类"+className+"查询失败："+e.getMessage());
		}
		if(totalCount != null && totalCount) {
			PagedRsp pagedRsp = new PagedRsp();
			pagedRsp.setData(realData);
			Integer count;
			try {
				// The count is an Integer from the queryer and is widened to BigInteger so
				// PagedRsp receives the same total type as the other endpoints.
				count = entitySelfRelationQueryer.querySelfRelationTreeCount(className, foreignKey, selfRelTreeReq) ;
			} catch(Exception e) {
				throw new PlatformException("类"+className+"查询失败："+e.getMessage());
			}
			pagedRsp.setTotalCount(BigInteger.valueOf(count));
			return new ResponseMsg<>(pagedRsp);
		} else {
			return new ResponseMsg<>(realData);
		}


	}

	/**
	 * Reads a saved dataset definition and runs its stored filter against its stored data source.
	 */
	@ApiOperation("获取某个数据集的查询结果")
	@GetMapping("dataset")
	public ResponseMsg<?> getDataSetResult(@ApiParam(value = "数据集oid", required = true) @RequestParam String dataSetOid,
										   @ApiParam(value = "返回数据的开始下标") @RequestParam(required = false) Integer startIndex,
										   @ApiParam(value = "返回数据的条数") @RequestParam(required = false) Integer rowsNumber,
										   @ApiParam(value = "采样方法，默认\"sequential\"，可选\"isometric\"") @RequestParam(required = false) String sampleMethod,
										   @ApiParam("分页页码") @RequestParam(required = false) Integer pageIndex,
										   @ApiParam("每页数据条数") @RequestParam(required = false) Integer pageSize,
										   @ApiParam(value = "类名，用于过滤查询结果的列") @RequestParam(required = false) String className,
										   @ApiParam("是否返回总数据条数") @RequestParam(required = false) Boolean totalCount) {
		Environment env = environmentBuilder.buildEnvironment();
		// Both the explicit startIndex and rowsNumber and the pageIndex and pageSize pair go to
		// the service, which resolves them into one window.
		Map<String, Integer> sampleReq = objectAccessService.getSampleReq(startIndex, rowsNumber, pageIndex, pageSize);
		Map<String, Object> dataSet;
		try {
			// Dataset definitions are themselves objects of the class "MetaDataSet", fetched by
			// oid like any entity.
			dataSet = objectAccessService.getByOid(env, "MetaDataSet", dataSetOid);
		} catch(Exception e) {
			throw new PlatformException("数据集"+dataSetOid+"查询失败："+e.getMessage());
		}

		// Runs before the fields are read; the casts below assume plt_datasourceid and
		// plt_filterstring are Strings or null.
		objectAccessService.dataSetCheck(dataSet, dataSetOid);
		List<Map<String, Object>> realData;

		try {
			// Here startIndex comes before rowsNumber, the reverse of getByCondition's parameter
			// order. The className parameter narrows the returned columns.
			realData = objectAccessService.getExtObjsBySql(env, className, (String) dataSet.get("plt_datasourceid"),
					(String) dataSet.get("plt_filterstring"), sampleReq.get("startIndex"), sampleReq.get("rowsNumber"), sampleMethod);
		} catch(Exception e) {
			throw new PlatformException("数据集"+dataSetOid+"查询失败："+e.getMessage());
		}
		// The total comes from the same data source and filter without the sampling window.
		if(totalCount != null && totalCount) {
			PagedRsp pagedRsp = new PagedRsp();
			pagedRsp.setData(realData);
			Integer count;
			try {
				count = objectAccessService.getExtObjsCountBySql(env, className,
						(String) dataSet.get("plt_datasourceid"), (String) dataSet.get("plt_filterstring"));
			} catch (Exception e) {
				throw new PlatformException("数据集" + dataSetOid + "查询失败：" + e.getMessage());
			}
			pagedRsp.setTotalCount(BigInteger.valueOf(count));
			return new ResponseMsg<>(pagedRsp);
		} else {
			return new ResponseMsg<>(realData);
		}

	}

	/**
	 * Loads and checks the dataset the same way as the data endpoint, then returns only the row
	 * count from its source and filter.
	 */
	@ApiOperation("获取某个数据集的所有查询结果长度")
	@GetMapping("dataset-count")
	public ResponseMsg<?> getDataSetDataCount(@ApiParam(value = "数据集oid", required = true) @RequestParam String dataSetOid,
											  @ApiParam(value = "类名，用于过滤查询结果的列") @RequestParam(required = false) String className) {
		Environment env = environmentBuilder.buildEnvironment();
		Map<String, Object> dataSet;
		try {
			dataSet = objectAccessService.getByOid(env, "MetaDataSet", dataSetOid);
		} catch(Exception e) {
			throw new PlatformException("数据集"+dataSetOid+"查询失败："+e.getMessage());
		}
		objectAccessService.dataSetCheck(dataSet, dataSetOid);
		Integer res;
		try {
			res = objectAccessService.getExtObjsCountBySql(env, className,
					(String) dataSet.get("plt_datasourceid"), (String) dataSet.get("plt_filterstring"));
		} catch(Exception e) {
			throw new PlatformException("数据集"+dataSetOid+"查询失败："+e.getMessage());
		}
		return new ResponseMsg<>(res);
	}


	/**
	 * Maps the query body and page parameters onto ObjectAccessService.getSampleReq. With no body,
	 * only pageIndex and pageSize are passed. Otherwise the body's startIndex and pageSize take
	 * the first two slots, which the dataset endpoint fills with startIndex and rowsNumber.
	 */
	private Map<String, Integer> getSampleReq(QueryObjReq queryObjReq, Integer pageIndex, Integer pageSize) {
		if(queryObjReq == null) {
			return objectAccessService.getSampleReq(null, null, pageIndex, pageSize);
		}
		return objectAccessService.getSampleReq(queryObjReq.getStartIndex(),queryObjReq.getPageSize(),pageIndex,pageSize);
	}
}
