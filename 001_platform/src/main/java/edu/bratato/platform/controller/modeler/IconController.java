/*
 * Serves icon metadata as a list and single icons as PNG bytes, both read through IconService. The
 * list endpoint supports optional paging and a keyword filter. The byte endpoint writes the icon's
 * stored data straight into the servlet response.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.OperationIconDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.IconService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "小图标")
@RestController
@RequestMapping("dwf/v1")
public class IconController {

  static Logger logger = LoggerFactory.getLogger(IconController.class);


  @Autowired
  IconService iconService;


  @ApiOperation(value="批量获取Icon")
  @GetMapping(path = "icons")
  public ResponseMsg<List<OperationIconDO>> getIconList(@ApiParam(value="返回数据的开始下标, 可以不填") @RequestParam(required = false) Integer startIndex,
                                                        @ApiParam(value = "返回数据的条数, 可以不填") @RequestParam(required = false) Integer pageSize,
                                                        @ApiParam(value = "模糊查询关键词, 可以不填") @RequestParam(required = false)  String keyword){
    // Paging needs both values or neither; a request with exactly one of them is rejected.
    if ((startIndex==null && pageSize!=null) || (startIndex!=null && pageSize==null)) {
      throw new PlatformException("BadRequest: startIndex和pageSize必须同时传入或同时为空");
    }
    if (pageSize==null) {
      // The chained assignment sets both to -1, the value sent to the service when no paging was
      // requested; startIndex is already null at this point.
      pageSize = startIndex = -1;
    }
    return new ResponseMsg<>(iconService.getIconsBySearchText(keyword, startIndex, pageSize));
  }


  @ApiOperation(value = "根据Icon名称获取Icon字节流")
  @GetMapping(path = "icons/{iconName}", produces = "image/png")
  public void getIconByName(@ApiParam(value = "Icon英文名", required = true) @PathVariable String iconName,
                            HttpServletResponse response) {
    OperationIconDO operationIconDO = iconService.getByName(iconName);
    if (operationIconDO==null) {
      throw new PlatformException("名称为"+iconName+"的Icon不存在");
    }
    ServletOutputStream out = null;
    // The content type is set before the stream is taken and written, since headers can no longer
    // change once the response is committed.
    response.setContentType("image/png");
    try {
      out = response.getOutputStream();
      out.write(operationIconDO.getData());
    } catch (IOException e) {
      logger.error("", e);
    } finally {
      // out is null if getOutputStream itself failed; errors while closing are logged and
      // swallowed.
      if(out != null) {
        try {
          out.close();
        } catch (IOException e) {
          logger.error("", e);
        }
      }
    }
  }
}
