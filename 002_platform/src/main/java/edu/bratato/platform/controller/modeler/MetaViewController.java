/*
 * Maps view-model maintenance under dwf/v1/meta onto CustomViewService: batch create, single
 * update, delete by oid, and copy. Create and copy are synchronized on this controller, so within
 * one instance they never run at the same time as each other or as themselves. Copy is the only
 * endpoint with logic of its own: it rejects a missing body and fills in PC defaults for device
 * and form type before delegating.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.controller.modeler.req.CopyViewReq;
import edu.bratato.platform.domain.modeler.valuetype.AppFormType;
import edu.bratato.platform.domain.modeler.valuetype.DeviceType;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.CustomViewService;
import edu.bratato.platform.service.modeler.bo.MetaViewBO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 视图模型相关接口
 */
@Api(tags = "视图模型元信息")
@RestController
@RequestMapping(value = "dwf/v1/meta")
public class MetaViewController {

    @Autowired
    CustomViewService customViewService;

    /**
     * Passes the whole list plus a fixed false flag to the service and returns the service's list
     * of strings as is.
     */
    @ApiOperation(value = "创建视图")
    @PostMapping(path = "views-create")
    public synchronized ResponseMsg<List<String>> createView(@ApiParam(value = "视图模型信息列表", required = true) @RequestBody List<MetaViewBO> metaViewBOS) {
        return new ResponseMsg<>(customViewService.createViewBO(metaViewBOS, false));
    }

    @ApiOperation(value = "更新视图")
    @PostMapping(path = "view-update")
    public ResponseMsg updateView(@ApiParam(value = "视图模型信息", required = true) @RequestBody MetaViewBO metaViewBO) {
        customViewService.updateCustomViewBO(metaViewBO);
        return new ResponseMsg();
    }

    /**
     * The oid comes from the path, so this request needs no body.
     */
    @ApiOperation(value = "删除视图")
    @PostMapping(path = "views-delete/{oid}")
    public ResponseMsg deleteView(@ApiParam(value = "视图oid", required = true) @PathVariable String oid) {
        customViewService.deleteCustomView(oid);
        return new ResponseMsg();
    }

    @ApiOperation(value = "复制视图")
    @PostMapping(path = "views/{id}/copy")
    public synchronized ResponseMsg<String> copyView(@ApiParam(value = "源视图id", required = true) @PathVariable String id, @RequestBody CopyViewReq req) {
        // A null body is refused with PlatformException before any defaults are applied, because
        // the getters and setters below would fail on null.
        if(req == null)
            throw new PlatformException("表单信息为空");
        // The two defaults are independent. A request with neither type set is copied as
        // DeviceType.actPc with AppFormType.PC, while a request that sets only the form type still
        // gets actPc for the device. Any explicit value is kept as sent.
        if(req.getNewDeviceType() == null)
            req.setNewDeviceType(DeviceType.actPc);
        if(req.getNewFormType() == null)
            req.setNewFormType(AppFormType.PC);
        // The source id comes from the path. Class name, view name, display name and note are
        // passed through exactly as received, including null.
        return new ResponseMsg<>(customViewService.copyView(id, req.getNewClassName(), req.getNewViewName(), req.getNewDeviceType(), req.getNewFormType(),
                req.getNewDisplayName(), req.getNewNote()));
    }
}
