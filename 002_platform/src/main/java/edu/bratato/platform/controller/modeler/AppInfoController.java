/*
 * Exposes create, update, delete and image-upload operations for application instances as POST
 * endpoints under dwf/v1. Each endpoint hands its request body, path id or uploaded file straight
 * to AppInfoService and wraps the outcome in a ResponseMsg. Only creation returns data, which is
 * the string the service's create returns. The other endpoints return a ResponseMsg built with no
 * arguments once the service call comes back.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.service.app.AppInfoService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = "应用实例")
@RestController
@RequestMapping("dwf/v1")
public class AppInfoController {

    @Autowired
    AppInfoService appInfoService;

    @ApiOperation(value = "更新应用实例信息, id指定了要更新的实例")
    @PostMapping(path = "apps-update")
    public ResponseMsg updateApp(@RequestBody AppInfoDO appInfoDO) {
        appInfoService.update(appInfoDO);
        return new ResponseMsg();
    }

    @ApiOperation(value = "新增应用实例信息")
    @PostMapping(path = "apps-create")
    public synchronized ResponseMsg<String> createApp(@RequestBody AppInfoDO appInfoDO) {
        return new ResponseMsg<>(appInfoService.create(appInfoDO));
    }

    @ApiOperation(value = "删除应用实例信息")
    @PostMapping(path = "apps-delete/{id}")
    public ResponseMsg deleteApp(@ApiParam(value = "应用id", required = true) @PathVariable String id) {
        appInfoService.deleteById(id);
        return new ResponseMsg();
    }

    @ApiOperation(value = "上传某个应用的tab标签icon")
    @PostMapping(path = "apps/{id}/icon-upload")
    public ResponseMsg uploadIcon(@ApiParam(value = "应用id", required = true) @PathVariable String id, @RequestParam MultipartFile icon) {
        appInfoService.saveIcon(id, icon);
        return new ResponseMsg();
    }

    @ApiOperation(value = "上传某个应用的logo")
    @PostMapping(path = "apps/{id}/logo-upload")
    public ResponseMsg uploadLogo(@ApiParam(value = "应用id", required = true) @PathVariable String id, @RequestParam MultipartFile logo) {
        appInfoService.saveLogo(id, logo);
        return new ResponseMsg();
    }

}
