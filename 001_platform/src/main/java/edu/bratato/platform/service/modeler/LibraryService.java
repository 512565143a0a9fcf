/*
 * Manages library records: each is keyed by libraryId, carries a save path on disk, and is stored
 * through ILibraryDao. Creation and update both first make the save path parseable, falling back
 * to its Java-escaped text, and both run checkLibrary's presence and length rules before the DAO
 * write. Creation also makes the directory. Update keeps the stored oid, creator and create time,
 * and delete refuses while IFileDao still lists files for the libraryId.
 */
package edu.bratato.platform.service.modeler;

import edu.bratato.platform.dao.modeler.IFileDao;
import edu.bratato.platform.dao.modeler.ILibraryDao;
import edu.bratato.platform.domain.modeler.LibraryDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.org.bo.Environment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LibraryService {
    @Autowired
    ILibraryDao libraryDao;

    @Autowired
    IFileDao fileDao;

    /**
     * 新建资料库
     *
     * @param libraryDO
     * @param environment
     * @return
     */
    @Transactional
    public LibraryDO createLibrary (LibraryDO libraryDO, Environment environment) {
        // The name lookup is keyed by libraryId, so a second library with the same libraryId is
        // rejected through throwDupNameError before any path work.
        String libraryId = libraryDO.getLibraryId();
        if (getLibraryByName(libraryId) != null) {
            PlatformException e = new PlatformException(String.format("新增失败: 已存在名为%s的资料库", libraryId));
            PlatformException.throwDupNameError(e);
        }

        String currentSavePath = libraryDO.getCurrentSavePath();
        // A path that Paths.get rejects is retried in its Java-escaped form
        // (StringEscapeUtils.escapeJava). If that parses, it replaces the path on the DO, so the
        // escaped text is what gets created and stored. A null path fails both tries and ends with
        // the illegal-path error rather than checkLibrary's missing-field error.
        if (!isValidPath(currentSavePath)) {
            String testPath = StringEscapeUtils.escapeJava(currentSavePath);
            if (!isValidPath(testPath)) {
                throw new PlatformException(String.format("新增失败: 非法路径%s", currentSavePath));
            }
            currentSavePath = testPath;
            libraryDO.setCurrentSavePath(currentSavePath);
        }

        Path dirPathObj = Paths.get(currentSavePath);
        // Missing directories, parents included, are made now; an existing path is left as it is.
        if (!Files.exists(dirPathObj)) {
            try {
                Files.createDirectories(dirPathObj);
            }
            catch (IOException ioExceptionObj) {
                throw new PlatformException(String.format("新增失败: 无法创建路径%s, %s", currentSavePath,ioExceptionObj.getMessage()));
            }
        }

        // Passing true skips the oid requirement. The 300-character limit is checked against the
        // path as possibly escaped above, which can be longer than the caller's input.
        checkLibrary(libraryDO, true);

        return libraryDao.createLibrary(libraryDO, environment);
    }

    /**
     * 按照名字获取资料库
     *
     * @param libraryId
     * @return
     */
    public LibraryDO getLibraryByName (String libraryId) {
        // A null id returns null without querying, which checkLibraryExists and the create
        // duplicate check treat as absent.
        if(libraryId == null) {
            return null;
        }
        return libraryDao.getLibraryByName(libraryId);
    }

    /**
     * 获取所有资料库
     *
     * @return
     */
    public List<LibraryDO> getAllLibraries () {
        return libraryDao.getAllLibraries();
    }

    /**
     * 检查资料库名称在数据库中是否存在
     * 如果不存在，直接抛出异常
     *
     * @param libraryId
     * @return
     */
    public LibraryDO checkLibraryExists(String libraryId) {
        // Unlike getLibraryByName, a missing library becomes an exception, so callers always
        // receive a non-null result.
        LibraryDO libraryDO = getLibraryByName(libraryId);
        if (libraryDO == null) {
            throw new PlatformException(String.format("获取失败: 不存在名为%s的资料库", libraryId));
        }
        return libraryDO;
    }

    /**
     * 判断是否是创建或更新（true—创建，false—更新）
     * @param libraryDO
     * @param isCreate
     */
    private void checkLibrary(LibraryDO libraryDO, boolean isCreate) {
        // Presence checks come before length checks, and whitespace-only values count as missing.
        // Lengths are measured on the untrimmed strings, so a 51-character libraryId fails even if
        // it ends in spaces.
        if (libraryDO.getLibraryId() == null || libraryDO.getLibraryId().trim().isEmpty()) {
            throw new PlatformException("未传入libraryId");
        }

        if (libraryDO.getCurrentSavePath() == null || libraryDO.getCurrentSavePath().trim().isEmpty()) {
            throw new PlatformException("未传入currentSavePath");
        }

        if (libraryDO.getLibraryName() == null || libraryDO.getLibraryName().trim().isEmpty()) {
            throw new PlatformException("未传入libraryName");
        }

        // Only updates need an oid, because updateLibrary compares it with the stored record.
        if (!isCreate && (libraryDO.getOid() == null || libraryDO.getOid().trim().isEmpty())) {
            throw new PlatformException("未传入oid");
        }

        if (libraryDO.getLibraryId().length() > 50) {
            throw new PlatformException("libraryId长度超出限制(50)");
        }

        if (libraryDO.getCurrentSavePath().length() > 300) {
            throw new PlatformException("currentSavePath长度超出限制(300)");
        }

        if (libraryDO.getLibraryName().length() > 50) {
            throw new PlatformException("libraryName长度超出限制(50)");
        }
    }

    /**
     * 更新资料库信息
     *
     * @param libraryDO
     * @param environment
     * @return
     */
    @Transactional
    public LibraryDO updateLibrary (LibraryDO libraryDO, Environment environment) {
        // Validation runs first here, so a null path is reported as missing rather than as
        // illegal, unlike in createLibrary.
        checkLibrary(libraryDO, false);

        // 查询老的DO
        LibraryDO oldLibrary = getLibraryByName(libraryDO.getLibraryId());
        if (oldLibrary == null) {
            throw new PlatformException(String.format("更新失败: 不存在名为%s的资料库", libraryDO.getLibraryId()));
        }

        // The libraryId finds the stored record and the oid must match it, so neither field can be
        // changed through an update.
        if (!libraryDO.getOid().equals(oldLibrary.getOid())) {
            throw new PlatformException("更新失败: 不允许修改资料库oid和名称");
        }

        // Same escape fallback as in createLibrary, but no directory is created for an updated
        // path.
        String currentSavePath = libraryDO.getCurrentSavePath();
        if (!isValidPath(currentSavePath)) {
            String testPath = StringEscapeUtils.escapeJava(currentSavePath);
            if (!isValidPath(testPath)) {
                throw new PlatformException(String.format("更新失败: 非法路径%s", currentSavePath));
            }
            currentSavePath = testPath;
            libraryDO.setCurrentSavePath(currentSavePath);
        }

        Paths.get(currentSavePath);

        // 不允许更改创建时间和创建者
        libraryDO.setCreateTime(oldLibrary.getCreateTime());
        libraryDO.setCreator(oldLibrary.getCreator());

        return libraryDao.updateLibrary(libraryDO, environment);
    }

    /**
     * 删除资料库
     *
     * @param libraryId
     */
    @Transactional
    public boolean deleteLibraryByName (String libraryId) {
        // A library is removed only when it exists and no file row refers to its libraryId.
        if (getLibraryByName(libraryId) == null) {
            throw new PlatformException(String.format("删除失败: 不存在名为%s的资料库", libraryId));
        }
        // 检查该资料库是否非空
        if (!fileDao.getFilesByLibraryId(libraryId).isEmpty()) {
            throw new PlatformException(String.format("删除失败: 资料库%s非空", libraryId));
        }
        return libraryDao.deleteLibraryByName(libraryId);
    }

    /**
     * 判断路径是否合法
     *
     * @param path
     * @return
     */
    private static boolean isValidPath(String path) {
        // Paths.get throws NullPointerException for null and InvalidPathException for text the
        // default file system cannot parse; both map to false. Nothing on disk is touched.
        try {
            Paths.get(path);
        } catch (InvalidPathException | NullPointerException ex) {
            return false;
        }
        return true;
    }
}
