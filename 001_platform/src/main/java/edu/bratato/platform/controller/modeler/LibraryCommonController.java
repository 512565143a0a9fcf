/*
 * Read-only REST endpoints for file libraries, delegating to LibraryService for one library by id
 * and for the full list.
 */
package edu.bratato.platform.controller.modeler;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.LibraryDO;
import edu.bratato.platform.service.modeler.LibraryService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "文件资料库")
@RestController
@RequestMapping("dwf/v1")
public class LibraryCommonController {

  @Autowired
  LibraryService libraryService;

  @ApiOperation(value = "获取某个资料库")
  @GetMapping(path = "libraries/{libraryId}")
  public ResponseMsg<LibraryDO> getLibraryByName(@ApiParam(value = "资料库名称", required = true) @PathVariable String libraryId) {
    // checkLibraryExists both checks and returns the library, and that result becomes the response
    // body, so no separate fetch is made.
    return new ResponseMsg<>(libraryService.checkLibraryExists(libraryId));
  }

  @ApiOperation(value = "获取所有资料库")
  @GetMapping(path = "libraries")
  public ResponseMsg<List<LibraryDO>> getAllLibraries() {
    return new ResponseMsg<>(libraryService.getAllLibraries());
  }
}
