/*
 * Exposes the import endpoints under dwf/v1/importData, each a thin call into ImportDataService.
 * They obtain an import UUID, upload a file against a UUID and a socket id, stop an import, and
 * fetch or delete a failed-data file by name. Only importData adds handling of its own: it turns
 * exceptions into an error message body instead of letting them propagate.
 */
package edu.bratato.platform.controller.importData;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.service.importData.ImportDataService;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = "导入数据")
@RestController
@RequestMapping("dwf/v1/importData")
public class ImportDataController {
	@Autowired
	ImportDataService importDataService;
	@Autowired
	EnvironmentBuilder environmentBuilder;

	@ApiOperation(value = "获取导入数据UUID并设置环境")
	@GetMapping(path = "getImportDataUUID")
	public ResponseMsg<String> getImportDataUUID(@ApiParam(value = "UUID相同时更新数据选true，丢弃数据选false", required = true,defaultValue = "true")@RequestParam Boolean updateIfExist) {
		// updateIfExist is a required parameter, so Spring rejects a request that lacks it before
		// this method runs; the ApiParam default only documents it.
		return new ResponseMsg<>(importDataService.getImportDataUUID(updateIfExist));
	}

	@ApiOperation(value = "导入数据")
	@PostMapping(path = "importData")
	public ResponseMsg<?> importData(@ApiParam(required = true) @RequestParam String uuid,
									 @ApiParam(required = true) @RequestParam String sockID,
									 @ApiParam(required = true) @RequestParam MultipartFile file) {
		try {
			// The environment is built for each request and passed last, after the uuid, the
			// socket id and the uploaded file.
			return new ResponseMsg<>(importDataService.importData(uuid,
					sockID, file, environmentBuilder.buildEnvironment()));
		} catch (Exception e) {
			// Any exception becomes a ResponseMsg with code 400, success false and the root cause
			// message. The method returns normally, so the error is reported in the body.
			ResponseMsg<?> msg = new ResponseMsg<>();
			msg.setCode(400);
			msg.setMessage(ExceptionUtils.getRootCauseMessage(e));
			msg.setSuccess(false);
			return msg;
		}
	}

	@ApiOperation(value = "中止导入数据")
	@PostMapping(path = "stopImportData")
	public ResponseMsg<String> stopImportData(@ApiParam(required = true) @RequestParam String uuidString,
									   @ApiParam(value = "回滚时是否删除数据，删除选true，保留选false", required = true,defaultValue = "true") @RequestParam Boolean clearDataBoolean) {
		return new ResponseMsg<>(importDataService.stopImportData(uuidString, clearDataBoolean));
	}

	@ApiOperation(value = "获取导入失败的数据文件")
	@GetMapping(path = "getFailedImportData")
	public void getFailedImportData(@ApiParam(required = true) @RequestParam String fileName,
											 HttpServletResponse res) {
		// The service writes the file to the response itself, so this method returns nothing.
		importDataService.getFailedImportData(fileName, res);
	}

	@ApiOperation(value = "删除导入失败的数据文件")
	@PostMapping(path = "deleteTempXlsxFile")
	public ResponseMsg<String> deleteTempXlsxFile(@ApiParam(required = true) @RequestParam String fileName) {
		return new ResponseMsg<>(importDataService.deleteXlsxFile(fileName));
	}

}
