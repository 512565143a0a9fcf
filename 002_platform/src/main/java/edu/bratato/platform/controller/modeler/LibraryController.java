/*
 * Exposes POST endpoints under dwf/v1 that create, update and delete file libraries. Each one
 * passes the request body or path value straight to LibraryService and wraps the service's result
 * in a ResponseMsg. Create and update also pass an environment that EnvironmentBuilder builds for
 * each call, while delete passes only the path value.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.LibraryDO;
import edu.bratato.platform.service.modeler.LibraryService;
import edu.bratato.platform.utils.EnvironmentBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 资料库元信息
 */
@Api(tags = "文件资料库")
@RestController
@RequestMapping("dwf/v1")
public class LibraryController {

    /**
     * Handles all library persistence; this controller adds no checks of its own.
     */
    @Autowired
    LibraryService libraryService;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    /**
     * 新增资料库
     */
    @ApiOperation(value = "新增资料库")
    @PostMapping(path = "libraries-create" )
    public ResponseMsg<LibraryDO> createLibrary(@ApiParam(value = "资料库对象", required = true) @RequestBody LibraryDO libraryDO){
        // A fresh environment is built for each request and handed over with the body, and the
        // library the service returns becomes the response payload.
        return new ResponseMsg(libraryService.createLibrary(libraryDO, environmentBuilder.buildEnvironment()));
    }

    /**
     * 更新资料库
     */
    @ApiOperation(value = "根据资料库名更新资料库")
    @PostMapping(path = "libraries-update" )
    public ResponseMsg<LibraryDO> updateLibrary(@ApiParam(value = "资料库对象", required = true) @RequestBody LibraryDO libraryDO){
        return new ResponseMsg(libraryService.updateLibrary(libraryDO, environmentBuilder.buildEnvironment()));
    }

    /**
     * 删除资料库
     */
    @ApiOperation(value = "删除资料库")
    @PostMapping(path = "libraries-delete/{libraryId}")
    public ResponseMsg deleteLibraryByName(@ApiParam(value = "资料库名称", required = true)
                                               @PathVariable String libraryId){
        // The path value is named libraryId but is passed unchanged to deleteLibraryByName, and
        // whatever the service returns becomes the payload.
        return new ResponseMsg(libraryService.deleteLibraryByName(libraryId));
    }

}
