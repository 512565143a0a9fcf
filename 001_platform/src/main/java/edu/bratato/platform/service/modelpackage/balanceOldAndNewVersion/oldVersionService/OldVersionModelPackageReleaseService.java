/*
 * Imports a model package into the platform database and file system. The package is a YAML
 * document plus optional code, image and part archives, all named after the package UUID under
 * ModelPackageYAML in the working directory. The release method first unpacks the archives and
 * reads the YAML. It then makes a comparison pass: each record in every section is sorted into
 * sets such as new, exist, conflict or discarded by querying the current tables. A second write
 * pass walks the same lists again and inserts, replaces or skips each record by its set.
 * Old-to-new maps for users, groups, data sources, apps and images carry the remapped oids to
 * later steps. Finally the YAML header is marked released, saved back to disk and to
 * plt_mdl_modelpackage, and returned as JSON.
 */
package edu.bratato.platform.service.modelpackage.balanceOldAndNewVersion.oldVersionService;

import com.alibaba.fastjson.JSON;

import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.domain.modeler.FileDO;
import edu.bratato.platform.domain.modeler.LibraryDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.AppFormType;
import edu.bratato.platform.domain.modeler.valuetype.AttributeCategory;
import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.domain.modeler.valuetype.ClassType;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.plugins.datatype.DataModelPluginManager;
import edu.bratato.platform.plugins.datatype.EmptyPlugin;
import edu.bratato.platform.plugins.datatype.IotdbPlugin;
import edu.bratato.platform.service.app.AppInfoService;
import edu.bratato.platform.service.modeler.FileService;
import edu.bratato.platform.service.modeler.LibraryService;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;
import edu.bratato.platform.service.modelpackage.util.ZipUtils;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.part.PartService;
import edu.bratato.platform.service.websocket.WebSocketConnectHandler;
import edu.bratato.platform.utils.UUIDGenerator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.yaml.snakeyaml.Yaml;

/**
 * 发布旧版本模型包：先解压文件、查库比较去重，再在同一个事务中写入各部分数据
 */
@Service
public class OldVersionModelPackageReleaseService {

    @PersistenceContext
    EntityManager em;

    /**
     * Used wherever a raw insert is not enough. It looks up attributes and classes, checks
     * attribute legality, adds or updates attributes, creates item and relation classes, and binds
     * attributes to classes.
     */
    @Autowired
    MetaModelService metaModelService;

    /**
     * createFile registers each copied image and returns a record whose oid becomes the new value
     * in the image oid map used to rewrite form content.
     */
    @Autowired
    FileService fileService;

    @Autowired
    IotdbPlugin iotdbPlugin;

    /**
     * Looks up libraries by their libraryid through getLibraryByName and creates missing ones with
     * the name and save path taken from the package.
     */
    @Autowired
    LibraryService libraryService;

    /**
     * Supplies plt_implementtype for an imported operation whose package row has no implementtype
     * but whose action is "implement".
     */
    @Autowired
    OperationService operationService;

    /**
     * Receives every .zip found in the unpacked part directory, one call per archive.
     */
    @Autowired
    PartService partService;

    @Autowired
    WebSocketConnectHandler webSocketConnectHandler;

    static Logger logger = LoggerFactory.getLogger(OldVersionModelPackageReleaseService.class);

    /**
     * After classes are written, checks each imported app for its default modules and creates the
     * missing ones.
     */
    @Autowired
    AppInfoService appInfoService;

    /**
     * Target directory for the code archive: every plain file at the top level of the unpacked
     * code directory is copied here under its own name.
     */
    @Value(("${codePath}"))
    String codePath;


    @Value(("${partPath}"))
    String partPath;

    /**
     * JSON written as plt_oprscript for operation configs whose package row has no oprscript. It
     * has three sections, each with an empty entry and default client and server entries whose
     * scripts are empty. It is wrapped in single quotes as is.
     */
    private String defaultOprScript = "{\"implement\":{\"entry\":\"\",\"client\":{\"default\":{\"script\":\"\",\"displayName\":\"默认impClient操作\"}},\"server\":{\"default\":{\"script\":\"\",\"displayName\":\"默认impServer操作\"}}},\"appBefore\":{\"entry\":\"\",\"client\":{\"default\":{\"script\":\"\",\"displayName\":\"默认appBeforeClient操作\"}},\"server\":{\"default\":{\"script\":\"\",\"displayName\":\"默认appBeforeServer操作\"}}},\"appAfter\":{\"entry\":\"\",\"client\":{\"default\":{\"script\":\"\",\"displayName\":\"默认appAfterClient操作\"}},\"server\":{\"default\":{\"script\":\"\",\"displayName\":\"默认appAfterServer操作\"}}}}";

    /**
     * @param sockId       webSocket连接ID
     * @param UUID         模型包存在本地的文件名，对应模型包UUID
     * @param tomcatUrl    tomcat服务器域名与端口，用于拼接 /code/*
     * @param baseUrl      图片服务器的地址，用于拼接 /files-download/*
     * @param baseObjOther 可选项
     * @param env          环境变量，用于在创建文件时获取创建者
     * @return 更新后的模型包头信息（JSON）
     */
    @Transactional
    public synchronized String releaseModelPackage(String sockId, String UUID, String
            tomcatUrl, String baseUrl, String baseObjOther, Environment env) throws Exception {

        // Root map of the package YAML. It is expected to hold "Model", "InitialScript" and
        // "Header". It stays null when the .yml file is missing or is a directory, and that null
        // is turned into the corrupted-package exception below.
        Map<String, Object> ret = null;

        //存文件的Path是项目运行时的相对路径
        File dir = new File("ModelPackageYAML");

        // All paths derive from the UUID argument and are relative to the process working
        // directory. For UUID "p1" they are ModelPackageYAML/p1.yml, p1_code.zip, p1_img.zip and
        // p1_part.zip. The unpack directories are p1_code, p1_img and p1_part.
        File readfile = new File(dir + "/" + UUID + ".yml");
        File codeFile = new File(dir + "/" + UUID + "_code.zip");
        File imgFile = new File(dir + "/" + UUID + "_img.zip");
        File partFile = new File(dir + "/" + UUID + "_part.zip");
        // Later steps test these directories for existence, not the zip files. A directory already
        // present from an earlier unpack of the same UUID is therefore read even when the matching
        // zip is gone.
        String codeDirName = dir + "/" + UUID + "_code";
        String imgDirName = dir + "/" + UUID + "_img";
        String partDirName = dir + "/" + UUID + "_part";
        try {

            // The loaded root is cast to LinkedHashMap, so YAML key order survives when the map is
            // dumped back at the end. A root that is not a mapping fails the cast, and the catch
            // below reports it as a corrupted package.
            if (readfile.exists() && (!readfile.isDirectory())) {
                Yaml yaml = new Yaml();
                try (FileReader fr = new FileReader(readfile)) {
                    // SnakeYAML builds nested Maps and Lists. Every section read later is a cast
                    // of these, so a section with an unexpected shape fails with
                    // ClassCastException.
                    ret = (LinkedHashMap) yaml.load(fr);
                }
            }

            // Each archive is optional. An absent zip simply leaves its section with nothing on
            // disk to copy later.
            if (codeFile.exists()) {
                ZipUtils.unZip(codeFile, codeDirName);
            }

            if (imgFile.exists()) {
                ZipUtils.unZip(imgFile, imgDirName);
            }

            if (partFile.exists()) {
                ZipUtils.unZip(partFile, partDirName);
            }


        } catch (Exception e) {
            // Any read or unzip failure is logged with its cause. The caller only sees the generic
            // corrupted-package PlatformException.
            logger.error("", e);
            throw new PlatformException("模型包文件已被破坏");
        }


        // Reached when no YAML file was found. Nothing has been written to the database yet at
        // this point.
        if (ret == null) {
            throw new PlatformException("模型包文件已被破坏");
        }


        // Everything from here to the header update is the comparison pass followed by the write
        // pass. The outer catch logs and rethrows whatever escapes.
        try {
            //数据模型部分
            Map<String, Object> dataModel = (Map<String, Object>) ((Map<String, Object>) ret.get("Model")).get("dataModel");

            //新的数据源
            Set<String> newDataSource = new TreeSet<>();


            //表示同属性数据源已经存在，不导入元数据信息
            Map<String, String> existDataSource = new HashMap<>();

            //表示查到的数据源各属性不完全一致，属于冲突，选择以新的为准
            Set<String> conflictDataSource = new TreeSet<>();


            // Each package data source ends in exactly one of three places. newDataSource holds it
            // when no row matches. existDataSource maps package oid to the database oid when a row
            // matches on every connection field. conflictDataSource holds it when the found row
            // differs.
            List<Map<String, Object>> metaDataSource = (List<Map<String, Object>>) dataModel.get("metaDataSource");
            for (int i = 0; i < metaDataSource.size(); i++) {

                // String.valueOf turns a missing key into the text "null". A data source without a
                // password key is therefore searched and compared with password "null".
                String oid = String.valueOf(metaDataSource.get(i).get("oid"));
                String datasourcename = String.valueOf(metaDataSource.get(i).get("datasourcename"));
                String datasourcetype = String.valueOf(metaDataSource.get(i).get("datasourcetype"));
                String serverip = String.valueOf(metaDataSource.get(i).get("serverip"));
                String serverport = String.valueOf(metaDataSource.get(i).get("serverport"));
                String databasename = String.valueOf(metaDataSource.get(i).get("databasename"));
                String username = String.valueOf(metaDataSource.get(i).get("username"));
                String password = String.valueOf(metaDataSource.get(i).get("password"));

                // The match is on type, IP, port, database name, user and password. The data
                // source name is not part of the match. Quotes are doubled by escapeSql so the
                // values fit inside the literals.
                String sql = String.format("select plt_oid, plt_datasourcetype, plt_serverip, plt_serverport, plt_databasename, plt_username, plt_password from plt_mdl_metadatasource where plt_datasourcetype = '%s' and plt_serverip = '%s' and plt_serverport = '%s' and plt_databasename = '%s' and plt_username = '%s' and plt_password = '%s'"
                        , escapeSql(datasourcetype), escapeSql(serverip), escapeSql(serverport), escapeSql(databasename), escapeSql(username), escapeSql(password));

                // Each row comes back as an Object[] in select order: oid, type, ip, port,
                // database name, user, password.
                List<Object[]> temp = em.createNativeQuery(sql).getResultList();

                //表示模型中存在同属性数据源，判断是否本质属性发生变化，如果都一致，则判定为不需要操作
                if (temp.size() > 0) {
                    // The port is compared through String.valueOf because the column may come back
                    // as a number. Since the SQL already filtered on these values, the conflict
                    // branch is reached only when a row matched in SQL but differs under Java's
                    // exact String.equals. Only the first row is checked.
                    if (datasourcetype.equals(temp.get(0)[1])
                            && serverip.equals(temp.get(0)[2])
                            && serverport.equals(String.valueOf(temp.get(0)[3]))
                            && databasename.equals(temp.get(0)[4])
                            && username.equals(temp.get(0)[5])
                            && password.equals(temp.get(0)[6])) {

                        // The existing database oid is remembered so that classes referring to
                        // this package data source can be pointed at the reused row in the write
                        // pass.
                        existDataSource.put(oid, String.valueOf(temp.get(0)[0]));
                    } else {
                        conflictDataSource.add(oid);
                    }
                } else {
                    newDataSource.add(oid);
                }
            }

            // Attribute classification uses four sets. newAttribute and conflictAttribute drive
            // inserts and updates later. existAttribute is left alone. discardAttribute also drops
            // the class-attribute bindings that use it.
            List<Map<String, Object>> metaAttribute = (List<Map<String, Object>>) dataModel.get("metaAttribute");

            Set<String> newAttribute = new TreeSet<>();
            Set<String> existAttribute = new TreeSet<>();
            Set<String> conflictAttribute = new TreeSet<>();
            //存在一个大小写不敏感的冲突，
            Set<String> discardAttribute = new TreeSet<>();

            for (int i = 0; i < metaAttribute.size(); i++) {

                String attributename = String.valueOf(metaAttribute.get(i).get("attributename"));
                // Finds a stored attribute whose name differs only by letter case. Package name
                // "Amount" against stored "amount" gives lower 'amount' with 'amount' != 'Amount',
                // so a row returns and the package attribute is discarded. An exact same-case
                // match does not hit this query.
                String sql0 = String.format("select plt_valuetype from plt_mdl_metaattribute where lower(plt_attributename) = '%s' and plt_attributename != '%s' ",
                        attributename.toLowerCase(), attributename);

                List<String> temp0 = em.createNativeQuery(sql0).getResultList();

                // Case-only clashes are never imported. Bindings that name this attribute are
                // later classified as discarded by the class-attribute pass.
                if (temp0.size() > 0) {
                    discardAttribute.add(attributename);
                } else {
                    // Exact name lookup. Only the first row's value type is compared.
                    String sql = String.format("select plt_valuetype from plt_mdl_metaattribute where plt_attributename = '%s' ", attributename);

                    List<String> temp = em.createNativeQuery(sql).getResultList();

                    //表示模型中存在同名属性，判断值类型是否一致
                    if (temp.size() > 0) {

                        // A stored attribute with the same value type is kept as it is. A
                        // different value type marks a conflict, which the write pass resolves by
                        // updating the stored attribute to the package definition.
                        if (temp.get(0).equals(String.valueOf(metaAttribute.get(i).get("valuetype")))) {
                            existAttribute.add(attributename);
                            System.out.println(String.format("属性%s已存在", attributename));
                        } else {
                            conflictAttribute.add(attributename);
                            System.out.println(String.format("属性%s存在冲突", attributename));
                        }

                    } else {
                        newAttribute.add(attributename);
                        System.out.println(String.format("属性%s不存在", attributename));
                    }
                }
            }

            // Class classification mirrors attributes. The category whitelist and the per-category
            // rules below decide which same-name classes are kept, replaced or dropped.
            List<Map<String, Object>> metaClass = (List<Map<String, Object>>) dataModel.get("metaClass");

            Set<String> newClass = new TreeSet<>();

            Set<String> existClass = new TreeSet<>();

            Set<String> conflictClass = new TreeSet<>();

            Set<String> discardedClass = new TreeSet<>();

            // Only these four categories are imported. A class whose category is anything else,
            // including a missing value read as "null", is discarded along with everything that
            // refers to it.
            Set<String> classCategory = new TreeSet<>();
            classCategory.add("ItemClass");
            classCategory.add("RelationClass");
            classCategory.add("ModuleClass");
            classCategory.add("ExternalItemClass");

            for (int i = 0; i < metaClass.size(); i++) {

                String classname = String.valueOf(metaClass.get(i).get("classname"));

                // Same case-only clash test as for attributes. A class differing from a stored
                // class only by letter case is discarded.
                String sql0 = String.format("select plt_classcategory from plt_mdl_metaclass where lower(plt_classname) = '%s' and plt_classname != '%s' ",
                        classname.toLowerCase(), classname);

                List<String> temp0 = em.createNativeQuery(sql0).getResultList();

                if (temp0.size() > 0) {
                    discardedClass.add(classname);
                } else {
                    String classcategory = String.valueOf(metaClass.get(i).get("classcategory"));

                    if(!classCategory.contains(classcategory)){
                        discardedClass.add(classname);
                    }else {

                        // Exact name lookup. The first row's stored category decides which branch
                        // follows.
                        String sql = String.format("select plt_classcategory from plt_mdl_metaclass where plt_classname = '%s' ", classname);

                        List<String> temp = em.createNativeQuery(sql).getResultList();

                        if (temp.size() > 0) {


                            // The categories match here. A ModuleClass or ExternalItemClass with
                            // an existing name becomes a conflict and is replaced later. An
                            // ItemClass or RelationClass with the same name is treated as existing
                            // and left untouched.
                            if (temp.get(0).equals(String.valueOf(metaClass.get(i).get("classcategory")))) {
                                if (classcategory.equals("ModuleClass")) {

                                    // This query hits the same rows as the lookup just above and
                                    // returns one list element per row even when plt_appid is
                                    // null. So any same-name ModuleClass found there lands in
                                    // conflictClass.
                                    String sql01 = String.format("select plt_appid from plt_mdl_metaclass where plt_classname = '%s' ", classname);

                                    List<Object> temp01 = em.createNativeQuery(sql01).getResultList();

                                    if (temp01.size() > 0) {
                                        conflictClass.add(classname);
                                        System.out.println(String.format("模块类%s存在冲突", classname));
                                    }
                                } else if (classcategory.equals("ExternalItemClass")) {
                                    conflictClass.add(classname);
                                    System.out.println(String.format("外部实体类%s存在冲突", classname));
                                } else {
                                    existClass.add(classname);
                                    System.out.println(String.format("类%s已存在", classname));
                                }
                            } else {
                                // A stored class of another category cannot be replaced. The
                                // package class is dropped, and the checks on discardedClass later
                                // drop its forms, scripts, bindings and relations too.
                                discardedClass.add(classname);
                                System.out.println(String.format("类%s无法调和的冲突，类型不一致", classname));
                            }
                        } else {
                            newClass.add(classname);
                            System.out.println(String.format("类%s不存在", classname));
                        }

                    }
                }


            }

            // Relation records are only cross-checked here; whether a relation is created depends
            // on the class sets filled above.
            List<Map<String, Object>> metaRelation = (List<Map<String, Object>>) dataModel.get("metaRelation");


            for (int i = 0; i < metaRelation.size(); i++) {

                String classname = String.valueOf(metaRelation.get(i).get("classname"));
                String leftclass = String.valueOf(metaRelation.get(i).get("leftclass"));
                String rightclass = String.valueOf(metaRelation.get(i).get("rightclass"));


                //当关联类被系统废弃了，我们也认为其对应的类不存在
                //当关联类指定的两个类，在系统中存在，但名字与模型表中存储的不一致时，也视为冲突。
                if (discardedClass.contains(classname)) {

                    // A relation whose class was already discarded needs no further check.
                    System.out.println(String.format("类%s已被废弃", classname));

                } else {

                    // Looks up the stored relation of the same class name to compare its two ends.
                    String sql = String.format("select plt_leftclass, plt_rightclass from plt_mdl_metarelation where plt_classname = '%s'",
                            classname);

                    List<Object[]> temp = em.createNativeQuery(sql).getResultList();

                    // A stored relation with different left or right class makes this relation
                    // unusable. The relation class is moved from existClass to discardedClass. A
                    // stored relation with equal ends, or no stored relation, leaves the class in
                    // whatever set it already had.
                    if ((temp.size() > 0) && (!(leftclass.equals(String.valueOf(temp.get(0)[0])) && rightclass.equals(String.valueOf(temp.get(0)[1]))))) {

                        existClass.remove(classname);
                        // The class may still sit in newClass. The write pass tests discardedClass
                        // before newClass for both classes and relations, so adding it here is
                        // enough to suppress creation.
                        discardedClass.add(classname);

                        System.out.println(String.format("关联类%s无法调和的冲突，左右类不一致", classname));

                    } else {
                        System.out.println(String.format("关联类%s按照新增或者存在处理", classname));
                    }
                }


            }

            // Bindings are keyed "class:attribute", for example "Order:amount". The same key form
            // is used for the sets below and in the write pass.
            List<Map<String, Object>> class2attribute = (List<Map<String, Object>>) dataModel.get("classToAttribute");

            Set<String> newClass2Attribute = new TreeSet<>();
            Set<String> existClass2Attribute = new TreeSet<>();
            Set<String> discardedClass2Attribute = new TreeSet<>();


            for (int i = 0; i < class2attribute.size(); i++) {

                String classname = String.valueOf(class2attribute.get(i).get("classname"));
                String attributename = String.valueOf(class2attribute.get(i).get("attributename"));

                // A binding is dropped when either its class or its attribute was discarded above.
                // Attributes discarded later by the legality checks of the write pass are not
                // reflected here.
                if (discardedClass.contains(classname) || discardAttribute.contains(attributename)) {
                    discardedClass2Attribute.add(classname + ":" + attributename);
                    System.out.println(String.format("类%s，属性%s这一条数据被废弃", classname, attributename));
                } else {
                    // The binding is existing when any row links the same class and attribute
                    // names. It is not compared further, so display name or default value
                    // differences are not detected.
                    String sql = String.format("select plt_oid from plt_mdl_r_class2attribute where plt_classname = '%s' and plt_attributename = '%s' ",
                            classname, attributename);

                    List<String> temp = em.createNativeQuery(sql).getResultList();

                    if (temp.size() > 0) {
                        existClass2Attribute.add(classname + ":" + attributename);
                        System.out.println(String.format("类%s的属性%s已存在", classname, attributename));
                    } else {
                        newClass2Attribute.add(classname + ":" + attributename);
                        System.out.println(String.format("类%s的属性%s不存在", classname, attributename));
                    }
                }


            }

            // Unlike most sections, a missing scriptToClass key is tolerated. The null check
            // leaves all three sets empty.
            List<Map<String, Object>> script2Class = (List<Map<String, Object>>) dataModel.get("scriptToClass");

            Set<String> newScript2Class = new TreeSet<>();
            Set<String> existScript2Class = new TreeSet<>();
            Set<String> discardedScript2Class = new TreeSet<>();

            if (script2Class != null) {
                for (int i = 0; i < script2Class.size(); i++) {

                    String classname = String.valueOf(script2Class.get(i).get("classname"));
                    String id = String.valueOf(script2Class.get(i).get("id"));

                    // Script bindings of discarded classes are dropped by their id, and the id
                    // also seeds discardedScriptCode below.
                    if (discardedClass.contains(classname)) {
                        discardedScript2Class.add(id);
                    } else {
                        // Existence is decided by plt_id alone, not by class or action.
                        String sql = String.format("select plt_oid from plt_mdl_script2class where plt_id = '%s' ", id);

                        List<String> temp = em.createNativeQuery(sql).getResultList();

                        if (temp.size() > 0) {

                            existScript2Class.add(id);

                        } else {
                            newScript2Class.add(id);
                        }
                    }


                }
            }

            // scriptCode is also optional. Its sets are seeded from the binding results: ids of
            // new bindings start as new code, ids of discarded bindings start as discarded.
            List<Map<String, Object>> scriptCode = (List<Map<String, Object>>) dataModel.get("scriptCode");

            // Because of this seeding, code whose binding is new is inserted without checking
            // plt_mdl_scriptcode. Only code whose binding already exists is compared against the
            // stored expression.
            Set<String> newScriptCode = new TreeSet<>(newScript2Class);
            Set<String> existScriptCode = new TreeSet<>();
            Set<String> conflictScriptCode = new TreeSet<>();
            Set<String> discardedScriptCode = new TreeSet<>(discardedScript2Class);

            if (scriptCode != null) {

                for (int i = 0; i < scriptCode.size(); i++) {

                    String id = String.valueOf(scriptCode.get(i).get("id"));
                    String scriptexp = String.valueOf(scriptCode.get(i).get("scriptexp"));

                    // Ids outside existScript2Class keep the state given by the seeding, so ids of
                    // new or discarded bindings are not re-examined.
                    if (existScript2Class.contains(id)) {

                        String sql = String.format("select plt_scriptexp from plt_mdl_scriptcode where plt_id = '%s' ", id);

                        List<String> temp = em.createNativeQuery(sql).getResultList();

                        if (temp.size() > 0) {

                            // An equal expression leaves the code alone. A different expression
                            // marks a conflict, which is deleted by plt_id and reinserted. A
                            // binding that exists while its code row is missing makes the code
                            // new.
                            if (scriptexp.equals(temp.get(0))) {
                                existScriptCode.add(id);
                            } else {
                                conflictScriptCode.add(id);
                            }
                        } else {
                            newScriptCode.add(id);
                        }
                    }
                }
            }

            /**
             *UI模型比较的过程
             *
             */
            Map<String, Object> formModel = (Map<String, Object>) ((Map<String, Object>) ret.get("Model")).get("formModel");
            // Forms are keyed "class:view:formtype". An entry without formtype is treated as "PC",
            // both here and when it is inserted, so old packages line up with stored PC forms.
            List<Map<String, Object>> customView = (List<Map<String, Object>>) formModel.get("customView");


            Set<String> newCustomView = new TreeSet<>();
            Set<String> existCustomView = new TreeSet<>();
            Set<String> conflictCustomView = new TreeSet<>();
            Set<String> discardedCustomView = new TreeSet<>();


            // Each custom view is classified once. The write pass looks the same key up in these
            // four sets.
            for (Map<String, Object> objectMap : customView) {
                String classname = String.valueOf(objectMap.get("classname"));
                String viewname = String.valueOf(objectMap.get("viewname"));
                String devicetype = String.valueOf(objectMap.get("devicetype"));
                // The default "PC" here must match the "'PC'" default used in the insert
                // statements, or a form could be classified under one key and stored under
                // another.
                String formtype = objectMap.get("formtype") == null? "PC" : String.valueOf(objectMap.get("formtype"));

                // Forms of a discarded class are never written, whatever their content.
                if (discardedClass.contains(classname)) {
                    discardedCustomView.add(classname + ":" + viewname + ":" + formtype);
                    System.out.println(String.format("类%s被废弃，所以表单%s表单类型%s不插入到此类中", classname, viewname, formtype));
                } else {
                    // Looks up the stored form with the same class, view name and form type.
                    String sql = String.format("select plt_v3content from plt_mdl_customview where plt_classname = '%s' and plt_viewname = '%s' and plt_formtype = '%s'",
                            classname, viewname, formtype);

                    List<String> temp = em.createNativeQuery(sql).getResultList();

                    if (temp.size() > 0) {
                        String v3content = String.valueOf(objectMap.get("v3content"));
                        // The raw package v3content is compared as a whole string with the stored
                        // one. Any textual difference makes a conflict, which replaces the stored
                        // form.
                        if (v3content.equals(temp.get(0))) {
                            existCustomView.add(classname + ":" + viewname + ":" + formtype);
                            System.out.println(String.format("类%s的表单%s表单类型%s已存在", classname, viewname, formtype));
                        } else {
                            conflictCustomView.add(classname + ":" + viewname + ":" + formtype);
                            System.out.println(String.format("类%s的表单%s表单类型%s存在冲突", classname, viewname, formtype));
                        }
                    } else {
                        newCustomView.add(classname + ":" + viewname + ":" + formtype);
                        System.out.println(String.format("类%s的表单%s表单类型%s不存在", classname, viewname, formtype));
                    }
                }
            }

            //全局收藏展示
            List<Map<String, Object>> favoriteSuperControl = (List<Map<String, Object>>) formModel.get("favoriteSuperControl");



            Set<String> newFavoriteSuperControl = new TreeSet<>();
            Set<String> existFavoriteSuperControl = new TreeSet<>();
            Set<String> conflictFavoriteSuperControl = new TreeSet<>();


            // Global favourites are matched by display name only. The first returned row decides.
            for (int i = 0; i < favoriteSuperControl.size(); i++) {
                String displayname = String.valueOf(favoriteSuperControl.get(i).get("displayname"));
                String v3content = String.valueOf(favoriteSuperControl.get(i).get("v3content"));
                // Fetches class name, view name and content of any custom view with that display
                // name.
                String sql = String.format("select plt_classname , plt_viewname , plt_v3content from plt_mdl_customview where plt_displayname = '%s' ", displayname);

                List<Object[]> temp = em.createNativeQuery(sql).getResultList();

                if (temp.size() > 0) {
                    // Only a global super-control row (class "*", view "@SuperControl") counts as
                    // the same favourite. If the first row with that display name is an ordinary
                    // form, the favourite is treated as new and inserted alongside it.
                    if(temp.get(0)[0].toString().equals("*")  && temp.get(0)[1].toString().equals("@SuperControl")){

                        // Equal content means nothing to do. Different content is a conflict,
                        // which deletes the global row with that display name and reinserts the
                        // package version.
                        if (temp.get(0)[2].toString().equals(String.valueOf(v3content))) {
                            existFavoriteSuperControl.add(displayname);
                        } else {
                            conflictFavoriteSuperControl.add(displayname);
                        }
                    }else {
                        newFavoriteSuperControl.add(displayname);
                    }
                } else {
                    newFavoriteSuperControl.add(displayname);
                }
            }

            //全局收藏展示的图片资源
            List<Map<String, Object>> library = (List<Map<String, Object>>) formModel.get("library");

            Set<String> newLibrary = new TreeSet<>();

            Set<String> existLibrary = new TreeSet<>();

            // Library presence is recorded by libraryid. The write pass checks again through
            // libraryService before copying images.
            for (int i = 0; i < library.size(); i++) {
                String libraryid = String.valueOf(library.get(i).get("libraryid"));

                String sql = String.format("select plt_libraryid from plt_mdl_library where plt_libraryid = '%s'", libraryid);
                List<String> temp = em.createNativeQuery(sql).getResultList();
                if (temp.size() > 0) {
                    existLibrary.add(libraryid);
                } else {
                    newLibrary.add(libraryid);
                }
            }

            List<Map<String, Object>> img = (List<Map<String, Object>>) formModel.get("img");

            Set<String> newImg = new TreeSet<>();
            Set<String> existImg = new TreeSet<>();

            // Image presence is checked per library id and file name, but the sets are keyed by
            // file name alone.
            for (int i = 0; i < img.size(); i++) {
                String libraryid = String.valueOf(img.get(i).get("libraryid"));
                String filename = String.valueOf(img.get(i).get("filename"));

                String sql = String.format("select plt_filename from plt_mdl_file where plt_libraryid = '%s' and plt_filename = '%s'",
                        libraryid, filename);

                List<String> temp = em.createNativeQuery(sql).getResultList();
                if (temp.size() > 0) {
                    existImg.add(filename);
                } else {
                    newImg.add(filename);
                }
            }


            /**
             * 数据部分已经完成比较工作，现在存入数据信息,还差功能模型和组织模型，最后是认证模型和代码文件。
             *
             */

            Map<String, Object> functionalModel = (Map<String, Object>) ((Map<String, Object>) ret.get("Model")).get("functionalModel");

            // Apps are matched by name, and their extconfig decides between existing and conflict.
            List<Map<String, Object>> appInfo = (List<Map<String, Object>>) functionalModel.get("appInfo");

            Set<String> newAppInfo = new TreeSet<>();
            Set<String> conflictAppInfo = new TreeSet<>();
            Set<String> existAppInfo = new TreeSet<>();

            // Maps package app id to database app id. Existing and conflicting apps get the stored
            // id here, and new apps are added in the write pass. ModuleClass inserts and default
            // module creation read it.
            Map<String, String> oldAppidToNew = new LinkedHashMap<>();

            // The loop records only the classification and the id mapping. Nothing is written yet.
            for (int i = 0; i < appInfo.size(); i++) {

                String id = String.valueOf(appInfo.get(i).get("id"));
                String appname = String.valueOf(appInfo.get(i).get("appname"));
                // extconfig may come from YAML as a binary byte[] or as text. Bytes are decoded
                // with the platform default charset before comparison.
                String extconfig = "";
                if (appInfo.get(i).get("extconfig") instanceof byte[]) {
                    extconfig = new String((byte[]) appInfo.get(i).get("extconfig"));
                } else {
                    extconfig = String.valueOf(appInfo.get(i).get("extconfig"));
                }

                // Looks up the stored app with the same name. Its id and extconfig are used from
                // the first row.
                String sql = String.format("select plt_id, plt_extconfig from plt_mdl_appinfo where plt_appname = '%s' ", appname);

                List<Object[]> temp = em.createNativeQuery(sql).getResultList();

                if (temp.size() > 0) {
                    // The stored column object is compared with a String through equals. A match
                    // therefore needs the driver to return an equal String.
                    if (temp.get(0)[1].equals(String.valueOf(extconfig))) {
                        existAppInfo.add(appname);
                        //这里不存在同名的情况
                        oldAppidToNew.put(id, String.valueOf(temp.get(0)[0]));

                        // Existing apps keep their stored row, and their package id is already
                        // mapped to the stored id just above.
                        System.out.println(String.format("应用壳子%s已存在", appname));
                    } else {
                        // On conflict the stored id is still mapped. The write pass deletes the
                        // row by name and reinserts it under that same id, so anything referring
                        // to the stored id stays valid.
                        conflictAppInfo.add(appname);
                        System.out.println(String.format("应用壳子%s存在冲突", appname));

                        //这里不存在同名的情况
                        oldAppidToNew.put(id, String.valueOf(temp.get(0)[0]));
                    }
                } else {
                    // New apps get their id mapping only when inserted, because the package id may
                    // have to be replaced to avoid a collision.
                    newAppInfo.add(appname);
                    System.out.println(String.format("应用壳子%s不存在", appname));
                }

            }


            // Operation configs fall into three sets. Basic operations are discarded, configs
            // sharing an oid or authority with a stored row are conflicts, and the rest are new.
            List<Map<String, Object>> queryOprConfig = (List<Map<String, Object>>) functionalModel.get("queryOprConfig");


            Set<String> newQueryOprConfig = new TreeSet<>();


            Set<String> conflictQueryOprConfig = new TreeSet<>();

            Set<String> discardedQueryOprConfig = new TreeSet<>();

            //所有类都有的默认基本操作
            Set<String> basicOpr = new HashSet<>(Arrays.asList("save", "edit", "delete", "refresh"));

            // Each config is classified by its oid. The write pass reads the same oid back from
            // these sets.
            for (int i = 0; i < queryOprConfig.size(); i++) {

                String oid = String.valueOf(queryOprConfig.get(i).get("oid"));
                String authority = String.valueOf(queryOprConfig.get(i).get("authority"));

                // The four default operations (save, edit, delete, refresh) are never imported
                // from a package.
                if(basicOpr.contains(authority)){
                    discardedQueryOprConfig.add(oid);
                }else {

                    // A row matching either the oid or the authority makes a conflict. The write
                    // pass deletes by the same oid-or-authority condition, so both kinds of clash
                    // are cleared before reinsertion.
                    String sql = String.format("select * from plt_fpt_queryoprconfig where plt_oid = '%s' or plt_authority = '%s' ", oid, authority);

                    List<String> temp = em.createNativeQuery(sql).getResultList();

                    if (temp.size() > 0) {
                        conflictQueryOprConfig.add(oid);
                    } else {
                        newQueryOprConfig.add(oid);
                    }
                }
            }


            // Authority items have no comparison pass. They are written only when their
            // authorityid matches a module class or operation authority written in this release
            // (the newAuthority set).
            List<Map<String, Object>> authorityItem = (List<Map<String, Object>>) functionalModel.get("authorityItem");

            // The auth model must contain a condition list and an access rule list. Those lists
            // are read without a null check.
            Map<String, Object> authModel = (Map<String, Object>) ((Map<String, Object>) ret.get("Model")).get("authModel");

            List<Map<String, Object>> condition = (List<Map<String, Object>>) authModel.get("condition");

            Set<String> newCondition = new TreeSet<>();
            Set<String> conflictCondition = new TreeSet<>();

            // Conditions are matched by conditionid only. Any stored row makes a conflict that is
            // replaced, so there is no existing category.
            for (int i = 0; i < condition.size(); i++) {
                String conditionid = String.valueOf(condition.get(i).get("conditionid"));

                String sql = String.format("select * from plt_rul_condition where plt_conditionid = '%s' ", conditionid);

                List<String> temp = em.createNativeQuery(sql).getResultList();

                if (temp.size() > 0) {
                    conflictCondition.add(conditionid);
                } else {
                    newCondition.add(conditionid);
                }
            }


            // Access rules are identified by participant, class, attribute and authority. The
            // condition id decides between existing and conflict.
            List<Map<String, Object>> accessRule = (List<Map<String, Object>>) authModel.get("accessRule");
            Set<String> newAccessRule = new TreeSet<>();
            Set<String> existAccessRule = new TreeSet<>();
            Set<String> conflictAccessRule = new TreeSet<>();

            // Each rule is classified by its package oid. The write pass reads the same oid back
            // from these sets.
            for (int i = 0; i < accessRule.size(); i++) {

                String oid = String.valueOf(accessRule.get(i).get("oid"));
                String participant = String.valueOf(accessRule.get(i).get("participant"));
                String classname = String.valueOf(accessRule.get(i).get("classname"));
                String attrname = String.valueOf(accessRule.get(i).get("attrname"));
                String authority = String.valueOf(accessRule.get(i).get("authority"));
                String conditionid = String.valueOf(accessRule.get(i).get("conditionid"));

                // The four-part key is built from String.valueOf, so a missing field is looked up
                // as the text "null".
                String sql = String.format("select plt_conditionid from plt_rul_accessrule where plt_participant = '%s' and plt_classname = '%s' and plt_attrname = '%s' and plt_authority = '%s' "
                        , participant, classname, attrname, authority);

                List<String> temp = em.createNativeQuery(sql).getResultList();

                if (temp.size() > 0) {

                    // Only the first matching row's condition is compared. An equal condition id
                    // means nothing is written, and a different one replaces the stored rule.
                    if (temp.get(0).equals(conditionid)) {
                        //无需处理
                        existAccessRule.add(oid);
                    } else {
                        conflictAccessRule.add(oid);
                    }
                } else {
                    newAccessRule.add(oid);
                }
            }

            //写入部分的开始
            try {

                //组织模型部分，记录<oldOid,newOid>
                Map<String, Object> organizationalModel = (Map<String, Object>) ((Map<String, Object>) ret.get("Model")).get("organizationalModel");

                // Users are written immediately, without a comparison pass. Only the name decides
                // whether a stored user is reused.
                List<Map<String, Object>> user = (List<Map<String, Object>>) organizationalModel.get("user");

                // Every stored user oid is loaded once. The list grows as users are inserted, so
                // an oid taken earlier in this loop also counts as a collision.
                List<String> theWholeUser = em.createNativeQuery("select plt_oid from  plt_org_user").getResultList();
                // Maps package user oid to the database oid, either a reused user's or the
                // inserted one's. Group membership and object access rules are rewritten through
                // it.
                Map<String, String> oldUserOidToNewOid = new HashMap<>();


                // Each package user is either matched by name or inserted. Either way its package
                // oid gets a database oid in the map.
                for (int i = 0; i < user.size(); i++) {

                    String name = String.valueOf(user.get(i).get("name"));


                    // Looks up a stored user with the same name.
                    String sql = String.format("select plt_oid from plt_org_user where plt_name = '%s'", name);

                    List<String> temp = em.createNativeQuery(sql).getResultList();

                    //重复的用户处理为直接选择使用原来的，在后续的用户和组中，应该把关系挂在已经存在的用户上
                    if (temp.size() > 0) {

                        // A reused user is not updated. Only the first matching oid is recorded.
                        oldUserOidToNewOid.put(String.valueOf(user.get(i).get("oid")), temp.get(0));

                        System.out.println(String.format("用户%s已存在", name));

                    } else {

                        // The package oid is kept unless a stored user already has it. In that
                        // case random UUIDs are drawn until an unused one appears.
                        String tempOid = String.valueOf(user.get(i).get("oid"));

                        while (theWholeUser.contains(tempOid)) {
                            tempOid = UUIDGenerator.getUUID();
                        }

                        // The chosen oid is added to the list so a later package user cannot take
                        // it.
                        theWholeUser.add(tempOid);
                        oldUserOidToNewOid.put(String.valueOf(user.get(i).get("oid")), tempOid);

                        // Every value is wrapped in single quotes as it is, or written as SQL
                        // null. Only columns passed through replaceAll or escapeSql elsewhere in
                        // this method have their quotes doubled.
                        String sql01 = String.format("insert into plt_org_user ( plt_oid, plt_date, plt_creator, plt_id, plt_lastmodifier, plt_lastmodifytime, plt_comment, plt_name, plt_password, plt_createtime, plt_displayname, plt_email, plt_expiredtime, plt_isfrozen ) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s )",
                                tempOid == null ? "null" : "'" + tempOid + "'",
                                user.get(i).get("date") == null ? "null" : "'" + user.get(i).get("date") + "'",
                                user.get(i).get("creator") == null ? "null" : "'" + user.get(i).get("creator") + "'",
                                user.get(i).get("id") == null ? "null" : "'" + user.get(i).get("id") + "'",
                                user.get(i).get("lastmodifier") == null ? "null" : "'" + user.get(i).get("lastmodifier") + "'",
                                user.get(i).get("lastmodifytime") == null ? "null" : "'" + user.get(i).get("lastmodifytime") + "'",
                                user.get(i).get("comment") == null ? "null" : "'" + user.get(i).get("comment") + "'",
                                user.get(i).get("name") == null ? "null" : "'" + user.get(i).get("name") + "'",
                                user.get(i).get("password") == null ? "null" : "'" + user.get(i).get("password") + "'",
                                user.get(i).get("createtime") == null ? "null" : "'" + user.get(i).get("createtime") + "'",
                                user.get(i).get("displayname") == null ? "null" : "'" + user.get(i).get("displayname") + "'",
                                user.get(i).get("email") == null ? "null" : "'" + user.get(i).get("email") + "'",
                                user.get(i).get("expiredtime") == null ? "null" : "'" + user.get(i).get("expiredtime") + "'",
                                user.get(i).get("isfrozen") == null ? "null" : "'" + user.get(i).get("isfrozen") + "'");


                        em.createNativeQuery(sql01).executeUpdate();
                    }

                }

                // Groups follow the same reuse-by-name and oid-collision rules as users.
                List<Map<String, Object>> group = (List<Map<String, Object>>) organizationalModel.get("group");


                // Holds package oids of groups that were reused rather than inserted.
                // Group-to-group rows whose left side is such a group are skipped.
                List<Object> theDiscardedGroup = new ArrayList<>();

                // Stored group oids, extended as groups are inserted.
                List<String> theWholeGroup = em.createNativeQuery("select plt_oid from plt_org_group").getResultList();
                Map<String, String> oldGroupOidToNewOid = new HashMap<>();


                // Each group is either matched by name or inserted. Its package oid is mapped
                // either way.
                for (int i = 0; i < group.size(); i++) {
                    String name = String.valueOf(group.get(i).get("name"));


                    // Looks up a stored group with the same name.
                    String sql = String.format("select plt_oid from plt_org_group where plt_name = '%s'", name);

                    List<String> temp = em.createNativeQuery(sql).getResultList();


                    //重复的用户组处理为直接选择使用原来的
                    if (temp.size() > 0) {
                        System.out.println(String.format("用户组%s已存在", name));

                        // Recording the package oid here is what later suppresses that group's own
                        // group-to-group rows.
                        theDiscardedGroup.add(String.valueOf(group.get(i).get("oid")));

                        oldGroupOidToNewOid.put(String.valueOf(group.get(i).get("oid")), temp.get(0));

                    } else {
                        // Keeps the package oid unless it is taken, then draws UUIDs until a free
                        // one appears.
                        String tempOid = String.valueOf(group.get(i).get("oid"));

                        while (theWholeGroup.contains(tempOid)) {
                            tempOid = UUIDGenerator.getUUID();
                        }

                        theWholeGroup.add(tempOid);
                        oldGroupOidToNewOid.put(String.valueOf(group.get(i).get("oid")), tempOid);

                        String sql01 = String.format("insert into plt_org_group ( plt_oid, plt_date, plt_creator, plt_id, plt_lastmodifier, plt_lastmodifytime, plt_comment, plt_name, plt_createtime , plt_displayname ) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s )",
                                tempOid == null ? "null" : "'" + tempOid + "'",
                                group.get(i).get("date") == null ? "null" : "'" + group.get(i).get("date") + "'",
                                group.get(i).get("creator") == null ? "null" : "'" + group.get(i).get("creator") + "'",
                                group.get(i).get("id") == null ? "null" : "'" + group.get(i).get("id") + "'",
                                group.get(i).get("lastmodifier") == null ? "null" : "'" + group.get(i).get("lastmodifier") + "'",
                                group.get(i).get("lastmodifytime") == null ? "null" : "'" + group.get(i).get("lastmodifytime") + "'",
                                group.get(i).get("comment") == null ? "null" : "'" + group.get(i).get("comment") + "'",
                                group.get(i).get("name") == null ? "null" : "'" + group.get(i).get("name") + "'",
                                group.get(i).get("createtime") == null ? "null" : "'" + group.get(i).get("createtime") + "'",
                                group.get(i).get("displayname") == null ? "null" : "'" + group.get(i).get("displayname") + "'");

                        em.createNativeQuery(sql01).executeUpdate();
                    }
                }


                // Membership rows are rewritten through both oid maps, so they point at reused or
                // newly inserted users and groups.
                List<Map<String, Object>> user2group = (List<Map<String, Object>>) organizationalModel.get("user2group");

                // Stored membership oids, used for collision checks when new rows are inserted.
                List<String> theWholeUser2Group = em.createNativeQuery("select plt_oid from plt_org_r_user2group").getResultList();

                for (int i = 0; i < user2group.size(); i++) {

                    // A package oid with no mapping formats as the text "null". For example,
                    // leftoid "u1" mapped to "x9" searches plt_leftoid = 'x9'.
                    String sql = String.format("select * from plt_org_r_user2group where plt_leftoid = '%s' and plt_rightoid = '%s'",
                            oldUserOidToNewOid.get(user2group.get(i).get("leftoid")), oldGroupOidToNewOid.get(user2group.get(i).get("rightoid")));

                    List<String> temp = em.createNativeQuery(sql).getResultList();

                    // An existing link between the same user and group is kept, and no duplicate
                    // is inserted.
                    if (temp.size() > 0) {
                        System.out.println(String.format("用户%s和用户组%s之间的关系已经存在了", oldUserOidToNewOid.get(user2group.get(i).get("leftoid")),
                                oldGroupOidToNewOid.get(user2group.get(i).get("rightoid"))));
                    } else {
                        System.out.println(String.format("用户%s和用户组%s之间的关系不存在", oldUserOidToNewOid.get(user2group.get(i).get("leftoid")),
                                oldGroupOidToNewOid.get(user2group.get(i).get("rightoid"))));

                        // The package oid of the link is kept unless it collides with a stored
                        // one.
                        String tempOid = String.valueOf(user2group.get(i).get("oid"));

                        while (theWholeUser2Group.contains(tempOid)) {
                            tempOid = UUIDGenerator.getUUID();
                        }

                        theWholeUser2Group.add(tempOid);

                        // Left and right oids are written from the maps. A member missing from a
                        // map is stored as SQL null.
                        String sql01 = String.format("insert into plt_org_r_user2group ( plt_oid, plt_creator, plt_id, plt_lastmodifier, plt_lastmodifytime, plt_leftclass, plt_leftoid, plt_rightclass, plt_rightoid, plt_order, plt_rightrev, plt_createtime, plt_version ) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s )",
                                tempOid == null ? "null" : "'" + tempOid + "'",
                                user2group.get(i).get("creator") == null ? "null" : "'" + user2group.get(i).get("creator") + "'",
                                user2group.get(i).get("id") == null ? "null" : "'" + user2group.get(i).get("id") + "'",
                                user2group.get(i).get("lastmodifier") == null ? "null" : "'" + user2group.get(i).get("lastmodifier") + "'",
                                user2group.get(i).get("lastmodifytime") == null ? "null" : "'" + user2group.get(i).get("lastmodifytime") + "'",
                                user2group.get(i).get("leftclass") == null ? "null" : "'" + user2group.get(i).get("leftclass") + "'",
                                oldUserOidToNewOid.get(user2group.get(i).get("leftoid")) == null ? "null" : "'" + oldUserOidToNewOid.get(user2group.get(i).get("leftoid")) + "'",
                                user2group.get(i).get("rightclass") == null ? "null" : "'" + user2group.get(i).get("rightclass") + "'",
                                oldGroupOidToNewOid.get(user2group.get(i).get("rightoid")) == null ? "null" : "'" + oldGroupOidToNewOid.get(user2group.get(i).get("rightoid")) + "'",
                                user2group.get(i).get("order") == null ? "null" : "'" + user2group.get(i).get("order") + "'",
                                user2group.get(i).get("rightrev") == null ? "null" : "'" + user2group.get(i).get("rightrev") + "'",
                                user2group.get(i).get("createtime") == null ? "null" : "'" + user2group.get(i).get("createtime") + "'",
                                user2group.get(i).get("version") == null ? "null" : "'" + user2group.get(i).get("version") + "'");

                        em.createNativeQuery(sql01).executeUpdate();
                    }

                }


                // Nested group links are inserted without an existence check, with both ends
                // remapped.
                List<Map<String, Object>> group2group = (List<Map<String, Object>>) organizationalModel.get("group2group");
                List<String> theWholeGroup2Group = em.createNativeQuery("select plt_oid from plt_org_r_group2group").getResultList();

                //导入
                for (int i = 0; i < group2group.size(); i++) {

                    // Only the left group is tested. A link whose right group was reused is still
                    // inserted and points at the stored group.
                    if (theDiscardedGroup.contains(String.valueOf(group2group.get(i).get("leftoid")))) {
                        System.out.println("废弃的用户组关系");
                    } else {
                        // The package oid of the link is kept unless it collides with a stored
                        // one.
                        String tempOid = String.valueOf(group2group.get(i).get("oid"));

                        while (theWholeGroup2Group.contains(tempOid)) {
                            tempOid = UUIDGenerator.getUUID();
                        }
                        theWholeGroup2Group.add(tempOid);


                        // Left and right oids are written from the group map. An end with no
                        // mapping is stored as SQL null.
                        String sql01 = String.format("insert into plt_org_r_group2group ( plt_oid, plt_creator, plt_id, plt_lastmodifier, plt_lastmodifytime, plt_leftclass, plt_leftoid, plt_rightclass, plt_rightoid, plt_order, plt_rightrev, plt_createtime, plt_version ) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s )",
                                tempOid == null ? "null" : "'" + tempOid + "'",
                                group2group.get(i).get("creator") == null ? "null" : "'" + group2group.get(i).get("creator") + "'",
                                group2group.get(i).get("id") == null ? "null" : "'" + group2group.get(i).get("id") + "'",
                                group2group.get(i).get("lastmodifier") == null ? "null" : "'" + group2group.get(i).get("lastmodifier") + "'",
                                group2group.get(i).get("lastmodifytime") == null ? "null" : "'" + group2group.get(i).get("lastmodifytime") + "'",
                                group2group.get(i).get("leftclass") == null ? "null" : "'" + group2group.get(i).get("leftclass") + "'",
                                oldGroupOidToNewOid.get(group2group.get(i).get("leftoid")) == null ? "null" : "'" + oldGroupOidToNewOid.get(group2group.get(i).get("leftoid")) + "'",
                                group2group.get(i).get("rightclass") == null ? "null" : "'" + group2group.get(i).get("rightclass") + "'",
                                oldGroupOidToNewOid.get(group2group.get(i).get("rightoid")) == null ? "null" : "'" + oldGroupOidToNewOid.get(group2group.get(i).get("rightoid")) + "'",
                                group2group.get(i).get("order") == null ? "null" : "'" + group2group.get(i).get("order") + "'",
                                group2group.get(i).get("rightrev") == null ? "null" : "'" + group2group.get(i).get("rightrev") + "'",
                                group2group.get(i).get("createtime") == null ? "null" : "'" + group2group.get(i).get("createtime") + "'",
                                group2group.get(i).get("version") == null ? "null" : "'" + group2group.get(i).get("version") + "'");

                        em.createNativeQuery(sql01).executeUpdate();
                    }
                }


                // Maps package data source oid to database oid. External item classes use it for
                // both datasourceoid and the oid embedded in packagepath.
                Map<String, String> oldDataSourceOidToNew = new HashMap<>();

                // Stored data source oids, extended on each insert.
                List<String> theWholeDataSource = em.createNativeQuery("select plt_oid from plt_mdl_metadatasource").getResultList();

                // Second walk over the data sources. The sets filled in the comparison pass decide
                // the action for each entry.
                for (int i = 0; i < metaDataSource.size(); i++) {

                    String oid = String.valueOf(metaDataSource.get(i).get("oid"));

                    // A new source keeps its package oid unless that oid is already taken.
                    if (newDataSource.contains(oid)) {
                        String tempOid = String.valueOf(metaDataSource.get(i).get("oid"));

                        while (theWholeDataSource.contains(tempOid)) {
                            tempOid = UUIDGenerator.getUUID();
                        }

                        theWholeDataSource.add(tempOid);
                        oldDataSourceOidToNew.put(oid, tempOid);

                        String sql0101 = String.format("insert into plt_mdl_metadatasource ( plt_createtime, plt_creator, plt_currentprocess, plt_oid, plt_owner, plt_id, plt_lastmodifytime, plt_lastmodifier, plt_datasourcename," +
                                        "plt_datasourcetype, plt_serverip, plt_serverport," +
                                        "plt_username,plt_password, plt_databasename, plt_folderdepth, plt_description) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s)",
                                metaDataSource.get(i).get("createtime") == null ? "null" : "'" + metaDataSource.get(i).get("createtime") + "'",
                                metaDataSource.get(i).get("creator") == null ? "null" : "'" + metaDataSource.get(i).get("creator") + "'",
                                metaDataSource.get(i).get("currentprocess") == null ? "null" : "'" + metaDataSource.get(i).get("currentprocess") + "'",
                                tempOid == null ? "null" : "'" + tempOid + "'",
                                metaDataSource.get(i).get("owner") == null ? "null" : "'" + metaDataSource.get(i).get("owner") + "'",
                                metaDataSource.get(i).get("id") == null ? "null" : "'" + metaDataSource.get(i).get("id") + "'",
                                metaDataSource.get(i).get("lastmodifytime") == null ? "null" : "'" + metaDataSource.get(i).get("lastmodifytime") + "'",
                                metaDataSource.get(i).get("lastmodifier") == null ? "null" : "'" + metaDataSource.get(i).get("lastmodifier") + "'",
                                metaDataSource.get(i).get("datasourcename") == null ? "null" : "'" + metaDataSource.get(i).get("datasourcename") + "'",

                                metaDataSource.get(i).get("datasourcetype") == null ? "null" : "'" + metaDataSource.get(i).get("datasourcetype") + "'",
                                metaDataSource.get(i).get("serverip") == null ? "null" : "'" + metaDataSource.get(i).get("serverip") + "'",
                                metaDataSource.get(i).get("serverport") == null ? "null" : "'" + metaDataSource.get(i).get("serverport") + "'",

                                metaDataSource.get(i).get("username") == null ? "null" : "'" + metaDataSource.get(i).get("username") + "'",
                                metaDataSource.get(i).get("password") == null ? "null" : "'" + metaDataSource.get(i).get("password") + "'",
                                metaDataSource.get(i).get("databasename") == null ? "null" : "'" + metaDataSource.get(i).get("databasename") + "'",
                                metaDataSource.get(i).get("folderdepth") == null ? "null" : "'" + metaDataSource.get(i).get("folderdepth") + "'",
                                metaDataSource.get(i).get("description") == null ? "null" : "'" + metaDataSource.get(i).get("description") + "'"
                                );

                        em.createNativeQuery(sql0101).executeUpdate();

                    } else if (existDataSource.containsKey(oid)) {
                        // A matching stored source is reused, and only the mapping is recorded.
                        oldDataSourceOidToNew.put(oid, existDataSource.get(oid));
                    } else if (conflictDataSource.contains(oid)) {

                        String datasourcename = String.valueOf(metaDataSource.get(i).get("datasourcename"));

                        // The conflicting row is removed by data source name, not by the oid found
                        // during comparison. The package row is then inserted.
                        em.createNativeQuery(String.format("delete from plt_mdl_metadatasource where plt_datasourcename = '%s'"
                                , datasourcename)).executeUpdate();

                        // The replacement keeps its package oid when that oid is free, or gets a
                        // fresh UUID.
                        String tempOid = String.valueOf(metaDataSource.get(i).get("oid"));

                        while (theWholeDataSource.contains(tempOid)) {
                            tempOid = UUIDGenerator.getUUID();
                        }

                        theWholeDataSource.add(tempOid);
                        oldDataSourceOidToNew.put(oid, tempOid);

                        String sql0101 = String.format("insert into plt_mdl_metadatasource ( plt_createtime, plt_creator, plt_currentprocess, plt_oid, plt_owner, plt_id, plt_lastmodifytime, plt_lastmodifier, plt_datasourcename," +
                                        "plt_datasourcetype, plt_serverip, plt_serverport," +
                                        "plt_username,plt_password, plt_databasename, plt_folderdepth, plt_description) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s)",
                                metaDataSource.get(i).get("createtime") == null ? "null" : "'" + metaDataSource.get(i).get("createtime") + "'",
                                metaDataSource.get(i).get("creator") == null ? "null" : "'" + metaDataSource.get(i).get("creator") + "'",
                                metaDataSource.get(i).get("currentprocess") == null ? "null" : "'" + metaDataSource.get(i).get("currentprocess") + "'",
                                tempOid == null ? "null" : "'" + tempOid + "'",
                                metaDataSource.get(i).get("owner") == null ? "null" : "'" + metaDataSource.get(i).get("owner") + "'",
                                metaDataSource.get(i).get("id") == null ? "null" : "'" + metaDataSource.get(i).get("id") + "'",
                                metaDataSource.get(i).get("lastmodifytime") == null ? "null" : "'" + metaDataSource.get(i).get("lastmodifytime") + "'",
                                metaDataSource.get(i).get("lastmodifier") == null ? "null" : "'" + metaDataSource.get(i).get("lastmodifier") + "'",
                                metaDataSource.get(i).get("datasourcename") == null ? "null" : "'" + metaDataSource.get(i).get("datasourcename") + "'",

                                metaDataSource.get(i).get("datasourcetype") == null ? "null" : "'" + metaDataSource.get(i).get("datasourcetype") + "'",
                                metaDataSource.get(i).get("serverip") == null ? "null" : "'" + metaDataSource.get(i).get("serverip") + "'",
                                metaDataSource.get(i).get("serverport") == null ? "null" : "'" + metaDataSource.get(i).get("serverport") + "'",

                                metaDataSource.get(i).get("username") == null ? "null" : "'" + metaDataSource.get(i).get("username") + "'",
                                metaDataSource.get(i).get("password") == null ? "null" : "'" + metaDataSource.get(i).get("password") + "'",
                                metaDataSource.get(i).get("databasename") == null ? "null" : "'" + metaDataSource.get(i).get("databasename") + "'",
                                metaDataSource.get(i).get("folderdepth") == null ? "null" : "'" + metaDataSource.get(i).get("folderdepth") + "'",
                                metaDataSource.get(i).get("description") == null ? "null" : "'" + metaDataSource.get(i).get("description") + "'"
                        );

                        em.createNativeQuery(sql0101).executeUpdate();
                    }
                }


                List<String> theWholeAttribute = em.createNativeQuery("select plt_oid from plt_mdl_metaattribute").getResultList();


                // Second walk over the attributes. Conflicts are updated or recreated, new
                // attributes are added, and existing or case-clashing ones are skipped.
                for (int i = 0; i < metaAttribute.size(); i++) {

                    String attributename = String.valueOf(metaAttribute.get(i).get("attributename"));

                    // A conflicting attribute has the same name but a different value type from
                    // the stored one.
                    if (conflictAttribute.contains(attributename)) {

                        // When the attribute can be loaded through the service, it is updated in
                        // place. Otherwise it is created from scratch as in the new branch.
                        MetaAttributeDO metaAttributeDO = metaModelService.getMetaAttributeEn(attributename);
                        if (metaAttributeDO != null) {
                            // Boolean.valueOf gives true only for the text "true" in any case. Any
                            // other value becomes false.
                            metaAttributeDO.setNullable(metaAttribute.get(i).get("nullable")== null? null
                                    :Boolean.valueOf(String.valueOf(metaAttribute.get(i).get("nullable"))));
                            // Integer.valueOf throws NumberFormatException for non-numeric
                            // lengths. That exception is not caught here and aborts the release.
                            metaAttributeDO.setValueLength(metaAttribute.get(i).get("valuelength")== null? null
                                    :Integer.valueOf(String.valueOf(metaAttribute.get(i).get("valuelength"))));
                            // The category must be an exact AttributeCategory constant name, or
                            // valueOf throws IllegalArgumentException.
                            metaAttributeDO.setAttributeCategory(metaAttribute.get(i).get("attributecategory")== null? null
                                    :AttributeCategory.valueOf(String.valueOf(metaAttribute.get(i).get("attributecategory"))));
                            //时间类型且默认值为"当前时间"时不覆盖默认值
                            if (!("当前时间".equals(metaAttribute.get(i).get("defaultvalue")) && "Time".equals(metaAttribute.get(i).get("valuetype")))) {
                                // The default is skipped only when both conditions hold. Default
                                // "当前时间" with value type "String" is still copied.
                                metaAttributeDO.setDefaultValue(metaAttribute.get(i).get("defaultvalue")== null? null
                                        :String.valueOf(metaAttribute.get(i).get("defaultvalue")));
                            }

                            metaAttributeDO.setDisplayName(metaAttribute.get(i).get("displayname")== null? null
                                    :String.valueOf(metaAttribute.get(i).get("displayname")));
                            metaAttributeDO.setValueType(metaAttribute.get(i).get("valuetype")== null? null
                                    :String.valueOf(metaAttribute.get(i).get("valuetype")));
                            // The deprecated Date(String) parser is used. Text it cannot parse
                            // throws IllegalArgumentException.
                            metaAttributeDO.setModifyTime(metaAttribute.get(i).get("modifytime")== null? null
                                    :new Date(String.valueOf(metaAttribute.get(i).get("modifytime"))));

                            //不满足剃度约束
                            try {
                                // If the updated attribute fails the legality check, it moves from
                                // conflict to discard and the stored attribute is left unchanged.
                                // Bindings were classified before this loop, so a binding to it is
                                // still tried later and goes through its own legality check.
                                metaModelService.checkAttributesLegal(Collections.singletonList(metaAttributeDO),false);
                            } catch (Exception ee) {
                                conflictAttribute.remove(attributename);
                                discardAttribute.add(attributename);
                                continue;
                            }


                            // Applies the update through the service, which also carries out the
                            // transformation its name refers to.
                            metaModelService.updateAttributeAndTransform(metaAttributeDO);

                        } else {
                            // The name was seen in the table during comparison but the service
                            // returned no attribute, so the attribute is built new.
                            metaAttributeDO = new MetaAttributeDO();

                            metaAttributeDO.setAttributeName(attributename);
                            metaAttributeDO.setNullable(metaAttribute.get(i).get("nullable")== null? null
                                    :Boolean.valueOf(String.valueOf(metaAttribute.get(i).get("nullable"))));
                            metaAttributeDO.setValueLength(metaAttribute.get(i).get("valuelength")== null? null
                                    :Integer.valueOf(String.valueOf(metaAttribute.get(i).get("valuelength"))));
                            metaAttributeDO.setAttributeCategory(metaAttribute.get(i).get("attributecategory")== null? null
                                    :AttributeCategory.valueOf(String.valueOf(metaAttribute.get(i).get("attributecategory"))));
                            //时间类型且默认值为"当前时间"时不覆盖默认值
                            if (!("当前时间".equals(metaAttribute.get(i).get("defaultvalue")) && "Time".equals(metaAttribute.get(i).get("valuetype")))) {
                                metaAttributeDO.setDefaultValue(metaAttribute.get(i).get("defaultvalue")== null? null
                                        :String.valueOf(metaAttribute.get(i).get("defaultvalue")));
                            }
                            metaAttributeDO.setDisplayName(metaAttribute.get(i).get("displayname")== null? null
                                    :String.valueOf(metaAttribute.get(i).get("displayname")));
                            metaAttributeDO.setValueType(metaAttribute.get(i).get("valuetype")== null? null
                                    :String.valueOf(metaAttribute.get(i).get("valuetype")));
                            metaAttributeDO.setModifyTime(metaAttribute.get(i).get("modifytime")== null? null
                                    :new Date(String.valueOf(metaAttribute.get(i).get("modifytime"))));

                            List<MetaAttributeDO> attributeDOList = Collections.singletonList(metaAttributeDO);
                            //不满足剃度约束
                            try {
                                // A failed legality check moves the attribute to discard, and it
                                // is not added.
                                metaModelService.checkAttributesLegal(attributeDOList,true);
                            } catch (Exception ee) {
                                conflictAttribute.remove(attributename);
                                discardAttribute.add(attributename);
                                continue;
                            }

                            // After a successful add the attribute counts as new from here on.
                            metaModelService.addAttributes(attributeDOList, false);

                            conflictAttribute.remove(attributename);
                            newAttribute.add(attributename);
                        }

                    } else if (newAttribute.contains(attributename)) {

                        // A new attribute is built from the package fields with the same
                        // conversions as the conflict branch.
                        MetaAttributeDO metaAttributeDO = new MetaAttributeDO();

                        metaAttributeDO.setAttributeName(attributename);
                        metaAttributeDO.setNullable(metaAttribute.get(i).get("nullable")== null? null
                                :Boolean.valueOf(String.valueOf(metaAttribute.get(i).get("nullable"))));
                        metaAttributeDO.setValueLength(metaAttribute.get(i).get("valuelength")== null? null
                                :Integer.valueOf(String.valueOf(metaAttribute.get(i).get("valuelength"))));
                        metaAttributeDO.setAttributeCategory(metaAttribute.get(i).get("attributecategory")== null? null
                                :AttributeCategory.valueOf(String.valueOf(metaAttribute.get(i).get("attributecategory"))));
                        //时间类型且默认值为"当前时间"时不覆盖默认值
                        if (!("当前时间".equals(metaAttribute.get(i).get("defaultvalue")) && "Time".equals(metaAttribute.get(i).get("valuetype")))) {
                            metaAttributeDO.setDefaultValue(metaAttribute.get(i).get("defaultvalue")== null? null
                                    :String.valueOf(metaAttribute.get(i).get("defaultvalue")));
                        }
                        metaAttributeDO.setDisplayName(metaAttribute.get(i).get("displayname")== null? null
                                :String.valueOf(metaAttribute.get(i).get("displayname")));
                        metaAttributeDO.setValueType(metaAttribute.get(i).get("valuetype")== null? null
                                :String.valueOf(metaAttribute.get(i).get("valuetype")));
                        metaAttributeDO.setModifyTime(metaAttribute.get(i).get("modifytime")== null? null
                                :new Date(String.valueOf(metaAttribute.get(i).get("modifytime"))));

                        List<MetaAttributeDO> attributeDOList = Collections.singletonList(metaAttributeDO);
                        try {
                            // Attributes failing the legality check are moved from new to discard
                            // and skipped.
                            metaModelService.checkAttributesLegal(attributeDOList,true);
                        } catch (Exception ee) {
                            newAttribute.remove(attributename);
                            discardAttribute.add(attributename);
                            continue;
                        }

                        // Adds the single attribute through the service.
                        metaModelService.addAttributes(attributeDOList, false);
                    }
                }


                // Collects names of module classes and authorities of operations written in this
                // release. Authority items are replaced only for these names.
                Set<String> newAuthority = new TreeSet<>();

                // Stored app ids, used to avoid id collisions for new apps.
                List<String> theWholeAppInfo = em.createNativeQuery("select plt_id from plt_mdl_appinfo").getResultList();

                // Second walk over the apps. The sets filled in the comparison pass decide insert,
                // replace or skip.
                for (int i = 0; i < appInfo.size(); i++) {

                    String id = String.valueOf(appInfo.get(i).get("id"));
                    String appname = String.valueOf(appInfo.get(i).get("appname"));


                    // An existing app is not rewritten. Its id mapping was recorded during
                    // comparison.
                    if (existAppInfo.contains(appname)) {
                        System.out.println(String.format("应用壳子%s已存在", appname));
                    } else if (newAppInfo.contains(appname)) {
                        System.out.println(String.format("应用壳子%s不存在", appname));

                        // A new app keeps its package id unless that id is already taken.
                        String tempId = String.valueOf(appInfo.get(i).get("id"));
                        while (theWholeAppInfo.contains(tempId)) {
                            tempId = UUIDGenerator.getUUID();
                        }
                        theWholeAppInfo.add(tempId);
                        // The mapping for a new app is recorded only now, so ModuleClass inserts
                        // and default module creation below can find it.
                        oldAppidToNew.put(id, tempId);

                        //id+ appname 要手动保证唯一

                        String sql0101 = String.format("insert into plt_mdl_appinfo ( plt_id, plt_appname, plt_icon, plt_logo, plt_note, plt_startpageurl, plt_title, plt_extconfig, plt_modifytime, plt_defaultopr, plt_type ) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s )",
                                tempId == null ? "null" : "'" + tempId + "'",
                                "'" + appname + "'",
                                appInfo.get(i).get("icon") == null ? "null" : "'" + appInfo.get(i).get("icon") + "'",
                                appInfo.get(i).get("logo") == null ? "null" : "'" + appInfo.get(i).get("logo") + "'",
                                appInfo.get(i).get("note") == null ? "null" : "'" + appInfo.get(i).get("note") + "'",
                                appInfo.get(i).get("startpageurl") == null ? "null" : "'" + appInfo.get(i).get("startpageurl") + "'",
                                appInfo.get(i).get("title") == null ? "null" : "'" + appInfo.get(i).get("title") + "'",
                                appInfo.get(i).get("extconfig") instanceof byte[]? "'" + new String((byte[]) appInfo.get(i).get("extconfig")).replaceAll("'", "''") + "'":"'" + String.valueOf(appInfo.get(i).get("extconfig")).replaceAll("'", "''") + "'",
                                appInfo.get(i).get("modifytime") == null ? "null" : "'" + appInfo.get(i).get("modifytime") + "'",
                                appInfo.get(i).get("defaultopr") == null ? "null" : "'" + appInfo.get(i).get("defaultopr") + "'",
                                appInfo.get(i).get("type") == null ? "'PC'" : "'" + appInfo.get(i).get("type") + "'"

                        );

                        // appname is quoted without a null check. extconfig has its quotes doubled
                        // whether it arrived as bytes or text. A missing type is stored as 'PC'.
                        em.createNativeQuery(sql0101).executeUpdate();

                    } else if (conflictAppInfo.contains(appname)) {
                        System.out.println(String.format("应用壳子%s存在冲突", appname));

                        // A conflicting app is deleted by name and reinserted with the package
                        // fields.
                        String sql = String.format("delete from plt_mdl_appinfo where plt_appname = '%s' ", appname);

                        em.createNativeQuery(sql).executeUpdate();


                        // The reinserted row uses the stored id recorded during comparison, not
                        // the package id.
                        String tempId = oldAppidToNew.get(String.valueOf(appInfo.get(i).get("id")));

                        // The reused id is added so later collision checks also see it.
                        theWholeAppInfo.add(tempId);


                        String sql0101 = String.format("insert into plt_mdl_appinfo ( plt_id, plt_appname, plt_icon, plt_logo, plt_note, plt_startpageurl, plt_title, plt_extconfig, plt_modifytime, plt_defaultopr, plt_type ) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s )",
                                tempId == null ? "null" : "'" + tempId + "'",
                                appInfo.get(i).get("appname") == null ? "null" : "'" + appInfo.get(i).get("appname") + "'",
                                appInfo.get(i).get("icon") == null ? "null" : "'" + appInfo.get(i).get("icon") + "'",
                                appInfo.get(i).get("logo") == null ? "null" : "'" + appInfo.get(i).get("logo") + "'",
                                appInfo.get(i).get("note") == null ? "null" : "'" + appInfo.get(i).get("note") + "'",
                                appInfo.get(i).get("startpageurl") == null ? "null" : "'" + appInfo.get(i).get("startpageurl") + "'",
                                appInfo.get(i).get("title") == null ? "null" : "'" + appInfo.get(i).get("title") + "'",
                                appInfo.get(i).get("extconfig") instanceof byte[]? "'" + new String((byte[]) appInfo.get(i).get("extconfig")).replaceAll("'", "''") + "'":"'" + String.valueOf(appInfo.get(i).get("extconfig")).replaceAll("'", "''") + "'",
                                appInfo.get(i).get("modifytime") == null ? "null" : "'" + appInfo.get(i).get("modifytime") + "'",
                                appInfo.get(i).get("defaultopr") == null ? "null" : "'" + appInfo.get(i).get("defaultopr") + "'",
                                appInfo.get(i).get("type") == null ? "'PC'" : "'" + appInfo.get(i).get("type") + "'"

                        );

                        em.createNativeQuery(sql0101).executeUpdate();
                    }
                }

                // Stored class oids, extended as classes are inserted.
                List<String> theWholeClass = em.createNativeQuery("select plt_oid from plt_mdl_metaclass").getResultList();

                // RelationClass rows are not written in the class loop. They are kept here by
                // class name and turned into relations in the relation loop, which supplies the
                // ends.
                Map<String, Map<String, Object>> metaClass2metaRelation = new HashMap<>();

                // Second walk over the classes. The sets are tested in the order exist, conflict,
                // discarded, new, so a class in several sets takes the first match.
                for (int i = 0; i < metaClass.size(); i++) {

                    String classname = String.valueOf(metaClass.get(i).get("classname"));
                    String classcategory = String.valueOf(metaClass.get(i).get("classcategory"));


                    // An existing item or relation class is not touched.
                    if (existClass.contains(classname)) {
                        System.out.println(String.format("类%s已存在", classname));
                    } else if (conflictClass.contains(classname)) {

                        // A conflicting module class is deleted by name and reinserted as a raw
                        // row. Its appid is translated through the app map, or stored as null when
                        // unmapped.
                        if (String.valueOf(classcategory).equals("ModuleClass")) {

                            em.createNativeQuery(String.format("delete from plt_mdl_metaclass where plt_classname = '%s'"
                                    , classname)).executeUpdate();

                            // The reinserted row keeps its package oid when free, or gets a fresh
                            // UUID.
                            String tempOid = String.valueOf(metaClass.get(i).get("oid"));

                            while (theWholeClass.contains(tempOid)) {
                                tempOid = UUIDGenerator.getUUID();
                            }
                            theWholeClass.add(tempOid);

                            String sql01 = String.format("insert into plt_mdl_metaclass ( plt_issystem, plt_state, plt_oid, plt_classcategory, plt_classname, plt_classtype, " +
                                            "plt_displayname, plt_parentclass, plt_packagepath, plt_zonename, plt_modifytime, plt_appid, plt_datasourceoid ) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s )",
                                    metaClass.get(i).get("issystem") == null ? "null" : "'" + metaClass.get(i).get("issystem") + "'",
                                    metaClass.get(i).get("state") == null ? "null" : "'" + metaClass.get(i).get("state") + "'",
                                    tempOid == null ? "null" : "'" + tempOid + "'",
                                    metaClass.get(i).get("classcategory") == null ? "null" : "'" + metaClass.get(i).get("classcategory") + "'",
                                    metaClass.get(i).get("classname") == null ? "null" : "'" + metaClass.get(i).get("classname") + "'",
                                    metaClass.get(i).get("classtype") == null ? "null" : "'" + metaClass.get(i).get("classtype") + "'",
                                    metaClass.get(i).get("displayname") == null ? "null" : "'" + metaClass.get(i).get("displayname") + "'",
                                    metaClass.get(i).get("parentclass") == null ? "null" : "'" + metaClass.get(i).get("parentclass") + "'",
                                    //这个可能有点问题，不一定oid一致
                                    metaClass.get(i).get("packagepath") == null ? "null" : "'" + metaClass.get(i).get("packagepath") + "'",
                                    metaClass.get(i).get("zonename") == null ? "null" : "'" + metaClass.get(i).get("zonename") + "'",
                                    metaClass.get(i).get("modifytime") == null ? "null" : "'" + metaClass.get(i).get("modifytime") + "'",
                                    oldAppidToNew.get(metaClass.get(i).get("appid")) == null ? "null" : "'" + oldAppidToNew.get(metaClass.get(i).get("appid")) + "'",
                                    metaClass.get(i).get("datasourceoid") == null ? "null" : "'" + metaClass.get(i).get("datasourceoid") + "'"
                            );

                            // Writes the replacement module class row.
                            em.createNativeQuery(sql01).executeUpdate();

                            // Module class names are added so their authority items are replaced
                            // later.
                            newAuthority.add(classname);



                        } else if (String.valueOf(classcategory).equals("ExternalItemClass")) {

                            // A conflicting external item class is deleted by name and reinserted
                            // with its data source references translated.
                            em.createNativeQuery(String.format("delete from plt_mdl_metaclass where plt_classname = '%s'"
                                    , classname)).executeUpdate();


                            // The reinserted row keeps its package oid when free, or gets a fresh
                            // UUID.
                            String tempOid = String.valueOf(metaClass.get(i).get("oid"));

                            while (theWholeClass.contains(tempOid)) {
                                tempOid = UUIDGenerator.getUUID();
                            }
                            theWholeClass.add(tempOid);


                            // When the data source oid was remapped, each "<old>__attributes" in
                            // packagepath becomes "<new>__attributes". For example, oid d1
                            // remapped to d7 turns "p/d1__attributes" into "p/d7__attributes".
                            // replaceAll treats the old text as a regular expression. In this
                            // branch a missing packagepath is written as the text 'null'.
                            String sql01 = String.format("insert into plt_mdl_metaclass ( plt_issystem, plt_state, plt_oid, plt_classcategory, plt_classname, plt_classtype, " +
                                            "plt_displayname, plt_parentclass, plt_packagepath, plt_zonename, plt_modifytime, plt_appid, plt_datasourceoid ) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s )",
                                    metaClass.get(i).get("issystem") == null ? "null" : "'" + metaClass.get(i).get("issystem") + "'",
                                    metaClass.get(i).get("state") == null ? "null" : "'" + metaClass.get(i).get("state") + "'",
                                    tempOid == null ? "null" : "'" + tempOid + "'",
                                    metaClass.get(i).get("classcategory") == null ? "null" : "'" + metaClass.get(i).get("classcategory") + "'",
                                    metaClass.get(i).get("classname") == null ? "null" : "'" + metaClass.get(i).get("classname") + "'",
                                    metaClass.get(i).get("classtype") == null ? "null" : "'" + metaClass.get(i).get("classtype") + "'",
                                    metaClass.get(i).get("displayname") == null ? "null" : "'" + metaClass.get(i).get("displayname") + "'",
                                    metaClass.get(i).get("parentclass") == null ? "null" : "'" + metaClass.get(i).get("parentclass") + "'",
                                    oldDataSourceOidToNew.containsKey(metaClass.get(i).get("datasourceoid")) ?
                                            "'" + (String.valueOf(metaClass.get(i).get("packagepath"))).replaceAll(metaClass.get(i).get("datasourceoid") + "__attributes",
                                                    oldDataSourceOidToNew.get(metaClass.get(i).get("datasourceoid")) + "__attributes") + "'"
                                            :"'" + metaClass.get(i).get("packagepath") + "'",
                                    metaClass.get(i).get("zonename") == null ? "null" : "'" + metaClass.get(i).get("zonename") + "'",
                                    metaClass.get(i).get("modifytime") == null ? "null" : "'" + metaClass.get(i).get("modifytime") + "'",
                                    metaClass.get(i).get("appid") == null ? "null" : "'" + metaClass.get(i).get("appid") + "'",
                                    oldDataSourceOidToNew.containsKey(metaClass.get(i).get("datasourceoid")) ?
                                            ("'" + oldDataSourceOidToNew.get(metaClass.get(i).get("datasourceoid")) + "'")
                                            :"'" + metaClass.get(i).get("datasourceoid") + "'"
                            );

                            // Writes the replacement external item class row.
                            em.createNativeQuery(sql01).executeUpdate();


                        }
                    } else if (discardedClass.contains(classname)) {
                        // A discarded class is not written.
                        System.out.println(String.format("类%s无法调和的冲突，类型不一致", classname));
                    } else if (newClass.contains(classname)) {

                        // A new class keeps its package oid unless it is taken, then draws UUIDs
                        // until a free one appears.
                        String tempOid = String.valueOf(metaClass.get(i).get("oid"));

                        while (theWholeClass.contains(tempOid)) {
                            tempOid = UUIDGenerator.getUUID();
                        }

                        theWholeClass.add(tempOid);

                        // The category decides how a new class is created. Item classes go through
                        // the service, relation classes are deferred, and module and external
                        // classes are raw inserts.
                        switch (String.valueOf(metaClass.get(i).get("classcategory"))) {
                            case "ItemClass":
                                // Item classes go through the service as a MetaClassDO. Each field
                                // is set only when present in the package, so absent fields keep
                                // the object's defaults.
                                MetaClassDO metaClassDO = new MetaClassDO();

                                if (metaClass.get(i).get("issystem") != null) {
                                    metaClassDO.setIsSystem(Boolean.valueOf(String.valueOf(metaClass.get(i).get("issystem"))));
                                }
                                if (metaClass.get(i).get("state") != null) {
                                    // Integer.valueOf and the enum valueOf calls below throw on
                                    // malformed values, which aborts the release.
                                    metaClassDO.setState(Integer.valueOf(String.valueOf(metaClass.get(i).get("state"))));
                                }
                                if (tempOid != null) {
                                    metaClassDO.setId(String.valueOf(tempOid));
                                }
                                if (metaClass.get(i).get("classcategory") != null) {
                                    metaClassDO.setClassCategory(ClassCategory.valueOf(String.valueOf(metaClass.get(i).get("classcategory"))));
                                }
                                if (metaClass.get(i).get("classname") != null) {
                                    metaClassDO.setClassName(String.valueOf(metaClass.get(i).get("classname")));
                                }
                                if (metaClass.get(i).get("classtype") != null) {
                                    metaClassDO.setClassType(ClassType.valueOf(String.valueOf(metaClass.get(i).get("classtype"))));
                                }
                                if (metaClass.get(i).get("displayname") != null) {
                                    metaClassDO.setDisplayName(String.valueOf(metaClass.get(i).get("displayname")));
                                }
                                if (metaClass.get(i).get("parentclass") != null) {
                                    metaClassDO.setParentClass(String.valueOf(metaClass.get(i).get("parentclass")));
                                }
                                if (metaClass.get(i).get("packagepath") != null) {
                                    metaClassDO.setPackagePath(String.valueOf(metaClass.get(i).get("packagepath")));
                                }
                                if (metaClass.get(i).get("zonename") != null) {
                                    metaClassDO.setZoneName(String.valueOf(metaClass.get(i).get("zonename")));
                                }
                                if (metaClass.get(i).get("modifytime") != null) {
                                    metaClassDO.setModifyTime(new Date(String.valueOf(metaClass.get(i).get("modifytime"))));
                                }
                                if (metaClass.get(i).get("appid") != null) {
                                    // The appid and datasourceoid of an item class are copied as
                                    // given in the package, without the app or data source maps.
                                    metaClassDO.setAppId(String.valueOf(metaClass.get(i).get("appid")));
                                }
                                if (metaClass.get(i).get("datasourceoid") != null) {
                                    metaClassDO.setDataSourceOid(String.valueOf(metaClass.get(i).get("datasourceoid")));
                                }
                                List<MetaClassDO> metaClassDOS = new ArrayList<>();
                                metaClassDOS.add(metaClassDO);

                                try {
                                    // Creation failures are printed and rethrown, so one bad item
                                    // class stops the whole release.
                                    metaModelService.addClassesAndTransformWithoutNameCheck(metaClassDOS, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    throw e;
                                }
                                break;
                            // Nothing is written yet for a relation class. Without a matching
                            // metaRelation entry it is never created.
                            case "RelationClass":

                                //关联类另外存一份记录，在处理关联关系时再创建
                                if (metaClass.get(i).get("classname") != null) {
                                    metaClass2metaRelation.put(String.valueOf(metaClass.get(i).get("classname")), metaClass.get(i));
                                }
                                break;
                            // Module classes are inserted as raw rows with appid translated
                            // through oldAppidToNew, or null when the app is unmapped.
                            case "ModuleClass":

                                String sql01 = String.format("insert into plt_mdl_metaclass ( plt_issystem, plt_state, plt_oid, plt_classcategory, plt_classname, plt_classtype, " +
                                                "plt_displayname, plt_parentclass, plt_packagepath, plt_zonename, plt_modifytime, plt_appid, plt_datasourceoid ) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s )",
                                        metaClass.get(i).get("issystem") == null ? "null" : "'" + metaClass.get(i).get("issystem") + "'",
                                        metaClass.get(i).get("state") == null ? "null" : "'" + metaClass.get(i).get("state") + "'",
                                        tempOid == null ? "null" : "'" + tempOid + "'",
                                        metaClass.get(i).get("classcategory") == null ? "null" : "'" + metaClass.get(i).get("classcategory") + "'",
                                        metaClass.get(i).get("classname") == null ? "null" : "'" + metaClass.get(i).get("classname") + "'",
                                        metaClass.get(i).get("classtype") == null ? "null" : "'" + metaClass.get(i).get("classtype") + "'",
                                        metaClass.get(i).get("displayname") == null ? "null" : "'" + metaClass.get(i).get("displayname") + "'",
                                        metaClass.get(i).get("parentclass") == null ? "null" : "'" + metaClass.get(i).get("parentclass") + "'",
                                        //这个可能有点问题，不一定oid一致
                                        metaClass.get(i).get("packagepath") == null ? "null" : "'" + metaClass.get(i).get("packagepath") + "'",
                                        metaClass.get(i).get("zonename") == null ? "null" : "'" + metaClass.get(i).get("zonename") + "'",
                                        metaClass.get(i).get("modifytime") == null ? "null" : "'" + metaClass.get(i).get("modifytime") + "'",
                                        oldAppidToNew.get(metaClass.get(i).get("appid")) == null ? "null" : "'" + oldAppidToNew.get(metaClass.get(i).get("appid")) + "'",
                                        metaClass.get(i).get("datasourceoid") == null ? "null" : "'" + metaClass.get(i).get("datasourceoid") + "'"
                                );

                                try {
                                    // Writes the new module class row.
                                    em.createNativeQuery(sql01).executeUpdate();
                                    // The name enters newAuthority only after the insert succeeds.
                                    newAuthority.add(classname);

                                } catch (Exception e) {
                                    logger.error("", e);
                                    throw e;
                                }


                                break;
                            // New external item classes use the same data source translation of
                            // packagepath and datasourceoid as the conflict branch.
                            case "ExternalItemClass":

                                String sql01_S = String.format("insert into plt_mdl_metaclass ( plt_issystem, plt_state, plt_oid, plt_classcategory, plt_classname, plt_classtype, " +
                                                "plt_displayname, plt_parentclass, plt_packagepath, plt_zonename, plt_modifytime, plt_appid, plt_datasourceoid ) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s )",
                                        metaClass.get(i).get("issystem") == null ? "null" : "'" + metaClass.get(i).get("issystem") + "'",
                                        metaClass.get(i).get("state") == null ? "null" : "'" + metaClass.get(i).get("state") + "'",
                                        tempOid == null ? "null" : "'" + tempOid + "'",
                                        metaClass.get(i).get("classcategory") == null ? "null" : "'" + metaClass.get(i).get("classcategory") + "'",
                                        metaClass.get(i).get("classname") == null ? "null" : "'" + metaClass.get(i).get("classname") + "'",
                                        metaClass.get(i).get("classtype") == null ? "null" : "'" + metaClass.get(i).get("classtype") + "'",
                                        metaClass.get(i).get("displayname") == null ? "null" : "'" + metaClass.get(i).get("displayname") + "'",
                                        metaClass.get(i).get("parentclass") == null ? "null" : "'" + metaClass.get(i).get("parentclass") + "'",
                                        oldDataSourceOidToNew.containsKey(metaClass.get(i).get("datasourceoid")) ?
                                                "'" + (String.valueOf(metaClass.get(i).get("packagepath"))).replaceAll(metaClass.get(i).get("datasourceoid") + "__attributes",
                                                        oldDataSourceOidToNew.get(metaClass.get(i).get("datasourceoid")) + "__attributes") + "'"
                                                :"'" + metaClass.get(i).get("packagepath") + "'",
                                        metaClass.get(i).get("zonename") == null ? "null" : "'" + metaClass.get(i).get("zonename") + "'",
                                        metaClass.get(i).get("modifytime") == null ? "null" : "'" + metaClass.get(i).get("modifytime") + "'",
                                        metaClass.get(i).get("appid") == null ? "null" : "'" + metaClass.get(i).get("appid") + "'",
                                        oldDataSourceOidToNew.containsKey(metaClass.get(i).get("datasourceoid")) ?
                                                ("'" + oldDataSourceOidToNew.get(metaClass.get(i).get("datasourceoid")) + "'")
                                                :"'" + metaClass.get(i).get("datasourceoid") + "'"
                                );

                                // Writes the new external item class row.
                                em.createNativeQuery(sql01_S).executeUpdate();

                                break;
                            // No category outside the four whitelisted ones reaches here, because
                            // the comparison pass discarded them.
                            default:
                                break;
                        }
                    }
                }


                /*
                 * 为每个应用检查并创建默认模块
                 *
                 */
                for (Map<String, Object> app : appInfo) {
                    // Default modules are ensured for every app with an id mapping, whether it was
                    // new, existing or replaced.
                    String id = oldAppidToNew.get(String.valueOf(app.get("id")));
                    // The cast needs type to be text. Any other YAML value throws
                    // ClassCastException before the try.
                    String type = (String) app.get("type");
                    if (id == null) continue;
                    // Any type other than "Mobile", including a missing one, is treated as PC.
                    if (type == null || !AppFormType.Mobile.toString().equals(type)) type = AppFormType.PC.toString();
                    // Failures while creating modules are printed and ignored, so the remaining
                    // apps are still processed.
                    try {
                        //检查桌面模块
                        if (!appInfoService.hasDefaultModule(id)) {
                            appInfoService.createDftModule4App(id);
                        }
                        //若为移动端检查头部和尾部模块
                        if (AppFormType.Mobile.toString().equals(type)) {
                            if (!appInfoService.hasDefaultModule(id, "top")) {
                                appInfoService.createTopModule4MobileApp(id);
                            }
                            if (!appInfoService.hasDefaultModule(id, "btm")) {
                                appInfoService.createBtmModule4MobileApp(id);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


                // Stored relation oids, extended as relations are created.
                List<String> theWholeRelation = em.createNativeQuery("select plt_oid from plt_mdl_metarelation").getResultList();

                // Second walk over the relations. A relation is created only for a new relation
                // class whose metaClass row was deferred above.
                for (int i = 0; i < metaRelation.size(); i++) {

                    String classname = String.valueOf(metaRelation.get(i).get("classname"));

                    String sql = String.format("select * from plt_mdl_metarelation where plt_classname = '%s'", classname);

                    List<String> temp = em.createNativeQuery(sql).getResultList();

                    // A relation is skipped when its own class or either end class was discarded.
                    if (discardedClass.contains(classname) || discardedClass.contains(metaRelation.get(i).get("leftclass"))
                            || discardedClass.contains(metaRelation.get(i).get("rightclass"))) {
                        System.out.println(String.format("类%s已废弃", classname));
                    } else if (existClass.contains(classname)) {
                        System.out.println(String.format("类%s已存在", classname));
                    } else if (newClass.contains(classname)) {

                        System.out.println(String.format("创建类%s", classname));

                        // Requires a deferred metaClass row of category RelationClass with this
                        // name. Otherwise the relation is not created.
                        if (metaClass2metaRelation.get(String.valueOf(metaRelation.get(i).get("classname"))) != null) {
                            // The relation keeps its package oid unless taken, then draws UUIDs
                            // until a free one appears.
                            String tempOid = String.valueOf(metaRelation.get(i).get("oid"));

                            while (theWholeRelation.contains(tempOid)) {
                                tempOid = UUIDGenerator.getUUID();
                            }
                            theWholeRelation.add(tempOid);


                            // Class-level fields come from the deferred metaClass row. Only the
                            // ends and roles come from the metaRelation row.
                            MetaRelationBO metaRelationBO = new MetaRelationBO();

                            Map<String,Object> metaRelationBOPart = metaClass2metaRelation.get(String.valueOf(metaRelation.get(i).get("classname")));
                            //类的基本信息以metaClass中的记录为准

                            if (metaRelationBOPart.get("issystem") != null) {
                                metaRelationBO.setIsSystem(Boolean.valueOf(String.valueOf(metaRelationBOPart.get("issystem"))));
                            }
                            if (metaRelationBOPart.get("state") != null) {
                                metaRelationBO.setState(Integer.valueOf(String.valueOf(metaRelationBOPart.get("state"))));
                            }
                            if (tempOid != null) {
                                metaRelationBO.setId(String.valueOf(tempOid));
                            }
                            if (metaRelationBOPart.get("classcategory") != null) {
                                metaRelationBO.setClassCategory(ClassCategory.valueOf(String.valueOf(metaRelationBOPart.get("classcategory"))));
                            }
                            if (metaRelationBOPart.get("classname") != null) {
                                metaRelationBO.setClassName(String.valueOf(metaRelationBOPart.get("classname")));
                            }
                            if (metaRelationBOPart.get("classtype") != null) {
                                metaRelationBO.setClassType(ClassType.valueOf(String.valueOf(metaRelationBOPart.get("classtype"))));
                            }
                            if (metaRelationBOPart.get("displayname") != null) {
                                metaRelationBO.setDisplayName(String.valueOf(metaRelationBOPart.get("displayname")));
                            }
                            if (metaRelationBOPart.get("parentclass") != null) {
                                metaRelationBO.setParentClass(String.valueOf(metaRelationBOPart.get("parentclass")));
                            }
                            if (metaRelationBOPart.get("packagepath") != null) {
                                metaRelationBO.setPackagePath(String.valueOf(metaRelationBOPart.get("packagepath")));
                            }
                            if (metaRelationBOPart.get("zonename") != null) {
                                metaRelationBO.setZoneName(String.valueOf(metaRelationBOPart.get("zonename")));
                            }
                            if (metaRelationBOPart.get("appid") != null) {
                                metaRelationBO.setAppId(String.valueOf(metaRelationBOPart.get("appid")));
                            }
                            if (metaRelationBOPart.get("datasourceoid") != null) {
                                metaRelationBO.setDataSourceOid(String.valueOf(metaRelationBOPart.get("datasourceoid")));
                            }

                            // Left and right class and role are copied only when present, leaving
                            // unset ends to the service.
                            if (metaRelation.get(i).get("leftclass") != null) {
                                metaRelationBO.setLeftClass(String.valueOf(metaRelation.get(i).get("leftclass")));
                            }
                            if (metaRelation.get(i).get("leftrole") != null) {
                                metaRelationBO.setLeftRole(String.valueOf(metaRelation.get(i).get("leftrole")));
                            }
                            if (metaRelation.get(i).get("rightclass") != null) {
                                metaRelationBO.setRightClass(String.valueOf(metaRelation.get(i).get("rightclass")));
                            }
                            if (metaRelation.get(i).get("rightrole") != null) {
                                metaRelationBO.setRightRole(String.valueOf(metaRelation.get(i).get("rightrole")));
                            }

                            List<MetaRelationBO> metaRelationBOS = new ArrayList<>();

                            metaRelationBOS.add(metaRelationBO);

                            try {
                                // Relation creation errors are printed and swallowed. The relation
                                // is missing afterwards, but the release goes on.
                                metaModelService.addRelationsAndTransformWithoutNameCheck(metaRelationBOS, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }


                // Second walk over the bindings. Only those classified new are attempted, and each
                // one is checked again against the current state.
                for (int i = 0; i < class2attribute.size(); i++) {

                    String classname = String.valueOf(class2attribute.get(i).get("classname"));
                    String attributename = String.valueOf(class2attribute.get(i).get("attributename"));


                    if (discardedClass2Attribute.contains(classname + ":" + attributename)) {

                        System.out.println(String.format("类%s,属性%s这一数据已被废弃", classname, attributename));

                    } else if (existClass2Attribute.contains(classname + ":" + attributename)) {
                        System.out.println(String.format("类%s的属性%s已存在", classname, attributename));
                    } else if (newClass2Attribute.contains(classname + ":" + attributename)) {

                        // The class must exist by now, either stored before or created above.
                        // Otherwise the binding is skipped.
                        if (metaModelService.getClassByName(classname) != null) {

                            // The attribute is loaded by name. An attribute discarded or never
                            // created yields null, and the binding is skipped.
                            MetaAttributeDO _metaAttributeDO = metaModelService.getMetaAttributeEn(attributename);

                            if (_metaAttributeDO != null) {
                                //当该attire类型在系统中实际无法支持，则将该属性忽略
                                //考虑到有可能新系统也没支持的数据类型，无论前端有没有处理好，还是先后端都作一层拦截
                                if (DataModelPluginManager.getPluginByType(_metaAttributeDO.getValueType()) instanceof EmptyPlugin) {
                                    // When no data plugin handles the value type, the binding
                                    // proceeds only if the type is an AttributeValueType constant.
                                    // Otherwise it is skipped.
                                    try {
                                        AttributeValueType.valueOf(_metaAttributeDO.getValueType());
                                    } catch (Exception ee) {
                                        continue;
                                    }
                                }

                                // Binding-level display name and default value override the
                                // attribute's own values for this class only.
                                String displayName = class2attribute.get(i).get("displayname") == null ? null : String.valueOf(class2attribute.get(i).get("displayname"));
                                String defaultValue = class2attribute.get(i).get("defaultvalue") == null ? null : String.valueOf(class2attribute.get(i).get("defaultvalue"));


                                List<MetaAttributeDO> attributes = Collections.singletonList(_metaAttributeDO);


                                // Uses the deprecated Date(String) parser, which throws
                                // IllegalArgumentException on text it cannot parse.
                                Date modifyTime = class2attribute.get(i).get("modifytime") == null ? null
                                        : new Date(String.valueOf(class2attribute.get(i).get("modifytime")));

                                try {
                                    // A binding whose attribute fails the legality check is
                                    // skipped without error.
                                    metaModelService.checkAttributesLegal(attributes,false);
                                } catch (Exception ee) {
                                    //属性关系不满足剃度约束，直接忽略
                                    continue;
                                }


                                /** *********** 绑定属性到类  ************/
                                metaModelService.bindAttributesToClassAndTransformSkipError(classname, attributes.stream().map(MetaAttributeDO::getAttributeName).collect(Collectors.toList()));


                                // After binding, each attribute gets a ClassToAttributeDO with the
                                // binding's display name, default value and modify time.
                                // updateAttributeToClass then stores these per-class values.
                                List<ClassToAttributeDO> classToAttributes = attributes.stream().map(metaAttributeDO -> {
                                    ClassToAttributeDO classToAttributeDO = new ClassToAttributeDO();
                                    classToAttributeDO.setClassName(classname);
                                    classToAttributeDO.setAttributeName(metaAttributeDO.getAttributeName());
                                    classToAttributeDO.setDisplayName(displayName);
                                    classToAttributeDO.setDefaultValue(defaultValue);
                                    classToAttributeDO.setModifyTime(modifyTime);
                                    return classToAttributeDO;
                                }).collect(Collectors.toList());

                                // Writes the per-class display name, default value and modify time
                                // for the bound attribute.
                                classToAttributes.forEach(classToAttributeDO ->
                                        metaModelService.updateAttributeToClass(classname, classToAttributeDO)
                                );


                            }
                        }

                    }
                }


                // Stored script binding oids, extended as bindings are inserted.
                List<String> theWholeScriptToClass = em.createNativeQuery("select plt_oid from plt_mdl_script2class").getResultList();


                // Script bindings are written only when the optional section exists.
                if (script2Class != null) {
                    for (int i = 0; i < script2Class.size(); i++) {


                        String id = String.valueOf(script2Class.get(i).get("id"));

                        // This test passes exactly for ids in newScript2Class, because the three
                        // sets were filled as alternatives.
                        if (!discardedScript2Class.contains(id) && !existScript2Class.contains(id)
                                && newScript2Class.contains(id)) {

                            // The binding keeps its package oid unless taken, then draws UUIDs
                            // until a free one appears.
                            String tempOid = String.valueOf(script2Class.get(i).get("oid"));

                            while (theWholeScriptToClass.contains(tempOid)) {
                                tempOid = UUIDGenerator.getUUID();
                            }
                            theWholeScriptToClass.add(tempOid);


                            // Binding fields are quoted as they are. The package id is kept so the
                            // matching script code row can be found by plt_id.
                            String sql0101 = String.format("insert into plt_mdl_script2class ( plt_oid , plt_action , plt_classname , plt_id, plt_isinheritant ) values ( %s, %s, %s, %s, %s )",
                                    tempOid == null ? "null" : "'" + tempOid + "'",
                                    script2Class.get(i).get("action") == null ? "null" : "'" + script2Class.get(i).get("action") + "'",
                                    script2Class.get(i).get("classname") == null ? "null" : "'" + script2Class.get(i).get("classname") + "'",
                                    script2Class.get(i).get("id") == null ? "null" : "'" + script2Class.get(i).get("id") + "'",
                                    script2Class.get(i).get("isinheritant") == null ? "null" : "'" + script2Class.get(i).get("isinheritant") + "'"
                            );
                            // Writes the new script binding row.
                            em.createNativeQuery(sql0101).executeUpdate();
                        }
                    }
                }

                // Stored script code oids, extended as code rows are inserted.
                List<String> theWholeScriptCode = em.createNativeQuery("select plt_oid from plt_mdl_scriptcode").getResultList();

                // Script code is written only when the optional section exists.
                if (scriptCode != null) {
                    for (int i = 0; i < scriptCode.size(); i++) {


                        String id = String.valueOf(scriptCode.get(i).get("id"));

                        // New ids are inserted, conflicting ids are deleted by plt_id and
                        // reinserted, and existing or discarded ids are skipped.
                        if (!discardedScriptCode.contains(id) && !existScriptCode.contains(id)) {
                            if (newScriptCode.contains(id)) {

                                // The code row keeps its package oid unless taken, then draws
                                // UUIDs until a free one appears.
                                String tempOid = String.valueOf(scriptCode.get(i).get("oid"));

                                while (theWholeScriptCode.contains(tempOid)) {
                                    tempOid = UUIDGenerator.getUUID();
                                }
                                theWholeScriptCode.add(tempOid);

                                // The script expression has its single quotes doubled because
                                // scripts commonly contain them.
                                String sql0101 = String.format("insert into plt_mdl_scriptcode ( plt_oid , plt_id , plt_scriptexp , plt_note ) values ( %s, %s, %s, %s )",
                                        tempOid == null ? "null" : "'" + tempOid + "'",
                                        scriptCode.get(i).get("id") == null ? "null" : "'" + scriptCode.get(i).get("id") + "'",
                                        scriptCode.get(i).get("scriptexp") == null ? "null" : "'" + String.valueOf(scriptCode.get(i).get("scriptexp")).replaceAll("'", "''") + "'",
                                        scriptCode.get(i).get("note") == null ? "null" : "'" + scriptCode.get(i).get("note") + "'"
                                );

                                em.createNativeQuery(sql0101).executeUpdate();

                            } else if (conflictScriptCode.contains(id)) {

                                // Removes every stored code row with this id before inserting the
                                // package version.
                                em.createNativeQuery(String.format("delete from plt_mdl_scriptcode where plt_id = '%s' ", id)).executeUpdate();


                                // The replacement keeps its package oid unless taken, then draws
                                // UUIDs until a free one appears.
                                String tempOid = String.valueOf(scriptCode.get(i).get("oid"));

                                while (theWholeScriptCode.contains(tempOid)) {
                                    tempOid = UUIDGenerator.getUUID();
                                }
                                theWholeScriptCode.add(tempOid);

                                String sql0101 = String.format("insert into plt_mdl_scriptcode ( plt_oid , plt_id , plt_scriptexp , plt_note ) values ( %s, %s, %s, %s )",
                                        tempOid == null ? "null" : "'" + tempOid + "'",
                                        scriptCode.get(i).get("id") == null ? "null" : "'" + scriptCode.get(i).get("id") + "'",
                                        scriptCode.get(i).get("scriptexp") == null ? "null" : "'" + String.valueOf(scriptCode.get(i).get("scriptexp")).replaceAll("'", "''") + "'",
                                        scriptCode.get(i).get("note") == null ? "null" : "'" + scriptCode.get(i).get("note") + "'"
                                );

                                em.createNativeQuery(sql0101).executeUpdate();

                            }
                        }
                    }
                }


                //---------------处理表单--------------------------------------------------------------------------------------------





                List<String> theWholeCustomViewForFavoriteSuperControl = em.createNativeQuery("select plt_oid from plt_mdl_customview").getResultList();


                // Global favourites are written before ordinary forms. The oid list is loaded once
                // and grows with each insert.
                for (int i = 0; i < favoriteSuperControl.size(); i++) {

                    String displayname = String.valueOf(favoriteSuperControl.get(i).get("displayname"));

                    // New favourites are inserted with their url rewritten to this server.
                    if (newFavoriteSuperControl.contains(displayname)) {

                        // The favourite keeps its package oid unless taken, then draws UUIDs until
                        // a free one appears.
                        String tempOid = String.valueOf(favoriteSuperControl.get(i).get("oid"));


                        while (theWholeCustomViewForFavoriteSuperControl.contains(tempOid)) {
                            tempOid = UUIDGenerator.getUUID();
                        }
                        theWholeCustomViewForFavoriteSuperControl.add(tempOid);


                        // The content is parsed with fastjson and converted to a json-lib object
                        // so it can be edited. The content must hold a url key, or the toString
                        // call throws.
                        String v3content = String.valueOf(favoriteSuperControl.get(i).get("v3content"));

                        Object v3contentObj = JSON.parse(v3content);
                        JSONObject v3contentObj001 = JSONObject.fromObject(v3contentObj);

                        String[] temp = v3contentObj001.get("url").toString().split("/");
                        String filename = temp[temp.length - 1];
                        v3contentObj001.put("url", tomcatUrl + "/code/" + filename);

                        // The rewritten content is serialised with its quotes doubled. basicinfo
                        // and widgetannotation are doubled too, and the other columns are quoted
                        // as they are.
                        String sql0101 = String.format("insert into plt_mdl_customview ( plt_oid, plt_classname, plt_content, plt_owner, plt_viewname, plt_phonecontent, plt_thumbnail," +
                                        " plt_uid, plt_v3content, plt_displayname, plt_note, plt_modifytime, plt_devicetype, plt_basicinfo, plt_widgetannotation ) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s , %s , %s, %s)",
                                tempOid == null ? "null" : "'" + tempOid + "'",
                                favoriteSuperControl.get(i).get("classname") == null ? "null" : "'" + favoriteSuperControl.get(i).get("classname") + "'",
                                favoriteSuperControl.get(i).get("content") == null ? "null" : "'" + favoriteSuperControl.get(i).get("content") + "'",
                                favoriteSuperControl.get(i).get("owner") == null ? "null" : "'" + favoriteSuperControl.get(i).get("owner") + "'",
                                favoriteSuperControl.get(i).get("viewname") == null ? "null" : "'" + favoriteSuperControl.get(i).get("viewname") + "'",
                                favoriteSuperControl.get(i).get("phonecontent") == null ? "null" : "'" + favoriteSuperControl.get(i).get("phonecontent") + "'",
                                favoriteSuperControl.get(i).get("thumbnail") == null ? "null" : "'" + favoriteSuperControl.get(i).get("thumbnail") + "'",
                                favoriteSuperControl.get(i).get("uid") == null ? "null" : "'" + favoriteSuperControl.get(i).get("uid") + "'",
                                favoriteSuperControl.get(i).get("v3content") == null ? "null" : "'" + JSONObject.fromObject(v3contentObj001).toString().replaceAll("'", "''") + "'",
                                favoriteSuperControl.get(i).get("displayname") == null ? "null" : "'" + favoriteSuperControl.get(i).get("displayname") + "'",
                                favoriteSuperControl.get(i).get("note") == null ? "null" : "'" + favoriteSuperControl.get(i).get("note") + "'",
                                favoriteSuperControl.get(i).get("modifytime") == null ? "null" : "'" + favoriteSuperControl.get(i).get("modifytime") + "'",
                                favoriteSuperControl.get(i).get("devicetype") == null ? "null" : "'" + favoriteSuperControl.get(i).get("devicetype") + "'",
                                favoriteSuperControl.get(i).get("basicinfo") == null ? "null" : "'" + favoriteSuperControl.get(i).get("basicinfo").toString().replaceAll("'", "''") + "'",
                                favoriteSuperControl.get(i).get("widgetannotation") == null ? "null" : "'" + favoriteSuperControl.get(i).get("widgetannotation").toString().replaceAll("'", "''") + "'"
                        );


                        // Writes the new favourite row.
                        em.createNativeQuery(sql0101).executeUpdate();

                    } else if (!existFavoriteSuperControl.contains(displayname)) {
                        // Existing favourites are skipped. A conflict deletes the global row with
                        // that display name and reinserts the package version with a rewritten
                        // url.
                        if(conflictFavoriteSuperControl.contains(displayname)){

                            // The delete is limited to global super-control rows, so ordinary
                            // forms sharing the display name stay.
                            em.createNativeQuery(String.format("delete from plt_mdl_customview where plt_classname = '*' and plt_viewname = '@SuperControl' and plt_displayname = '%s' ", displayname)).executeUpdate();


                            // The replacement keeps its package oid unless taken, then draws UUIDs
                            // until a free one appears.
                            String tempOid = String.valueOf(favoriteSuperControl.get(i).get("oid"));

                            while (theWholeCustomViewForFavoriteSuperControl.contains(tempOid)) {
                                tempOid = UUIDGenerator.getUUID();
                            }
                            theWholeCustomViewForFavoriteSuperControl.add(tempOid);



                            // The same url rewrite as for new favourites is applied before the
                            // replacement is inserted.
                            String v3content = String.valueOf(favoriteSuperControl.get(i).get("v3content"));

                            Object v3contentObj = JSON.parse(v3content);
                            JSONObject v3contentObj001 = JSONObject.fromObject(v3contentObj);

                            String[] temp = v3contentObj001.get("url").toString().split("/");
                            String filename = temp[temp.length - 1];
                            v3contentObj001.put("url", tomcatUrl + "/code/" + filename);



                            // The insert carries the same columns and quote handling as the
                            // new-favourite insert.
                            String sql0101 = String.format("insert into plt_mdl_customview ( plt_oid, plt_classname, plt_content, plt_owner, plt_viewname, plt_phonecontent, plt_thumbnail," +
                                            " plt_uid, plt_v3content, plt_displayname, plt_note, plt_modifytime , plt_devicetype, plt_basicinfo, plt_widgetannotation) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s , %s , %s , %s )"
                                    , tempOid == null ? "null" : "'" + tempOid + "'",
                                    favoriteSuperControl.get(i).get("classname") == null ? "null" : "'" + favoriteSuperControl.get(i).get("classname") + "'",
                                    favoriteSuperControl.get(i).get("content") == null ? "null" : "'" + favoriteSuperControl.get(i).get("content") + "'",
                                    favoriteSuperControl.get(i).get("owner") == null ? "null" : "'" + favoriteSuperControl.get(i).get("owner") + "'",
                                    favoriteSuperControl.get(i).get("viewname") == null ? "null" : "'" + favoriteSuperControl.get(i).get("viewname") + "'",
                                    favoriteSuperControl.get(i).get("phonecontent") == null ? "null" : "'" + favoriteSuperControl.get(i).get("phonecontent") + "'",
                                    favoriteSuperControl.get(i).get("thumbnail") == null ? "null" : "'" + favoriteSuperControl.get(i).get("thumbnail") + "'",
                                    favoriteSuperControl.get(i).get("uid") == null ? "null" : "'" + favoriteSuperControl.get(i).get("uid") + "'",
                                    favoriteSuperControl.get(i).get("v3content") == null ? "null" : "'" + JSONObject.fromObject(v3contentObj001).toString().replaceAll("'", "''") + "'",
                                    favoriteSuperControl.get(i).get("displayname") == null ? "null" : "'" + favoriteSuperControl.get(i).get("displayname") + "'",
                                    favoriteSuperControl.get(i).get("note") == null ? "null" : "'" + favoriteSuperControl.get(i).get("note") + "'",
                                    favoriteSuperControl.get(i).get("modifytime") == null ? "null" : "'" + favoriteSuperControl.get(i).get("modifytime") + "'",
                                    favoriteSuperControl.get(i).get("devicetype") == null ? "null" : "'" + favoriteSuperControl.get(i).get("devicetype") + "'",
                                    favoriteSuperControl.get(i).get("basicinfo") == null ? "null" : "'" + favoriteSuperControl.get(i).get("basicinfo").toString().replaceAll("'", "''") + "'",
                                    favoriteSuperControl.get(i).get("widgetannotation") == null ? "null" : "'" + favoriteSuperControl.get(i).get("widgetannotation").toString().replaceAll("'", "''") + "'"
                            );

                            // Writes the replacement favourite row.
                            em.createNativeQuery(sql0101).executeUpdate();

                        }

                    }
                }






                //处理文件包1
                if (new File(codeDirName).exists()) {
                    // Only files at the top level of the unpacked code directory are copied, flat
                    // into codePath under their own names. Subdirectories are ignored, and
                    // copyFile overwrites files of the same name.
                    File[] fs = new File(codeDirName).listFiles();
                    for (File file : fs) {
                        //选择复制文件
                        if (!file.isDirectory()) {
                            FileUtils.copyFile(file, new File(codePath + "/" + file.getName()));
                        }
                    }
                }


                // Every library named by the package must exist before images are copied. Missing
                // ones are created, and existing ones get their directory recreated if needed.
                for (int i = 0; i < library.size(); i++) {

                    String libraryid = String.valueOf(library.get(i).get("libraryid"));

                    // The lookup is by libraryid, using the same value the library is created with
                    // below.
                    LibraryDO libraryDO = libraryService.getLibraryByName(libraryid);
                    // The library is created with the package's name and save path, and the
                    // environment supplies the creator.
                    if (libraryDO == null) {
                        libraryDO = new LibraryDO();
                        libraryDO.setLibraryId(libraryid);
                        libraryDO.setLibraryName(String.valueOf(library.get(i).get("libraryname")));
                        libraryDO.setCurrentSavePath(String.valueOf(library.get(i).get("currentsavepath")));
                        libraryService.createLibrary(libraryDO, env);
                    }else {
                        //就算资源库存在，也需要检验一下目录是否被删掉，若删掉了就立即补充上
                        try{
                            // An existing library whose save directory was removed gets the
                            // directory recreated. Failures are logged and do not stop the
                            // release.
                            String filePath = libraryDO.getCurrentSavePath();
                            File libDir = new File(filePath);
                            if (!libDir.exists()) {
                                libDir.mkdirs();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            logger.error("", e);
                        }
                    }
                }




                //处理文件包2
                Map<String,String> oldImgOidToNewOne = new HashMap<>();
                // Images are copied into their library's save path and registered anew. The
                // package oid is mapped to the new file oid for content rewriting.
                for (int i = 0; i < img.size(); i++) {

                    String libraryid = String.valueOf(img.get(i).get("libraryid"));
                    String filename = String.valueOf(img.get(i).get("filename"));

                    // This package oid becomes the key of the image map that changeV3content
                    // consults.
                    String oid = String.valueOf(img.get(i).get("oid"));

                    LibraryDO libraryDO = libraryService.getLibraryByName(libraryid);

                    // A library that still cannot be found aborts the release with a
                    // PlatformException.
                    if (libraryDO == null) {
                        throw new PlatformException(String.format("上传失败: 不存在名为%s的资料库", libraryid));
                    }

                    // Without an unpacked image directory nothing is copied, but the file is still
                    // registered through createFile below.
                    if (new File(imgDirName).exists()) {

                        File file = new File(imgDirName + "/" + filename);

                        // An image listed in the YAML but absent from the archive is skipped
                        // completely, with no copy, no record and no mapping.
                        if (!file.exists()) {
                            continue;
                        }


                        String filePath = libraryDO.getCurrentSavePath();

                        FileDO fileDO = new FileDO();
                        fileDO.setFilename(filename);
                        fileDO.setLibraryId(libraryid);
                        fileDO.setFilePath(filePath);

                            try {
                                // The target is resolved and normalised inside the library
                                // directory. A filename like "../x.png" normalises to a path
                                // outside it, and that image is skipped.
                                Path libPath = Paths.get(filePath).toAbsolutePath().normalize();
                                Path targetPath = libPath.resolve(filename).normalize();
                                if (!targetPath.startsWith(libPath)) {
                                    continue;
                                }
                                // An image already on disk is deleted together with its
                                // plt_mdl_file row, so createFile below leaves a single fresh
                                // record for this name.
                                if(Files.exists(targetPath)){
                                    Files.delete(targetPath);
                                    em.createNativeQuery(String.format("delete from plt_mdl_file where plt_libraryid = '%s' and plt_filename = '%s'", escapeSql(libraryid), escapeSql(filename))).executeUpdate();
                                }
                                // REPLACE_EXISTING overwrites a file that was created after the
                                // existence check.
                                Files.copy(file.toPath(), targetPath,
                                        StandardCopyOption.REPLACE_EXISTING);

                            } catch (Exception e) {
                              // A failed copy is logged and the image is skipped without a record.
                              logger.error("", e);
                              continue;
                            }


                    }

                    // Registers the file and maps the package image oid to the new oid. Form
                    // content that refers to the old oid is rewritten through this map.
                    oldImgOidToNewOne.put(oid,fileService.createFile(filename, libraryid, env).getOid());
                }


                // Stored custom view oids, loaded after the favourites were inserted so their oids
                // also count as taken.
                List<String> theWholeCustomView = em.createNativeQuery("select plt_oid from plt_mdl_customview").getResultList();



                // Second walk over the forms. The content is rewritten before the sets decide
                // whether it is written.
                for (Map<String, Object> objectMap : customView) {
                    String classname = String.valueOf(objectMap.get("classname"));
                    String viewname = String.valueOf(objectMap.get("viewname"));
                    String devicetype = String.valueOf(objectMap.get("devicetype"));
                    // The same "PC" default as in the comparison pass, so the key matches the one
                    // stored in the sets.
                    String formtype = objectMap.get("formtype") == null? "PC" : String.valueOf(objectMap.get("formtype"));

                    String v3content = String.valueOf(objectMap.get("v3content"));

                    Object v3contentObj = JSON.parse(v3content);
                    // Every form's content is converted and rewritten in place, including forms
                    // that end up skipped. Only the conflict and new branches store it.
                    JSONObject v3contentJsonObj = JSONObject.fromObject(v3contentObj);


                    //change v3content
                    changeV3content(v3contentJsonObj, tomcatUrl, baseUrl, oldImgOidToNewOne);




                    // Forms of discarded classes are not written.
                    if (discardedCustomView.contains(classname + ":" + viewname + ":" + formtype)) {
                        System.out.println(String.format("类%s被废弃，所以表单%s表单类型%s不插入到此类中", classname, viewname, formtype));
                    } else if (existCustomView.contains(classname + ":" + viewname + ":" + formtype)) {
                        // A form with identical content is left as stored.
                        System.out.println(String.format("类%s的表单%s表单类型%s已存在", classname, viewname, formtype));
                    } else if (conflictCustomView.contains(classname + ":" + viewname + ":" + formtype)) {

                        // A conflicting form is deleted by class, view and form type, then
                        // reinserted with the rewritten content.
                        em.createNativeQuery(String.format("delete from plt_mdl_customview where plt_classname = '%s' and plt_viewname = '%s' and plt_formtype = '%s'", classname, viewname, formtype)).executeUpdate();


                        // The replacement keeps its package oid unless taken, then draws UUIDs
                        // until a free one appears.
                        String tempOid = String.valueOf(objectMap.get("oid"));

                        while (theWholeCustomView.contains(tempOid)) {
                            tempOid = UUIDGenerator.getUUID();
                        }
                        theWholeCustomView.add(tempOid);

                        // The rewritten content, basicinfo and widgetannotation have their quotes
                        // doubled. A missing formtype is stored as 'PC', matching the key used for
                        // comparison.
                        String sql0101 = String.format("insert into plt_mdl_customview ( plt_oid, plt_classname, plt_content, plt_owner, plt_viewname, plt_phonecontent, plt_thumbnail," +
                                        " plt_uid, plt_v3content, plt_displayname, plt_note, plt_modifytime , plt_devicetype , plt_basicinfo , plt_widgetannotation, plt_formtype) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s , %s , %s , %s, %s)",
                                tempOid == null ? "null" : "'" + tempOid + "'",
                                objectMap.get("classname") == null ? "null" : "'" + objectMap.get("classname") + "'",
                                objectMap.get("content") == null ? "null" : "'" + objectMap.get("content") + "'",
                                objectMap.get("owner") == null ? "null" : "'" + objectMap.get("owner") + "'",
                                objectMap.get("viewname") == null ? "null" : "'" + objectMap.get("viewname") + "'",
                                objectMap.get("phonecontent") == null ? "null" : "'" + objectMap.get("phonecontent") + "'",
                                objectMap.get("thumbnail") == null ? "null" : "'" + objectMap.get("thumbnail") + "'",
                                objectMap.get("uid") == null ? "null" : "'" + objectMap.get("uid") + "'",
                                objectMap.get("v3content") == null ? "null" : "'" + v3contentJsonObj.toString().replaceAll("'", "''") + "'",

                                objectMap.get("displayname") == null ? "null" : "'" + objectMap.get("displayname") + "'",
                                objectMap.get("note") == null ? "null" : "'" + objectMap.get("note") + "'",
                                objectMap.get("modifytime") == null ? "null" : "'" + objectMap.get("modifytime") + "'",
                                objectMap.get("devicetype") == null ? "null" : "'" + objectMap.get("devicetype") + "'",
                                objectMap.get("basicinfo") == null ? "null" : "'" + objectMap.get("basicinfo").toString().replaceAll("'", "''") + "'",
                                objectMap.get("widgetannotation") == null ? "null" : "'" + objectMap.get("widgetannotation").toString().replaceAll("'", "''") + "'",
                                objectMap.get("formtype") == null ? "'PC'" : "'" + objectMap.get("formtype") + "'"
                        );

                        // Writes the replacement form row.
                        em.createNativeQuery(sql0101).executeUpdate();
                    } else if (newCustomView.contains(classname + ":" + viewname + ":" + formtype)) {

                        // A new form keeps its package oid unless taken, then draws UUIDs until a
                        // free one appears.
                        String tempOid = String.valueOf(objectMap.get("oid"));

                        while (theWholeCustomView.contains(tempOid)) {
                            tempOid = UUIDGenerator.getUUID();
                        }
                        theWholeCustomView.add(tempOid);





                        // Same columns and quote handling as the conflict insert.
                        String sql0101 = String.format("insert into plt_mdl_customview ( plt_oid, plt_classname, plt_content, plt_owner, plt_viewname, plt_phonecontent, plt_thumbnail," +
                                        " plt_uid, plt_v3content, plt_displayname, plt_note, plt_modifytime, plt_devicetype , plt_basicinfo , plt_widgetannotation, plt_formtype) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s , %s , %s , %s, %s)",
                                tempOid == null ? "null" : "'" + tempOid + "'",
                                objectMap.get("classname") == null ? "null" : "'" + objectMap.get("classname") + "'",
                                objectMap.get("content") == null ? "null" : "'" + objectMap.get("content") + "'",
                                objectMap.get("owner") == null ? "null" : "'" + objectMap.get("owner") + "'",
                                objectMap.get("viewname") == null ? "null" : "'" + objectMap.get("viewname") + "'",
                                objectMap.get("phonecontent") == null ? "null" : "'" + objectMap.get("phonecontent") + "'",
                                objectMap.get("thumbnail") == null ? "null" : "'" + objectMap.get("thumbnail") + "'",
                                objectMap.get("uid") == null ? "null" : "'" + objectMap.get("uid") + "'",
                                objectMap.get("v3content") == null ? "null" : "'" + v3contentJsonObj.toString().replaceAll("'", "''") + "'",

                                objectMap.get("displayname") == null ? "null" : "'" + objectMap.get("displayname") + "'",
                                objectMap.get("note") == null ? "null" : "'" + objectMap.get("note") + "'",
                                objectMap.get("modifytime") == null ? "null" : "'" + objectMap.get("modifytime") + "'",
                                objectMap.get("devicetype") == null ? "null" : "'" + objectMap.get("devicetype") + "'",
                                objectMap.get("basicinfo") == null ? "null" : "'" + objectMap.get("basicinfo").toString().replaceAll("'", "''") + "'",
                                objectMap.get("widgetannotation") == null ? "null" : "'" + objectMap.get("widgetannotation").toString().replaceAll("'", "''") + "'",
                                objectMap.get("formtype") == null ? "'PC'" : "'" + objectMap.get("formtype") + "'"
                        );

                        // Writes the new form row.
                        em.createNativeQuery(sql0101).executeUpdate();
                    }
                }


                // Stored operation oids. New and replacing rows keep their package oid, because
                // classification already excluded stored rows with that oid.
                List<String> theWholeQueryOprConfig = em.createNativeQuery("select plt_oid from plt_fpt_queryoprconfig").getResultList();


                // Second walk over the operation configs. The sets filled in the comparison pass
                // decide insert, replace or skip.
                for (int i = 0; i < queryOprConfig.size(); i++) {
                    String oid = String.valueOf(queryOprConfig.get(i).get("oid"));
                    String authority = String.valueOf(queryOprConfig.get(i).get("authority"));

                    // A new operation has neither its oid nor its authority stored.
                    if (newQueryOprConfig.contains(oid)) {
                        System.out.println(String.format("操作%s不存在", authority));

                        String tempOid = String.valueOf(queryOprConfig.get(i).get("oid"));
                        // action and conditionexpre are cast to String, so a non-text YAML value
                        // throws ClassCastException.
                        String action = (String) queryOprConfig.get(i).get("action");
                        String conditionexpre = (String) queryOprConfig.get(i).get("conditionexpre");

                        theWholeQueryOprConfig.add(tempOid);

                        //如果包内有相关的实现方法的名称，就直接使用包内方法
                        String sql0101 = String.format("insert into plt_fpt_queryoprconfig ( plt_oid, plt_action, plt_contype, plt_conditionexpre, plt_displayname," +
                                        " plt_icon, plt_modulename, plt_order, plt_params, plt_targetclass, plt_viewname, plt_viewoid, plt_viewtitle," +
                                        " plt_viewtype, plt_authority, plt_modifytime, plt_oprscript, plt_implementtype )" +
                                        " values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s )",
                                tempOid == null ? "null" : "'" + tempOid + "'",
                                action == null ? "null" : "'" + action + "'",
                                queryOprConfig.get(i).get("contype") == null ? "null" : "'" + queryOprConfig.get(i).get("contype") + "'",
                                conditionexpre == null ? "null" : "'" + String.valueOf(conditionexpre).replaceAll("'", "''") + "'",
                                queryOprConfig.get(i).get("displayname") == null ? "null" : "'" + queryOprConfig.get(i).get("displayname") + "'",

                                queryOprConfig.get(i).get("icon") == null ? "null" : "'" + queryOprConfig.get(i).get("icon") + "'",
                                queryOprConfig.get(i).get("modulename") == null ? "null" : "'" + queryOprConfig.get(i).get("modulename") + "'",
                                queryOprConfig.get(i).get("order") == null ? "null" : "'" + queryOprConfig.get(i).get("order") + "'",

                                queryOprConfig.get(i).get("params") == null ? "null" : "'" + String.valueOf(queryOprConfig.get(i).get("params")).replaceAll("'", "''") + "'",
                                queryOprConfig.get(i).get("targetclass") == null ? "null" : "'" + queryOprConfig.get(i).get("targetclass") + "'",
                                queryOprConfig.get(i).get("viewname") == null ? "null" : "'" + queryOprConfig.get(i).get("viewname") + "'",

                                queryOprConfig.get(i).get("viewoid") == null ? "null" : "'" + queryOprConfig.get(i).get("viewoid") + "'",
                                queryOprConfig.get(i).get("viewtitle") == null ? "null" : "'" + queryOprConfig.get(i).get("viewtitle") + "'",
                                queryOprConfig.get(i).get("viewtype") == null ? "null" : "'" + queryOprConfig.get(i).get("viewtype") + "'",
                                queryOprConfig.get(i).get("authority") == null ? "null" : "'" + queryOprConfig.get(i).get("authority") + "'",

                                queryOprConfig.get(i).get("modifytime") == null ? "null" : "'" + queryOprConfig.get(i).get("modifytime") + "'",
                                queryOprConfig.get(i).get("oprscript") == null ? "'" + defaultOprScript + "'" : "'" + queryOprConfig.get(i).get("oprscript") + "'",
                                queryOprConfig.get(i).get("implementtype") == null ? ("implement".equals(action)? operationService.getImplementTypeByConditionExpre(conditionexpre) : "null") : "'" + queryOprConfig.get(i).get("implementtype") + "'"
                        );

                        // A missing oprscript is replaced by defaultOprScript. A missing
                        // implementtype is null unless action is "implement". In that case the
                        // value from getImplementTypeByConditionExpre is placed into the statement
                        // as returned, without added quotes.
                        em.createNativeQuery(sql0101).executeUpdate();


                        // The authority enters newAuthority so its authority item is replaced
                        // below.
                        newAuthority.add(authority);


                    } else if (conflictQueryOprConfig.contains(oid)) {
                        System.out.println(String.format("操作%s有冲突，选择了覆盖", authority));

                        // Removes rows clashing on either oid or authority, the same condition
                        // that classified the conflict.
                        String sql = String.format("delete from plt_fpt_queryoprconfig where plt_oid = '%s' or plt_authority = '%s'", oid, authority);

                        em.createNativeQuery(sql).executeUpdate();


                        // The replacement keeps the package oid, since the delete just above freed
                        // it.
                        String tempOid = String.valueOf(queryOprConfig.get(i).get("oid"));
                        String action = (String) queryOprConfig.get(i).get("action");
                        String conditionexpre = (String) queryOprConfig.get(i).get("conditionexpre");
                        theWholeQueryOprConfig.add(tempOid);


                        String sql0101 = String.format("insert into plt_fpt_queryoprconfig ( plt_oid, plt_action, plt_contype, plt_conditionexpre, plt_displayname," +
                                        " plt_icon, plt_modulename, plt_order, plt_params, plt_targetclass, plt_viewname, plt_viewoid, plt_viewtitle," +
                                        " plt_viewtype, plt_authority, plt_modifytime, plt_oprscript, plt_implementtype )" +
                                        " values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s )",
                                tempOid == null ? "null" : "'" + tempOid + "'",
                                action == null ? "null" : "'" + action + "'",
                                queryOprConfig.get(i).get("contype") == null ? "null" : "'" + queryOprConfig.get(i).get("contype") + "'",
                                conditionexpre == null ? "null" : "'" + String.valueOf(conditionexpre).replaceAll("'", "''") + "'",
                                queryOprConfig.get(i).get("displayname") == null ? "null" : "'" + queryOprConfig.get(i).get("displayname") + "'",

                                queryOprConfig.get(i).get("icon") == null ? "null" : "'" + queryOprConfig.get(i).get("icon") + "'",
                                queryOprConfig.get(i).get("modulename") == null ? "null" : "'" + queryOprConfig.get(i).get("modulename") + "'",
                                queryOprConfig.get(i).get("order") == null ? "null" : "'" + queryOprConfig.get(i).get("order") + "'",

                                queryOprConfig.get(i).get("params") == null ? "null" : "'" + String.valueOf(queryOprConfig.get(i).get("params")).replaceAll("'", "''") + "'",
                                queryOprConfig.get(i).get("targetclass") == null ? "null" : "'" + queryOprConfig.get(i).get("targetclass") + "'",
                                queryOprConfig.get(i).get("viewname") == null ? "null" : "'" + queryOprConfig.get(i).get("viewname") + "'",

                                queryOprConfig.get(i).get("viewoid") == null ? "null" : "'" + queryOprConfig.get(i).get("viewoid") + "'",
                                queryOprConfig.get(i).get("viewtitle") == null ? "null" : "'" + queryOprConfig.get(i).get("viewtitle") + "'",
                                queryOprConfig.get(i).get("viewtype") == null ? "null" : "'" + queryOprConfig.get(i).get("viewtype") + "'",
                                queryOprConfig.get(i).get("authority") == null ? "null" : "'" + queryOprConfig.get(i).get("authority") + "'",

                                queryOprConfig.get(i).get("modifytime") == null ? "null" : "'" + queryOprConfig.get(i).get("modifytime") + "'",
                                queryOprConfig.get(i).get("oprscript") == null ? "'" + defaultOprScript + "'" : "'" + queryOprConfig.get(i).get("oprscript") + "'",
                                queryOprConfig.get(i).get("implementtype") == null ? ("implement".equals(action)? operationService.getImplementTypeByConditionExpre(conditionexpre) : "null") : "'" + queryOprConfig.get(i).get("implementtype") + "'"
                        );

                        // Writes the replacement operation row.
                        em.createNativeQuery(sql0101).executeUpdate();


                        // A replaced operation also has its authority item replaced.
                        newAuthority.add(authority);

                    } else if (discardedQueryOprConfig.contains(oid)) {
                        // Basic operations are never written.
                        System.out.println(String.format("操作%s为基本操作，不进行处理", authority));
                    }



                }

                // Stored authority item oids, extended as items are inserted.
                List<String> theWholeAuthorityItem = em.createNativeQuery("select plt_oid from plt_mdl_authorityitem").getResultList();

                // Authority items are written only for names in newAuthority.
                for (int i = 0; i < authorityItem.size(); i++) {

                    String authorityId = String.valueOf(authorityItem.get(i).get("authorityid"));

                    // Only items whose authorityid names a module class or operation written in
                    // this release are handled. All others are ignored.
                    if (newAuthority.contains(authorityId)) {

                        System.out.println(String.format("授权项%s", authorityId));

                        // Any stored item with the same authorityid is removed first, so each
                        // authority ends with the package's single item.
                        String sql = String.format("delete from plt_mdl_authorityitem where plt_authorityid = '%s'", authorityId);

                        em.createNativeQuery(sql).executeUpdate();

                        // The item keeps its package oid unless taken, then draws UUIDs until a
                        // free one appears.
                        String tempOid = String.valueOf(authorityItem.get(i).get("oid"));

                        while (theWholeAuthorityItem.contains(tempOid)) {
                            tempOid = UUIDGenerator.getUUID();
                        }

                        theWholeAuthorityItem.add(tempOid);

                        // The item row is written with the package's display name, note and modify
                        // time.
                        String sql0101 = String.format("insert into plt_mdl_authorityitem ( plt_oid, plt_authorityid, plt_displayname, plt_note, plt_modifytime ) values ( %s, %s, %s, %s, %s )",
                                tempOid == null ? "null" : "'" + tempOid + "'",
                                authorityItem.get(i).get("authorityid") == null ? "null" : "'" + authorityItem.get(i).get("authorityid") + "'",
                                authorityItem.get(i).get("displayname") == null ? "null" : "'" + authorityItem.get(i).get("displayname") + "'",
                                authorityItem.get(i).get("note") == null ? "null" : "'" + authorityItem.get(i).get("note") + "'",
                                authorityItem.get(i).get("modifytime") == null ? "null" : "'" + authorityItem.get(i).get("modifytime") + "'"
                        );

                        em.createNativeQuery(sql0101).executeUpdate();

                    }
                }


                // Stored condition oids, extended as conditions are inserted.
                List<String> theWholeCondition = em.createNativeQuery("select plt_oid from plt_rul_condition").getResultList();

                // Second walk over the conditions. New ones are inserted and conflicting ones are
                // replaced.
                for (int i = 0; i < condition.size(); i++) {

                    String conditionid = String.valueOf(condition.get(i).get("conditionid"));
                    // A new condition keeps its package oid unless taken, then draws UUIDs until a
                    // free one appears.
                    if (newCondition.contains(conditionid)) {

                        String tempOid = String.valueOf(condition.get(i).get("oid"));

                        while (theWholeCondition.contains(tempOid)) {
                            tempOid = UUIDGenerator.getUUID();
                        }

                        theWholeCondition.add(tempOid);

                        // The condition expression has its quotes doubled. The other columns are
                        // quoted as they are.
                        String sql0101 = String.format("insert into plt_rul_condition ( plt_oid, plt_note, plt_conditionexpre, plt_conditionid, plt_conditionstate, plt_modifytime ) values ( %s, %s, %s, %s, %s, %s )",
                                tempOid == null ? "null" : "'" + tempOid + "'",
                                condition.get(i).get("note") == null ? "null" : "'" + condition.get(i).get("note") + "'",
                                condition.get(i).get("conditionexpre") == null ? "null" : "'" + String.valueOf(condition.get(i).get("conditionexpre")).replaceAll("'", "''") + "'",
                                condition.get(i).get("conditionid") == null ? "null" : "'" + condition.get(i).get("conditionid") + "'",
                                condition.get(i).get("conditionstate") == null ? "null" : "'" + condition.get(i).get("conditionstate") + "'",
                                condition.get(i).get("modifytime") == null ? "null" : "'" + condition.get(i).get("modifytime") + "'"
                        );

                        em.createNativeQuery(sql0101).executeUpdate();

                    } else if (conflictCondition.contains(conditionid)) {

                        // A conflicting condition is removed by conditionid before the package
                        // version is inserted.
                        String sql = String.format("delete from plt_rul_condition where plt_conditionid = '%s'", conditionid);

                        em.createNativeQuery(sql).executeUpdate();

                        // The replacement keeps its package oid unless taken, then draws UUIDs
                        // until a free one appears.
                        String tempOid = String.valueOf(condition.get(i).get("oid"));

                        while (theWholeCondition.contains(tempOid)) {
                            tempOid = UUIDGenerator.getUUID();
                        }

                        theWholeCondition.add(tempOid);

                        String sql0101 = String.format("insert into plt_rul_condition ( plt_oid, plt_note, plt_conditionexpre, plt_conditionid, plt_conditionstate, plt_modifytime ) values ( %s, %s, %s, %s, %s, %s )",
                                tempOid == null ? "null" : "'" + tempOid + "'",
                                condition.get(i).get("note") == null ? "null" : "'" + condition.get(i).get("note") + "'",
                                condition.get(i).get("conditionexpre") == null ? "null" : "'" + String.valueOf(condition.get(i).get("conditionexpre")).replaceAll("'", "''") + "'",
                                condition.get(i).get("conditionid") == null ? "null" : "'" + condition.get(i).get("conditionid") + "'",
                                condition.get(i).get("conditionstate") == null ? "null" : "'" + condition.get(i).get("conditionstate") + "'",
                                condition.get(i).get("modifytime") == null ? "null" : "'" + condition.get(i).get("modifytime") + "'"
                        );

                        em.createNativeQuery(sql0101).executeUpdate();


                    }
                }

                // Stored access rule oids, extended as rules are inserted.
                List<String> theWholeAccessRule = em.createNativeQuery("select plt_oid from plt_rul_accessrule").getResultList();


                // Second walk over the access rules. New rules are inserted, conflicts are
                // replaced and existing ones are left.
                for (int i = 0; i < accessRule.size(); i++) {
                    String oid = String.valueOf(accessRule.get(i).get("oid"));
                    if (newAccessRule.contains(oid)) {

                        // A new rule keeps its package oid unless taken, then draws UUIDs until a
                        // free one appears.
                        String tempOid = String.valueOf(accessRule.get(i).get("oid"));

                        while (theWholeAccessRule.contains(tempOid)) {
                            tempOid = UUIDGenerator.getUUID();
                        }

                        theWholeAccessRule.add(tempOid);

                        // Rule fields are inserted as given. Participants are not translated
                        // through the user or group maps.
                        String sql0101 = String.format("insert into plt_rul_accessrule ( plt_oid, plt_note, plt_attrname, plt_authority, plt_classname, plt_conditionid, plt_isinheritant, plt_level, plt_participant, plt_modifytime ) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s )",
                                tempOid == null ? "null" : "'" + tempOid + "'",
                                accessRule.get(i).get("note") == null ? "null" : "'" + accessRule.get(i).get("note") + "'",
                                accessRule.get(i).get("attrname") == null ? "null" : "'" + accessRule.get(i).get("attrname") + "'",
                                accessRule.get(i).get("authority") == null ? "null" : "'" + accessRule.get(i).get("authority") + "'",
                                accessRule.get(i).get("classname") == null ? "null" : "'" + accessRule.get(i).get("classname") + "'",
                                accessRule.get(i).get("conditionid") == null ? "null" : "'" + accessRule.get(i).get("conditionid") + "'",
                                accessRule.get(i).get("isinheritant") == null ? "null" : "'" + accessRule.get(i).get("isinheritant") + "'",
                                accessRule.get(i).get("level") == null ? "null" : "'" + accessRule.get(i).get("level") + "'",
                                accessRule.get(i).get("participant") == null ? "null" : "'" + accessRule.get(i).get("participant") + "'",
                                accessRule.get(i).get("modifytime") == null ? "null" : "'" + accessRule.get(i).get("modifytime") + "'"
                        );

                        em.createNativeQuery(sql0101).executeUpdate();

                    } else if (conflictAccessRule.contains(oid)) {

                        // The four-part key rebuilt here matches the one used for comparison, so
                        // the delete removes exactly the clashing rules.
                        String participant = String.valueOf(accessRule.get(i).get("participant"));
                        String classname = String.valueOf(accessRule.get(i).get("classname"));
                        String attrname = String.valueOf(accessRule.get(i).get("attrname"));
                        String authority = String.valueOf(accessRule.get(i).get("authority"));

                        String sql = String.format("delete from plt_rul_accessrule where plt_participant = '%s' and plt_classname = '%s' and plt_attrname = '%s' and plt_authority = '%s' "
                                , participant, classname, attrname, authority);

                        em.createNativeQuery(sql).executeUpdate();

                        // The replacement keeps its package oid unless taken, then draws UUIDs
                        // until a free one appears.
                        String tempOid = String.valueOf(accessRule.get(i).get("oid"));

                        while (theWholeAccessRule.contains(tempOid)) {
                            tempOid = UUIDGenerator.getUUID();
                        }
                        theWholeAccessRule.add(tempOid);

                        String sql0101 = String.format("insert into plt_rul_accessrule ( plt_oid, plt_note, plt_attrname, plt_authority, plt_classname, plt_conditionid, plt_isinheritant, plt_level, plt_participant, plt_modifytime ) values ( %s, %s, %s, %s, %s, %s, %s, %s, %s, %s )",
                                tempOid == null ? "null" : "'" + tempOid + "'",
                                accessRule.get(i).get("note") == null ? "null" : "'" + accessRule.get(i).get("note") + "'",
                                accessRule.get(i).get("attrname") == null ? "null" : "'" + accessRule.get(i).get("attrname") + "'",
                                accessRule.get(i).get("authority") == null ? "null" : "'" + accessRule.get(i).get("authority") + "'",
                                accessRule.get(i).get("classname") == null ? "null" : "'" + accessRule.get(i).get("classname") + "'",
                                accessRule.get(i).get("conditionid") == null ? "null" : "'" + accessRule.get(i).get("conditionid") + "'",
                                accessRule.get(i).get("isinheritant") == null ? "null" : "'" + accessRule.get(i).get("isinheritant") + "'",
                                accessRule.get(i).get("level") == null ? "null" : "'" + accessRule.get(i).get("level") + "'",
                                accessRule.get(i).get("participant") == null ? "null" : "'" + accessRule.get(i).get("participant") + "'",
                                accessRule.get(i).get("modifytime") == null ? "null" : "'" + accessRule.get(i).get("modifytime") + "'"
                        );

                        em.createNativeQuery(sql0101).executeUpdate();

                    } else if (existAccessRule.contains(oid)) {
                        //do nothing
                    }
                }

                //写入属性访问规则
                if (authModel.containsKey("attrAccessRule")) {
                    // Attribute access rules are optional. Each one replaces any stored rule with
                    // the same name.
                    List<Map<String, Object>> attrAccessRule = (List<Map<String, Object>>) authModel.get("attrAccessRule");

                    for (int i = 0; i < attrAccessRule.size(); i++) {
                        // String.valueOf turns missing values into the text "null", so the null
                        // tests below never fire. A missing note is stored as 'null'.
                        String name = String.valueOf(attrAccessRule.get(i).get("name"));
                        String content = String.valueOf(attrAccessRule.get(i).get("content"));
                        String note = String.valueOf(attrAccessRule.get(i).get("note"));
                        String lastmodifytime = String.valueOf(attrAccessRule.get(i).get("lastmodifytime"));

                        // Every package rule is written unconditionally. The delete by name
                        // followed by an insert with a fresh UUID replaces it.
                        String sql01 = "delete from plt_mdl_attraccessrule where plt_name = '" + name + "'";
                        em.createNativeQuery(sql01).executeUpdate();

                        String sql02 = String.format("insert into plt_mdl_attraccessrule (plt_oid, plt_name, plt_content, plt_note, plt_lastmodifytime) values ( %s, %s, %s, %s, %s )"
                                , "'" + UUIDGenerator.getUUID() + "'", name == null ? "null" : "'" + name + "'", content == null ? "null" : "'" + content.replaceAll("'", "''") + "'"
                                , note == null ? "null" : "'" + note.replaceAll("'", "''") + "'"
                                , lastmodifytime == null ? "null" : "'" + lastmodifytime + "'");

                        em.createNativeQuery(sql02).executeUpdate();
                    }
                }

                //写入对象访问规则
                if (authModel.containsKey("objAccessRule")) {
                    // Object access rules are optional. A rule is imported only when its role is a
                    // user or group handled in this release.
                    List<Map<String, Object>> objAccessRule = (List<Map<String, Object>>) authModel.get("objAccessRule");

                    for (int i = 0; i < objAccessRule.size(); i++) {
                        String _roleoid = String.valueOf(objAccessRule.get(i).get("roleoid"));
                        String _classname = String.valueOf(objAccessRule.get(i).get("classname"));
                        String _attrname = String.valueOf(objAccessRule.get(i).get("attrname"));
                        String _condition = String.valueOf(objAccessRule.get(i).get("condition"));
                        String _rulename = String.valueOf(objAccessRule.get(i).get("rulename"));

                        // The user map is consulted first, then the group map. A role in neither
                        // map drops the rule.
                        String newRoleId = null;
                        if (oldUserOidToNewOid.containsKey(_roleoid)) {
                            newRoleId = oldUserOidToNewOid.get(_roleoid);
                        } else if (oldGroupOidToNewOid.containsKey(_roleoid)) {
                            newRoleId = oldGroupOidToNewOid.get(_roleoid);
                        } else {
                            continue;
                        }

                        // Removes the stored rule with the same translated role, class, attribute
                        // and rule name. Every value has its quotes doubled.
                        String sql01 = String.format("delete from plt_mdl_objaccessrule where plt_roleoid = '%s' and plt_classname = '%s' and plt_attrname = '%s' and plt_rulename = '%s'",
                                escapeSql(newRoleId), escapeSql(_classname), escapeSql(_attrname), escapeSql(_rulename));
                        em.createNativeQuery(sql01).executeUpdate();

                        // Inserts the rule with a fresh UUID and the translated role oid.
                        String sql02 = String.format("insert into plt_mdl_objaccessrule ( plt_oid, plt_roleoid, plt_classname, plt_attrname, plt_condition, plt_rulename ) values ( '%s', '%s', '%s', '%s', '%s', '%s' )",
                                UUIDGenerator.getUUID(),
                                escapeSql(newRoleId),
                                escapeSql(_classname),
                                escapeSql(_attrname),
                                escapeSql(_condition),
                                escapeSql(_rulename));

                        em.createNativeQuery(sql02).executeUpdate();
                    }
                }

                //执行sql脚本
                Object initScript = ((Map<String, Object>) ret.get("InitialScript")).get("ModelPackageScript");
                // The "InitialScript" section must exist. Its ModelPackageScript entry is
                // optional, and a blank script is skipped.
                if (initScript != null) {
                    String sqlScript = String.valueOf(initScript);
                    if (sqlScript.trim().length() != 0) {
                        // The script goes to a temporary file next to the YAML. Any stale file
                        // with the same name is removed first.
                        File sqlFile = new File(dir + "/" + UUID + ".sql");
                        try {
                            if (sqlFile.exists()) {
                                sqlFile.delete();
                            }
                            sqlFile.createNewFile();
                            // Copies the text character by character. FileWriter uses the platform
                            // default charset, and the file is read back below as UTF-8.
                            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(sqlFile))) {
                                StringReader stringReader = new StringReader(sqlScript);
                                int c;
                                while ((c = stringReader.read()) != -1) {
                                    bufferedWriter.write(c);
                                }
                                bufferedWriter.flush();
                            }
                            // Pushes pending JPA changes to the connection before the script runs
                            // on that connection through Session.doWork. The script then sees rows
                            // written through the entity manager.
                            em.flush();
                            em.unwrap(Session.class).doWork(conn ->
                                    ScriptUtils.executeSqlScript(conn, new EncodedResource(new FileSystemResource(sqlFile), "utf-8")));
                            // The temporary file is removed only after success. On failure it
                            // stays and the exception is rethrown.
                            sqlFile.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("", e);
                            throw e;
                        }
                    }
                }

                // Each .zip at the top level of the unpacked part directory is handed to the part
                // service. A failing part is logged and the rest continue.
                if (new File(partDirName).exists()) {
                    File[] fs = new File(partDirName).listFiles();
                    for (File file : fs) {
                        if (file.getName().endsWith(".zip")) {
                            try {
                                partService.uploadReleasePartFile(file, true, true, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                                logger.error("", e);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                throw e;
            }

        } catch (Exception e) {
            // Logs and rethrows, so the caller receives the original exception from the comparison
            // or write pass.
            logger.error("", e);
            e.printStackTrace();
            throw e;
        }


        //更新YML文档里的发布状态
        try {
            // Runs only after both passes finished. The header gains released=true and a time
            // entry, then the YAML is rewritten in its original key order.
            Yaml yaml = new Yaml();
            ((LinkedHashMap<String, Object>) ret.get("Header")).put("released",true);
            ((LinkedHashMap<String, Object>) ret.get("Header")).put("xxTime",new Date());
            // Overwrites the package YAML in place with the updated root map.
            try (FileWriter writer = new FileWriter(readfile)) {
                yaml.dump(ret , writer);
                writer.flush();
            }
            // The header is stored as JSON on the model package row whose oid is the UUID, with
            // its quotes doubled.
            String updateSql = String.format("update plt_mdl_modelpackage set plt_header = '%s' where plt_oid = '%s'", String.valueOf(JSONObject.fromObject(ret.get("Header"))).replaceAll("'", "''"),UUID);
            em.createNativeQuery(updateSql).executeUpdate();
            // The returned string is the same header JSON that was just stored.
            return JSONObject.fromObject(ret.get("Header")).toString();
        } catch (Exception e) {
            logger.error("", e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Doubles single quotes so a value fits inside a SQL string literal. "O'Neil" becomes
     * "O''Neil", and null stays null.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Walks parsed form content recursively and edits it in place. Super-control urls, imgBase
     * background pictures and imgSelf point icons are rewritten to this server and the new image
     * oids. Every put targets a key already present, so the key iteration is not disturbed.
     */
    private void changeV3content(Object objJson, String tomcatUrl, String baseUrl, Map<String, String> oldImgOidToNewOne) {
        // Arrays are recursed element by element.
        if (objJson instanceof JSONArray) {
            JSONArray objArray = (JSONArray) objJson;

            for (int i = 0; i < objArray.size(); i++) {
                changeV3content(objArray.get(i), tomcatUrl, baseUrl, oldImgOidToNewOne);
            }
        } else if (objJson instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) objJson;
            // A json-lib null object has no keys to visit.
            if (jsonObject.isNullObject()) {
                return;
            }
            Iterator it = jsonObject.keys();

            // Nested objects and arrays are recursed. Scalar values are checked against the three
            // keys handled here.
            while (it.hasNext()) {
                String key = it.next().toString();
                Object object = jsonObject.get(key);

                if (object instanceof JSONArray) {
                    JSONArray objArray = (JSONArray) object;
                    changeV3content(objArray, tomcatUrl, baseUrl, oldImgOidToNewOne);
                } else if (object instanceof JSONObject) {
                    changeV3content((JSONObject) object, tomcatUrl, baseUrl, oldImgOidToNewOne);
                } else {
                    // Empty scalar values are not rewritten.
                    if (object.toString().length() > 0 && object.toString() != "null") {
                        //把title匹配上的改
                        if (key.equals("title")) {
                            if(jsonObject.get("title").toString().startsWith("超级控件")) {
                                if(jsonObject.get("uuid") != null && !jsonObject.get("uuid").equals("") && jsonObject.get("url") != null && !jsonObject.get("url").equals("")){
                                    String[] temp = jsonObject.get("url").toString().split("/");
                                    String filename = temp[temp.length - 1];
                                    jsonObject.put("url", tomcatUrl + "/code/" + filename);
                                }
                            }

                        }
                        //下面是@图片资源
                        else if(key.equals("back_picture")){
                            // An empty back_picture needs no rewrite.
                            if(jsonObject.get("back_picture") == null || jsonObject.get("back_picture").equals("")) continue;
                            // For an http url from imgBase, the last segment is looked up as an
                            // old image oid. For example, ".../files-download/k1" with k1 mapped
                            // to n5 becomes baseUrl + "/files-download/n5". An unmapped segment is
                            // kept under the new baseUrl.
                            if(jsonObject.get("imgOrigin") != null  && jsonObject.get("imgOrigin").toString().equals("imgBase") && object.toString().startsWith("http:")){
                                //把图片的url改掉
                                String[] temp = jsonObject.get("back_picture").toString().split("/");
                                String filename = temp[temp.length - 1];

                                if (oldImgOidToNewOne.containsKey(filename)) {
                                    jsonObject.put("back_picture", baseUrl + "/files-download/" + oldImgOidToNewOne.get(filename));
                                } else {
                                    jsonObject.put("back_picture", baseUrl + "/files-download/" + filename);
                                }
                            }

                            // A 32-character value is treated as a bare image oid and replaced by
                            // its new oid when mapped. Otherwise it is written back unchanged.
                            if(jsonObject.get("imgOrigin") != null && jsonObject.get("imgOrigin").toString().equals("imgBase") && object.toString().length() == 32){
                                //把底部图片的Oid改掉
                                if (oldImgOidToNewOne.containsKey(object.toString())) {
                                    jsonObject.put("back_picture", oldImgOidToNewOne.get(object.toString()));
                                }
                                else {
                                    jsonObject.put("back_picture", object.toString());
                                }
                            }


                        }
                        //下面是点上的图片
                        else if(key.equals("pointIcon")){
                            // An empty pointIcon needs no rewrite.
                            if(jsonObject.get("pointIcon")== null || jsonObject.get("pointIcon").equals("")  ) continue;
                            // Same url rewrite as back_picture, applied to point icons whose
                            // imgSource is "imgSelf".
                            if(jsonObject.get("imgSource") != null && jsonObject.get("imgSource").toString().equals("imgSelf") && object.toString().startsWith("http:")){
                                //把图片的url改掉
                                String[] temp = jsonObject.get("pointIcon").toString().split("/");
                                String filename = temp[temp.length - 1];

                                if (oldImgOidToNewOne.containsKey(filename)) {
                                    jsonObject.put("pointIcon", baseUrl + "/files-download/" + oldImgOidToNewOne.get(filename));
                                } else {
                                    jsonObject.put("pointIcon", baseUrl + "/files-download/" + filename);
                                }
                            }

                            // Same bare-oid replacement as back_picture, for 32-character point
                            // icon values from "imgSelf".
                            if(jsonObject.get("imgSource") != null && jsonObject.get("imgSource").toString().equals("imgSelf") && object.toString().length() == 32){
                                //把点上图片的Oid改掉
                                if (oldImgOidToNewOne.containsKey(object.toString())) {
                                    jsonObject.put("pointIcon", oldImgOidToNewOne.get(object.toString()));
                                }
                                else {
                                    jsonObject.put("pointIcon", object.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
