/*
 * Serves REST endpoints under dwf/v1/meta that read operation metadata from OperationService and
 * backend script keywords from ScriptExecuterService, and wraps every result in ResponseMsg. The
 * list endpoints for global, entity-class and relation-class query operations fetch the full
 * result from the service and then page it in memory. A null page index becomes 0, and a missing
 * or zero page size means one page holding everything. When withPageInfo is true, the page goes
 * into a PagedRsp together with a PageInfo that carries the total count, the page index and the
 * effective page size.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.controller.modeler.rsp.GlobalOprRsp;
import edu.bratato.platform.controller.modeler.rsp.PageInfo;
import edu.bratato.platform.controller.modeler.rsp.PagedRsp;
import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modeler.bo.OperationsCollectionBO;
import edu.bratato.platform.service.omf.ScriptExecuterService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "系统操作与快速查询操作")
@RestController
@RequestMapping(value = "dwf/v1/meta")
public class OperationCommonController {

	/**
	 * Supplies the operation collections, the script concatenation, the single lookups and the
	 * display-name duplicate check that the endpoints delegate to.
	 */
	@Autowired
	OperationService operationService;

	@Autowired
	ScriptExecuterService scriptExecuterService;

	/**
	 * Used only to log the failing condition and its exception when the filtered global-operation
	 * query throws.
	 */
	Logger logger = LoggerFactory.getLogger(OperationCommonController.class);

	
	@ApiOperation(value = "获取所有操作, 包括系统操作与快速查询操作")
	@GetMapping(path = "operations")
	public ResponseMsg<OperationsCollectionBO> getAllOperations() {
		return new ResponseMsg<>(operationService.getOperationsCollection());
	}

	
	@ApiOperation(value = "获取全局快速查询操作脚本，并进行拼接")
	@GetMapping(path = "global-implement-scripts")
	public ResponseMsg<?> getGlobalImplementScripts(
            @ApiParam(value = "前后端脚本")
            @RequestParam( required = false, defaultValue = "true" ) Boolean isClientScript) {

		// Spring applies the default when the parameter is absent, and this guard covers a null
		// that still reaches here. Either way clients get client scripts unless they explicitly
		// pass false.
		if (isClientScript == null)
			isClientScript = true;
		return new ResponseMsg<>(operationService.globalImplementScripts(isClientScript));
	}
	
	/**
	 * Returns global query operations, optionally filtered by fuzzy matches on authority,
	 * displayName or conType from the request body, with the matches combined by OR. A missing
	 * body, or one whose three fields are all empty, lists every global operation.
	 */
	@ApiOperation(value = "根据英文名/显示名模糊搜索全局操作，为空则获取所有全局操作")
	@PostMapping(path = "global-operations")
	public ResponseMsg<?> getGlobalOperations(@ApiParam(value = "分页页码")
                                              @RequestParam( required = false ) Integer pageIndex,
                                              @ApiParam(value = "每页数据条数")
                                              @RequestParam( required = false ) Integer pageSize,
                                              @ApiParam(value = "返回分页信息")
                                              @RequestParam( required = false, defaultValue = "false" ) Boolean withPageInfo,
	                                          @ApiParam(value="GlobalOprRsp")
                                                  @RequestBody( required = false )GlobalOprRsp globalOprRsp) {

		if (withPageInfo == null)
			withPageInfo = false;

	    //组装查询条件（单引号转义，避免注入）
		StringBuilder condition = new StringBuilder();
		// Records that the filtered query threw. The response then keeps the empty result but
		// carries a failure message, still with code 200.
		boolean conditionException = false;
		if (globalOprRsp != null) {
			// Each clause is appended with a leading " or" so that any combination of fields can
			// be added, and the first " or" is cut out below. Doubling single quotes keeps user
			// text inside the quoted literal, so O'Neil becomes O''Neil.
			condition.append(" and (");
			if (globalOprRsp.getName() != null && !globalOprRsp.getName().isEmpty())
				condition.append(" or obj.authority like '%" + globalOprRsp.getName().replace("'", "''") + "%'");
			if (globalOprRsp.getDisplayName() != null && !globalOprRsp.getDisplayName().isEmpty())
				condition.append(" or obj.displayName like '%" + globalOprRsp.getDisplayName().replace("'", "''") + "%'");
			if (globalOprRsp.getConType() != null && !globalOprRsp.getConType().isEmpty())
				condition.append(" or obj.conType like '%" + globalOprRsp.getConType().replace("'", "''") + "%'");
			condition.append(")");
		}
		//查询出数据
		List<QueryOprConfig> realData;
		// An empty group leaves exactly " and ()" (7 characters), so anything longer means at
		// least one clause was added. For example, name abc gives " and ( or obj.authority like
		// '%abc%')". Deleting three characters at index 6, the length of " and (", removes " or"
		// and leaves " and ( obj.authority like '%abc%')".
		if (condition.length() > " and ()".length()) {
			//去掉括号后紧跟的第一个 " or"
			condition.deleteCharAt(" and (".length());
			condition.deleteCharAt(" and (".length());
			condition.deleteCharAt(" and (".length());
			try {
                realData = operationService.getGlobalOperationsByCondition(condition.toString());
            }
            catch (Exception e) {
			    realData = new ArrayList<>();
			    conditionException = true;
			    logger.error("dwf/v1/meta/global-operations查询失败，请检查查询条件是否正确（condition："+ condition +"）", e);
            }
        }
		else {
			//若没有模糊搜索关键字，则不需要带条件查询
			realData = operationService.getGlobalOperationsCollection();
		}
		//根据分页信息组装响应数据
        List<QueryOprConfig> pagedData = new ArrayList<>();
		// Pages count from zero, and a page spans positions pageIndex*pageSize up to, but not
		// including, pageIndex*pageSize+pageSize. For example, with 25 results, pageIndex 1 and
		// pageSize 10 keep items 10 to 19, while pageIndex 3 yields an empty page.
		if (pageIndex == null)
			pageIndex = 0;
		// A missing or zero size means one page with all results. For an empty result this leaves
		// pageSize at 0 and the page empty.
		if (pageSize == null || pageSize == 0)
			pageSize = realData.size();
		int i = 0;
		// Walks the list once, counting positions in i, and breaks as soon as the end of the
		// requested window is reached, so later items are not visited.
		for (QueryOprConfig each : realData) {
			if (i >= pageIndex * pageSize && i < pageIndex * pageSize + pageSize && i < realData.size()) {
				pagedData.add(each);
				i++;
			}
			else if (i >= pageIndex * pageSize + pageSize) {
				break;
			} else {
				i++;
			}
		}

		//如果要求返回分页信息
		if (withPageInfo) {
			PagedRsp pagedRsp = new PagedRsp();
			pagedRsp.setData(pagedData);
			// The total is the full result size, not the page size. pageIndex and pageSize are the
			// values after defaulting, so callers see the size that was actually applied.
			pagedRsp.setPageInfo(new PageInfo(BigInteger.valueOf(realData.size()), pageIndex, pageSize));
			if (conditionException) {
				return new ResponseMsg<>(200, "查询失败，请检查查询条件是否正确", pagedRsp);
			}
			return new ResponseMsg<>(pagedRsp);
		}
		//查询异常时在消息中注明查询失败
		if (conditionException) {
			return new ResponseMsg<>(200, "查询失败，请检查查询条件是否正确", pagedData);
		}
		return new ResponseMsg<>(pagedData);
	}

	/**
	 * Lists entity-class query operations as single-entry maps from a key to its list of
	 * operations. Paging counts these groups, not individual operations.
	 */
	@ApiOperation(value = "获取所有实体类快速查询操作")
	@GetMapping(path = "entities-operations")
	public ResponseMsg<?> getEntitiesOperations(
            @ApiParam(value = "分页页码")
            @RequestParam( required = false ) Integer pageIndex,
            @ApiParam(value = "每页数据条数")
            @RequestParam( required = false ) Integer pageSize,
            @ApiParam(value = "返回分页信息")
            @RequestParam( required = false, defaultValue = "false" ) Boolean withPageInfo,
            @ApiParam(value = "模糊搜索类名/类中文名/操作名/操作中文名")
                @RequestParam(required = false) String fuzzySearch
    ) {
		// Turns a blank search string into null before the service call, so whitespace-only input
		// is treated like no filter.
		if (fuzzySearch != null && fuzzySearch.trim().isEmpty()) fuzzySearch = null;
        if (withPageInfo == null)
            withPageInfo = false;
		Map<String, List<QueryOprConfig>> realData = operationService.getEntitiesOperationsCollection(fuzzySearch);
		//将查询的结果拆成单项列表以便分页
        List<Map<String, List<QueryOprConfig>>> res = new ArrayList<>();
		// Each map entry becomes its own single-entry map so the groups can be paged by position.
		// Page order follows the iteration order of the map the service returns.
		for (Map.Entry<String, List<QueryOprConfig>> entry : realData.entrySet()) {
			Map<String, List<QueryOprConfig>> each = new HashMap<>();
			each.put(entry.getKey(), entry.getValue());
			res.add(each);
		}

        //根据分页信息组装响应数据
        List<Map<String, List<QueryOprConfig>>> pagedData = new ArrayList<>();
        // A page index past the last group returns an empty list at once unless page info was
        // requested. With page info, the code continues and reports an empty page along with the
        // real total.
        if (pageIndex == null || pageIndex < 0) {
            pageIndex = 0;
        }
        else if (pageIndex >= res.size() && !withPageInfo) {
            return new ResponseMsg<>(pagedData);
        }
        // Clamps the size to the number of groups, so with 5 groups a pageSize of 10 becomes 5.
        // With 5 groups, pageSize 2 and pageIndex 2, only position 4 is returned.
        if (pageSize == null || pageSize <= 0 || pageSize > res.size())
            pageSize = res.size();
        int i = 0;
        for (Map<String, List<QueryOprConfig>> eachMap : res) {
            if (i >= pageIndex * pageSize && i < pageIndex * pageSize + pageSize && i < res.size()) {
                pagedData.add(eachMap);
                i++;
            } else if (i >= pageIndex * pageSize + pageSize) {
                break;
            } else {
                i++;
            }
        }

        //如果要求返回分页信息
        if (withPageInfo) {
            PagedRsp pagedRsp = new PagedRsp();
            pagedRsp.setData(pagedData);
            pagedRsp.setPageInfo(new PageInfo(BigInteger.valueOf(res.size()), pageIndex, pageSize));
            return new ResponseMsg<>(pagedRsp);
        }
        return new ResponseMsg<>(pagedData);
	}

	/**
	 * Follows the same flow as the entity-class endpoint, applied to the relation-class
	 * collection, with the same blank-search handling, defaulting, clamping and early empty
	 * return.
	 */
	@ApiOperation(value = "获取所有关联类快速查询操作")
	@GetMapping(path = "relations-operations")
	public ResponseMsg<?> getRelationsOperations(
            @ApiParam(value = "分页页码")
            @RequestParam( required = false ) Integer pageIndex,
            @ApiParam(value = "每页数据条数")
            @RequestParam( required = false ) Integer pageSize,
            @ApiParam(value = "返回分页信息")
            @RequestParam( required = false, defaultValue = "false" ) Boolean withPageInfo,
            @ApiParam(value = "模糊搜索类名/类中文名/操作名/操作中文名")
            @RequestParam( required = false ) String fuzzySearch) {
        if (fuzzySearch != null && fuzzySearch.trim().isEmpty()) fuzzySearch = null;
        if (withPageInfo == null)
            withPageInfo = false;

        Map<String, List<QueryOprConfig>> realData = operationService.getRelationsOperationsCollection(fuzzySearch);
        //将查询的结果拆成单项列表以便分页
        List<Map<String, List<QueryOprConfig>>> res = new ArrayList<>();
        for (Map.Entry<String, List<QueryOprConfig>> entry : realData.entrySet()) {
            Map<String, List<QueryOprConfig>> each = new HashMap<>();
            each.put(entry.getKey(), entry.getValue());
            res.add(each);
        }

        //根据分页信息组装响应数据
        List<Map<String, List<QueryOprConfig>>> pagedData = new ArrayList<>();
        if (pageIndex == null || pageIndex < 0) {
            pageIndex = 0;
        }
        else if (pageIndex >= res.size() && !withPageInfo) {
            return new ResponseMsg<>(pagedData);
        }
        if (pageSize == null || pageSize <= 0 || pageSize > res.size())
            pageSize = res.size();
        int i = 0;
        for (Map<String, List<QueryOprConfig>> eachMap : res) {
            if (i >= pageIndex * pageSize && i < pageIndex * pageSize + pageSize && i < res.size()) {
                pagedData.add(eachMap);
                i++;
            } else if (i >= pageIndex * pageSize + pageSize) {
                break;
            } else {
                i++;
            }
        }

        //如果要求返回分页信息
        if (withPageInfo) {
            PagedRsp pagedRsp = new PagedRsp();
            pagedRsp.setData(pagedData);
            pagedRsp.setPageInfo(new PageInfo(BigInteger.valueOf(res.size()), pageIndex, pageSize));
            return new ResponseMsg<>(pagedRsp);
        }
        return new ResponseMsg<>(pagedData);
	}
	
	@ApiOperation(value = "获取某个快速查询操作")
	@GetMapping(path = "queryoperations/{id}")
	public ResponseMsg<QueryOprConfig> getQueryOperationById(@PathVariable @ApiParam(value = "操作ID", required = true) String id) {
		return new ResponseMsg<>(operationService.getQueryOprById(id));
	}

	/**
	 * Forwards the module name, display name and oid from the body to the service's duplicate
	 * check and returns the configurations it reports. A null body yields a ResponseMsg built with
	 * no data.
	 */
	@ApiOperation(value = "快速查询操作显示名判重")
	@PostMapping(path = "queryoperations-displayNameCheck")
	public ResponseMsg<List<QueryOprConfig>> queryOperationDisplayNameCheck(@ApiParam(value = "快速查询操作信息模型信息，示例：\n" +
            "```\n" +
            "{\n" +
            "\t\"oid\": \"6E675026EA69924095F29E34E4D422D5\",\n" +
            "\t\"moduleName\": \"Module-*\",\n" +
            "\t\"displayName\": \"模块\"\n" +
            "}\n" +
            "```",
            required = true) @RequestBody QueryOprConfig queryOprConfig) {
		if (queryOprConfig == null) {
			return new ResponseMsg<>();
		}
		return new ResponseMsg<>(operationService.checkDisplayName(queryOprConfig.getModuleName(), queryOprConfig.getDisplayName(), queryOprConfig.getOid()));
	}

	/**
	 * Keywords come from the script executer service, not from OperationService.
	 */
	@ApiOperation(value = "获取所有后端脚本关键字")
	@GetMapping(path = "operations-keywords")
	public ResponseMsg<List<String>> getOprKeyWords() {
		return new ResponseMsg<>(scriptExecuterService.getKeyWords());
	}

}
