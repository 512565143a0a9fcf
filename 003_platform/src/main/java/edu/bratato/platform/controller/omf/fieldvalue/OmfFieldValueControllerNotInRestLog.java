/*
 * Serves one byte-valued attribute of a stored object over HTTP, and streams file previews. Both
 * endpoints delegate the lookup to FieldValueService. The bytes endpoint then picks one of three
 * outputs: a download written straight into the servlet response, a Base64 string, or the raw pair
 * wrapped in ResponseMsg. The preview endpoint hands the response to the service and returns
 * nothing.
 */
package edu.bratato.platform.controller.omf.fieldvalue;

import edu.bratato.platform.controller.ByteResponseUtil;
import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.service.omf.FieldValueService;
import edu.bratato.platform.utils.FileOperator;
import edu.bratato.platform.utils.JavaBase64Util;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 此处的接口不记录 RESTful 日志
 */
@Api(tags = "获取对象的单个属性值")
@RestController
@RequestMapping("dwf/v1/omf/")
public class OmfFieldValueControllerNotInRestLog {

    @Autowired
    FieldValueService fieldValueService;

    /**
     * Output mode is chosen by precedence, so attachment wins over toBase64. For example, no
     * parameters gives Base64, and toBase64=false alone returns the pair itself.
     */
    @ApiOperation(value = "获取某个字节流值", produces = "*/*")
    @GetMapping(path = "classes/{className}/objects/{oid}/attributes/{attributeName}/bytes")
    public ResponseMsg<?> getSingleBytesValue(
            @ApiParam(value = "类英文名", required = true, defaultValue = "SourceFile") @PathVariable String className,
            @ApiParam(value = "对象oid", required = true) @PathVariable String oid,
            @ApiParam(value = "属性名", required = true) @PathVariable String attributeName,
            @ApiParam("是否弹出下载对话框。如果不传递此参数，将默认不弹出") @RequestParam(required = false) Boolean attachment,
            @ApiParam("如果弹出下载对话框，可以强制指定默认文件名。如果不传递此参数，将使用数据模型插件指定的默认名") @RequestParam(required = false) String downloadName,
            @ApiParam("是否转换成base64字符串。如果不传递此参数，且不弹出下载对话框，将默认转换") @RequestParam(required = false) Boolean toBase64,
            HttpServletResponse response) {

        if (attachment == null) {
            attachment = false; // 默认不开启弹出框模式
        }

        if (toBase64 == null) {
            toBase64 = true; // 默认转换为base64
        }

        // The first element of the pair is the boxed byte content and the second is the default
        // file name.
        Pair<Byte[], String> pair = fieldValueService.getSingleBytes(className, oid, attributeName);

        if (attachment) {
            // An explicit downloadName overrides the name returned by the service.
            ByteResponseUtil.writeFile(pair.getFirst(), response, downloadName == null ? pair.getSecond() : downloadName);
            // The body has already been written to the response, so no ResponseMsg is returned.
            return null;
        } else if (toBase64) {
            // Byte[] is unboxed to byte[] before encoding, because the encoder takes primitives.
            return new ResponseMsg<>(JavaBase64Util.encode2String(FileOperator.toPrimitives(pair.getFirst())));
        } else {
            return new ResponseMsg<>(pair);
        }
    }

    /**
     * Routing depends only on the oid prefix. For example, an oid of "stash42" uses the
     * two-argument overload and ignores className and attributeName.
     */
    @ApiOperation(hidden = true, value = "文件在线预览（目前仅支持pdf文件）" )
    @GetMapping(path = "file-preview")
    public void filePreview(
            @ApiParam(value = "对象oid", required = true) @RequestParam String oid,
            @ApiParam(value = "类英文名", defaultValue = "SourceFile") @RequestParam(required = false) String className,
            @ApiParam(value = "属性名") @RequestParam(required = false) String attributeName,
            HttpServletResponse response
    ) {
        //若为stash文件，类英文名与属性名应为空
        if(oid != null && oid.startsWith("stash")){
            fieldValueService.filePreview(oid,response);
        }
        else{
            fieldValueService.filePreview(className, oid, attributeName, response);
        }
    }

}
