/*
 * Keeps values of attributes typed "LocalFile" as files on disk at
 * repositoryPath/className/attrName/oid, and keeps the original file name in a varchar column
 * named plt_<attrName> in the class's table. An upload can first land in a stash directory under
 * an oid beginning with "stash", with its real name in a ".info" sibling file. onInsertObject
 * later moves that stash file into the attribute directory and copies the name into the column.
 * Schema hooks create, rename or drop the directories and columns, renaming instead of deleting
 * when data exists. Names from callers go through resolveInside before they become paths.
 */
package edu.bratato.platform.plugins.datatype;

import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.omf.ObjectAccessService;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.FileOperator;
import edu.bratato.platform.utils.ModelerConvertor;
import edu.bratato.platform.utils.UUIDGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class LocalFilePlugin implements DataModelPlugin {
    Logger logger = LoggerFactory.getLogger(LocalFilePlugin.class);
    /**
     * Type codes this plugin handles, copied from the first elements of getSupportTypes in the
     * constructor; attribute filters throughout test value types against this set.
     */
    Set<String> supportTypesSet = new HashSet<>();
    /**
     * Normalized repository root; every class directory and the stash directory are built under
     * it.
     */
    String repositoryPath;
    @PersistenceContext
    EntityManager em;
    @Autowired
    ObjectAccessService objectAccessService;
    @Autowired
    RuleDao ruleDao;
    @Autowired
    EnvironmentBuilder environmentBuilder;

    @Autowired
    public LocalFilePlugin(DataModelPluginManager dataModelPluginManager, @Value("${data-model.plugin.repository.path}") String repositoryPath) {
        dataModelPluginManager.register(this);
        File dir = new File(repositoryPath);
        // If a plain file already occupies the path, mkdirs fails and isDirectory is false; this
        // is only logged and construction continues.
        if (!dir.exists()) dir.mkdirs();
        if(!dir.isDirectory()){
            logger.error("本地文件仓库路径非法：与已有文件名冲突");
        }
        // Normalizing drops "." segments, so "/data/./repo" is stored as "/data/repo".
        this.repositoryPath = dir.toPath().normalize().toString();
        for (Pair<String, String> pair : getSupportTypes()) {
            supportTypesSet.add(pair.getFirst());
        }
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public Integer getPriority() {
        return 0;
    }

    @Override
    public List<Pair<String, String>> getSupportTypes() {
        List<Pair<String, String>> supportTypes = new ArrayList<>();
        // Each pair is a type code and its display label; only the code goes into supportTypesSet.
        supportTypes.add(Pair.of("LocalFile", "文件"));
        return supportTypes;
    }

    @Override
    public void onCreateClass(MetaClassBO metaClassBO) {
        // Only attributes whose value type is in supportTypesSet get a directory and column
        // through onBindAttrToClass; other attributes are left alone.
        for (MetaAttributeBO metaAttributeBO : metaClassBO.getAttributes()) {
            if (supportTypesSet.contains(metaAttributeBO.getValueType())) {
                MetaAttributeDO metaAttributeDO = ModelerConvertor.metaAttributeBOToDO(metaAttributeBO);
                MetaClassDO metaClassDO = ModelerConvertor.metaClassBOToDO(metaClassBO);
                onBindAttrToClass(metaAttributeDO, metaClassDO);
            }
        }
    }

    @Override
    public void onUpdateClass(MetaClassDO oldClassDO, MetaClassDO newClassDO) {
    }

    /**
     * Each entry of the class directory is treated as an attribute directory. If any of them holds
     * files, the whole class directory is renamed with a random UUID suffix so the files survive.
     * Otherwise the empty attribute directories are deleted first, because File.delete removes
     * only empty directories.
     */
    @Override
    public void onDeleteClass(MetaClassBO metaClassBO) {
        String classDirPath = repositoryPath + File.separator + metaClassBO.getClassName();
        File classDir = new File(classDirPath);
        if (!classDir.exists()) return;
        boolean hasData = false;
        for (File attrDir : classDir.listFiles()) {
            if (attrDir.listFiles().length > 0) {
                hasData = true;
                break;
            }
        }
        if (hasData) {
            classDir.renameTo(new File(classDirPath + "_" + UUID.randomUUID()));
        } else {
            for (File attrDir : classDir.listFiles()) {
                attrDir.delete();
            }
            classDir.delete();
        }
    }

    @Override
    public void onBindAttrToClass(MetaAttributeDO attributeDO, MetaClassDO metaClassDO) {
        // Built by plain concatenation rather than resolveInside, e.g. class "Doc" and attribute
        // "scan" give repositoryPath/Doc/scan.
        String attrDirPath = repositoryPath + File.separator + metaClassDO.getClassName() + File.separator + attributeDO.getAttributeName();
        File attrDir = new File(attrDirPath);
        if (!attrDir.exists()) attrDir.mkdirs();

        // The column stores only the original file name; the content lives in the attribute
        // directory under the object's oid.
        String ddl = String.format("alter table %s add %s %s",
                ModelerConvertor.classNameToTableName(metaClassDO),
                "plt_" + attributeDO.getAttributeName(),
                "varchar(1024)");
        em.createNativeQuery(ddl).executeUpdate();
    }

    @Override
    public void onUntieAttr(MetaAttributeDO metaAttributeDO, MetaClassDO metaClassDO) {
        // Mirrors onDeleteClass for a single attribute: a directory with files is renamed with a
        // UUID suffix, anything else is deleted.
        String attrDirPath = repositoryPath + File.separator
                + metaClassDO.getClassName() + File.separator + metaAttributeDO.getAttributeName();
        File attrDir = new File(attrDirPath);
        if (attrDir.exists() && attrDir.listFiles().length > 0) {
            attrDir.renameTo(new File(attrDirPath + "_" + UUID.randomUUID()));
        } else {
            attrDir.delete();
        }

        // 若表中该字段已有数据，则重命名该字段，否则删除字段
        String tableName = ModelerConvertor.classNameToTableName(metaClassDO);
        String columnName = "plt_" + metaAttributeDO.getAttributeName();
        String sql = String.format(
                "select %s from %s where %s is not null limit 1",
                "plt_" + metaAttributeDO.getAttributeName(), ModelerConvertor.classNameToTableName(metaClassDO),
                "plt_" + metaAttributeDO.getAttributeName()
        );
        String ddl;
        // The probe uses "limit 1", so a non-empty result means at least one row still holds a
        // file name. In that case the column is renamed with a UUID suffix instead of being
        // dropped.
        if (em.createNativeQuery(sql).getResultList().size() > 0) {
            ddl = String.format(
                    "ALTER TABLE %s RENAME %s to %s",
                    tableName,
                    columnName,
                    columnName + "_" + UUIDGenerator.getUUID()
            );
        } else {
            ddl = String.format(
                    "alter table %s drop %s",
                    ModelerConvertor.classNameToTableName(metaClassDO),
                    "plt_" + metaAttributeDO.getAttributeName()
            );
        }
        em.createNativeQuery(ddl).executeUpdate();
    }

    @Override
    public void onUpdateAttribute(MetaClassDO metaClassDO, MetaAttributeDO oldAttrDO, MetaAttributeDO newAttrDO) {
    }

    @Override
    public void beforeInsertObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
    }

    @Override // obj已插入，所以使用update语句将obj中的值字段设为暂存区文件的真实文件名
    public void onInsertObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        // Only supported attributes that the caller actually set are processed. Their value in obj
        // is a stash oid, not file content.
        List<MetaAttributeBO> attrs = metaClassBO.getAttributes()
                .stream()
                .filter(metaAttributeBO ->
                        supportTypesSet.contains(metaAttributeBO.getValueType()) // 支持的属性类型
                                && obj.containsKey(metaAttributeBO.getAttributeName()) // 是否存在该属性的设定值
                )
                .collect(Collectors.toList());
        try {
            for (MetaAttributeBO attr : attrs) {
                String stashField = (String) obj.get(attr.getAttributeName());
                // A null value means no file was uploaded for this attribute, so it is skipped.
                if (stashField == null) continue;
                String stashFile = getStashFilePath(stashField);
                Path stashFilePath = Paths.get(stashFile);
                // 移动暂存区内的文件到实际的文件仓库内
                String targetFile = getFilePath(metaClassBO.getClassName(), attr.getAttributeName(), obj.get("oid") == null ? (String) obj.get("plt_oid") : (String) obj.get("oid"));
                Path targetFilePath = Paths.get(targetFile);
                // Files.move without options throws an IOException if the stash file is already
                // gone (for example purged after thirty minutes) or if the target already exists.
                // That exception ends up as the PlatformException below.
                Files.move(stashFilePath, targetFilePath);

                // 将对应对象的字段值设为真实文件名
                // 取出真实文件名
                Path stashInfoPath = Paths.get(stashFile + ".info");
                // Decoded with the platform default charset, matching the getBytes() call that
                // wrote the .info file in onUpdateByteStreamValue.
                String realName = new String(Files.readAllBytes(stashInfoPath));
                String sql = String.format("update %s set %s = ?1 where plt_oid = ?2",
                        ModelerConvertor.classNameToTableName(metaClassBO),
                        "plt_" + attr.getAttributeName()
                );
                em.createNativeQuery(sql)
                        .setParameter(1, realName)
                        .setParameter(2, obj.get("oid") == null ? obj.get("plt_oid") : obj.get("oid"))
                        .executeUpdate();
                // The .info file is removed only after the column update succeeds; otherwise it
                // stays until the stash purge.
                Files.deleteIfExists(stashInfoPath);
            }
        } catch (IOException e) {
            // Attributes already processed earlier in the loop keep their moved files.
            throw new PlatformException("上传的图片已过期，请重新上传（" + e.getMessage() + "）");
        }
    }

    @Override
    public void beforeDeleteObject(MetaClassBO metaClassBO, String oid) {
    }

    @Override
    public void onDeleteObject(MetaClassBO metaClassBO, String oid) {
        // Runs over every attribute of the class; deleteIfExists makes attributes without a stored
        // file a no-op.
        metaClassBO.getAttributes().forEach(attr -> {
            try {
                Files.deleteIfExists(Paths.get(getFilePath(metaClassBO.getClassName(), attr.getAttributeName(), oid)));
            } catch (IOException e) {
                // IO errors are only printed, so the remaining attributes are still processed and
                // the object deletion is not blocked.
                e.printStackTrace();
            }
        });
    }

    @Override
    public Object onDeleteSingleValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {
        deleteExpireStashFile();
        // resolveInside is called directly here, so unlike getFilePath the attribute directory is
        // not created; an oid such as "../x" is rejected before any deletion.
        String filePath = resolveInside(getAttrDir(metaClassDO.getClassName(), metaAttributeDO.getAttributeName()), oid);
        File file = new File(filePath);
        if (file.exists()) file.delete();
        // The column is cleared even when no file existed, so the object no longer reports a file
        // name.
        String sql = String.format("update %s set %s=null where plt_oid = ?1",
                ModelerConvertor.classNameToTableName(metaClassDO),
                "plt_" + metaAttributeDO.getAttributeName()
        );
        em.createNativeQuery(sql).setParameter(1, oid).executeUpdate();
        return null;
    }

    @Override
    public void beforeUpdateObject(MetaClassBO metaClassBO, Map<String, Object> obj) {

    }

    @Override
    public void onUpdateObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
    }

    /**
     * An oid starting with "stash" marks an upload not yet bound to an object. Its payload goes to
     * the stash file and realName to the .info sibling, and no table is touched. Any other oid
     * must name an existing object. Its payload is written to the attribute directory under the
     * oid, and realName to the plt_ column. Write failures are logged and raised as a PlatformException.
     */
    @Override
    public void onUpdateByteStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid, byte[] payload, String realName) {
        deleteExpireStashFile();
        if (oid.startsWith("stash")) {
            File file = new File(getStashFilePath(oid));
            File info = new File(getStashFilePath(oid) + ".info");
            try {
                Files.write(file.toPath(), payload);
                // realName is encoded with the platform default charset; getStashFileName and
                // onInsertObject decode it the same way.
                Files.write(info.toPath(),realName.getBytes());
            } catch (IOException e) {
                logger.error("", e);
                throw new PlatformException(e.getMessage());
            }
        } else {
            // Existence is checked before any write, so no file is created for an unknown oid.
            if (objectAccessService.getByOid(environmentBuilder.buildEnvironment(), metaClassDO.getClassName(), oid) == null)
                throw new PlatformException("对象" + oid + "不存在");
            File file = new File(getFilePath(metaClassDO.getClassName(), metaAttributeDO.getAttributeName(), oid));
            try {
                // Files.write creates or truncates, so a new upload replaces the previous file for
                // this oid.
                Files.write(file.toPath(), payload);

                String sql = String.format("update %s set %s = ?1 where plt_oid = ?2",
                        ModelerConvertor.classNameToTableName(metaClassDO),
                        "plt_" + metaAttributeDO.getAttributeName()
                );
                em.createNativeQuery(sql)
                        .setParameter(1, realName)
                        .setParameter(2, oid)
                        .executeUpdate();
            } catch (IOException e) {
                logger.error("", e);
                throw new PlatformException(e.getMessage());
            }
        }
    }

    @Override
    public void beforeQueryExecute(MetaClassBO metaClassBO, StringBuilder queryBuilder) {
    }

    /**
     * Adds the stored file names of supported attributes to obj, limited to attributes for which
     * ruleDao allows "CommonOpAuth" for the current environment. Each file name goes under the
     * attribute's plain name.
     */
    @Override
    public void onQueryObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        // 查询有权限访问的文件属性的真实文件名，并以属性名为键放入obj
        List<MetaAttributeBO> attrs = metaClassBO.getAttributes()
                .stream()
                .filter(metaAttributeBO1 -> supportTypesSet.contains(metaAttributeBO1.getValueType())
                        && ruleDao.canDoClassAttr(environmentBuilder.buildEnvironment(),
                        metaClassBO.getClassName(), metaAttributeBO1.getAttributeName(), "CommonOpAuth"))
                .collect(Collectors.toList());
        // Without any permitted file attribute, no query is issued and obj is unchanged.
        if (attrs.isEmpty()) return;
        if (obj.get("plt_oid") == null && obj.get("oid") == null) return;
        StringBuilder selectPart = new StringBuilder();
        for (MetaAttributeBO metaAttributeBO : attrs) {
            // Each column is aliased to the attribute name, e.g. " plt_scan as \"scan\","; the
            // trailing comma is removed right after the loop.
            selectPart.append(" plt_" + metaAttributeBO.getAttributeName()).append(" as \"")
                    .append(metaAttributeBO.getAttributeName()).append("\"").append(",");
        }
        selectPart.deleteCharAt(selectPart.length() - 1);
        String sql = String.format("select %s from %s where plt_oid = ?1", selectPart,
                ModelerConvertor.classNameToTableName(metaClassBO)
        );
        Query query = em.createNativeQuery(sql);
        query.setParameter(1, obj.get("oid") == null ? obj.get("plt_oid") : obj.get("oid"));
        // ALIAS_TO_ENTITY_MAP turns the row into a map keyed by those aliases, so putAll
        // overwrites the attribute keys in obj with the file names.
        query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        // getSingleResult throws if no row has this plt_oid.
        Map<String, Object> fields = (Map<String, Object>) query.getSingleResult();
        obj.putAll(fields);
    }


    @Override
    public Object onQueryCharacterStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {
        return null;
    }

    @Override
    public Pair<Byte[], String> onQueryByteStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {
        try {
            deleteExpireStashFile();
            // Stash oids return the stash bytes and the name from the .info file without any
            // object lookup; other oids need an existing object, a stored file and the name
            // column.
            if (oid.startsWith("stash")) {
                Path filePath = Paths.get(getStashFilePath(oid));
                if (Files.notExists(filePath)) {
                    throw new PlatformException("暂存区文件" + oid + "不存在");
                }
                String filename = getStashFileName(oid);
                byte[] bytes = FileOperator.getFileBytes(filePath);
                // ArrayUtils.toObject boxes the bytes to fit the Pair<Byte[], String> return type.
                return Pair.of(ArrayUtils.toObject(bytes), filename);
            } else {
                if (objectAccessService.getByOid(metaClassDO.getClassName(), oid) == null)
                    throw new PlatformException("对象" + oid + "不存在");
                byte[] bytes = FileOperator.getFileBytes(
                        Paths.get(getFilePath(metaClassDO.getClassName(), metaAttributeDO.getAttributeName(), oid))
                );
                String sql = String.format("select %s from %s where plt_oid = ?1",
                        "plt_" + metaAttributeDO.getAttributeName(),
                        ModelerConvertor.classNameToTableName(metaClassDO)
                );
                // The column value may be null if no name was ever written for this object.
                String filename = (String) em.createNativeQuery(sql).setParameter(1, oid).getSingleResult();
                return Pair.of(ArrayUtils.toObject(bytes), filename);
            }
        } catch (IOException e) {
            // IO failures are logged and produce a null result, while PlatformExceptions propagate
            // to the caller.
            logger.warn("", e);
        }
        return null;
    }

    @Override
    public void onExecuteOperation(String oprName, Object oprResult) {

    }

    @Override
    public void onExecuteInstance(String instanceId, String oprName, Object oprResult) {

    }

    private String getClassDir(String className) {
        return repositoryPath + File.separator + className;
    }

    private String getAttrDir(String className, String attrName) {
        return getClassDir(className) + File.separator + attrName;
    }

    /**
     * Creates the attribute directory when missing, then validates the oid. The directory is
     * created even if the oid is later rejected.
     */
    public String getFilePath(String className, String attrName, String oid) {
        String attrDir = getAttrDir(className, attrName);
        File attrDirFile = new File(attrDir);
        if (!attrDirFile.exists()) attrDirFile.mkdirs();
        return resolveInside(attrDir, oid);
    }

    /**
     * Rejects names that leave baseDir or name baseDir itself. With base /repo/Doc/scan, "../x"
     * normalizes to /repo/Doc/x and ".." to /repo/Doc, so both are rejected. "/etc" resolves to
     * itself and is rejected, and "." equals the base and is rejected. "a/../b" is accepted, but
     * the returned string is the unnormalized concatenation.
     */
    private static String resolveInside(String baseDir, String name) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path resolved = base.resolve(name).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new PlatformException("非法的文件标识：" + name);
        }
        return baseDir + File.separator + name;
    }

    /**
     * A fixed subdirectory of the repository, created on demand. It is joined with "/" rather than
     * File.separator.
     */
    public String getStashDir() {
        String path = this.repositoryPath + "/" + "stash4EF17BD82D05413D8EFC54CEAFC4E26A";
        File stashPath = new File(path);
        if (!stashPath.exists()) stashPath.mkdirs();
        return path;
    }

    public String getStashFilePath(String fileOid) {
        return resolveInside(getStashDir(), fileOid);
    }

    /**
     * Runs on every single-value read, write and delete. Payload and .info files are judged
     * separately by their own last-modified times.
     */
    private void deleteExpireStashFile() {
        File stashDir = new File(getStashDir());
        if (stashDir.exists()) {
            File[] files = stashDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // 暂存区文件保留30分钟
                    if (System.currentTimeMillis() - file.lastModified() > 1000 * 60 * 30) {
                        file.delete();
                    }
                }
            }
        }
    }

    public String getStashFileName(String fileOid) {
        Path fileInfoPath = Paths.get(getStashFilePath(fileOid) + ".info");
        // A missing .info file, for example after a purge, is reported as a PlatformException
        // naming the stash oid.
        if (Files.notExists(fileInfoPath)) {
            throw new PlatformException("暂存区文件" + fileOid + ".info不存在");
        }
        String filename = null;
        try {
            filename = new String(Files.readAllBytes(fileInfoPath));
        } catch (Exception e) {
            // Read failures are wrapped in a PlatformException, so callers see a single exception
            // type.
            throw new PlatformException(e.getMessage());
        }
        return filename;

    }

}
