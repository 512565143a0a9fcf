/*
 * Exposes REST endpoints under dwf/v1/quickStartFromExcel that turn an uploaded spreadsheet into
 * data model classes and then import its rows. The upload endpoint stores the file and returns the
 * InfoFromExcel parsed from it. The same InfoFromExcel type, edited by the user, is posted back to
 * confirmClassInfo. That endpoint releases the classes and then imports the data. The two check
 * endpoints validate single names along the way. Failure data download and temp file removal are
 * keyed by a session context UUID. The controller holds no state of its own and delegates every
 * step to QuickStartFromExcelService.
 */
package edu.bratato.platform.controller.quickstart;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.service.quickstart.QuickStartFromExcelService;
import edu.bratato.platform.service.quickstart.components.release.DataModelInfo;
import edu.bratato.platform.service.quickstart.rsp.InfoFromExcel;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = "从Excel创建实体类")
@RestController
@RequestMapping("dwf/v1/quickStartFromExcel")
public class QuickStartFromExcelController {

    @Autowired
    QuickStartFromExcelService quickStartFromExcelService;

    static Logger logger = LoggerFactory.getLogger(QuickStartFromExcelController.class);

    @ApiOperation("上传Excel文件并初始化会话")
    @PostMapping(path = "uploadExcel")
    public ResponseMsg<?> uploadExcelThenGetInfo(@ApiParam(value = "excel文件", required = true) @RequestParam MultipartFile excelFile) {
        // Two steps: the service first saves the multipart upload as a File, then reads that File
        // to build the InfoFromExcel. Any exception from either step is caught and turned into a
        // ResponseMsg with success false and code 400 set on the body object, instead of
        // propagating.
        try {
            File file = quickStartFromExcelService.uploadExcel(excelFile);
            InfoFromExcel infoFromExcel = quickStartFromExcelService.getInfoFromExcel(file);
            return new ResponseMsg(infoFromExcel);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("",e);
            ResponseMsg responseMsg = new ResponseMsg();
            responseMsg.setSuccess(false);
            responseMsg.setCode(400);
            // getRootCauseMessage reports the innermost cause as its short class name plus
            // message, for example "IOException: msg", so the client sees the underlying error
            // rather than a wrapper.
            responseMsg.setMessage(ExceptionUtils.getRootCauseMessage(e));
            return responseMsg;
        }
    }

    @ApiOperation("检测类名合法性")
    @GetMapping(path = "checkClassNameValid")
    public ResponseMsg<?> checkClassNameValid(@ApiParam(value = "实体类名", required = true) @RequestParam String className) {
        // There is no try/catch here, so an exception from the service is left to Spring's own
        // handling rather than being converted to the 400 ResponseMsg used by the upload and
        // confirm endpoints.
        Map<String, Object> res = quickStartFromExcelService.checkClassNameValid(className);
        return new ResponseMsg(res);
    }

    @ApiOperation("检测属性名合法性")
    @GetMapping(path = "checkAttributeTypeValid")
    public ResponseMsg<?> checkAttributeTypeValid(@ApiParam(value = "属性英文名", required = true) @RequestParam String attributeName,
                                                  @ApiParam(value = "属性值类型", required = true) @RequestParam String valueType) {
        // Validity is judged on the pair, so the same attribute name can be checked against
        // different value types.
        Map<String, Object> res = quickStartFromExcelService.checkAttributeTypeValid(attributeName, valueType);
        return new ResponseMsg(res);
    }

    @ApiOperation("确定类的信息")
    @PostMapping(path = "confirmClassInfo")
    public ResponseMsg<?> confirmClassInfo(@ApiParam(value = "用户确认后的信息", required = true) @RequestBody InfoFromExcel infoFromExcel) {
        try {
            // Release must run first, because the import step takes the DataModelInfo it returns;
            // if release throws, no import is attempted and the catch block builds the 400
            // response.
            DataModelInfo dataModelInfo = quickStartFromExcelService.releaseClassListFromExcelInfo(infoFromExcel);
            Boolean resSuccess = quickStartFromExcelService.importDataFromExcel(infoFromExcel, dataModelInfo);
            return new ResponseMsg(resSuccess);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("",e);
            ResponseMsg responseMsg = new ResponseMsg();
            responseMsg.setSuccess(false);
            responseMsg.setCode(400);
            responseMsg.setMessage(ExceptionUtils.getRootCauseMessage(e));
            return responseMsg;
        }
    }

    @ApiOperation("获取失败的数据文件")
    @GetMapping(path = "getFailureData")
    public void getFailureData(@ApiParam(value = "会话上下文UUID", required = true) @RequestParam String uuid, HttpServletResponse res) {
        // The method returns void and receives the raw HttpServletResponse, so whatever file
        // content is produced is written by the service directly to that response.
        quickStartFromExcelService.getFailureData(uuid, res);
    }

    @ApiOperation("删除临时的数据文件")
    @GetMapping(path = "deleteTempExcelFile")
    public void deleteTempExcelFile(@ApiParam(value = "会话上下文UUID", required = true) @RequestParam String uuid) {
        quickStartFromExcelService.deleteTempExcelFile(uuid);
    }

}
