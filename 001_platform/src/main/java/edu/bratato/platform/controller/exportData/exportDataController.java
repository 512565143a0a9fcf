/*
 * Serves a GET endpoint that produces an Excel export for a class and attribute list by handing
 * the servlet response to ExportDataService. If that call throws, the controller writes its own
 * workbook in place of the export, so the caller still receives an .xlsx file, one that holds the
 * error text.
 */
package edu.bratato.platform.controller.exportData;

import edu.bratato.platform.service.exportData.ExportDataService;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "导出数据")
@RestController
@RequestMapping("dwf/v1/exportData")
public class exportDataController {
	@Autowired
	EnvironmentBuilder environmentBuilder;
	@Autowired
	ExportDataService exportDataService;
	static Logger logger = LoggerFactory.getLogger(exportDataController.class);

	@ApiOperation(value = "导出数据")
	@GetMapping(path = "exportData")
	public void exportData(
			@ApiParam(required = true) @RequestParam String classname,
			@ApiParam(required = true) @RequestParam String attributes,
			@ApiParam(value = "实体类不填，关联类填，false时独立成三个sheet页，true时合并成一个sheet页，不填按照false处理" , defaultValue = "false") @RequestParam(required = false) Boolean joinToOneSheet,
			HttpServletResponse response) {
		try {
			// The service writes directly to the response. joinToOneSheet is forwarded as
			// received, so it is null when the parameter is omitted.
			exportDataService.exportData(environmentBuilder.buildEnvironment(),
					classname,
					attributes,
					joinToOneSheet,
					response
			);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("", e);
			try {
				// The fallback file is named after classname; for example, classname Order yields
				// Order.xlsx.
				response.setHeader("Content-disposition", "attachment;fileName=" + classname + ".xlsx");
				response.setContentType("application/vnd.ms-excel;charset=UTF-8");
				try (XSSFWorkbook workBook = new XSSFWorkbook()) {
					Sheet sheet = workBook.createSheet(classname);
					Row row0 = sheet.createRow(0);
					// Only the first cell of the first row is filled, with the root cause's class
					// name and message from ExceptionUtils.
					row0.createCell(0).setCellValue(ExceptionUtils.getRootCauseMessage(e));
					workBook.write(response.getOutputStream());
				}
			} catch (Exception e1) {
				// A failure while writing the fallback workbook is only logged, and nothing
				// further is sent.
				System.out.println(e1);
				logger.error("", e1);
			}
		}
	}
}
