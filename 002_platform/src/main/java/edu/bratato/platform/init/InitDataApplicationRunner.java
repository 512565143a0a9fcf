/*
 * Seeds baseline records when the Spring Boot application starts, since Spring calls run once
 * after the context is ready. The seeds are the default app, four authority items (save, edit,
 * delete, refresh) and three file libraries. Each seed first looks up its record by name and
 * inserts only when it is absent, so restarts do not create duplicates. The two native updates
 * that clear default values are the exception: they run unconditionally on every start. The method
 * is transactional, which also provides the active transaction that EntityManager.executeUpdate
 * requires.
 */
package edu.bratato.platform.init;

import edu.bratato.platform.controller.org.OrgCacheFlusher;
import edu.bratato.platform.controller.org.OrgCommonController;
import edu.bratato.platform.dao.app.AppInfoDao;
import edu.bratato.platform.dao.modeler.IAuthorityItemDao;
import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.domain.modeler.AuthorityItemDO;
import edu.bratato.platform.domain.modeler.LibraryDO;
import edu.bratato.platform.service.modeler.LibraryService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.UUIDGenerator;

import java.nio.file.Paths;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class InitDataApplicationRunner implements ApplicationRunner {

    @Autowired
    AppInfoDao appInfoDao;
    @Autowired
    IAuthorityItemDao authorityItemDao;
    @Autowired
    LibraryService libraryService;
    /**
     * Root directory from configuration; each seeded library's save path is built as a
     * subdirectory of it.
     */
    @Value("${data-model.plugin.repository.path}")
    String repositoryPath;
    @PersistenceContext
    EntityManager em;
    @Autowired
    OrgCommonController orgController;
    @Autowired
    OrgCacheFlusher orgCacheFlusher;

    @Override
    @Transactional
    public void run(ApplicationArguments args) throws Exception {
        // The app name "default" is both the lookup key and the name given to the new record, so a
        // second start finds it and skips creation.
        AppInfoDO defaultApp = appInfoDao.getByAppName("default");
        // 初始化默认应用
        if(defaultApp == null) {
            AppInfoDO newApp = new AppInfoDO();
            // The id is a fresh value from UUIDGenerator, so it differs between deployments; other
            // code should find this app by its name rather than by its id.
            newApp.setId(UUIDGenerator.getUUID());
            newApp.setAppName("default");
            newApp.setExtConfig("");
            newApp.setNote("默认应用");
            newApp.setTitle("默认应用");
            newApp.setStartPageURL("about:blank");
            appInfoDao.add(newApp,false);
        }

        // 初始化保存操作授权项
        if(authorityItemDao.getAuthItemByName("save") == null) {
            AuthorityItemDO authorityItemDO = new AuthorityItemDO();
            authorityItemDO.setAuthorityId("save");
            authorityItemDO.setDisplayName("保存操作授权项");
            authorityItemDao.addAuthItem(authorityItemDO);
        }

        // 初始化编辑操作授权项
        if(authorityItemDao.getAuthItemByName("edit") == null) {
            AuthorityItemDO authorityItemDO = new AuthorityItemDO();
            authorityItemDO.setAuthorityId("edit");
            authorityItemDO.setDisplayName("编辑操作授权项");
            authorityItemDao.addAuthItem(authorityItemDO);
        }

        // 初始化删除操作授权项
        if(authorityItemDao.getAuthItemByName("delete") == null) {
            AuthorityItemDO authorityItemDO = new AuthorityItemDO();
            authorityItemDO.setAuthorityId("delete");
            authorityItemDO.setDisplayName("删除操作授权项");
            authorityItemDao.addAuthItem(authorityItemDO);
        }

        // 初始化刷新操作授权项
        if(authorityItemDao.getAuthItemByName("refresh") == null) {
            AuthorityItemDO authorityItemDO = new AuthorityItemDO();
            authorityItemDO.setAuthorityId("refresh");
            authorityItemDO.setDisplayName("刷新操作授权项");
            authorityItemDao.addAuthItem(authorityItemDO);
        }

        // 清空createTime、creator属性的默认值
        em.createNativeQuery("update plt_mdl_r_class2attribute set plt_defaultvalue = null where plt_attributename = 'createTime'").executeUpdate();
        em.createNativeQuery("update plt_mdl_r_class2attribute set plt_defaultvalue = null where plt_attributename = 'creator'").executeUpdate();

        // 创建默认多文件类型库
        if(libraryService.getLibraryByName("multi_files") == null) {
            LibraryDO libraryDO = new LibraryDO();
            libraryDO.setLibraryId("multi_files");
            libraryDO.setLibraryName("multi_files");
            // normalize drops "." segments and trailing separators before the literal
            // "/multi_files" is appended. For example, "/data/./repo/" becomes "/data/repo",
            // giving "/data/repo/multi_files".
            libraryDO.setCurrentSavePath(Paths.get(repositoryPath).normalize() + "/multi_files");
            // Libraries are created under Environment.ADMIN_ENV, since no user session exists at
            // startup.
            libraryService.createLibrary(libraryDO, Environment.ADMIN_ENV);
        }

        // 创建图片管理类型库
        if(libraryService.getLibraryByName("picture_management") == null) {
            LibraryDO libraryDO = new LibraryDO();
            libraryDO.setLibraryId("picture_management");
            libraryDO.setLibraryName("picture_management");
            libraryDO.setCurrentSavePath(Paths.get(repositoryPath).normalize() + "/picture_management");
            libraryService.createLibrary(libraryDO, Environment.ADMIN_ENV);
        }

        // 创建流程图片库
        if(libraryService.getLibraryByName("wf_picture_management") == null) {
            LibraryDO libraryDO = new LibraryDO();
            libraryDO.setLibraryId("wf_picture_management");
            libraryDO.setLibraryName("wf_picture_management");
            libraryDO.setCurrentSavePath(Paths.get(repositoryPath).normalize() + "/wf_picture_management");
            libraryService.createLibrary(libraryDO, Environment.ADMIN_ENV);
        }
    }
}
