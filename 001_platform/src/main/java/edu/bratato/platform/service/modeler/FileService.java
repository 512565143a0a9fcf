/*
 * Stores uploaded content on disk and records its metadata through DAOs, in two flavours. Library
 * files go under a library's configured save path, named by an oid plus suffix. Multi files go
 * under the server's webapps/multi-file tree in one folder per day, named by a unique millisecond
 * stamp. The createFile overloads chain from raw input down to fileDao.createFile, and the
 * createMultiFile overloads chain down to multiFileDao, validating names and preparing folders on
 * the way. In both upload paths the record is inserted before the bytes are written.
 */
package edu.bratato.platform.service.modeler;

import edu.bratato.platform.dao.modeler.IFileDao;
import edu.bratato.platform.dao.modeler.ILibraryDao;
import edu.bratato.platform.dao.modeler.IMultiFileDao;
import edu.bratato.platform.domain.modeler.FileDO;
import edu.bratato.platform.domain.modeler.LibraryDO;
import edu.bratato.platform.domain.modeler.MultiFileDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.UUIDGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileService {

    static Logger logger = LoggerFactory.getLogger(FileService.class);

    /**
     * Shared by every instance; holds the last stamp handed out so that multi-file names strictly
     * increase even when several are made in the same millisecond.
     */
    private static final AtomicLong LAST_MULTI_FILE_TIME = new AtomicLong();

    /**
     * Server install folder; multi files are written below its webapps folder.
     */
    @Value(value = "${tomcatPath}")
    private String tomcatPath;

    /**
     * Subfolder under webapps/multi-file; null or blank falls back to multifile_default, and
     * checkRootFolder validates it on every multi-file creation.
     */
    @Value(value = "${multi-file.root}")
    private String rootFolder;

    @Autowired
    IFileDao fileDao;

    @Autowired
    IMultiFileDao multiFileDao;

    @Autowired
    ILibraryDao libraryDao;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    @Transactional
    public FileDO createFile(String oid, String cname, String fileType, String libraryId, InputStream inputStream) throws IOException {
        if (oid == null) {
            throw new PlatformException("oid不能为空！");
        } else if (cname == null) {
            throw new PlatformException("文件中文名不能为空！");
        } else if (fileType == null) {
            throw new PlatformException("文件后缀不能为空！");
        }

        FileDO fileDO = createFile(oid, cname, libraryId, fileType, environmentBuilder.buildEnvironment());

        // 写入文件内容
        Path basePath = Paths.get(fileDO.getFilePath()).toAbsolutePath().normalize();
        // Resolving then comparing the parent rejects any name that leaves the folder or nests
        // into a subfolder: base /data/lib with name abc.txt has parent /data/lib, while ../x.txt
        // resolves to /data/x.txt and fails.
        Path targetPath = basePath.resolve(fileDO.getFilename()).normalize();
        if (!basePath.equals(targetPath.getParent())) {
            throw new PlatformException(String.format("文件名%s不合法", fileDO.getFilename()));
        }

        // Same oid and suffix means the same target name, so a repeat upload is reported through
        // throwDupNameError instead of overwriting.
        if (Files.exists(targetPath)) {
            // 说明重复上传
            PlatformException e = new PlatformException(String.format("文件%s已存在，请更改文件名后重试", cname));
            PlatformException.throwDupNameError(e);
        }

        Files.copy(inputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);

        return fileDO;
    }

    @Transactional
    public FileDO createFile(final String cname, final String libraryId, final Environment environment) {
        // 后缀名
        String fileType;
        try {
            // Takes the text after the last dot: report.v2.pdf gives pdf. For "." split returns an
            // empty array, so the index throws and the catch yields no suffix. A null cname also
            // lands in the catch.
            fileType = cname.contains(".") ? cname.split("\\.")[cname.split("\\.").length - 1] : "";
        } catch (Exception e) {
            // 出错，什么后缀都不加
            fileType = "";
        }
        // A fresh UUID becomes the oid and the stored filename stem.
        return createFile(UUIDGenerator.getUUID(), cname, libraryId, fileType, environment);
    }

    @Transactional
    public FileDO createFile(final String oid, final String cname, final String libraryId,
                             final String fileType, final Environment environment) {
        FileDO fileDO = new FileDO();
        fileDO.setOid(oid);
        // On disk the name is the oid, optionally with the suffix, while cname keeps the user's
        // name for display.
        fileDO.setFilename(fileType == null || fileType.isEmpty() ? oid : oid + "." + fileType);
        fileDO.setCname(cname);
        fileDO.setLibraryId(libraryId);

        // The folder is checked and created before the record is inserted.
        fileDO.setFilePath(checkFileAndGetFilePath(fileDO));
        return createFile(fileDO, environment);
    }

    @Transactional
    public FileDO createFile(final FileDO fileDO,
                           final Environment environment) {
        return fileDao.createFile(fileDO, environment);
    }

    /**
     * libraryId is looked up as a library name. The returned folder is the library's current save
     * path, which may change over time, so each record stores the path used at creation.
     */
    private String checkFileAndGetFilePath(FileDO fileDO) {
        if (fileDO.getFilename() == null || fileDO.getFilename().trim().isEmpty()) {
            throw new PlatformException("文件名为空");
        } else if (fileDO.getFilename().length() > 255) {
            throw new PlatformException("文件名长度超出限制(255)");
        } else if (fileDO.getLibraryId() == null || fileDO.getLibraryId().trim().isEmpty()) {
            throw new PlatformException("资料库名为空");
        }

        LibraryDO libraryDO = libraryDao.getLibraryByName(fileDO.getLibraryId());
        if (libraryDO == null) {
            throw new PlatformException(String.format("不存在资料库%s", fileDO.getLibraryId()));
        }

        String filePath = libraryDO.getCurrentSavePath();
        if (filePath == null || filePath.trim().isEmpty()) {
            throw new PlatformException(String.format("资料库%s没有配置路径", fileDO.getLibraryId()));
        } else if (filePath.length() > 300) {
            throw new PlatformException(String.format("文件路径长度超出限制(300)，请修改资料库%s的配置路径", fileDO.getLibraryId()));
        }

        // 路径不存在时自动创建
        try {
            // No error when the folder already exists, so repeated uploads are fine.
            Files.createDirectories(Paths.get(filePath));
        } catch (IOException e) {
            throw new PlatformException(String.format("自动创建资料库文件夹失败：%s", filePath));
        }
        return filePath;

    }

    public FileDO getFileByOid(final String fileOid) {
        return fileDao.getFileByOid(fileOid);
    }

    public List<FileDO> getFilesByLibraryId(final String libraryId) {
        return fileDao.getFilesByLibraryId(libraryId);
    }

    public List<FileDO> getAllFiles() {
        return fileDao.getAllFiles();
    }

    @Transactional
    public boolean deleteFileByOid(final String fileOid) {
        // Only the DAO is called here; no disk file is touched by this method.
        return fileDao.deleteFileByOid(fileOid);
    }

    @Transactional
    public MultiFileDO createMultiFile(MultipartFile multipartFile, String filename, double fileSizeKb, String fileType,
                                       Environment environment) {
        MultiFileDO multiFileDO = createMultiFile(filename, fileSizeKb, fileType, environment);
        writeMultiFile(multipartFile, multiFileDO);
        return multiFileDO;
    }

    @Transactional
    public MultiFileDO createMultiFile(String filename, double fileSizeKb, String fileType, Environment environment) {
        MultiFileDO multiFileDO = new MultiFileDO();
        // fileType is concatenated as is, so a null type yields a name ending in ".null".
        String multiFileName = nextMultiFileTime() + "." + fileType;
        multiFileDO.setFilename(multiFileName);
        multiFileDO.setCname(filename);
        multiFileDO.setFileSizeKb(fileSizeKb);
        // Building the path creates today's folder on disk even if the validation below then
        // rejects the record.
        multiFileDO.setFilePath(createCurDateMultiFileDirectory() + File.separator + multiFileName);
        checkMultiFile(multiFileDO);

        return createMultiFile(multiFileDO, environment);
    }

    @Transactional
    public MultiFileDO createMultiFile(MultiFileDO multiFileDO, Environment environment) {
        return multiFileDao.createMultiFile(multiFileDO, environment);
    }

    private static long nextMultiFileTime() {
        long now = System.currentTimeMillis();
        // Takes the larger of last+1 and the clock. With last=1000 and now=1000 it returns 1001;
        // with now=1500 it returns 1500. The update is atomic, so concurrent callers never share a
        // stamp.
        return LAST_MULTI_FILE_TIME.updateAndGet(last -> Math.max(last + 1, now));
    }

    /**
     * Same 255 limit as library filenames, plus a 255 limit on cname, which library files do not
     * check. The stored path must fit within 300 characters.
     */
    private void checkMultiFile(MultiFileDO multiFileDO) {
        if (multiFileDO.getFilename() == null || multiFileDO.getFilename().trim().isEmpty()) {
            throw new PlatformException("文件名为空");
        } else if (multiFileDO.getFilename().length() > 255) {
            throw new PlatformException("文件名长度超出限制(255)");
        } else if (multiFileDO.getCname() == null || multiFileDO.getCname().trim().isEmpty()) {
            throw new PlatformException("文件中文名为空");
        }  else if (multiFileDO.getCname().length() > 255) {
            throw new PlatformException("文件中文名长度超出限制(255)");
        } else if (multiFileDO.getFilePath() == null || multiFileDO.getFilePath().trim().isEmpty()) {
            throw new PlatformException("文件路径为空");
        } else if (multiFileDO.getFilePath().length() > 300) {
            throw new PlatformException("文件路径长度超出限制(300)，请修改multi-file.root配置路径或tomcat配置路径");
        }
    }

    public void writeMultiFile(MultipartFile multipartFile, MultiFileDO multiFileDO) {
        // 写入文件内容
        try {
            // Both paths are normalized, so a stored path containing ".." segments that climbs out
            // of webapps/multi-file fails startsWith. Pointing at the base folder itself is
            // rejected too.
            Path basePath = Paths.get(tomcatPath
                    + File.separator + "webapps" + File.separator + "multi-file").toAbsolutePath().normalize();
            // getFilePath is relative and begins with a separator, which is why it is appended
            // straight after webapps.
            Path targetPath = Paths.get(tomcatPath
                    + File.separator + "webapps" + multiFileDO.getFilePath()).toAbsolutePath().normalize();
            if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
                throw new PlatformException(String.format("文件路径%s不合法", multiFileDO.getFilePath()));
            }
            // Unlike createFile, this method opens and closes the stream itself.
            try (InputStream in = multipartFile.getInputStream()) {
                Files.copy(in, targetPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // IO failures, including a missing target folder, are rethrown with the display name
            // and the original message.
            throw new PlatformException(String.format("无法上传多文件%s：%s", multiFileDO.getCname(), e.getMessage()));
        }
    }

    /**
     * Creates the absolute folders but returns only the part after webapps, e.g.
     * /multi-file/multifile_default/2000-01-01 with separators of the host system.
     */
    private String createCurDateMultiFileDirectory() {
        checkRootFolder();

        // A slash is not in the forbidden list, so rootFolder may name nested folders.
        String relativeFilePath = File.separator + "multi-file" + File.separator
                        + (rootFolder == null || rootFolder.trim().isEmpty() ? "multifile_default" : rootFolder);

        // 绝对路径
        String filePath = tomcatPath + File.separator + "webapps" + relativeFilePath;
        createMultiFileDirectory(filePath);

        // 添加二级目录
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        filePath = filePath + File.separator + today;
        try {
            logger.info("创建目录：" + filePath);
            Files.createDirectories(Paths.get(filePath));
        } catch (IOException e) {
            throw new PlatformException(String.format("自动创建多文件仓库目录%s失败", filePath));
        }
        // 返回相对路径
        return relativeFilePath + File.separator + today;
    }


    /**
     * Fails early if the server folder is missing, instead of letting createDirectories build a
     * new tree under a wrong path.
     */
    private void createMultiFileDirectory(String filePath) {
        // 检查tomcat路径
        if (tomcatPath == null || tomcatPath.trim().isEmpty() || !new File(tomcatPath).isDirectory()) {
            throw new PlatformException(String.format("tomcat路径%s不存在", tomcatPath));
        }

        try {
            logger.info("创建目录：" + filePath);
            Files.createDirectories(Paths.get(filePath));
        } catch (IOException e) {
            throw new PlatformException(String.format("自动创建多文件仓库目录%s失败", filePath));
        }
    }

    /**
     * Null returns at once and falls back to the default folder in
     * createCurDateMultiFileDirectory.
     */
    private void checkRootFolder() {
        if (rootFolder == null) {
            return;
        }

        // Spaces, quotes, URL-reserved characters and backslash are refused, so the folder name
        // can also be served under webapps without escaping.
        for (String specialChar : Arrays.asList(" ", "\"", "#", "%", "&", "(", ")",
                "+", ",", ":", ";", "<", "=", ">", "?", "@", "\\", "|")) {
            if (rootFolder.contains(specialChar)) {
                throw new PlatformException("multi-file.root配置内容包含非法字符'" + specialChar + "'，请修改并重启系统");
            }
        }

        // Capped at 250 so that the separators, prefix, date folder and file name still have room
        // under the 300-character path limit.
        if (rootFolder.length() > 250) {
            throw new PlatformException("multi-file.root配置内容长度超出限制(250)，请修改并重启系统");
        }
    }
}
