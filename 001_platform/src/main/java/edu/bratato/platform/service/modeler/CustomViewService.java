/*
 * Stores, finds, copies and deletes custom form views of meta-model classes through JPA, and
 * converts between stored CustomViewDO rows and MetaViewBO objects. New views go through
 * createCustomView, which stamps oid, creator and times, persists, flushes and writes a system
 * log. createViewBO validates each view with checkViewLegal before that call, and copyView runs
 * its own checks first. Updates fill the fields a caller left null from the stored row, then
 * updateCustomView merges the result. Copying rewrites the JSON v3 content: it points
 * data.targetClass at the new class, copies the referenced query operations and puts in their new
 * ids and authority names. getFusionView walks a class's parent chain to find a view, then
 * rebuilds the view's XML toolbar from operations gathered up that hierarchy.
 */
package edu.bratato.platform.service.modeler;

import com.alibaba.fastjson.JSONObject;

import edu.bratato.platform.dao.itemclass.QueryOprConfigDao;
import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.domain.modeler.CustomViewDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.AppFormType;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.domain.modeler.valuetype.DeviceType;
import edu.bratato.platform.domain.system.valuetype.LogType;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.bo.AttributeClassBO;
import edu.bratato.platform.service.modeler.bo.GroupClassBO;
import edu.bratato.platform.service.modeler.bo.MetaViewBO;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.system.SystemLogService;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.UUIDGenerator;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultAttribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Service
@Transactional
public class CustomViewService {
    static Logger logger = LoggerFactory.getLogger(CustomViewService.class);
    /**
     * Shared persistence context. Several lookups call em.clear() on it, which detaches every
     * managed entity, so entity objects loaded earlier in the same transaction stop tracking
     * changes after those lookups.
     */
    @PersistenceContext
    EntityManager em;
    @Autowired
    MetaModelService metaModelService;
    @Autowired
    OrgService orgService;
    @Autowired
    QueryOprConfigDao queryOprConfigDao;
    @Autowired
    SystemLogService systemLogService;
    @Autowired
    OperationService operationService;
    @Autowired
    EnvironmentBuilder environmentBuilder;

    /**
     * Matches a JSON key opr_path, opr_sys_path or init_opr_path, optional whitespace after the
     * colon, then a quoted value of exactly 32 letters or digits. For example, "opr_sys_path": "…"
     * with a 32-character id matches, but a 31-character id does not.
     */
    private static String regexOprPath = "(\"(opr_path|opr_sys_path|init_opr_path)\":\\s*\")[a-zA-Z0-9]{32}(\")";
    private static String regexAuthItem = "(\"auth_item\":\\s*\")[a-zA-Z0-9]+(\")";
    /**
     * JPQL constructor projection of only the listed columns. It leaves out content, v3Content and
     * basicInfo, so list queries skip the large text fields. The trailing "where 1=1" lets callers
     * append conditions that all start with " and ". Objects built by a constructor expression are
     * plain objects, not managed entities.
     */
    private static String noContentSelectConcat = "select NEW CustomViewDO(obj.oid, obj.className, obj.widgetAnnotation, obj.deviceType, obj.formType," +
            "obj.owner, obj.viewName, obj.uid, obj.displayName, obj.note," +
            "obj.modifyTime, obj.createTime, obj.lastModifier, obj.creator, obj.thumbnail)" +
            " from CustomViewDO obj where 1=1 ";

    /**
     * Parses XML with external general entities, external parameter entities and external DTD
     * loading turned off, and resolves any remaining entity reference to empty input, so only the
     * given text is read. A SAXException from setting a feature is wrapped as a DocumentException
     * so that callers catch one type.
     */
    private static Document parseXmlText(String text) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return reader.read(new StringReader(text));
    }

    /**
     * Copies the view keeping the source's display name and note, with an environment from
     * environmentBuilder.
     */
    public String copyView(String srcViewId, String newClassName, String newViewName, DeviceType deviceType, AppFormType formType){
        return copyView(srcViewId, newClassName, newViewName, deviceType, formType, null, null);
    }

    /**
     * A null display name or note means keep the source's value. The environment is built here.
     */
    public String copyView(String srcViewId, String newClassName, String newViewName, DeviceType deviceType, AppFormType formType, String newDisplayName, String newNote){
        return copyView(srcViewId, newClassName, newViewName, deviceType, formType, newDisplayName, newNote, environmentBuilder.buildEnvironment());
    }

    /**
     * Copies a view to another class under a new name, device type and form type. Checks run in
     * this order: the source oid exists; the target class exists and is an item, relation or
     * external item class; no view of that class has the same name and form type, whatever its
     * device type. The copy gets a fresh oid from createCustomView. Owner, XML content, uid, basic
     * info, widget annotation and thumbnail come from the source.
     */
    @Transactional
    public String copyView(String srcViewId, String newClassName, String newViewName, DeviceType deviceType, AppFormType formType, String newDisplayName, String newNote, Environment env){
        CustomViewDO customViewDO = getByOid(srcViewId);
        if(customViewDO == null){
            throw new PlatformException(String.format("复制视图失败: ID为%s的视图不存在", srcViewId));
        }

        MetaClassDO metaClassDO = metaModelService.getClassDOByName(newClassName);
        if(metaClassDO == null){
            throw new PlatformException(String.format("复制视图失败: 不存在名为%s的类", newClassName));
        } else if(!metaClassDO.getClassCategory().equals(ClassCategory.ItemClass) &&
                !metaClassDO.getClassCategory().equals(ClassCategory.RelationClass) &&
                !metaClassDO.getClassCategory().equals(ClassCategory.ExternalItemClass)){
            throw new PlatformException(String.format("复制视图失败: 类%s不是实体类或关联类或外部实体类", newClassName));
        }

        // needContent false avoids parsing XML. This call also throws when more than one matching
        // view already exists.
        if(getMetaViewBOByViewNameAndClassName(newViewName, newClassName, null, formType, false, false) != null){
            throw new PlatformException("类" + newClassName + "已存在" + formType + "表单类型的名为" + newViewName + "的视图");
        }

        // The new view name also serves as the display-name prefix for the query operations copied
        // for the new class.
        String newV3content = updateV3Content(newClassName, customViewDO.getV3Content(), newViewName);

        CustomViewDO newCustomViewDO = new CustomViewDO();
        newCustomViewDO.setClassName(newClassName);
        newCustomViewDO.setViewName(newViewName);
        newCustomViewDO.setV3Content(newV3content);
        newCustomViewDO.setDeviceType(deviceType);
        newCustomViewDO.setFormType(formType);

        newCustomViewDO.setDisplayName(newDisplayName == null? customViewDO.getDisplayName() : newDisplayName);
        newCustomViewDO.setNote(newNote == null? customViewDO.getNote() : newNote);

        newCustomViewDO.setOwner(customViewDO.getOwner());
        newCustomViewDO.setContent(customViewDO.getContent());
        newCustomViewDO.setUid(customViewDO.getUid());
        newCustomViewDO.setBasicInfo(customViewDO.getBasicInfo());
        newCustomViewDO.setWidgetAnnotation(customViewDO.getWidgetAnnotation());
        newCustomViewDO.setThumbnail(customViewDO.getThumbnail());

        // useOwnOid false makes createCustomView assign a new oid, so the copy never reuses the
        // source's oid.
        return createCustomView(newCustomViewDO, env, false).getOid();
    }

    /**
     * Rewrites JSON view content for another class in two passes. First data.targetClass is
     * replaced, then the 32-character operation ids found in the result are passed to
     * OperationService.copyQueryOperations. When that returns a map, "oprIdNameMap" gives each old
     * id's authority name and "oprIdOprMap" gives the copied QueryOprConfig; both drive the
     * substitution. A null map leaves only the class name changed.
     */
    public String updateV3Content(String newClassName, String oldV3Content, String oprDisplayNamePrefix){
        String newV3content = updateClassNameInV3Content(newClassName, oldV3Content);
        Map<String, Object> oprMap = operationService.copyQueryOperations(newClassName, getOprIdsFromV3Content(newV3content), oprDisplayNamePrefix);
        if(oprMap != null){
            Map<String, String> oldOprIdNameMap = (Map<String, String>)oprMap.get("oprIdNameMap");
            Map<String, QueryOprConfig> oprIdOprMap = (Map<String, QueryOprConfig>)oprMap.get("oprIdOprMap");
            newV3content = updateOprIdsAndNamesInV3Content(newV3content, oldOprIdNameMap, oprIdOprMap);
        }
        return newV3content;
    }

    /**
     * For each old id, sets the value of opr_path, opr_sys_path and init_opr_path to the copied
     * config's oid. The auth_item value becomes the copied authority, but only when the old name
     * is known and non-empty. The replacement drops any whitespace after the colon: "opr_path":
     * "A", with A mapped to a config whose oid is B, becomes "opr_path":"B". A null or empty map
     * returns the input unchanged.
     */
    public String updateOprIdsAndNamesInV3Content(String v3content, Map<String, String> oprIdNameMap, Map<String, QueryOprConfig> map){
        if(map == null || map.size() == 0) return v3content;
        for(Map.Entry<String, QueryOprConfig> entry: map.entrySet()){
            String oldOid = "\"opr_path\":\\s*\"" + entry.getKey() + "\"";
            String newOid = "\"opr_path\":\"" + entry.getValue().getOid() + "\"";
            v3content = v3content.replaceAll(oldOid, newOid);

            oldOid = "\"opr_sys_path\":\\s*\"" + entry.getKey() + "\"";
            newOid = "\"opr_sys_path\":\"" + entry.getValue().getOid() + "\"";
            v3content = v3content.replaceAll(oldOid, newOid);

            oldOid = "\"init_opr_path\":\\s*\"" + entry.getKey() + "\"";
            newOid = "\"init_opr_path\":\"" + entry.getValue().getOid() + "\"";
            v3content = v3content.replaceAll(oldOid, newOid);

            if(oprIdNameMap != null && oprIdNameMap.get(entry.getKey()) != null &&
                    !oprIdNameMap.get(entry.getKey()).isEmpty()){
                String oldName = "\"auth_item\":\\s*\"" + oprIdNameMap.get(entry.getKey()) + "\"";
                String newName = "\"auth_item\":\"" + entry.getValue().getAuthority() + "\"";
                v3content = v3content.replaceAll(oldName, newName);
            }
        }
        return v3content;
    }

    /**
     * Collects operation ids in first-seen order without duplicates. Null content gives an empty
     * list.
     */
    public List<String> getOprIdsFromV3Content(String v3content){
        List<String> oprIds = new ArrayList<String>();
        if(v3content == null) return oprIds;

        Matcher matchOprPath = Pattern.compile(regexOprPath).matcher(v3content);
        while (matchOprPath.find()){
            String matchedStr = matchOprPath.group(0);
            String oprId;
            // Each match is the key, an opening quote, the id and a closing quote. Stripping the
            // key prefix leaves the id plus its closing quote, which the substring below removes,
            // so "init_opr_path": "X…" gives X…" and then X….
            if (matchedStr.startsWith("\"opr_path\":")){
                oprId = matchedStr.replaceAll("\"opr_path\":\\s*\"", "");
            }else if(matchedStr.startsWith("\"opr_sys_path\":")){
                oprId = matchedStr.replaceAll("\"opr_sys_path\":\\s*\"", "");
            }else if(matchedStr.startsWith("\"init_opr_path\":")){
                oprId = matchedStr.replaceAll("\"init_opr_path\":\\s*\"", "");
            }else {
                continue;
            }
            oprId = oprId.substring(0, oprId.length() - "\"".length());
            if(! oprIds.contains(oprId)) oprIds.add(oprId);
        }
        return oprIds;
    }

    /**
     * Sets data.targetClass to the given class and reserializes the whole JSON document. The input
     * text comes back unchanged for null or empty content, a null class name, content with no
     * "data" entry, and any parse or cast failure.
     */
    public String updateClassNameInV3Content(String className, String v3content){
        if(v3content == null || v3content.isEmpty() || className == null) return v3content;
        JSONObject newV3Content;
        try{
            newV3Content = JSONObject.parseObject(v3content);
            JSONObject data = (JSONObject)newV3Content.get("data");
            if(data == null) return v3content;
            data.put("targetClass", className);
            newV3Content.put("data", data);
        }catch (Exception e){
            return v3content;
        }
        return newV3Content.toJSONString();
    }

    /**
     * Same as the three-argument form, with an environment from environmentBuilder.
     */
    public List<String> createViewBO(List<MetaViewBO> views, boolean useOwnOid){
        return createViewBO(views, environmentBuilder.buildEnvironment(), useOwnOid);
    }

    /**
     * Each view passes checkViewLegal as a creation, which fills in default device and form types
     * and rejects duplicate names. The views are then persisted in list order, and the returned
     * oids follow the input order. useOwnOid true keeps the oids the views already carry.
     */
    @Transactional
    public List<String> createViewBO(List<MetaViewBO> views, Environment env, boolean useOwnOid){
        List<String> ids = new ArrayList<>();
        for(MetaViewBO metaViewBO: views){
            ids.add(createCustomView(checkViewLegal(metaViewBO, true), env, useOwnOid).getOid());
        }
        return ids;
    }

    /**
     * Stamps creator, last modifier and both timestamps from env, then persists and flushes. The
     * flush makes the insert run before the VIEW_CREATE log entry, which gets the elapsed
     * milliseconds and the new view as its after-image.
     */
    @Transactional
    public CustomViewDO createCustomView(CustomViewDO view, Environment env, boolean useOwnOid) {
        long startTime = System.currentTimeMillis();
        // With useOwnOid false, any oid already on the view is replaced by a generated one.
        if(!useOwnOid)
            view.setOid(UUIDGenerator.getUUID());
        view.setCreator(env.getUserOid());
        view.setCreateTime(new Date());

        view.setLastModifier(env.getUserOid());
        view.setModifyTime(new Date());
        em.persist(view);
        em.flush();
        systemLogService.onCUDwithClassName(env, LogType.VIEW_CREATE,
                System.currentTimeMillis() - startTime, view.getClassName(), null, view);
        return view;
    }

    public void updateCustomViewBO(MetaViewBO metaViewBO){
        updateCustomViewBO(metaViewBO, environmentBuilder.buildEnvironment());
    }

    /**
     * Updates a stored view from a BO; view name, device type and form type must equal the stored
     * values. The BO becomes a new DO, fields left null are filled from the stored row, the result
     * is validated without the duplicate-name check, and updateCustomView merges it. The stored
     * instance is detached first, so the new DO with the same oid can be merged separately from
     * it.
     */
    @Transactional
    public void updateCustomViewBO(MetaViewBO metaViewBO, Environment env){
        CustomViewDO oldCustomDO = getByOid(metaViewBO.getOid());
        if(oldCustomDO == null){
            throw new PlatformException("ID为" + metaViewBO.getOid() + "的视图不存在");
        }
        em.detach(oldCustomDO);
        if(!oldCustomDO.getViewName().equals(metaViewBO.getViewName())){
            throw new PlatformException("视图名不允许修改");
        } else if(!oldCustomDO.getDeviceType().equals(metaViewBO.getDeviceType())){
            throw new PlatformException("设备类型不允许修改");
        } else if(!oldCustomDO.getFormType().equals(metaViewBO.getFormType())){
            throw new PlatformException("表单类型不允许修改");
        }

        CustomViewDO newCustomView = convertCustomViewBOToDO(metaViewBO);
        CustomViewDOPadding(newCustomView, oldCustomDO);
        // Only the exceptions thrown by checkViewLegal matter here; its returned DO is not used.
        checkViewLegal(convertCustomViewFromDOToBO(newCustomView), false);
        updateCustomView(newCustomView, env);
    }

    /**
     * Sets last modifier and modification time, then loads the stored row and detaches it. merge
     * then copies view onto a new managed instance, while oldView keeps the previous values as the
     * before-image for the VIEW_UPDATE log. Throws when the oid has no stored row.
     */
    @Transactional
    public CustomViewDO updateCustomView(CustomViewDO view, Environment env) {
        long startTime = System.currentTimeMillis();
        view.setLastModifier(env.getUserOid());
        view.setModifyTime(new Date());
        CustomViewDO oldView = getByOid(view.getOid());
        if(oldView == null){
            throw new PlatformException("ID为" + view.getOid() + "的视图不存在");
        }
        em.detach(oldView);
        em.merge(view);
        em.flush();
        systemLogService.onCUDwithClassName(env, LogType.VIEW_UPDATE,
                System.currentTimeMillis() - startTime, view.getClassName(), oldView, view);
        return view;
    }

    /**
     * Creation time and creator always come from the stored row. Every other listed field comes
     * from it only when the new view leaves it null, so a null in an update means keep the stored
     * value, not clear it. convertCustomViewBOToDO never sets content or thumbnail, so on the
     * update path both are restored here.
     */
    private CustomViewDO CustomViewDOPadding(CustomViewDO view, CustomViewDO oldView){
        view.setCreateTime(oldView.getCreateTime());
        view.setCreator(oldView.getCreator());
        if (view.getBasicInfo() == null) {
            view.setBasicInfo(oldView.getBasicInfo());
        }
        if (view.getV3Content() == null) {
            view.setV3Content(oldView.getV3Content());
        }
        if (view.getContent() == null) {
            view.setContent(oldView.getContent());
        }
        if (view.getDisplayName() == null) {
            view.setDisplayName(oldView.getDisplayName());
        }
        if (view.getNote() == null) {
            view.setNote(oldView.getNote());
        }
        if (view.getThumbnail() == null) {
            view.setThumbnail(oldView.getThumbnail());
        }
        if (view.getUid() == null) {
            view.setUid(oldView.getUid());
        }
        if (view.getWidgetAnnotation() == null) {
            view.setWidgetAnnotation(oldView.getWidgetAnnotation());
        }
        if(view.getOwner() == null){
            view.setOwner(oldView.getOwner());
        }
        if(view.getClassName() == null){
            view.setClassName(oldView.getClassName());
        }
        return view;
    }

    /**
     * Checks in order: view name present and at most 32 characters; class name present and either
     * "*" or an existing class; display name at most 32 characters; uid naming an existing user.
     * The first failure throws. Null device and form types default to actPc and PC and are written
     * back into the BO. Returns a new DO built from the BO.
     */
    private CustomViewDO checkViewLegal(MetaViewBO metaViewBO, boolean isCreate){
        if(metaViewBO.getViewName() == null){
            throw new PlatformException("表单名为空");
        } else if(metaViewBO.getViewName().length() > 32){
            throw new PlatformException("表单名长度超出限制(32)");
        } else if(metaViewBO.getClassName() == null){
            throw new PlatformException("类名为空");
        } else if(!metaViewBO.getClassName().equals("*") && metaModelService.getClassDOByName(metaViewBO.getClassName()) == null){
            throw new PlatformException(String.format("类%s不存在", metaViewBO.getClassName()));
        } else if(metaViewBO.getDisplayName() != null && metaViewBO.getDisplayName().length() > 32){
            throw new PlatformException("表单显示名长度超出限制(32)");
        } else if(metaViewBO.getUid() != null && orgService.getUserByOid(metaViewBO.getUid()) == null){
            throw new PlatformException("用户" + metaViewBO.getUid() + "不存在");
        }

        if(metaViewBO.getDeviceType() == null){
            metaViewBO.setDeviceType(DeviceType.actPc);
        }
        if(metaViewBO.getFormType() == null){
            metaViewBO.setFormType(AppFormType.PC);
        }

        // 创建视图时，校验视图内容不为空对象，并检查重名
        if(isCreate){
            // Null content passes; content whose size is 0 is rejected.
            if(metaViewBO.getContent() != null && metaViewBO.getContent().size() == 0){
                throw new PlatformException("DWF2.0的视图内容可以设置为null，但不能为空对象");
            } else if(metaViewBO.getClassName().equals("*")){
                // 创建收藏时，名字不能重复
                List<CustomViewDO> sameNameViews = getCustomViewByDisplayName(metaViewBO.getDisplayName(), metaViewBO.getClassName());
                if(sameNameViews != null && sameNameViews.size() > 0){
                    PlatformException e = new PlatformException(String.format("无法收藏%s: 已存在名为%s的收藏控件", metaViewBO.getDisplayName(), metaViewBO.getDisplayName()));
                    PlatformException.throwDupNameError(e);
                }
            } else{
                // 创建视图时，同一个formType下，表单名不能重复
                List<CustomViewDO> sameNameViews = getCustomViewByViewName(metaViewBO.getViewName(), metaViewBO.getClassName(), null, metaViewBO.getFormType(),false);
                if(sameNameViews != null && sameNameViews.size() > 0){
                    PlatformException e = new PlatformException(String.format("无法为类%s创建视图: 已存在名为%s、表单类型为%s的自定义视图", metaViewBO.getClassName(), metaViewBO.getViewName(), metaViewBO.getFormType()));
                    PlatformException.throwDupNameError(e);
                }
            }
        }
        return convertCustomViewBOToDO(metaViewBO);
    }

    @Transactional
    public void deleteCustomView(String oid) {
        long startTime = System.currentTimeMillis();
        CustomViewDO oldView = em.find(CustomViewDO.class, oid);
        if(oldView == null){
            throw new PlatformException("删除视图失败: id为" + oid + "的视图不存在");
        }
        if("Component".equals(oldView.getClassName())){
            throw new PlatformException("当前视图为组件，不允许删除");
        }
        List<QueryOprConfig> queryOprConfigs = queryOprConfigDao
                .findByTargetClassAndViewOid(oldView.getClassName(), oldView.getOid());
        if(!queryOprConfigs.isEmpty()){
            StringBuilder oprNames = new StringBuilder();
            queryOprConfigs.forEach(opr -> oprNames.append("," + opr.getAuthority()));
            // Each name was appended with a leading comma, so removing index 0 turns ",a,b" into
            // "a,b". The list is non-empty here, so index 0 exists.
            oprNames.deleteCharAt(0);
            throw new PlatformException("此视图正被快速查询操作" + oprNames.toString() + "所使用，不允许删除");
        }
        em.remove(oldView);
        em.flush();
        systemLogService.onCUDwithClassName(LogType.VIEW_DELETE,
                System.currentTimeMillis() - startTime, oldView.getClassName(), oldView, null);
    }

    /**
     * 删除指定类的所有自定义视图
     */
    @Transactional
    public void deleteCustomViewByClass(String className){
        // Bulk JPQL delete: it runs directly in the database, writes no system log and does not
        // update entities already loaded in the persistence context.
        String sql = "delete from CustomViewDO obj where obj.className = :className";
        Query query = em.createQuery(sql);
        query.setParameter("className", className);
        query.executeUpdate();
    }

    private String getFilterCondition(DeviceType deviceType){
        return getFilterCondition(deviceType, null, null, null);
    }

    private String getFilterCondition(DeviceType deviceType, AppFormType formType){
        return getFilterCondition(deviceType, formType, null, null);
    }

    /**
     * Builds JPQL fragments for the condition parameter of getCustomView, each starting with " and
     * ". Enum values are inlined via toString. View and display names become substring like
     * matches with single quotes doubled, e.g. it's gives like '%it''s%'. Null or blank names add
     * nothing, and all-null arguments give an empty string.
     */
    private String getFilterCondition(DeviceType deviceType, AppFormType formType, String viewName, String displayName){
        String condition = "";
        if(deviceType != null){
            condition += " and obj.deviceType = '" + deviceType.toString() + "' ";
        }
        if(formType != null){
            condition += " and obj.formType = '" + formType.toString() + "' ";
        }
        // 单引号转义，防止查询注入
        if(viewName != null && !viewName.trim().isEmpty()){
            condition += " and obj.viewName like '%" + viewName.replace("'", "''") + "%' ";
        }
        if(displayName != null && !displayName.trim().isEmpty()){
            condition += " and obj.displayName like '%" + displayName.replace("'", "''") + "%' ";
        }
        return condition;
    }

    public List<CustomViewDO> getCustomView(String className){
        return getCustomView(className, true);
    }

    public List<CustomViewDO> getCustomView(String className, boolean needV3Content){
        return getCustomView(className, needV3Content, null);
    }

    /**
     * Throws RestClientException when the class is unknown. condition is appended as-is after the
     * class filter, so it must start with " and ", as getFilterCondition produces. Results are
     * newest-modified first. With needV3Content false the projection is used, and its objects lack
     * content, v3Content and basic info.
     */
    public List<CustomViewDO> getCustomView(String className, boolean needV3Content, String condition){
        if(metaModelService.getClassDOByName(className) == null){
            throw new RestClientException("类" + className + "不存在");
        }
        if(condition == null)
            condition = "";
        Query query;
        List<CustomViewDO> result;
        if(needV3Content){
            String queryString = "select obj from CustomViewDO obj where obj.className = :className " + condition + " order by obj.modifyTime desc";
            query = em.createQuery(queryString, CustomViewDO.class);
            query.setParameter("className", className);
            result = query.getResultList();
        } else{
            String queryString = noContentSelectConcat + " and obj.className = :className " + condition + " order by obj.modifyTime desc";
            query = em.createQuery(queryString);
            query.setParameter("className", className);
            result = query.getResultList();
        }
        return result;
    }


    public List<MetaViewBO> getMetaViewBO(String className, boolean needContent, boolean needV3Content){
        return getMetaViewBO(className, needContent, needV3Content, null, null, null, null);
    }

    /**
     * Filters by any non-null device type, form type and name substrings, then converts. With
     * needV3Content false the XML content is not loaded, so needContent then has nothing to parse.
     */
    public List<MetaViewBO> getMetaViewBO(String className, boolean needContent, boolean needV3Content, DeviceType deviceType, AppFormType formType, String viewName, String displayName){
        return  convertCustomViewFromDOsToBOs(getCustomView(className, needV3Content, getFilterCondition(deviceType, formType, viewName, displayName)), needContent);
    }

    /**
     * Returns null when no view has this oid in this class. Otherwise the view's XML content is
     * parsed into the BO.
     */
    public MetaViewBO getMetaViewBOByOidAndClassName(String oid, String className){
        CustomViewDO customViewDO = getCustomViewByOidAndClassName(oid, className, true);
        if(customViewDO == null){
            return null;
        }
        List<MetaViewBO> metaViewBOS = convertCustomViewFromDOsToBOs(Collections.singletonList(customViewDO), true);
        if(metaViewBOS == null || metaViewBOS.size() == 0){
            return null;
        }
        return metaViewBOS.get(0);
    }

    public List<MetaViewBO> getSuperControl(){
        String queryString = "select obj from CustomViewDO obj where obj.className = '*' and obj.viewName like '%@SuperControl' " +
                "order by obj.createTime";
        Query query = em.createQuery(queryString, CustomViewDO.class);
        List<CustomViewDO> result = query.getResultList();
        return convertCustomViewFromDOsToBOs(result, false);
    }

    /**
     * 判断类是否存在某个view
     */
    public boolean classHasView(String className, String viewName){
        // This lookup matches any device type and form type.
        List views = getCustomViewByViewName(viewName, className);
        if(views != null && views.size() > 0){
            return true;
        }
        return false;
    }

    public List<CustomViewDO> getCustomViewByViewName(String viewName, String className){
        return getCustomViewByViewName(viewName, className, null);
    }
    public List<CustomViewDO> getCustomViewByViewName(String viewName, String className, DeviceType deviceType){
        return getCustomViewByViewName(viewName, className, deviceType, null, true);
    }

    /**
     * A null deviceType or formType leaves that field unfiltered, and results are newest-modified
     * first. em.clear() makes the query read from the database, but it first detaches every
     * managed entity, so pending changes on them must be flushed before calling.
     */
    public List<CustomViewDO> getCustomViewByViewName(String viewName, String className,
                                                      DeviceType deviceType, AppFormType formType, boolean needV3Content){
        em.clear();
        String queryString;
        if(needV3Content){
            queryString = "select obj from CustomViewDO obj where obj.className = :className and obj.viewName = :viewName ";
        } else{
            queryString = noContentSelectConcat + " and obj.className = :className and obj.viewName = :viewName ";
        }
        if(deviceType != null){
            queryString += " and obj.deviceType = :deviceType";
        }
        if(formType != null){
            queryString += " and obj.formType = :formType";
        }
        queryString += " order by obj.modifyTime desc";
        Query query = em.createQuery(queryString, CustomViewDO.class);
        query.setParameter("className", className);
        query.setParameter("viewName", viewName);
        if(deviceType != null){
            query.setParameter("deviceType", deviceType);
        }
        if(formType != null){
            query.setParameter("formType", formType);
        }
        List<CustomViewDO> result = query.getResultList();
        return result;
    }

    /**
     * 获取name为自定义收藏时，根据名字来判断是否重名
     */
    public List<CustomViewDO> getCustomViewByDisplayName(String displayName, String className){
        em.clear();
        String queryString = "select obj from CustomViewDO obj where obj.className = :className and obj.displayName = :displayName " +
                "order by obj.modifyTime desc";
        Query query = em.createQuery(queryString, CustomViewDO.class);
        query.setParameter("className", className);
        query.setParameter("displayName", displayName);
        List<CustomViewDO> result = query.getResultList();
        return result;
    }

    /**
     * Returns null when nothing matches and throws when more than one view matches, so the name
     * plus the given filters must pick out a single view. A null device or form type widens the
     * match. Unknown classes throw RestClientException.
     */
    public MetaViewBO getMetaViewBOByViewNameAndClassName(
            String viewName, String className, DeviceType deviceType, AppFormType formType, boolean needContent, boolean needV3Content){
        if(metaModelService.getClassDOByName(className) == null){
            throw new RestClientException("类" + className + "不存在");
        }
        List<CustomViewDO> customViewDOS = getCustomViewByViewName(viewName, className, deviceType, formType, needV3Content);
        if(customViewDOS == null || customViewDOS.size() == 0){
            return null;
        } else if(customViewDOS.size() > 1){
            throw new PlatformException("类" + className + "包含了多个" + formType + "表单类型的" + viewName + "视图，请联系管理员");
        }
        return convertCustomViewFromDOToBO(customViewDOS.get(0), needContent);
    }

    /**
     * Any exception from getSingleResult, including no result or several results, becomes null.
     */
    public CustomViewDO getCustomViewByOidAndClassName(String oid, String className, boolean needV3Content){
        Query query;
        if(needV3Content){
            String queryString = "select obj from CustomViewDO obj where obj.oid = :oid and obj.className = :className order by obj.modifyTime desc";
            query = em.createQuery(queryString, CustomViewDO.class);
        } else{
            String queryString = noContentSelectConcat + " and obj.oid = :oid and obj.className = :className order by obj.modifyTime desc";
            query = em.createQuery(queryString);
        }
        query.setParameter("className", className);
        query.setParameter("oid", oid);
        try{
            return (CustomViewDO)query.getSingleResult();
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Builds one named parameter per oid joined with "or", then trims the trailing "or". For two
     * oids, " obj.oid = :oid0 or obj.oid = :oid1 or" becomes " obj.oid = :oid0 or obj.oid = :oid1
     * ". The names oidN match list positions and are bound in the second loop. Results are BOs
     * without parsed content.
     */
    public List<MetaViewBO> getCustomViewByOidsAndClassName(List<String> oids, String className, boolean needV3Content){
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < oids.size(); i++){
            sb.append(" obj.oid = :oid" + i + " or");
        }
        if(sb.length() > 0){
            sb.delete(sb.length() - "or".length(), sb.length());
        }
        Query query;
        if(needV3Content){
            String queryString = "select obj from CustomViewDO obj where obj.className = :className " +
                    "and (" + sb.toString() + ") " + "order by obj.modifyTime desc";
            query = em.createQuery(queryString, CustomViewDO.class);
        } else{
            String queryString = noContentSelectConcat + " and obj.className = :className " +
                    "and (" + sb.toString() + ") " + "order by obj.modifyTime desc";
            query = em.createQuery(queryString);
        }
        query.setParameter("className", className);
        for(int i = 0; i < oids.size(); i++){
            query.setParameter("oid" + i, oids.get(i));
        }
        List<CustomViewDO> result = query.getResultList();
        return convertCustomViewFromDOsToBOs(result, false);
    }

    /**
     * 读取xml字符串
     */
    public Map readStringXmlOut(String classname,String xml) {
        Map map = new HashMap<>();
        Document doc = null;
        try {
            doc = parseXmlText(xml); // 将字符串转为XML
            Element rootElt = doc.getRootElement(); // 获取根节点

            Iterator iter = rootElt.elementIterator("layout"); // 获取根节点下的子节点
            while (iter.hasNext()) {
                Element recordEle = (Element) iter.next();
                List<GroupClassBO> groupBOs = new ArrayList<>();

                Iterator iters = recordEle.elementIterator("group");
                while(iters.hasNext()){
                    Element itemEle = (Element) iters.next();
                    Iterator attributeIter = itemEle.elementIterator("attribute");
                    List groupList = itemEle.attributes();
                    GroupClassBO groupBO = new GroupClassBO();
                    String groupOrder = "100";
                    for (Object value : groupList) {
                        DefaultAttribute element = (DefaultAttribute) value;
                        if (element.getName().equals("displayName")) {
                            String groupName = element.getText();
                            groupBO.setGroupName(groupName);
                        }
                        if (element.getName().equals("order")) {
                            groupOrder = element.getText();
                        }
                        groupBO.setOrder(Integer.parseInt(groupOrder));
                    }

                    List<AttributeClassBO> attributeBOs = new ArrayList<>();
                    while(attributeIter.hasNext()){
                        Element attributeEle = (Element) attributeIter.next();
                        List list = attributeEle.attributes();
                        String attributeOrder = "100";
                        AttributeClassBO attributeBO = new AttributeClassBO();
                        for (Object o : list) {
                            DefaultAttribute element = (DefaultAttribute) o;
                            if (element.getName().equals("name")) {
                                String attributeName = element.getText();
                                attributeBO.setAttributeName(attributeName);
                            }
                            if(element.getName().equals("order")){
                                attributeOrder = element.getText();
                            }
                        }

                        attributeBO.setOrder(Integer.parseInt(attributeOrder));

                        // The meta attribute is looked up by attribute name alone.
                        MetaAttributeDO metaAttribute = metaModelService.getMetaAttributeEn(attributeBO.getAttributeName());

                        attributeBO.setDefaultValue(metaAttribute.getDefaultValue());
                        attributeBO.setDisplayName(metaAttribute.getDisplayName());
                        attributeBO.setNullable(metaAttribute.getNullable());
                        attributeBO.setValueType(metaAttribute.getValueType());
                        attributeBO.setValueLength(metaAttribute.getValueLength());
                        attributeBOs.add(attributeBO);
                    }

                    //sort the attributeBO list
                    Collections.sort(attributeBOs);
                    groupBO.setAttrs(attributeBOs);
                    groupBOs.add(groupBO);
                }
                map.put("group",groupBOs);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    public List<CustomViewDO> getAll(){
        String queryString = "select obj from CustomViewDO obj";
        Query query = em.createQuery(queryString);
        return query.getResultList();
    }

    public List<String> getViewOids(String className){
        String queryString = "select obj.oid from CustomViewDO obj where obj.className = :className";
        Query query = em.createQuery(queryString);
        query.setParameter("className", className);
        List<String> result  = query.getResultList();
        return result;
    }

    /**
     * Returns null when the oid is unknown or the query throws.
     */
    public CustomViewDO getByOid(String oid){
        String queryString = "select obj from CustomViewDO obj where obj.oid = :oid";
        Query query = em.createQuery(queryString);
        query.setParameter("oid", oid);

        try{
            CustomViewDO result = (CustomViewDO)query.getSingleResult();
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    public List<CustomViewDO> convertCustomViewBOsToDOs(List<MetaViewBO> metaViewBOS){
        List<CustomViewDO> customViewDOS = new ArrayList<CustomViewDO>();
        for(MetaViewBO metaViewBO : metaViewBOS){
            customViewDOS.add(convertCustomViewBOToDO(metaViewBO));
        }
        return customViewDOS;
    }

    /**
     * XML content, thumbnail, creator and timestamps are not copied; BO content is a parsed
     * structure, not the stored XML. On updates, CustomViewDOPadding restores the omitted fields
     * from the stored row.
     */
    public CustomViewDO convertCustomViewBOToDO(MetaViewBO metaViewBO){
        CustomViewDO customViewDO = new CustomViewDO();
        customViewDO.setClassName(metaViewBO.getClassName());
        customViewDO.setViewName(metaViewBO.getViewName());
        customViewDO.setOid(metaViewBO.getOid());
        customViewDO.setOwner(metaViewBO.getOwner());
        customViewDO.setUid(metaViewBO.getUid());
        customViewDO.setV3Content(metaViewBO.getV3Content());
        customViewDO.setDisplayName(metaViewBO.getDisplayName());
        customViewDO.setNote(metaViewBO.getNote());
        customViewDO.setDeviceType(metaViewBO.getDeviceType());
        customViewDO.setBasicInfo(metaViewBO.getBasicInfo());
        customViewDO.setWidgetAnnotation(metaViewBO.getWidgetAnnotation());
        customViewDO.setV3Content(metaViewBO.getV3Content());
        customViewDO.setFormType(metaViewBO.getFormType());
        return customViewDO;
    }

    public MetaViewBO convertCustomViewFromDOToBO(CustomViewDO customViewDO){
        return convertCustomViewFromDOToBO(customViewDO, false);
    }

    /**
     * Only whether a thumbnail exists is copied, not the thumbnail itself. The XML content is
     * parsed through readStringXmlOut only when needContent is true and content is present.
     */
    public MetaViewBO convertCustomViewFromDOToBO(CustomViewDO customViewDO, boolean needContent){
        MetaViewBO metaViewBO = new MetaViewBO();
        metaViewBO.setClassName(customViewDO.getClassName());
        metaViewBO.setOid(customViewDO.getOid());
        metaViewBO.setOwner(customViewDO.getOwner());
        metaViewBO.setViewName(customViewDO.getViewName());
        metaViewBO.setUid(customViewDO.getUid());
        metaViewBO.setV3Content(customViewDO.getV3Content());
        metaViewBO.setHasThumbnail(customViewDO.getThumbnail() != null);
        metaViewBO.setDisplayName(customViewDO.getDisplayName());
        metaViewBO.setNote(customViewDO.getNote());
        metaViewBO.setDeviceType(customViewDO.getDeviceType());
        metaViewBO.setBasicInfo(customViewDO.getBasicInfo());
        metaViewBO.setWidgetAnnotation(customViewDO.getWidgetAnnotation());
        metaViewBO.setFormType(customViewDO.getFormType());
        metaViewBO.setCreateTime(customViewDO.getCreateTime());
        metaViewBO.setCreator(customViewDO.getCreator());
        metaViewBO.setLastModifyTime(customViewDO.getModifyTime());
        metaViewBO.setlastModifier(customViewDO.getLastModifier());
        if(needContent && customViewDO.getContent() != null){
            metaViewBO.setContent(readStringXmlOut(customViewDO.getClassName(), customViewDO.getContent()));
        }
        return metaViewBO;
    }

    public List<MetaViewBO> convertCustomViewFromDOsToBOs(List<CustomViewDO> customViewDOS, boolean needContent){
        List<MetaViewBO> metaViewBOS = new ArrayList<MetaViewBO>();
        for(CustomViewDO customViewDO : customViewDOS){
            metaViewBOS.add(convertCustomViewFromDOToBO(customViewDO, needContent));
        }
        return metaViewBOS;
    }


    /**
     * Matches any form type and keeps v3 content.
     */
    public MetaViewBO getFusionView(String viewName, String className, DeviceType deviceType) {
        return getFusionView(viewName, className, deviceType, null, true);
    }

    /**
     * Lookup order: the exact view on the class, then "All" on the class, then the same two at
     * each ancestor. Returns null when the parent chain ends. These existence checks match the
     * device and form type.
     */
    public MetaViewBO getFusionView(String viewName, String className, DeviceType deviceType, AppFormType formType, Boolean needV3Content) {
        // These existence checks use the projection query, so no content is loaded until fuseView.
        if (getCustomViewByViewName(viewName, className, deviceType, formType, false).size() > 0) {
            return fuseView(viewName, viewName, className, deviceType, formType, needV3Content);
        }
        if (getCustomViewByViewName("All", className, deviceType, formType, false).size() > 0) {
            return fuseView("All", viewName, className, deviceType, formType, needV3Content);
        }

        // Each pass resolves the current class, throwing if it is unknown, steps to its parent,
        // and checks the named view and then "All" there. For C extends B extends A the checks run
        // C, C/All, B, B/All, A, A/All, then return null once A's parent is null or empty.
        String curClass = className;
        do {
            MetaClassDO curClassDO = metaModelService.getClassDOByName(curClass);
            if(curClassDO == null){
                throw new PlatformException("类" + curClass + "不存在");
            }
            curClass = curClassDO.getParentClass();
            if (curClass == null || curClass.equals(""))
                return null;

            if (getCustomViewByViewName(viewName, curClass, deviceType, formType, false).size() > 0) {
                return fuseView(viewName, viewName, curClass, deviceType, formType, needV3Content);
            }
            if (getCustomViewByViewName("All", curClass, deviceType, formType, false).size() > 0) {
                return fuseView("All", viewName, curClass, deviceType, formType, needV3Content);
            }
        } while (true);
    }

    private MetaViewBO fuseView(String baseViewName, String queryView, String className, DeviceType deviceType, Boolean needV3Content){
        return fuseView(baseViewName, queryView, className, deviceType, null, needV3Content);
    }

    /**
     * @param baseViewName (基准视图) toolbar需要填充到这个视图中
     * @param queryView 从哪个视图读取toolbar按钮
     */
    private MetaViewBO fuseView(String baseViewName, String queryView, String className, DeviceType deviceType, AppFormType formType, Boolean needV3Content) {
        List<Element> toolbarOperations = fuseViewOperationsList(queryView, className, new ArrayList<>());
        List<CustomViewDO> views = getCustomViewByViewName(baseViewName, className, deviceType, formType, true);
        CustomViewDO metaViewDO = views.get(0);
        em.detach(metaViewDO);

        if (metaViewDO.getContent() == null) {
            throw new PlatformException("表单" + metaViewDO.getOid() + "的content为空，不支持fusion设置");
        }
        Document doc = null;
        try {
            doc = parseXmlText(metaViewDO.getContent());
            Element rootElt = doc.getRootElement();
            Iterator iter = rootElt.elementIterator("operations");
            if (!iter.hasNext()) {
                rootElt.addElement("operations");
            }
            iter = rootElt.elementIterator("operations");
            while (iter.hasNext()) {
                Element recordEle = (Element) iter.next();
                Iterator iters = recordEle.elementIterator("toolbar");
                if (!iters.hasNext()) {
                    recordEle.addElement("toolbar");
                }

                iters = recordEle.elementIterator("toolbar");
                while (iters.hasNext()) {
                    Element toolbarEle = (Element) iters.next();
                    //先remove，再添加
                    Iterator oprIter = toolbarEle.elementIterator("operation");
                    while(oprIter.hasNext()) {
                        toolbarEle.remove((Element)oprIter.next());
                    }
                    for (Element opr : toolbarOperations) {
                        toolbarEle.add((Element)opr.clone());
                    }
                }
            }
            metaViewDO.setContent(doc.asXML());
            MetaViewBO fusedView = convertCustomViewFromDOToBO(metaViewDO, true);
            // Only an explicit FALSE strips v3 content and basic info; null keeps them.
            if (Boolean.FALSE.equals(needV3Content)) {
                fusedView.setV3Content(null);
                fusedView.setBasicInfo(null);
            }
            return fusedView;
        } catch (DocumentException e) {
            logger.error("", e);
            return null;

        }
    }



    /**
     * Collects toolbar operations from className's view, or failing that its "All" view; with
     * neither, operationsList comes back unchanged and the walk stops. Only the first toolbar of
     * the first operations element is read. Operations passed up from descendants go just before a
     * "$others" placeholder, which stays in the list; with no placeholder they are dropped. For
     * child [Save] and parent [New, $others, Delete] the result is [New, Save, $others, Delete].
     * Lookups here filter by neither device nor form type.
     */
    private List<Element> fuseViewOperationsList(String viewName, String className, List<Element> operationsList) {
        List<CustomViewDO> views = getCustomViewByViewName(viewName, className);
        //If the custom view of this class doesn't exist, try out with "All"
        if (views.size() == 0)
            views = getCustomViewByViewName("All", className);
        if (views.size() == 0)
            return operationsList;

        CustomViewDO metaViewDO = views.get(0);
        if (metaViewDO.getContent() == null) {
            throw new PlatformException("表单" + metaViewDO.getOid() + "的content为空，不支持fusion设置");
        }
        Document doc = null;
        try {
            doc = parseXmlText(metaViewDO.getContent());
            Element rootElt = doc.getRootElement();
            Iterator iter = rootElt.elementIterator("operations");
            if (!iter.hasNext()) {
                rootElt.addElement("operations");
            }
            iter = rootElt.elementIterator("operations");
            while (iter.hasNext()) {
                Element recordEle = (Element) iter.next();
                Iterator iters = recordEle.elementIterator("toolbar");
                if (!iters.hasNext()) {
                    recordEle.addElement("toolbar");
                }

                iters = recordEle.elementIterator("toolbar");
                if (!iters.hasNext())
                    continue;

                Element toolbar = (Element) iters.next();
                Iterator oprIter = toolbar.elementIterator("operation");
                List<Element> tmpList = new ArrayList<Element>();
                while (oprIter.hasNext()) {
                    Element opr = (Element) oprIter.next();
                    if("$others".equals(opr.attributeValue("name"))) {
                        //在此处插入从后代节点继承的操作
                        for (Element childrenOpr : operationsList) {
                            tmpList.add(childrenOpr);
                        }
                    }
                    tmpList.add(opr);
                }

                // An absent inherit attribute counts as inheriting. Only a present value other
                // than "true" stops the recursion into the parent class.
                String isInherit = null;
                if(toolbar.attribute("inherit")!=null) {
                    isInherit = (String)toolbar.attribute("inherit").getData();
                }

                String parentClass = metaModelService.getClassDOByName(className).getParentClass();
                if (parentClass == null || parentClass.equals("") || (isInherit != null && ! isInherit.equals("true")) )
                    return tmpList;
                else
                    return fuseViewOperationsList(viewName, parentClass, tmpList);
            }
        } catch (DocumentException e) {
            logger.error("", e);
        }
        return null;
    }
}
