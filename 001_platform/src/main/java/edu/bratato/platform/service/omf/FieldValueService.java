/*
 * Reads, replaces, deletes and previews the value of one attribute of one stored object, where
 * data-type plugins hold that value. Every operation except stash-file preview first calls
 * checkClassAndAttr to validate the class and attribute names against the metamodel. It then looks
 * up the attribute metadata and passes the work to DataModelPluginManager. Preview finds a file
 * path either from a stash oid or from a LocalFile attribute, and streams only PDF files through
 * FileOperator.
 */
package edu.bratato.platform.service.omf;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.plugins.datatype.DataModelPluginManager;
import edu.bratato.platform.plugins.datatype.LocalFilePlugin;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.FileOperator;
import edu.bratato.platform.utils.ModelerConvertor;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FieldValueService {

    @Autowired
    EnvironmentBuilder environmentBuilder;

    @Autowired
    MetaModelService metaModelService;

    @Autowired
    ObjectAccessService objectAccessService;

    @Autowired
    LocalFilePlugin localFilePlugin;

    @Autowired
    DataModelPluginManager dataModelPluginManager;

    /**
     * Used only for the native query that reads the stored file name in filePreview.
     */
    @PersistenceContext
    EntityManager em;

    /**
     * 获得字段对应的值
     * 只支持单字符型字段
     */
    public Object createSingleCharacterValue(String className, String oid, String attributeName) {
        MetaClassDO metaClassDO = checkClassAndAttr(className, attributeName);
        // The object's existence is checked before any plugin call, so a missing oid is reported
        // with its oid first.
        if (objectAccessService.getByOid(environmentBuilder.buildEnvironment(), className, oid) == null) {
            throw new PlatformException("对象" + oid + "不存在");
        }
        MetaAttributeDO metaAttributeDO = metaModelService.getMetaAttributeDO(className, attributeName);
        return dataModelPluginManager.onQueryCharacterStreamValue(metaClassDO, metaAttributeDO, oid);
    }

    /**
     * 获得字段对应的字节内容和文件名
     */
    public Pair<Byte[], String> getSingleBytes(String className, String oid, String attributeName) {
        MetaClassDO metaClassDO = checkClassAndAttr(className, attributeName);
        MetaAttributeDO metaAttributeDO = metaModelService.getMetaAttributeDO(className, attributeName);
        // There is no object-existence check here; a null pair from the plugin is the only
        // not-found signal, and it becomes an error naming the attribute and oid.
        Pair<Byte[], String> pair = dataModelPluginManager.onQueryByteStreamValue(metaClassDO, metaAttributeDO, oid);
        if (pair == null) {
            throw new PlatformException(String.format("文件%s(%s)不存在", attributeName, oid));
        }
        return pair;
    }

    /**
     * 修改对应类的字段值
     * 只支持multipartfile
     */
    public void updateSingleBytesValue(String className, String oid, String attributeName, MultipartFile file) {
        try {
            MetaClassDO metaClassDO = checkClassAndAttr(className, attributeName);
            MetaAttributeDO metaAttributeDO = metaModelService.getMetaAttributeDO(className, attributeName);
            String fileName = file.getOriginalFilename();
            // The whole upload is read into memory with getBytes() and passed on together with the
            // client's original file name.
            dataModelPluginManager.onUpdateByteStreamValue(metaClassDO, metaAttributeDO, oid, file.getBytes(), fileName);
        } catch (Exception e) {
            throw new PlatformException(e.getMessage());
        }
    }

    /**
     * 删除对应字段的内容
     */
    public void deleteSingleValue(String className, String oid, String attributeName) {
        try {
            MetaClassDO metaClassDO = checkClassAndAttr(className, attributeName);
            if (objectAccessService.getByOid(environmentBuilder.buildEnvironment(), className, oid) == null) {
                throw new PlatformException("对象" + oid + "不存在");
            }
            MetaAttributeDO metaAttributeDO = metaModelService.getMetaAttributeDO(className, attributeName);
            dataModelPluginManager.onDeleteSingleValue(metaClassDO, metaAttributeDO, oid);
        } catch (Exception e) {
            throw new PlatformException(e.getMessage());
        }
    }

    /**
     * 检查类和字段
     */
    public MetaClassDO checkClassAndAttr(String className, String attributeName) {
        // The checks run in a fixed order: blank class name, blank attribute name, unknown class,
        // then attribute not in class. The first check that fails is thrown.
        if (className == null || className.trim().isEmpty()) {
            throw new PlatformException("未传入className");
        }
        if (attributeName == null || attributeName.trim().isEmpty()) {
            throw new PlatformException("未传入attributeName");
        }
        MetaClassDO metaClassDO = metaModelService.getClassDOByName(className);
        if (metaClassDO == null) {
            throw new PlatformException("类" + className + "不存在");
        }
        if (!metaModelService.attrInClass(attributeName, className)) {
            throw new PlatformException("类" + className + "不包含属性" + attributeName);
        }
        return metaClassDO;
    }


    public void filePreview(String oid, HttpServletResponse response) {
        // Passes null class and attribute names, so only oids starting with stash can succeed. Any
        // other oid fails in checkClassAndAttr because no class name is given.
        filePreview(null, oid, null, response);
    }

    /**
     * 文件在线预览
     */
    public void filePreview(String className, String oid, String attributeName, HttpServletResponse response) {
        if (oid == null || oid.isEmpty()) {
            throw new PlatformException("传入对象没有指定oid");
        } else {
            String fileName;
            String filePath;

            // Stash oids skip the metamodel checks and get their name and path from the local-file
            // plugin, but the file must still exist on disk.
            if (oid.startsWith("stash")) {
                fileName = localFilePlugin.getStashFileName(oid);
                filePath = localFilePlugin.getStashFilePath(oid);
                if (Files.notExists(Paths.get(filePath))) {
                    throw new PlatformException("文件" + oid + "不存在");
                }
            } else {
                MetaClassDO metaClassDO = checkClassAndAttr(className, attributeName);
                MetaAttributeDO metaAttributeDO = metaModelService.getMetaAttributeDO(className, attributeName);
                if (metaAttributeDO == null) {
                    throw new PlatformException("属性" + attributeName + "不存在");
                } else if (!"LocalFile".equals(metaAttributeDO.getValueType())) {
                    throw new PlatformException("当前属性类型为" + metaAttributeDO.getValueType() + "，仅支持LocalFile类型的查询");
                } else {
                    filePath = localFilePlugin.getFilePath(metaClassDO.getClassName(), metaAttributeDO.getAttributeName(), oid);
                    // The disk check runs before the database read, so a missing file fails
                    // without a query.
                    if (Files.notExists(Paths.get(filePath))) {
                        throw new PlatformException("文件" + oid + "不存在");
                    }
                    // Column and table names come from the metamodel records validated above; the
                    // column is plt_ followed by the attribute name, and the oid is bound as
                    // parameter 1. getSingleResult throws if no row, or more than one row,
                    // matches.
                    String sql = String.format("select %s from %s where plt_oid = ?1", "plt_" + metaAttributeDO.getAttributeName(), ModelerConvertor.classNameToTableName(metaClassDO));
                    fileName = (String) em.createNativeQuery(sql).setParameter(1, oid).getSingleResult();
                }
            }
            // The extension check ignores case, so report.PDF is accepted and report.docx is
            // rejected.
            if (!fileName.toLowerCase().endsWith(".pdf")) {
                throw new PlatformException("目前仅支持pdf文件预览");
            }
            try {
                FileOperator.onlinePreview(filePath, fileName, response);
            } catch (Exception e) {
                throw new PlatformException("文件预览失败：" + e.getMessage());
            }
        }
    }
}
