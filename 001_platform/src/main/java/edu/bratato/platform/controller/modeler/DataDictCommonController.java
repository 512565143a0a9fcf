/*
 * Lists data dictionary entries under dwf/v1, either all of them or those of one type, with
 * optional paging and an optional page-info wrapper. Both endpoints follow the same steps: fetch
 * the full list, count it, page it through DataDictService when requested, then return either the
 * bare list or a PagedRsp that carries the list and a PageInfo.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.controller.modeler.rsp.PageInfo;
import edu.bratato.platform.controller.modeler.rsp.PagedRsp;
import edu.bratato.platform.domain.modeler.DataDictDO;
import edu.bratato.platform.service.modeler.DataDictService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.math.BigInteger;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "数据字典")
@RestController
@RequestMapping("dwf/v1")
public class DataDictCommonController {
	@Autowired
	DataDictService dataDictService;

	@ApiOperation(value = "获取所有数据字典")
	@GetMapping(path = "dicts")
	public ResponseMsg<?> getDataDicts(@ApiParam("开启分页") @RequestParam(required = false) Boolean isPaged,
									   @ApiParam("分页页码") @RequestParam(required = false) Integer pageIndex,
									   @ApiParam("每页数据条数") @RequestParam(required = false) Integer pageSize,
									   @ApiParam("返回分页信息") @RequestParam(required = false) Boolean withPageInfo) {
		if (isPaged == null)
			isPaged = false;
		if (withPageInfo == null)
			withPageInfo = false;
		List<DataDictDO> dataDicts = dataDictService.getDataDicts();
		// totalCount is taken before paging, so PageInfo reports the size of the whole list rather
		// than the size of the returned page.
		int totalCount = dataDicts.size();
		if (isPaged)
			dataDicts = dataDictService.getPagedDataDicts(dataDicts, pageIndex, pageSize);
		else {
			// Unpaged requests report the whole list as page 0; for 25 entries the page info
			// becomes total 25, index 0, size 25.
			pageIndex = 0;
			pageSize = totalCount;
		}
		if (withPageInfo) {
			PagedRsp pagedRsp = new PagedRsp();
			pagedRsp.setData(dataDicts);
			// When paging is on but pageIndex or pageSize was omitted, these fallbacks report
			// index 0 and use the total count as the page size.
			pagedRsp.setPageInfo(
					new PageInfo(BigInteger.valueOf(totalCount),
							pageIndex == null ? 0 : pageIndex,
							pageSize == null ? totalCount : pageSize
					)
			);
			// The type of the response data depends on withPageInfo: a PagedRsp when it is true, a
			// plain list otherwise.
			return new ResponseMsg<>(pagedRsp);
		} else
			return new ResponseMsg<>(dataDicts);
	}

	@ApiOperation(value = "根据类型获取所有键值")
	@GetMapping(path = "key-values/{type}")
	public ResponseMsg<?> getKeyValuesByType(@ApiParam(value = "类型", required = true) @PathVariable String type,
											 @ApiParam("开启分页") @RequestParam(required = false) Boolean isPaged,
											 @ApiParam("分页页码") @RequestParam(required = false) Integer pageIndex,
											 @ApiParam("每页数据条数") @RequestParam(required = false) Integer pageSize,
											 @ApiParam("返回分页信息") @RequestParam(required = false) Boolean withPageInfo) {
		if (isPaged == null)
			isPaged = false;
		if (withPageInfo == null)
			withPageInfo = false;
		// Follows the same flow as getDataDicts, except that the list is limited to entries of the
		// given type before it is counted.
		List<DataDictDO> dataDicts = dataDictService.getKeyValuesByType(type);
		int totalCount = dataDicts.size();
		if (isPaged)
			dataDicts = dataDictService.getPagedDataDicts(dataDicts, pageIndex, pageSize);
		else {
			pageIndex = 0;
			pageSize = totalCount;
		}
		if (withPageInfo) {
			PagedRsp pagedRsp = new PagedRsp();
			pagedRsp.setData(dataDicts);
			pagedRsp.setPageInfo(
					new PageInfo(BigInteger.valueOf(totalCount),
							pageIndex == null ? 0 : pageIndex,
							pageSize == null ? totalCount : pageSize
					)
			);
			return new ResponseMsg<>(pagedRsp);
		} else
			return new ResponseMsg<>(dataDicts);
	}
}
