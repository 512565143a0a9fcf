/*
 * Serves HTTP POST endpoints under dwf/v1/omf/relations/ that create, update, delete, read and
 * count relation-class objects, including variants that also work on the left and right entity
 * objects each relation links. Most handlers ask EnvironmentBuilder for an Environment and pass
 * it, with the class or relation name from the path, to a service. Writes go to
 * RelationAccessService; plain and joined reads and counts go to ObjectAccessService; time-series
 * data goes to IotdbAccessService; tree queries go to SelfRelationQueryer. Read handlers first
 * turn the request's paging fields into a rowsNumber/startIndex map through getSampleReq. When
 * totalCount is true, a second count query with the same condition fills a PagedRsp alongside the
 * page of data, and most read-side service exceptions are rethrown as PlatformException carrying
 * the class name and the original message.
 */
package edu.bratato.platform.controller.omf;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.controller.modeler.rsp.PagedRsp;
import edu.bratato.platform.controller.omf.rsp.RelObj;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.bo.SeriesInfo;
import edu.bratato.platform.service.omf.IotdbAccessService;
import edu.bratato.platform.service.omf.ObjectAccessService;
import edu.bratato.platform.service.omf.RelationAccessService;
import edu.bratato.platform.service.omf.SelfRelationQueryer;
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
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "关联对象")
@RestController
@RequestMapping(value="dwf/v1/omf/")
public class OmfRelationController {

	/**
	 * Handles every write endpoint in this controller. In the detail query it also loads the left
	 * and right entity object of each relation row, and merges them into one map when flattening.
	 */
	@Autowired
	RelationAccessService relationAccessService;

	/**
	 * Queried inside each handler rather than once for the controller. getRelationObject and
	 * getAllRelationsObjectByClassName each call buildEnvironment twice in one request.
	 */
	@Autowired
	EnvironmentBuilder environmentBuilder;

	@Autowired
	ObjectAccessService objectAccessService;

	/**
	 * Used only by getRelationObject, to attach the requested series data to the single object it
	 * returns.
	 */
	@Autowired
	IotdbAccessService iotdbAccessService;

	/**
	 * Serves the tree endpoint and, unlike the other services here, is called without an
	 * Environment.
	 */
	@Autowired
	SelfRelationQueryer selfRelationQueryer;
	
	/**
	 * Passes the raw JSON maps straight to addRelations without inspecting them, so any checking
	 * of keys such as leftOid, rightOid or attribute names is left to the service. The response
	 * wraps whatever addRelations returns.
	 */
	@ApiOperation("批量新增关联类对象")
	@PostMapping(path="relations/{className}/objects-create")
	public ResponseMsg<?> createRelationObjects(@ApiParam(value="类英文名",required=true)@PathVariable String className,
												@ApiParam(value="关联对象列表的JSON格式字符串，示例：\n" + 
														 "```\n" +  
														 "[\n" + 
														 "   {\"count\" : 10, \"leftOid\" : \"D3E935E5774B8D458C968FC72CA3C17F\", \"rightOid\": \"03342D41005CB94FB6A9E74A2176274B\"}\n" +  
														 "]\n" + 
														 "```"
														,required = true)
	                                            @RequestBody List<Map<String,Object>> relObjs){
		return new ResponseMsg<>(relationAccessService.addRelations(className, relObjs, environmentBuilder.buildEnvironment()));
	}

	/**
	 * The controller does not look inside the nested lists. It hands the whole list of lists to
	 * addRelationsWithEntityObj and wraps that call's result.
	 */
	@ApiOperation("批量新增关联类对象(并创建/更新左右类对象)")
	@PostMapping(path="relations/{className}/objects-create-withEntityObj")
	public ResponseMsg<?> createRelationObjectsWithEntityObj(@ApiParam(value="类英文名",required=true)@PathVariable String className,
												@ApiParam(value="关联对象列表的JSON格式字符串，示例：\n" + 
														 "```\n" +  
														 "[\n" + 
														 "    [\n" + 
														 "        {\"leftObjName\" : \"leftEntity\"},\n" + 
														 "        {\"rightObjName\" : \"rightEntity\"},\n" + 
														 "        {\"relationObjDesc\" : \"this is a relation object\"}\n" + 
														 "    ], [\n" +  
														 "        {\"oid\" : \"5DCA30A280562C428004E60124BEC995\",\n" + 
														 "        {\"oid\" : \"BE82FCA9AD3E844DA90C1C145AF735D3\",\n" + 
														 "        {\"leftOid\" : \"5DCA30A280562C428004E60124BEC995\", \"rightOid\": \"BE82FCA9AD3E844DA90C1C145AF735D3\"}\n" + 
														 "    ]\n" + 
														 "]\n" + 
														 "```"
														,required = true)
	                                            @RequestBody List<List<Map<String,Object>>> objLists){
		return new ResponseMsg<>(relationAccessService.addRelationsWithEntityObj(className, objLists, environmentBuilder.buildEnvironment()));
	}
	
	/**
	 * Deletes by oid under the class from the path and returns an empty ResponseMsg. Because the
	 * body carries no payload, success shows only as the absence of an exception from
	 * deleteByOids.
	 */
	@ApiOperation("批量删除关联类对象")
	@PostMapping(path="relations/{className}/objects-delete")
    public ResponseMsg deleteRelationObjects(@ApiParam(value="类英文名",required=true)@PathVariable String className,
                                                        @ApiParam(value="待删除对象全局唯一标识数组",required=true)@RequestBody List<String> oids){
		relationAccessService.deleteByOids(className, oids, environmentBuilder.buildEnvironment());
		return new ResponseMsg<String>();
	}
	
	/**
	 * The maps are forwarded unchanged, so each one must already carry the oid of the object to
	 * change. Dropping the leftClass and rightClass keys mentioned in the notes happens inside
	 * updateRelations, not here.
	 */
	@ApiOperation(value="批量更新某个关联类的对象, oid指定了要更新哪个对象.",notes="不允许更新关联的左右连接类(leftClass, rightClass),  rightRev), 这些属性会被自动忽略")
    @PostMapping(path="relations/{className}/objects-update")
    public ResponseMsg updateRelationObject(@ApiParam(value="类英文名",required=true) @PathVariable String className, 
    										   @ApiParam(value="关联对象列表的JSON格式字符串，示例：\n" + 
														"```\n" + 
														"[\n" + 
														"    {\n" + 
														"        \"oid\" : \"25CCD0EF39CFFA4DAC41EC9BC226103F\", \n" + 
														"        \"count\" : 200\n" + 
														"    }\n" + 
														"]\n" + 
														"```"
														, required = true)
                                               @RequestBody List<Map<String, Object>> relObjs){
        return new ResponseMsg<>(relationAccessService.updateRelations(className, relObjs, environmentBuilder.buildEnvironment()));
    }
	
	/**
	 * Does the same forwarding as the single-class update, but with the nested list shape used by
	 * the create-with-entity endpoint, and calls updateRelationsWithEntityObj.
	 */
	@ApiOperation(value="批量更新某个关联类的对象(并更新左右类对象), oid指定了要更新哪个对象.",notes="不允许更新关联的左右连接类(leftClass, rightClass),  rightRev), 这些属性会被自动忽略")
    @PostMapping(path="relations/{className}/objects-update-withEntityObj")
    public ResponseMsg updateRelationObjectsWithEntityObj(@ApiParam(value="类英文名",required=true) @PathVariable String className, 
    										   @ApiParam(value="关联对象列表的JSON格式字符串，示例：\n" + 
														"```\n" + 
														"[" +
														"    [\n" + 
														"        {\"leftObjName\" : \"leftEntity\"},\n" + 
														"        {\"rightObjName\" : \"rightEntity\"},\n" + 
														"        {\"relationObjDesc\" : \"this is a relation object\"}\n" + 
														"    ], [\n" +  
														"        {\"oid\" : \"5DCA30A280562C428004E60124BEC995\",\n" + 
														"        {\"oid\" : \"BE82FCA9AD3E844DA90C1C145AF735D3\",\n" + 
														"        {\"leftOid\" : \"5DCA30A280562C428004E60124BEC995\", \"rightOid\": \"BE82FCA9AD3E844DA90C1C145AF735D3\"}\n" + 
														"    ]\n" + 
														"]\n" + 
														"```"
														, required = true)	
                                               @RequestBody List<List<Map<String, Object>>> relObjs){
        return new ResponseMsg<>(relationAccessService.updateRelationsWithEntityObj(className, relObjs, environmentBuilder.buildEnvironment()));
    }
	
	/**
	 * Fetches one object by oid. If a non-empty SeriesInfo list is posted, that same map is passed
	 * to getSeries, and because the response returns this exact instance, anything getSeries puts
	 * into it appears in the result.
	 */
	@ApiOperation("通过oid获取关联类的某个对象")
    @PostMapping(path="relations/{className}/objects/{oid}")
    public ResponseMsg<?> getRelationObject(@ApiParam(value="类英文名",required=true) @PathVariable String className, 
    										@ApiParam(value="oid",required=true) @PathVariable String oid, 
    										@ApiParam(value="查询条件") @RequestBody(required=false) List<SeriesInfo> seriesInfos){
		Map<String, Object> obj;
		try {
			obj = objectAccessService.getByOid(environmentBuilder.buildEnvironment(), className, oid);
		} catch (Exception e) {
			// Only the message text of the caught exception is carried into the PlatformException;
			// the exception itself is not passed on.
			throw new PlatformException("类" + className + "查询失败：" + e.getMessage());
		}
    	// The body is optional (required=false), so an absent body arrives as null and skips the
    	// series step, as does an empty list.
    	if(seriesInfos!=null&&!seriesInfos.isEmpty()) {
			iotdbAccessService.getSeries(environmentBuilder.buildEnvironment(), className, obj, seriesInfos);
		}
        return new ResponseMsg<>(obj);
    }
	
	/**
	 * Builds an OR condition from the posted oids and reuses the generic condition query. Paging
	 * therefore comes from the pageIndex and pageSize query parameters, since the body holds only
	 * the oid list.
	 */
	@ApiOperation("根据oids获取关联类的对象")
	@PostMapping(path="relations/{className}/objects/oids")
    public ResponseMsg<?> getRelationObjectsByOids(@ApiParam(value="类英文名",required=true) @PathVariable String className, 
                                                              @ApiParam(value="oid/主键", required=true) @RequestBody List<String> oids,
                                                              @ApiParam("分页页码") @RequestParam(required=false) Integer pageIndex,
                                                              @ApiParam("每页数据条数") @RequestParam(required=false) Integer pageSize,
                                                              @ApiParam("是否返回总数据条数") @RequestParam(required=false) Boolean totalCount){
    	// An empty list returns an empty array at once, even if totalCount is true. Without this
    	// return the condition would end up as " and ()".
    	if(oids.isEmpty()) {
    		return new ResponseMsg<>(new ArrayList<>());
    	}
    	// Passes null for the request object, so only pageIndex and pageSize reach
    	// objectAccessService.getSampleReq.
    	Map<String, Integer> sampleReq = this.getSampleReq(null, pageIndex, pageSize);
    	StringBuilder condition = new StringBuilder();
    	condition.append(" and (");
    	int initLength = condition.length();
    	// For oids ["A","B"] the loop builds " and ( obj.oid = 'A' or obj.oid = 'B' or". The trim
    	// below removes the final "or", and the closing parenthesis gives " and ( obj.oid = 'A' or
    	// obj.oid = 'B' )". String.valueOf turns a null element into the text "null".
    	for(String oid: oids) {
    		// escape single quotes so the oid stays inside the string literal
    		condition.append(" obj.oid = '" + String.valueOf(oid).replace("'", "''") + "' or");
    	}
    	// Empty lists have already returned above, so this check holds whenever it is reached. It
    	// keeps the two single-character deletions from cutting into " and (" if no term had been
    	// appended.
    	if (condition.length() > initLength) { 
    		//Trim Tail "or"
    		condition.deleteCharAt(condition.length() - 1);
    		condition.deleteCharAt(condition.length() - 1);
    	}
    	condition.append(")");
    	
    	// One Environment is shared by the page query and the count query below.
    	Environment env = environmentBuilder.buildEnvironment();
    	List<Map<String, Object>> rst;
    	try {
			rst = objectAccessService.getByCondition(env, className, condition.toString(), sampleReq.get("rowsNumber"), sampleReq.get("startIndex"), null);
		} catch (Exception e) {
			throw new PlatformException("类" + className + "查询失败：" + e.getMessage());
		}
		// The count reuses the same condition with no row limit or start index, so it reports
		// every match rather than the page length. For example, 5 posted oids that all exist, with
		// pageSize 2, give 2 rows and a count of 5.
		if(totalCount!=null && totalCount) {
			PagedRsp pagedRsp = new PagedRsp();
			pagedRsp.setData(rst);
			BigInteger count;
			try {
				count = objectAccessService.getObjCountByCondition(env, className, condition.toString());
			} catch (Exception e) {
				throw new PlatformException("类" + className + "查询失败：" + e.getMessage());
			}
			pagedRsp.setTotalCount(count);
			return new ResponseMsg<>(pagedRsp);
		} else {
			return new ResponseMsg<>(rst);
		}
	}
	
	/**
	 * Runs the caller's condition against the class, with paging and the optional sampling method
	 * taken from the body. When refs are listed, refObjsIncluded replaces the raw rows with its
	 * own result, and that value becomes the response data.
	 */
	@ApiOperation("获取某个关联类的所有对象")
	@PostMapping(path="relations/{className}/objects")
    public ResponseMsg<?> getAllRelationsObjectByClassName(@ApiParam(value="类英文名",required=true) @PathVariable String className, 
                                                              @ApiParam(value="查询条件",required=true) @RequestBody QueryObjReq queryObjReq,
                                                              @ApiParam("是否返回总数据条数") @RequestParam(required=false)Boolean totalCount){
    	Environment env = environmentBuilder.buildEnvironment();
    	Map<String,Integer> sampleReq = this.getSampleReq(queryObjReq);
    	List<Map<String,Object>> rst;
		try {
			rst = objectAccessService.getByCondition(env, className, queryObjReq.getCondition(), sampleReq.get("rowsNumber"), sampleReq.get("startIndex"), queryObjReq.getSampleMethod());
		} catch (Exception e) {
			throw new PlatformException("类" + className + "查询失败：" + e.getMessage());
		}
    	Object realData = (queryObjReq.getRefs()==null||queryObjReq.getRefs().isEmpty())? rst : objectAccessService.refObjsIncluded(environmentBuilder.buildEnvironment(), className, rst, queryObjReq.getRefs());
    	// The count uses only the condition, so it is the same whether or not refs were requested.
    	if(totalCount!=null && totalCount) {
			PagedRsp pagedRsp = new PagedRsp();
			pagedRsp.setData(realData);
			BigInteger count;
			try {
				count = objectAccessService.getObjCountByCondition(env, className, queryObjReq.getCondition());
			} catch (Exception e) {
				throw new PlatformException("类" + className + "查询失败：" + e.getMessage());
			}
			pagedRsp.setTotalCount(count);
			return new ResponseMsg<>(pagedRsp);
		} else {
			return new ResponseMsg<>(realData);
		}
    }
	
	/**
	 * Queries relation rows by condition, then fetches the left and right entity object for each
	 * row separately, so N rows lead to 2N lookup calls. With flatten true each row becomes one
	 * merged map from getFlattenedObj; otherwise each row becomes a RelObj that keeps the
	 * relation, left and right objects apart.
	 */
	@ApiOperation("根据条件获取关联对象，返回关联对象及其左右类对象")
	@PostMapping(path="relations/{className}/objects-withEntityObj")
    public ResponseMsg<?> getAllRelationsObjectDetailByClassName(@ApiParam(value="类英文名",required=true) @PathVariable String className, 
                                                              @ApiParam(value="查询条件",required=true) @RequestBody QueryObjReq queryObjReq,
                                                              @ApiParam("拉平关联对象") @RequestParam(required=false, defaultValue="false")Boolean flatten){
		Map<String,Integer> sampleReq = this.getSampleReq(queryObjReq);
		// Guards the unboxing of flatten in the loop below against a null flag, even though the
		// request parameter already defaults to false.
		flatten = flatten == null ? false : flatten;
    	List<Map<String,Object>> relObjs;
		try {
			relObjs = objectAccessService.getByCondition(environmentBuilder.buildEnvironment(), className, queryObjReq.getCondition(), sampleReq.get("rowsNumber"), sampleReq.get("startIndex"), queryObjReq.getSampleMethod());
		} catch (Exception e) {
			throw new PlatformException("类" + className + "查询失败：" + e.getMessage());
		}
    	List<RelObj> relObjList = new ArrayList<>();
    	List<Map<String, Object>> flattenedRelObjs = new ArrayList<>();
    	for(Map<String, Object> relObj: relObjs) {
    		RelObj relationData = new RelObj();
    		// Exceptions from these two lookups propagate as thrown; only getFlattenedObj's
    		// exceptions are wrapped with the class name.
    		Map<String, Object> leftObj = relationAccessService.getLeftEntityObj(relObj);
    		Map<String, Object> rightObj = relationAccessService.getRightEntityObj(relObj);
    		if(flatten) {
    			Map<String, Object> flattenedRelObj;
				try {
					flattenedRelObj = relationAccessService.getFlattenedObj(relObj, leftObj, rightObj);
				} catch (Exception e) {
					throw new PlatformException("类" + className + "查询失败：" + e.getMessage());
				}
    			flattenedRelObjs.add(flattenedRelObj);
    		} else {
    			relationData.setRelationObj(relObj);
	    		relationData.setLeftObj(leftObj);
	    		relationData.setRightObj(rightObj);
	    		relObjList.add(relationData);
    		}
    	}
		// The element type of the response depends on flatten: plain maps when true, RelObj
		// objects when false. A query with no rows gives an empty list in both cases.
		return new ResponseMsg<>(flatten ? flattenedRelObjs : relObjList);
    }
	
	/**
	 * Counts with the condition from QueryCountReq alone; no paging fields take part.
	 */
	@ApiOperation("获取某个关联类的所有对象的个数")
    @PostMapping(path="relations/{className}/objects/count")
    public ResponseMsg<BigInteger> getRelationObjectsCount(@ApiParam(value="类英文名",required=true) @PathVariable String className, 
                                                             @ApiParam("查询条件") @RequestBody QueryCountReq queryCountReq){
    	BigInteger res;
		try {
			res = objectAccessService.getObjCountByCondition(environmentBuilder.buildEnvironment(), className, queryCountReq.getCondition());
		} catch (Exception e) {
			throw new PlatformException("类" + className + "查询失败：" + e.getMessage());
		}
    	return new ResponseMsg<>(res);
    }
	
	/**
	 * Delegates the whole tree build to querySelfRelationTree, with childInfo defaulting to false.
	 * The body carries the root, children and leaf conditions, the query direction, the recursion
	 * depth and paging, as the examples show.
	 */
	@ApiOperation("查询关联结果（以树的形式返回）")
	@PostMapping(path="relations/{relationName}/tree")
    public ResponseMsg<?> getSelfRelationTree(@ApiParam(value = "关联类英文名", required = true, defaultValue ="EBOM2") @PathVariable String relationName,
    										  @ApiParam(value="查询条件：\n" + 
    														"```\n"+
																"{\n" +
																"	\"leafCondition\": \"and leftclass.plt_levelnumber = 1\", \n" + 
																"	\"queryDirection\": \"RIGHT_TO_LEFT\", \n" + 
																"	\"recursiveLevel\": 100, \n" + 
																"	\"rootCondition\": \"and rightclass.plt_name1 = '压力继电器及变送器安装'\" \n" + 
																"}\n" +
																"\n" + 
																"{\n" + 
																"	\"childrenCondition\": \"and relationclass.plt_serialnumber >= 2\", \n" + 
																"	\"leafCondition\": \"and rightclass.plt_name1 like '%继电器%'\", \n" + 
																"	\"queryDirection\": \"LEFT_TO_RIGHT\", \n" + 
																"	\"recursiveLevel\": 3, \n" + 
																"	\"pageSize\": 10, \n" + 
																"	\"startIndex\": 0, \n" + 
																"	\"rootCondition\": \"and leftclass.plt_name1 = '几内亚机车'\" \n" + 
																"}\n" + 
															"```",
										required = true)
    									@RequestBody SelfRelTreeReq selfRelTreeReq, 
                                      @ApiParam("是否返回总数据条数") @RequestParam(required=false)Boolean totalCount, 
                                      @ApiParam("节点孩子数") @RequestParam(required = false) Boolean childInfo ) {
		if(childInfo == null) {
			childInfo = false;
		}
    	List<SelfRelTreeNode> realData;
		try {
			realData = selfRelationQueryer.querySelfRelationTree(relationName, selfRelTreeReq, childInfo);
		} catch (Exception e) {
			throw new PlatformException("类" + relationName + "查询失败：" + e.getMessage());
		}
		if(totalCount!=null && totalCount) {
			PagedRsp pagedRsp = new PagedRsp();
			pagedRsp.setData(realData);
			BigInteger count;
			try {
				// The tree count comes back as a numeric object and is narrowed with intValue
				// before being wrapped as a BigInteger.
				count = BigInteger.valueOf(selfRelationQueryer.querySelfRelationTreeCount(relationName, selfRelTreeReq).intValue());
			} catch (Exception e) {
				throw new PlatformException("类" + relationName + "查询失败：" + e.getMessage());
			}
			pagedRsp.setTotalCount(count);
			return new ResponseMsg<>(pagedRsp);
		}
		return new ResponseMsg<>(realData);
	}
	
	/**
	 * Returns left, relation and right objects joined in one result by condition. It has two
	 * paths: flattened rows from getByConditionWithEntityObj, or joined rows from
	 * getByConditionJoined with optional ref expansion. The total count always comes from
	 * getCountByConditionJoined.
	 */
	@ApiOperation("Join查询左、关联、右对象")
	@PostMapping(path="relations/{relationName}/objects/joined")
    public ResponseMsg<?> getRelationRightObj(@ApiParam(value="关联类英文名",required=true, defaultValue = "EBOM2") @PathVariable String relationName, 
                                              @ApiParam(value="查询条件：\n" + 
														"```\n" + 
														"{\n" + 
														"    \"condition\": \"and leftclass.plt_selectteacher='王五' and relationclass.plt_oid = 'fdsafdsa' and rightclass.plt_coursename = '化学'\"\n" + 
														"}\n" + 
														"\n" + 
														"{\n" + 
														"    \"condition\": \"and leftclass.plt_levelnumber = 1\"\n" + 
														"}\n" + 
														"\n" + 
														"{\n" + 
														"    \"condition\": \"nativequery:select leftclass.plt_oid as left_oid, leftclass.plt_name as left_name, relation.plt_oid as relation_oid, relation.plt_numbera as relation_numbera, rightclass.plt_oid as right_oid , rightclass.plt_name as right_name from plt_cus_ebom1 leftclass, plt_cus_r_EBOM2 relation, plt_cus_ebom1 rightclass where leftclass.plt_oid = relation.plt_leftoid and relation.plt_rightoid = rightclass.plt_oid limit 10\"\n" + 
														"}\n" + 
														"```",
														required = true)
	                                              @RequestBody QueryObjReq queryObjReq,
	                                              @ApiParam("在自关联时，可以指定递归查询的关联层数(不再使用，无需传参)") @RequestParam(required=false) Integer recursiveLevel,
	                                              @ApiParam("是否返回总数据条数") @RequestParam(required=false)Boolean totalCount,
	                                              @ApiParam("节点孩子数") @RequestParam(required = false) Boolean childInfo,
	                                              @ApiParam("拉平关联对象(屏蔽childInfo；暂不支持引用)") @RequestParam(required=false, defaultValue="false")Boolean flatten){
		// The parameter is described as no longer used, but a default of 1 is still set here and
		// forwarded to both query paths below.
		if(recursiveLevel == null) {
			recursiveLevel = 1;
		}
		if(childInfo == null) {
			childInfo = false;
		}
		flatten = (flatten == null) ? false : flatten;
    	Map<String,Integer> sampleReq = this.getSampleReq(queryObjReq);
    	List rst;
    	Environment env = environmentBuilder.buildEnvironment();
    	Object realData;
		try {
			// The flatten path passes true for both trailing flags and never consults childInfo or
			// refs. The other path passes childInfo and then expands refs only when the list is
			// non-empty.
			if(flatten) {
				realData = objectAccessService.getByConditionWithEntityObj(env, relationName, queryObjReq.getCondition(), sampleReq.get("rowsNumber"), sampleReq.get("startIndex"), recursiveLevel, true, true);
			} else {
				rst = objectAccessService.getByConditionJoined(env, relationName, queryObjReq.getCondition(), sampleReq.get("rowsNumber"), sampleReq.get("startIndex"), recursiveLevel, childInfo);
		    	realData = (queryObjReq.getRefs()==null||queryObjReq.getRefs().isEmpty())? rst : objectAccessService.joinedRefObjsIncluded(env, relationName, rst, queryObjReq.getRefs());
			}
		} catch (Exception e) {
			throw new PlatformException("类" + relationName + "查询失败：" + e.getMessage());
		}
    	// Both modes use the same joined count, computed from the condition alone, so the count
    	// does not change with flatten or refs.
    	if(totalCount!=null && totalCount) {
			PagedRsp pagedRsp = new PagedRsp();
			pagedRsp.setData(realData);
			BigInteger count;
			try {
				count = objectAccessService.getCountByConditionJoined(env, relationName, queryObjReq.getCondition());
			} catch (Exception e) {
				throw new PlatformException("类" + relationName + "查询失败：" + e.getMessage());
			}
			pagedRsp.setTotalCount(count);
			return new ResponseMsg<>(pagedRsp);
		} else {
			return new ResponseMsg<>(realData);
		}
	}
	
	/**
	 * Counts joined rows for the condition with no paging, the same figure that
	 * getRelationRightObj reports as its total.
	 */
	@ApiOperation("Join查询左、关联、右对象的行数")
	@PostMapping(path="relations/{relationName}/objects/joined/count")
    public ResponseMsg<BigInteger> getRelationRightObjCount(@ApiParam(value="关联类英文名",required=true) @PathVariable String relationName, 
                                                              @ApiParam(value="查询条件",required=true) @RequestBody QueryObjReq queryObjReq){
    	BigInteger res;
		try {
			res = objectAccessService.getCountByConditionJoined(environmentBuilder.buildEnvironment(), relationName, queryObjReq.getCondition());
		} catch (Exception e) {
			throw new PlatformException("类" + relationName + "查询失败：" + e.getMessage());
		}
    	return new ResponseMsg<>(res);
	}
	
	/**
	 * Forwards the body's startIndex and pageSize, with null page arguments, so paging for
	 * body-based queries comes only from the request object.
	 */
	private Map<String, Integer> getSampleReq(QueryObjReq queryObjReq) {
		return getSampleReq(queryObjReq, null, null);
	}
	
	/**
	 * Callers read the returned map under the keys "rowsNumber" and "startIndex"; the values are
	 * worked out by objectAccessService.getSampleReq. A null request sends only the explicit
	 * pageIndex and pageSize, as the oid lookup does.
	 */
	private Map<String, Integer> getSampleReq(QueryObjReq queryObjReq, Integer pageIndex, Integer pageSize) {
		if(queryObjReq == null) {
			return objectAccessService.getSampleReq(null, null, pageIndex, pageSize);
		}
		return objectAccessService.getSampleReq(queryObjReq.getStartIndex(), queryObjReq.getPageSize(), pageIndex, pageSize);
	}

}
