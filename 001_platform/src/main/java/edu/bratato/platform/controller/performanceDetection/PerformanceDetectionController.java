/*
 * Read-only endpoint that reports server performance. A GET on getPerformance delegates straight
 * to PerformanceDetectionService.getPerformance and wraps the result in a ResponseMsg, with no
 * parameters or processing of its own.
 */
package edu.bratato.platform.controller.performanceDetection;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.service.performanceDetection.PerformanceDetectionService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 服务器性能读取
 */
@Api(tags = "性能探测")
@RestController
@RequestMapping("dwf/v1/performanceDetection")
public class PerformanceDetectionController {

    @Autowired
    PerformanceDetectionService performanceDetectionService;

    @ApiOperation("获取性能信息")
    @GetMapping(path="getPerformance")
    public ResponseMsg<?> getPerformance(){
        return new ResponseMsg<>(performanceDetectionService.getPerformance());
    }
}
