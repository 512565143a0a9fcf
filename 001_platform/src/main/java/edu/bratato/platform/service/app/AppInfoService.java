/*
 * Manages application records (AppInfoDO): listing them with per-app access filtering, lookup,
 * create/update/delete, icon and logo uploads, and download of an app's custom CSS. Each app is
 * tied to an authority item and rules named "APP_" + appName. Listing and lookup check that name
 * through ruleDao.canDoFunc. Create adds the item, a rename moves it or adds it, and delete
 * removes it along with the app's module classes and rules. Images stored as data:image/ URIs
 * inside the extConfig JSON are recompressed by compressExtConfig before saves, and listing writes
 * recompressed values back. Creating an app can also generate module classes whose names derive
 * from getAppPrefix.
 */
package edu.bratato.platform.service.app;

import com.alibaba.fastjson.JSONObject;

import edu.bratato.platform.dao.app.AppInfoDao;
import edu.bratato.platform.dao.modeler.IAuthorityItemDao;
import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.domain.modeler.AuthorityItemDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.AppFormType;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.domain.modeler.valuetype.ClassType;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.ImgCompressor;
import edu.bratato.platform.utils.JavaBase64Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class AppInfoService {
    /**
     * Directory used only by getCssFile for its temporary CSS file; it is created on demand if
     * missing.
     */
    @Value("${tmpPath}")
    private String tmpPath;
    Logger logger = LoggerFactory.getLogger(AppInfoService.class);

    /**
     * Used only to detach listed apps, so the extConfig edits made on those instances during
     * listing are not flushed back by the persistence context.
     */
    @PersistenceContext
    EntityManager em;

    @Autowired
    AppInfoDao appInfoDao;

    @Autowired
    MetaModelService metaModelService;

    @Autowired
    IAuthorityItemDao authorityItemDao;

    @Autowired
    RuleDao ruleDao;

    @Autowired
    OperationService operationService;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    /**
     * The overloads all end in the four-argument version; a null type means no type filter, and a
     * missing environment is built by environmentBuilder.
     */
    public List<AppInfoDO> listAllAppInfo(boolean withExtConfig, boolean withModelerApp){
        return listAllAppInfo(withExtConfig, withModelerApp, null, environmentBuilder.buildEnvironment());
    }

    public List<AppInfoDO> listAllAppInfo(boolean withExtConfig, boolean withModelerApp, Environment env) {
        return listAllAppInfo(withExtConfig, withModelerApp, null, env);
    }

    public List<AppInfoDO> listAllAppInfo(boolean withExtConfig, boolean withModelerApp, AppFormType type){
        return listAllAppInfo(withExtConfig, withModelerApp, type, environmentBuilder.buildEnvironment());
    }

    /**
     * Loads all apps or those of one type and throws if none exist. It then drops "modeler" unless
     * requested and drops apps the environment may not use. It keeps the rest, with extConfig
     * cleared, kept raw, or image-recompressed, and throws if nothing survives the filters.
     */
    public List<AppInfoDO> listAllAppInfo(boolean withExtConfig, boolean withModelerApp, AppFormType type, Environment env){
        List<AppInfoDO> apps = type == null? appInfoDao.getAll() : appInfoDao.getByType(type.toString());
        if(apps.size() == 0){
            throw new PlatformException("不存在类型为" + type + "的应用");
        }
        List<AppInfoDO> res = new ArrayList<>();
        for (AppInfoDO app : apps) {
            // Detaching must happen before any setter below, otherwise clearing or rewriting
            // extConfig would change the stored row.
            em.detach(app);
            if (withModelerApp || !"modeler".equals(app.getAppName())) {
                // An app whose "APP_" + name function check fails is silently skipped rather than
                // reported.
                if(!ruleDao.canDoFunc(env, "APP_" + app.getAppName())){
                    continue;
                }
                // Setting extConfig to null only affects the detached copy returned to the caller.
                if(!withExtConfig){
                    app.setExtConfig(null);
                    res.add(app);
                    continue;
                }
                String extConfig = app.getExtConfig();
                if(extConfig == null || extConfig.isEmpty()){
                    res.add(app);
                    continue;
                }
                JSONObject extConfigJson;
                try {
                    extConfigJson = JSONObject.parseObject(extConfig);
                }catch (Exception e){
                    res.add(app);
                    continue;
                }
                // Set when either image is a data URI. compressExtConfigImg keeps the
                // "data:image/..." prefix even when compression fails, so any embedded image
                // triggers a write back on every listing.
                boolean updateAppInfo = false;
                // A logoImg value that is not a string makes this cast throw, which aborts the
                // whole listing.
                String logoImg = compressExtConfigImg((String) extConfigJson.get("logoImg"));
                if(logoImg != null && logoImg.startsWith("data:image/")){
                    extConfigJson.put("logoImg", logoImg);
                    updateAppInfo = true;
                }
                String icoImg = compressExtConfigImg((String) extConfigJson.get("icoImg"));
                if(icoImg != null && icoImg.startsWith("data:image/")){
                    extConfigJson.put("icoImg", icoImg);
                    updateAppInfo = true;
                }
                // Always re-serialized from the parsed object, so the returned text may differ in
                // layout from the stored one even without images.
                app.setExtConfig(extConfigJson.toJSONString());
                if(updateAppInfo){
                    // Writes through updateAppExtConfig, which reloads the managed entity, because
                    // this instance is detached.
                    updateAppExtConfig(app);
                }
                res.add(app);
            }
        }
        // Also reached when the only app is "modeler" and withModelerApp is false.
        if(res.isEmpty()){
            throw new PlatformException("Authorization failure: 当前用户对所有应用均没有访问权限，请联系管理员");
        }
        return res;
    }

    /**
     * Looks the app up by id, then checks "APP_" + name against the environment built from
     * environmentBuilder; both failures throw PlatformException.
     */
    public AppInfoDO getById(String id){
        AppInfoDO appInfoDO = appInfoDao.getById(id);
        if(appInfoDO == null){
            throw new PlatformException("ID为" + id + "的应用实例不存在");
        }
        if(!ruleDao.canDoFunc(environmentBuilder.buildEnvironment(), "APP_" + appInfoDO.getAppName())){
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对应用%s的访问权限", appInfoDO.getAppName()));
        }
        return appInfoDO;
    }

    public AppInfoDO getAppInfoByName(String appName){
        return getAppInfoByName(appName, true);
    }

    /**
     * With needAccess false the rule check is skipped and only existence is enforced.
     */
    public AppInfoDO getAppInfoByName(String appName, boolean needAccess){
        AppInfoDO appInfoDO = appInfoDao.getByAppName(appName);
        if(appInfoDO == null){
            throw new PlatformException("应用实例" + appName + "不存在");
        }
        if(needAccess && !ruleDao.canDoFunc(environmentBuilder.buildEnvironment(), "APP_" + appInfoDO.getAppName())){
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对应用%s的访问权限", appInfoDO.getAppName()));
        }
        return appInfoDO;
    }

    /**
     * Never returns null: a missing app or missing default operation both give an empty string.
     */
    public String getDefaultOprIdByAppId(String id){
        AppInfoDO appInfoDO = appInfoDao.getById(id);
        if(appInfoDO == null){
            return "";
        }
        return appInfoDO.getDefaultOpr() == null?"" : appInfoDO.getDefaultOpr();
    }

    @Transactional
    public void deleteById(String id){
        deleteById(id, false);
    }

    /**
     * deleteAll lifts the protection of the "default" and "modeler" apps. The app's module classes
     * are deleted first, each reloaded by class name. Then the authority items and rules named
     * "APP_" + name are removed, and the app row is deleted last.
     */
    @Transactional
    public void deleteById(String id, boolean deleteAll){
        AppInfoDO appInfoDO = appInfoDao.getById(id);
        if(appInfoDO == null){
            throw new PlatformException("ID为" + id + "的应用实例不存在");
        }
        if(!deleteAll) {
            if ("default".equals(appInfoDO.getAppName())) {
                throw new PlatformException("默认应用不允许删除");
            }
            if ("modeler".equals(appInfoDO.getAppName())) {
                throw new PlatformException("建模工具不允许删除");
            }
        }
        List<MetaClassDO> modules = metaModelService.getModulesByAppId(id);
        for(MetaClassDO module : modules){
            metaModelService.deleteClass(metaModelService.getClassByName(module.getClassName()), false, true);
        }
        metaModelService.delAuthItemByOper("APP_" + appInfoDO.getAppName());
        ruleDao.removeRuleByClassName("APP_" + appInfoDO.getAppName());
        appInfoDao.delete(id);
    }

    /**
     * True when at least one app has any of the given ids as its default operation.
     */
    public boolean hasDefaultOpr(List<String> oprIds){
        return appInfoDao.getByDefaultOprIds(oprIds).size() > 0;
    }

    public boolean isDefaultOpr(String oprId){
        return appInfoDao.getByDefaultOprId(oprId).size() > 0;
    }

    /**
     * Both the app and the query operation must exist. The save also recompresses embedded
     * extConfig images.
     */
    @Transactional
    public void updateDefaultOpr(String appId, String oprId){
        AppInfoDO appInfoDO = appInfoDao.getById(appId);
        if(appInfoDO == null){
            throw new PlatformException("ID为" + appId + "的app实例不存在");
        }
        if(operationService.getQueryOprById(oprId) == null){
            throw new PlatformException("不存在id为" + oprId + "的操作");
        }
        appInfoDO.setDefaultOpr(oprId);
        appInfoDao.update(compressExtConfig(appInfoDO));
    }

    /**
     * Missing id or missing app is only logged, so callers such as listAllAppInfo never fail here.
     * Only extConfig is copied from the argument; every other field of the stored row is kept.
     */
    @Transactional
    public void updateAppExtConfig(AppInfoDO appInfoDO){
        if(appInfoDO.getId() == null || appInfoDO.getId().isEmpty()){
            logger.warn("未指定要更新的app的ID");
            return;
        }
        AppInfoDO oldAppDO = appInfoDao.getById(appInfoDO.getId());
        if(oldAppDO == null){
            logger.warn("ID为" + appInfoDO.getId() + "的app实例不存在");
            return;
        }
        oldAppDO.setExtConfig(appInfoDO.getExtConfig());
        appInfoDao.update(oldAppDO);
    }

    @Transactional
    public void update(AppInfoDO appInfoDO){
        update(appInfoDO, false);
    }

    /**
     * Checks run in order: id present, app exists, "default" keeps its name, name not empty,
     * authority item renamed, name unique, field lengths, and default operation unless
     * fromModelPackage. Type falls back to PC.
     */
    @Transactional
    public void update(AppInfoDO appInfoDO, boolean fromModelPackage){
        if(appInfoDO.getId() == null || appInfoDO.getId().isEmpty()){
            throw new PlatformException("请指定要更新的app的ID");
        }
        AppInfoDO oldAppDO = appInfoDao.getById(appInfoDO.getId());
        if(oldAppDO == null){
            throw new PlatformException("ID为" + appInfoDO.getId() + "的app实例不存在");
        }
        // A null new name passes this test and is rejected by the next check instead.
        if(oldAppDO.getAppName().equals("default") && appInfoDO.getAppName() != null && !appInfoDO.getAppName().equals("default")){
            throw new PlatformException("默认应用实例的英文名称不允许修改");
        }
        if(appInfoDO.getAppName() == null || appInfoDO.getAppName().isEmpty()){
            throw new PlatformException("app英文名不能为空");
        }
        // On a rename the new "APP_" + name item must not already exist. The old item is then
        // renamed in place, or a new one is created if the old one was missing.
        if(!oldAppDO.getAppName().equals(appInfoDO.getAppName())){ // 如果名称变化，修改授权项
            checkAppAuthItem(appInfoDO.getAppName());
            AuthorityItemDO oldAuthItem = metaModelService.getAuthItemByName("APP_" + oldAppDO.getAppName());
            if(oldAuthItem == null){ // 没有授权项就新增一个
                AuthorityItemDO authorityItemDO = new AuthorityItemDO();
                authorityItemDO.setAuthorityId("APP_" + appInfoDO.getAppName());
                authorityItemDO.setDisplayName(appInfoDO.getAppName());
                authorityItemDO.setNote("应用-" + appInfoDO.getAppName());
                authorityItemDao.addAuthItem(authorityItemDO);
            }else{
                oldAuthItem.setAuthorityId("APP_" + appInfoDO.getAppName());
                oldAuthItem.setDisplayName(appInfoDO.getAppName());
                oldAuthItem.setNote("应用-" + appInfoDO.getAppName());
                authorityItemDao.updateAuthItem(oldAuthItem);
            }
        }
        AppInfoDO sameNameApp = appInfoDao.getByAppName(appInfoDO.getAppName());
        // Finding the same app under its own name is allowed; only another id with that name is
        // rejected.
        if(sameNameApp != null && !sameNameApp.getId().equals(appInfoDO.getId())) {
            throw new PlatformException("已存在英文名为" + appInfoDO.getAppName() + "的其他应用, 请更换名称");
        }
        appLengthCheck(appInfoDO);
        if(!fromModelPackage){
            checkOprExists(appInfoDO);
        }

        if(appInfoDO.getType() == null){
            appInfoDO.setType(AppFormType.PC);
        }

        appInfoDao.update(compressExtConfig(appInfoDO));
    }

    @Transactional
    public String create(AppInfoDO appInfoDO){
        return create(appInfoDO, false, true);
    }

    /**
     * Validates name presence and uniqueness, defaults type to PC, checks lengths and, unless
     * fromModelPackage, the default operation. It then adds the "APP_" + name authority item
     * before the app row. With withDefaultModule it creates the "dft" module, and Mobile apps also
     * get "top" and "btm".
     */
    @Transactional
    public String create(AppInfoDO appInfoDO, boolean fromModelPackage, boolean withDefaultModule){
        if(appInfoDO.getAppName() == null || appInfoDO.getAppName().isEmpty()){
            throw new PlatformException("app英文名不能为空");
        }
        if(appInfoDao.getByAppName(appInfoDO.getAppName()) != null){
            PlatformException e = new PlatformException("已存在英文名为" + appInfoDO.getAppName() + "的其他应用, 请更换名称");
            // The duplicate-name exception is handed to PlatformException.throwDupNameError rather
            // than thrown directly.
            PlatformException.throwDupNameError(e);
        }

        if(appInfoDO.getType() == null){
            appInfoDO.setType(AppFormType.PC);
        }

        appLengthCheck(appInfoDO);
        if(!fromModelPackage){
            checkOprExists(appInfoDO);
        }
        checkAppAuthItem(appInfoDO.getAppName());
        AuthorityItemDO authorityItemDO = new AuthorityItemDO();
        authorityItemDO.setAuthorityId("APP_" + appInfoDO.getAppName());
        authorityItemDO.setDisplayName(appInfoDO.getAppName());
        authorityItemDO.setNote("应用-" + appInfoDO.getAppName());
        authorityItemDao.addAuthItem(authorityItemDO);
        // The id returned by the DAO is the one used to name the generated module classes.
        String appId = appInfoDao.add(compressExtConfig(appInfoDO), fromModelPackage);
        if(withDefaultModule) {
            createDftModule4App(appId);
            if(AppFormType.Mobile.equals(appInfoDO.getType())) { // 移动应用默认新增顶部和底部模块
                String appPrefix = getAppPrefix(appId);
                // Top and bottom modules are added together in one addClassesAndTransform call,
                // separate from the default module.
                createModuleClass4MobileApp(generateModuleClass(appId, appPrefix + "top", "顶部模块"), generateModuleClass(appId, appPrefix + "btm", "底部模块"));
            }
        }
        return appId;
    }

    public boolean hasDefaultModule(String appId){
        return hasDefaultModule(appId, "dft");
    }

    /**
     * Matches the exact class name prefix + suffix among the app's modules, e.g. suffix "top"
     * looks for the mobile top module.
     */
    public boolean hasDefaultModule(String appId, String suffix){
        String appPrefix = getAppPrefix(appId);
        String moduleName = appPrefix + suffix;
        for (MetaClassDO module : metaModelService.getModulesByAppId(appId)) {
            if(moduleName.equals(module.getClassName())){
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the last six characters of the id. For example, "1234567890ab" gives "APP123456", so
     * its default module is "APP123456dft". Ids shorter than six characters make substring throw.
     */
    public String getAppPrefix(String appId){
        return "APP" + appId.substring(0, appId.length() - 6);
    }

    public MetaClassDO createDftModule4App(String appId){
        return createModuleClass4App(generateModuleClass(appId, getAppPrefix(appId) + "dft", "默认模块"));
    }

    public MetaClassDO createTopModule4MobileApp(String appId){
        return createModuleClass4App(generateModuleClass(appId, getAppPrefix(appId) + "top", "顶部模块"));
    }

    public MetaClassDO createBtmModule4MobileApp(String appId){
        return createModuleClass4App(generateModuleClass(appId, getAppPrefix(appId) + "btm", "底部模块"));
    }

    /**
     * Returns null for null input; otherwise sends the single class through addClassesAndTransform
     * and returns the same instance.
     */
    private MetaClassDO createModuleClass4App(MetaClassDO dft){
        if(dft == null){
            return null;
        }
        List<MetaClassDO> metaClassDOList = new ArrayList<>();
        metaClassDOList.add(dft);
        metaModelService.addClassesAndTransform(metaClassDOList, false, false);
        return dft;
    }

    /**
     * Adds whichever of the two classes is non-null in one batch; with both null nothing is
     * called.
     */
    private void createModuleClass4MobileApp(MetaClassDO top, MetaClassDO btm){
        if(top == null && btm == null){
            return;
        }
        List<MetaClassDO> metaClassDOList = new ArrayList<>();
        if(top != null) {
            metaClassDOList.add(top);
        }
        if(btm != null) {
            metaClassDOList.add(btm);
        }
        metaModelService.addClassesAndTransform(metaClassDOList, false, false);
    }

    /**
     * Every generated module is a non-system dynamic ModuleClass with parent "Module", state 0 and
     * fixed package and zone values. Only the app id, class name and display name vary.
     */
    private MetaClassDO generateModuleClass(String appId, String className, String displayName){
        MetaClassDO metaClassDO = new MetaClassDO();
        metaClassDO.setAppId(appId);
        metaClassDO.setClassCategory(ClassCategory.ModuleClass);
        metaClassDO.setClassType(ClassType.DynamicClass);
        metaClassDO.setParentClass("Module");
        metaClassDO.setIsSystem(false);
        metaClassDO.setPackagePath("ios-add");
        metaClassDO.setState(0);
        metaClassDO.setZoneName("CUS");
        metaClassDO.setClassName(className);
        metaClassDO.setDisplayName(displayName);
        return metaClassDO;
    }

    /**
     * The format is the text after the last dot, e.g. "logo.final.png" gives "png". A name with no
     * dot uses the whole name. An IOException from reading the upload is logged and swallowed, so
     * the caller sees success with nothing saved.
     */
    @Transactional
    public void saveIcon(String id, MultipartFile icon){
        String oriFileName = icon.getOriginalFilename();
        if(oriFileName == null){
            throw new PlatformException("ICON错误：上传文件名为空");
        }
        String originalFileType = oriFileName.split("\\.")[oriFileName.split("\\.").length - 1];
        oriFileName.substring(0, Math.max(0, oriFileName.length() - originalFileType.length() - 1)).replaceAll("\\.", "");

        AppInfoDO appInfoDO = appInfoDao.getById(id);
        if(appInfoDO == null){
            throw new PlatformException("ID为" + id + "的应用实例不存在");
        }
        try {
            // compressImg returns the original bytes if compression fails, so the icon is still
            // stored.
            appInfoDO.setIcon(compressImg(icon.getBytes(), originalFileType));
            appInfoDao.update(appInfoDO);
        } catch (IOException e) {
            logger.error("", e);
        }
    }

    /**
     * Same flow as saveIcon, storing into the logo field instead.
     */
    @Transactional
    public void saveLogo(String id, MultipartFile logo){
        String oriFileName = logo.getOriginalFilename();
        if(oriFileName == null){
            throw new PlatformException("LOGO错误：上传文件名为空");
        }
        String originalFileType = oriFileName.split("\\.")[oriFileName.split("\\.").length - 1];
        oriFileName.substring(0, Math.max(0, oriFileName.length() - originalFileType.length() - 1)).replaceAll("\\.", "");

        AppInfoDO appInfoDO = appInfoDao.getById(id);
        if(appInfoDO == null){
            throw new PlatformException("ID为" + id + "的应用实例不存在");
        }
        try {
            appInfoDO.setLogo(compressImg(logo.getBytes(), originalFileType));
            appInfoDao.update(appInfoDO);
        } catch (IOException e) {
            logger.error("", e);
        }
    }

    /**
     * Base64-encodes the raw bytes for ImgCompressor. Any exception is logged and the input bytes
     * are returned unchanged.
     */
    private byte[] compressImg(byte[] img, String formatName){
        byte[] compressedImg = img;
        try {
            compressedImg = ImgCompressor.compress2fixedSizeByte(JavaBase64Util.encode2String(img), formatName);
        } catch (Exception e) {
            logger.error("", e);
        }
        return compressedImg;
    }

    /**
     * Same fallback as compressImg: on failure the original base64 text is returned.
     */
    public String compressBase64(String base64String, String formatName){
        String compressedBase64 = base64String;
        try {
            compressedBase64 = ImgCompressor.compress2fixedSize(base64String, formatName);
        } catch (Exception e) {
            logger.error("", e);
        }
        return compressedBase64;
    }

    /**
     * Requires a parseable extConfig whose cssName and extendCss are both present and non-empty
     * after String.valueOf. It writes extendCss as UTF-8 into a temporary file under tmpPath,
     * reads it back, streams it as an attachment and then deletes the file. Every failure surfaces
     * as a PlatformException.
     */
    public void getCssFile(String id, HttpServletResponse res) {
        AppInfoDO appInfoDO = appInfoDao.getById(id);
        if(appInfoDO == null){
            throw new PlatformException("ID为" + id + "的应用实例不存在");
        }
        String extConfig = appInfoDO.getExtConfig();
        if(extConfig == null || extConfig.isEmpty()){
            throw new PlatformException("ID为" + id + "的应用实例不存在extConfig");
        }
        JSONObject extConfigJson;
        try {
            extConfigJson = JSONObject.parseObject(extConfig);
        }catch (Exception e){
            throw new PlatformException("ID为" + id + "的应用实例extConfig格式错误");
        }
        if(extConfigJson.get("cssName") == null || extConfigJson.get("extendCss") == null){
            throw new PlatformException("ID为" + id + "的应用实例不存在自定义样式文件");
        }
        String cssName = String.valueOf(extConfigJson.get("cssName"));
        String extendCss = String.valueOf(extConfigJson.get("extendCss"));
        if(cssName.isEmpty() || extendCss.isEmpty()){
            throw new PlatformException("ID为" + id + "的应用实例不存在自定义样式文件");
        }
        File dir = new File(tmpPath);
        // The return value of mkdirs is not relied on; the exists check covers both a fresh and an
        // already present directory.
        dir.mkdirs();
        if(!dir.exists()){
            throw new PlatformException("创建暂存目录" + tmpPath + "失败，权限问题或路径配置错误，请手动创建或修改配置路径");
        }
        // only the file name part is used so the temp file stays inside tmpPath
        File file = new File(tmpPath + File.separator + new File(cssName).getName());
        try {
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                writer.write(extendCss);
            }
        }catch (Exception e){
            throw new PlatformException("文件写入失败：" + e.getMessage());
        }
        try {
            InputStream fis = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            res.addHeader("Content-Disposition", "attachment;filename=" + cssName);
            // The length comes from the temporary file, i.e. the UTF-8 byte count of extendCss,
            // not its character count.
            res.addHeader("Content-Length", "" + file.length());
            OutputStream toClient = new BufferedOutputStream(res.getOutputStream());
            res.setContentType("application/octet-stream");
            toClient.write(buffer);
            toClient.flush();
            toClient.close();
        }catch (Exception e){
            throw new PlatformException("文件下载失败：" + e.getMessage());
        }
        file.delete();
    }

    /**
     * Each of name, title, start URL and note may be null, but if present must be at most 255
     * characters.
     */
    private void appLengthCheck(AppInfoDO appInfoDO) {
        if(appInfoDO.getAppName() != null && appInfoDO.getAppName().length() > 255){
            throw new PlatformException("app英文名长度超出限制(255)");
        }
        if(appInfoDO.getTitle() != null && appInfoDO.getTitle().length() > 255){
            throw new PlatformException("app的tab标签标题长度超出限制(255)");
        }
        if(appInfoDO.getStartPageURL() != null && appInfoDO.getStartPageURL().length() > 255){
            throw new PlatformException("app起始页url地址长度超出限制(255)");
        }
        if(appInfoDO.getNote() != null && appInfoDO.getNote().length() > 255){
            throw new PlatformException("app备注长度超出限制(255)");
        }
    }

    /**
     * A null or blank default operation is accepted; only a non-blank id with no matching query
     * operation is rejected.
     */
    private void checkOprExists(AppInfoDO appInfoDO) {
        if(appInfoDO.getDefaultOpr() != null && !appInfoDO.getDefaultOpr().trim().isEmpty() && operationService.getQueryOprById(appInfoDO.getDefaultOpr()) == null){
            throw new PlatformException("不存在id为" + appInfoDO.getDefaultOpr() + "的操作");
        }
    }

    /**
     * Mutates and returns the same instance. Empty or unparseable extConfig is left untouched, and
     * only data-URI values of logoImg and icoImg are replaced.
     */
    private AppInfoDO compressExtConfig(AppInfoDO app) {
        String extConfig = app.getExtConfig();
        if(extConfig == null || extConfig.isEmpty()){
            return app;
        }
        JSONObject extConfigJson;
        try {
            extConfigJson = JSONObject.parseObject(extConfig);
        }catch (Exception e){
            return app;
        }
        String logoImg = compressExtConfigImg((String) extConfigJson.get("logoImg"));
        if(logoImg != null && logoImg.startsWith("data:image/")){
            extConfigJson.put("logoImg", logoImg);
        }
        String icoImg = compressExtConfigImg((String) extConfigJson.get("icoImg"));
        if(icoImg != null && icoImg.startsWith("data:image/")){
            extConfigJson.put("icoImg", icoImg);
        }
        app.setExtConfig(extConfigJson.toJSONString());
        return app;
    }

    /**
     * Null or empty input gives null, so callers leave the key as it is, and other strings such as
     * plain URLs pass through. For "data:image/png;base64,XYZ" the prefix is
     * "data:image/png;base64" and the format is "png", taken from "data:image/png". A data URI
     * without a comma makes the [1] index throw.
     */
    private String compressExtConfigImg(String extConfigImg) {
        if(extConfigImg == null || extConfigImg.isEmpty()){
            return null;
        }
        if(!extConfigImg.startsWith("data:image/")){
            return extConfigImg;
        }
        String prefix = extConfigImg.split(",")[0];
        String imgBase64 = extConfigImg.split(",")[1];
        String imgFormat = extConfigImg.split(",")[0].split(";")[0].split("/")[1];
        return prefix + "," + compressBase64(imgBase64, imgFormat);
    }

    /**
     * Rejects a name whose "APP_" + name authority item already exists, using the same
     * duplicate-name path as create.
     */
    private void checkAppAuthItem(String appName) {
        if(metaModelService.getAuthItemByName("APP_" + appName) != null){
            PlatformException e = new PlatformException("app英文名" + appName + "授权项已存在, 请更换英文名");
            PlatformException.throwDupNameError(e);
        }
    }
}
