/*
 * Two endpoints for online-edited code. One hands html, css, js and vue source, together with a
 * type and uuid, to CodeService.compile and returns the resulting URL. The other has
 * CodeService.copy duplicate the compiled result from uuid to new_uuid.
 */
package edu.bratato.platform.controller.online;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.service.online.CodeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "超级控件")
@RestController
@RequestMapping(value = "dwf/v1/")
public class CodeController {

    @Autowired
    CodeService codeService;

    @ApiOperation(value = "上传被编辑代码")
    @PostMapping(path = "code-upload")
    public ResponseMsg<String> uploadCode(@RequestBody Map<String, Object> params) {
        String url = "";
        // Each value is cast from the untyped map, so a missing key gives null, and a non-string
        // value such as a number throws ClassCastException before compile runs.
        String html = (String) params.get("html");
        String css = (String) params.get("css");
        String js = (String) params.get("js");
        String vue = (String) params.get("vue");

        String type = (String) params.get("type");
        String uuid = (String) params.get("uuid");
        // The initial empty url is always replaced by compile's return value, which is sent back
        // as the response data.
        url = codeService.compile(type, html, css, js, vue, uuid);
        return new ResponseMsg<>(200, "上传代码成功", url);
    }

    @ApiOperation(value = "收藏代码复制")
    @PostMapping(path = "code-collect")
    public ResponseMsg<String> collectCode(@RequestBody Map<String, Object> params) {
        String type = (String) params.get("type");
        String uuid = (String) params.get("uuid");
        String new_uuid = (String) params.get("new_uuid");
        // The copy outcome is not inspected; reaching the next line always yields code 200 with
        // empty data.
        codeService.copy(type, uuid, new_uuid);
        return new ResponseMsg<>(200, "复制编译结果成功", "");
    }



}
