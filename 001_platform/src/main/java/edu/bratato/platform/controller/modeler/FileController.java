/*
 * Exposes REST endpoints for file records and their bytes on disk. FileService holds the records,
 * and each file is stored at the record's filePath joined with its filename. A single upload
 * creates the record first and then writes the bytes, removing the record again if the write does
 * not finish. Deletion removes the disk file before the record. Downloads read the whole stored
 * file and send it as an attachment. Multi-file uploads get a size check here and are otherwise
 * handed to FileService.createMultiFile.
 */
package edu.bratato.platform.controller.modeler;

import com.google.common.base.Strings;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.modeler.FileDO;
import edu.bratato.platform.domain.modeler.MultiFileDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.FileService;
import edu.bratato.platform.service.modeler.LibraryService;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.FileOperator;
import edu.bratato.platform.utils.UUIDGenerator;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = "文件与多文件")
@RestController
@RequestMapping("dwf/v1")
public class FileController {

  @Autowired
  FileService fileService;

  @Autowired
  LibraryService libraryService;

  @Autowired
  EnvironmentBuilder environmentBuilder;

  static Logger logger = LoggerFactory.getLogger(FileController.class);

  @ApiOperation(value = "获取某个文件信息")
  @GetMapping(path = "files/{fileOid}")
  public ResponseMsg<FileDO> getFileByOid(@ApiParam(value = "文件信息对象全局唯一标识", required = true) @PathVariable String fileOid) {
    FileDO fileDO = fileService.getFileByOid(fileOid);
    if (fileDO == null) throw new PlatformException(String.format("不存在oid为%s的文件", fileOid));
    return new ResponseMsg<>(fileDO);
  }

  @ApiOperation(value = "获取某个资料库中的所有文件信息")
  @GetMapping(path = "libraries/{libraryId}/files")
  public ResponseMsg<List<FileDO>> getFilesByLibraryId(@ApiParam(value = "资料库名称", required = true) @PathVariable String libraryId,
                                                       @ApiParam(value = "在当前资料库中模糊搜索文件中文名") @RequestParam(required = false) String fuzzySearch) {
    // Called only for its check; the library it returns is not used here.
    libraryService.checkLibraryExists(libraryId);
    List<FileDO> allFiles = fileService.getFilesByLibraryId(libraryId);
    // A blank or whitespace-only search counts as no filter. Matching is a case-sensitive
    // substring test on cname, so "report" keeps "annual-report.pdf". removeIf drops the other
    // entries from the list the service returned.
    if (fuzzySearch != null && !fuzzySearch.trim().isEmpty()) {
      allFiles.removeIf((fileDO) -> !fileDO.getCname().contains(fuzzySearch));
      return new ResponseMsg<>(allFiles);
    }
    return new ResponseMsg<>(allFiles);
  }

  @ApiOperation(value = "获取所有文件信息")
  @GetMapping(path = "files")
  public ResponseMsg<List<FileDO>> getAllFiles() {
    return new ResponseMsg<>(fileService.getAllFiles());
  }

  @ApiOperation(value = "上传文件")
  @PostMapping(path = "files-upload", consumes = "multipart/form-data")
  public ResponseMsg<FileDO> uploadFile(@ApiParam(value = "文件名（含扩展名）") @RequestParam(required = false) String cname,
                                        @ApiParam(value = "资料库名") @RequestParam(required = false) String libraryId,
                                        @ApiParam(value = "待上传文件", required = true) @RequestPart MultipartFile file) {

    // Without an explicit cname, the display name is the client's original filename. The type
    // below always comes from the original filename, even when cname is given.
    if (cname == null) {
      cname = file.getOriginalFilename();
    }

    String fileType;
    try {
      // The type is the text after the last dot, so "report.v2.pdf" gives "pdf", and a name
      // without a dot gives no type. A null original filename, or one made only of dots, throws
      // and is reported as a missing suffix.
      fileType = file.getOriginalFilename().contains(".") ? file.getOriginalFilename().split("\\.")[file.getOriginalFilename().split("\\.").length - 1] : "";
    } catch (Exception e) {
      throw new PlatformException("上传文件格式不符合规范，请确保上传文件有后缀");
    }

    // The oid is generated here rather than by the service, so the finally block can remove that
    // same record if storing fails.
    String fileOid = UUIDGenerator.getUUID();
    FileDO fileDO = fileService.createFile(fileOid, cname, libraryId, fileType, environmentBuilder.buildEnvironment());
    // Stays false until the copy finishes. Any exception thrown before then, including the
    // duplicate-name error, makes the finally block delete the record just created.
    boolean stored = false;
    try {
      // The stored location is filePath, made absolute and normalised, joined with the record's
      // filename; download and delete build the same path.
      Path targetPath = Paths.get(fileDO.getFilePath()).toAbsolutePath().normalize().resolve(fileDO.getFilename());
      if (Files.exists(targetPath)) {
        PlatformException e = new PlatformException(String.format("文件%s已存在，请更改文件名后重试", cname));
        PlatformException.throwDupNameError(e);
      }
      try (InputStream in = file.getInputStream()) {
        // REPLACE_EXISTING only takes effect if the target appears between the existence check
        // above and this copy.
        Files.copy(in, targetPath, StandardCopyOption.REPLACE_EXISTING);
      }
      stored = true;
    } catch (IOException e) {
      logger.error("", e);
      throw new PlatformException(String.format("无法上传文件%s：%s", cname, e.getMessage()));
    } finally {
      if (!stored) {
        fileService.deleteFileByOid(fileOid);
      }
    }

    return new ResponseMsg<>(fileDO);

  }

  @ApiOperation(value = "下载文件")
  @GetMapping(path = "files-download/{fileOid}")
  public ResponseMsg downloadFile(@ApiParam(value = "文件信息对象全局唯一标识", required = true) @PathVariable String fileOid,
                                  @ApiParam(value = "显式指定下载时的文件名") @RequestParam(required = false) String downloadName,
                                  HttpServletResponse response) {

    FileDO fileDO = fileService.getFileByOid(fileOid);
    if (fileDO == null) throw new PlatformException(String.format("不存在oid为%s的文件", fileOid));
    Path sourcePath = Paths.get(fileDO.getFilePath()).toAbsolutePath().normalize().resolve(fileDO.getFilename());


    // A record whose file is missing from disk is reported with the resolved path, so the gap
    // between the record and storage is visible.
    if(!Files.exists(sourcePath)) {
      throw new PlatformException(String.format("文件%s不存在，请检查文件路径是否正确: %s", fileDO.getCname(), sourcePath));
    }

    try {
      File file = sourcePath.toFile();
      // The whole file is read into memory before anything is written to the response.
      ByteArrayInputStream inputStream = new ByteArrayInputStream(FileOperator.getBytesFromFile(file));
      ServletOutputStream out = response.getOutputStream();
      // A non-empty downloadName overrides the stored cname as the suggested name. Both are
      // URL-encoded as UTF-8, so a space becomes "+".
      if(Strings.isNullOrEmpty(downloadName)) {
        response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileDO.getCname(), "UTF-8"));
      }
      else {
        response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(downloadName, "UTF-8"));
      }
      response.setHeader("Content-Type", "application/octet-stream");
      FileCopyUtils.copy(inputStream, out);
    } catch (IOException e) {
      logger.error("", e);
      throw new PlatformException(String.format("无法下载文件%s：%s", fileDO.getCname(), e.getMessage()));
    }

    // The bytes are the whole answer: a body returned after them finds no converter for the
    // octet-stream type and the failure closes the client's connection.
    return null;
  }

  @ApiOperation(value = "删除文件")
  @PostMapping(path = "files-delete/{fileOid}")
  public ResponseMsg deleteFileByOid(@ApiParam(value = "文件信息对象全局唯一标识", required = true) @PathVariable String fileOid) {

    FileDO fileDO = fileService.getFileByOid(fileOid);
    if (fileDO == null) throw new PlatformException(String.format("不存在oid为%s的文件", fileOid));
    Path targetPath = Paths.get(fileDO.getFilePath()).toAbsolutePath().normalize().resolve(fileDO.getFilename());
    try {
      Files.delete(targetPath);
    } catch (NoSuchFileException e) {
      logger.error("", e);
    } catch (IOException e) {
      logger.error("", e);
      throw new PlatformException(String.format("无法删除文件%s：%s", fileDO.getCname(), e.getMessage()));
    }

    // The response body is whatever the service returns for the record deletion.
    return new ResponseMsg<>(fileService.deleteFileByOid(fileOid));
  }

  @ApiOperation(value = "上传多文件")
  @PostMapping(path = "multifiles-upload", consumes = "multipart/form-data")
  public ResponseMsg<MultiFileDO> uploadMultiFile(@ApiParam(value = "文件名（含扩展名）") @RequestParam(required = false) String cname,
                                                  @ApiParam(value = "待上传文件", required = true) @RequestPart MultipartFile file) {

    if (cname == null) {
      cname = file.getOriginalFilename();
    }

    String fileType;
    try {
      // There is no dot check here: "notes" splits into one part, so its type becomes "notes". A
      // null name, or one made only of dots, gives the suffix error.
      fileType = file.getOriginalFilename().split("\\.")[file.getOriginalFilename().split("\\.").length - 1];
    } catch (Exception e) {
      throw new PlatformException("上传文件格式不符合规范，请确保上传文件有后缀");
    }

    // Size is converted to kilobytes of 1024 bytes. The limit 1024*200 = 204800 KB is 200 MiB, and
    // because the test is strictly greater, a file of exactly that size is accepted.
    double fileSizeKb = file.getSize() / 1024d;

    if(fileSizeKb > 1024d*200) {
      throw new PlatformException("上传文件大小超出限制（200MB）");
    }

    return new ResponseMsg<>(fileService.createMultiFile(file, cname, fileSizeKb, fileType, environmentBuilder.buildEnvironment()));
  }
}
