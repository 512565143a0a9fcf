/*
 * Exposes read-only GET endpoints under dwf/v1/meta that return view metadata as MetaViewBO values
 * wrapped in ResponseMsg. Each handler replaces missing optional Boolean and enum request
 * parameters with defaults and then delegates to the injected CustomViewService. The controller
 * keeps no state of its own beyond that service reference. The three single-view handlers share
 * one pattern: when fusion is true they call getFusionView, and otherwise
 * getMetaViewBOByViewNameAndClassName. They differ only in where the device type and form type
 * come from: a fixed value, a path segment or a query parameter.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.valuetype.AppFormType;
import edu.bratato.platform.domain.modeler.valuetype.DeviceType;
import edu.bratato.platform.service.modeler.CustomViewService;
import edu.bratato.platform.service.modeler.bo.MetaViewBO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 视图模型元信息, 包括用于改造视图的超级控件 和 类对应的视图.
 */
@Api(tags = "视图模型元信息")
@RestController
@RequestMapping("dwf/v1/meta")
public class MetaViewCommonController {
  /**
   * Every handler forwards to this service, and it is the controller's only field.
   */
  @Autowired
  CustomViewService customViewService;
  
  @ApiOperation("获取超级控件")
  @GetMapping(path = "superControl")
  public ResponseMsg<List<MetaViewBO>> getSuperControl() {
    // Takes no request input, so the response depends only on what the service returns.
    return new ResponseMsg<>(customViewService.getSuperControl());
  }
  
  @ApiOperation("获取某个类的所有非默认视图")
  @GetMapping(path = "class/{className}/views")
  public ResponseMsg<List<MetaViewBO>> getViewOfClass(
      @ApiParam(value = "类英文名", required = true)
      @PathVariable String className,
      @ApiParam(value = "是否返回DWF2.0视图的内容", defaultValue = "false")
      @RequestParam(required = false) Boolean needContent,
      @ApiParam(value = "是否返回v3content和basicInfo", defaultValue = "true")
      @RequestParam(required = false) Boolean needV3Content,
      @ApiParam(value = "视图设备类型")
      @RequestParam(required = false) DeviceType deviceType,
      @ApiParam(value = "视图类型")
      @RequestParam(required = false) AppFormType formType,
      @ApiParam(value = "模糊搜索视图名")
      @RequestParam(required = false) String viewName,
      @ApiParam(value = "模糊搜索显示名")
      @RequestParam(required = false) String displayName) {
    // Omitted flags arrive as null because the parameters are boxed and not required. The Swagger
    // defaultValue strings only document the defaults and are not applied by Spring, so these
    // checks set needContent to false and needV3Content to true.
    if (Objects.isNull(needContent)) {
      needContent = false;
    }
    if (Objects.isNull(needV3Content)) {
      needV3Content = true;
    }
    // deviceType, formType, viewName and displayName are forwarded as received, so any of them may
    // be null when the query omits it.
    return new ResponseMsg<>(customViewService.getMetaViewBO(className,
        needContent, needV3Content, deviceType, formType, viewName, displayName));
  }
  
  @ApiOperation(value = "（兼容性接口，不推荐使用）根据类名、视图名获取默认设备类型的非默认视图详细信息. 当fusion设置为true时: ",
      notes = "- 如果返回的结果中的classname不是所请求的类本身(此时其实是祖先类), 则忽略layout标签, 只有operations标签是有意义的"
          + "- 需要先使用根据类名和视图名获取操作的接口获取操作列表, 然后根据此接口返回的视图内容对操作显示方式进行渲染"
          + "- 对于在视图中明确指定了的操作, 则按照视图指定的顺序显示; 未在视图中明确指定的, 则显示在$others的位置"
          + "- 在视图中制定了而在获取到的操作列表中不存在, 则忽略不显示")
  @GetMapping(path = "class/{className}/views/{viewName}")
  public ResponseMsg<MetaViewBO> getViewByClassNameAndViewName(
      @ApiParam(value = "类英文名", required = true)
      @PathVariable String className,
      @ApiParam(value = "视图英文名，如Multi", required = true)
      @PathVariable String viewName,
      @ApiParam(value = "是否返回视图详细内容", defaultValue = "false")
      @RequestParam(required = false) Boolean needContent,
      @ApiParam(value = "是否与祖先类融合. 如果想要渲染最终显示出来的视图, 则此参数需要设置为true")
      @RequestParam(required = false) Boolean fusion,
      @ApiParam(value = "是否返回v3content和basicInfo", defaultValue = "true")
      @RequestParam(required = false) Boolean needV3Content,
      @ApiParam(value = "视图类型")
      @RequestParam(required = false) AppFormType formType) {
    if (Objects.isNull(needContent)) {
      needContent = false;
    }
    if (Objects.isNull(needV3Content)) {
      needV3Content = true;
    }
    // Unlike the list endpoint, this handler defaults formType to AppFormType.PC. The device type
    // is not a parameter at all and is fixed to DeviceType.actPc in both calls below.
    if (Objects.isNull(formType)) {
      formType = AppFormType.PC;
    }
    if (Objects.isNull(fusion)) {
      fusion = false;
    }
    // In the fusion branch needContent is not forwarded, and only needV3Content reaches
    // getFusionView. For example, fusion=true&needContent=true produces the same call as
    // fusion=true alone.
    if (fusion) {
      return new ResponseMsg<>(
          customViewService.getFusionView(viewName, className, DeviceType.actPc, formType, needV3Content));
    }
    // Without fusion, both content flags are passed to the plain lookup together with the fixed
    // actPc device type.
    return new ResponseMsg<>(customViewService
        .getMetaViewBOByViewNameAndClassName(viewName, className, DeviceType.actPc, formType,
            needContent, needV3Content));
  }
  
  /**
   * Overloads the compatibility handler, but takes the device type from the path. Spring converts
   * that segment into the DeviceType enum, so a value with no matching constant fails with a
   * type-mismatch error before this method runs.
   */
  @ApiOperation(value = "根据类名、视图名、设备类型和表单类型获取非默认视图详细信息. 当fusion设置为true时: ",
      notes = "- 如果返回的结果中的classname不是所请求的类本身(此时其实是祖先类), 则忽略layout标签, 只有operations标签是有意义的"
          + "- 需要先使用根据类名和视图名获取操作的接口获取操作列表, 然后根据此接口返回的视图内容对操作显示方式进行渲染"
          + "- 对于在视图中明确指定了的操作, 则按照视图指定的顺序显示; 未在视图中明确指定的, 则显示在$others的位置"
          + "- 在视图中制定了而在获取到的操作列表中不存在, 则忽略不显示")
  @GetMapping(path = "class/{className}/views/{viewName}/devices/{deviceType}")
  public ResponseMsg<MetaViewBO> getViewByClassNameAndViewName(
      @ApiParam(value = "类英文名", required = true)
      @PathVariable String className,
      @ApiParam(value = "视图英文名，如Multi", required = true)
      @PathVariable String viewName,
      @ApiParam(value = "设备类型，如actPc", required = true)
      @PathVariable DeviceType deviceType,
      @ApiParam(value = "视图类型")
      @RequestParam(required = false) AppFormType formType,
      @ApiParam(value = "是否返回视图详细内容", defaultValue = "false")
      @RequestParam(required = false) Boolean needContent,
      @ApiParam(value = "是否与祖先类融合，如果想要渲染最终显示出来的视图，则此参数需要设置为true", defaultValue = "false")
      @RequestParam(required = false) Boolean fusion,
      @ApiParam(value = "是否返回v3content和basicInfo", defaultValue = "true")
      @RequestParam(required = false) Boolean needV3Content) {
    if (Objects.isNull(needContent)) {
      needContent = false;
    }
    if (Objects.isNull(needV3Content)) {
      needV3Content = true;
    }
    if (Objects.isNull(fusion)) {
      fusion = false;
    }
    // formType is still optional here and falls back to PC. None of these defaults depends on
    // another, so their order does not affect the result.
    if (Objects.isNull(formType)) {
      formType = AppFormType.PC;
    }
    // As in the compatibility handler, needContent is dropped when fusion is requested, and the
    // device type from the path is used in both branches.
    if (fusion) {
      return new ResponseMsg<>(
          customViewService.getFusionView(viewName, className, deviceType, formType, needV3Content));
    }
    return new ResponseMsg<>(customViewService
        .getMetaViewBOByViewNameAndClassName(viewName, className, deviceType, formType, needContent,
            needV3Content));
  }
  
  /**
   * Here formType is a required path variable, so no PC default is applied. Only the three Boolean
   * flags need null handling before the same fusion or plain branch is taken.
   */
  @ApiOperation("根据类名、视图名、设备类型和表单类型获取非默认视图详细信息")
  @GetMapping(path = "class/{className}/views/{viewName}/devices/{deviceType}/type/{formType}")
  public ResponseMsg<MetaViewBO> getView(
      @ApiParam(value = "类英文名", required = true)
      @PathVariable String className,
      @ApiParam(value = "视图英文名，如Multi", required = true)
      @PathVariable String viewName,
      @ApiParam(value = "设备类型，如actPc", required = true)
      @PathVariable DeviceType deviceType,
      @ApiParam(value = "视图类型", required = true)
      @PathVariable AppFormType formType,
      @ApiParam(value = "是否返回视图详细内容", defaultValue = "false")
      @RequestParam(required = false) Boolean needContent,
      @ApiParam(value = "是否与祖先类融合，如果想要渲染最终显示出来的视图，则此参数需要设置为true", defaultValue = "false")
      @RequestParam(required = false) Boolean fusion,
      @ApiParam(value = "是否返回v3content和basicInfo", defaultValue = "true")
      @RequestParam(required = false) Boolean needV3Content) {
    if (Objects.isNull(needContent)) {
      needContent = false;
    }
    if (Objects.isNull(needV3Content)) {
      needV3Content = true;
    }
    if (Objects.isNull(fusion)) {
      fusion = false;
    }
    // With fusion=true the view is resolved through getFusionView using the exact device and form
    // types from the path.
    if (fusion) {
      return new ResponseMsg<>(
          customViewService.getFusionView(viewName, className, deviceType, formType, needV3Content));
    }
    return new ResponseMsg<>(customViewService
        .getMetaViewBOByViewNameAndClassName(viewName, className, deviceType, formType, needContent,
            needV3Content));
  }
  
}
