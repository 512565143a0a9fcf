/*
 * Runs server-side JavaScript bound to a class and action in a GraalJS engine created through
 * javax.script, exposing context data and helper objects as underscore-prefixed variables. The
 * pre- and post-action entry points look up the script for a class/action pair and hand it to
 * executeScript. executeScript prepends the global scripts, builds a new engine, binds every
 * variable, evaluates the script, then turns values the script wrote into the object maps back
 * into Java values. Two static maps hold extra objects registered through injectObject and
 * injectPartExtObject; an object must be registered before a script runs to be visible to it.
 * Field errors that the script collects in _ex are raised as a PlatformException after evaluation.
 */
package edu.bratato.platform.service.omf;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.js.parser.ScriptEnvironment;

import edu.bratato.platform.domain.itemclass.org.Group;
import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.exception.OmfException;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.config.ConfigService;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modeler.ScriptCodeService;
import edu.bratato.platform.service.omf.consts.DefaultAction;
import edu.bratato.platform.service.omf.script.OmfEventSubscriptionFacade;
import edu.bratato.platform.service.omf.script.OmfScriptFacade;
import edu.bratato.platform.service.omf.script.WebSocketFacade;
import edu.bratato.platform.service.omf.subscribe.obj.OmfEventSubscriptionManager;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.websocket.WebSocketConnectHandler;
import edu.bratato.platform.utils.CommandExecutor;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.RestTemplateUtil;
import edu.bratato.platform.utils.UUIDGenerator;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ScriptExecuterService {

    static Logger logger =  LoggerFactory.getLogger(ScriptExecuterService.class);
    @Autowired
    OperationService operationService;

    @Autowired
    ScriptCodeService scriptCodeService;
    @Autowired
    ConfigService configService;
    @Autowired
    OrgService orgService;
    @Autowired
    ObjectMapper objectMapper;

    @Autowired
    OmfScriptFacade omfScriptFacade;

    @Autowired
    WebSocketConnectHandler webSocketConnectHandler;

    @Autowired
    MetaModelService metaModelService;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    @Autowired
    OmfEventSubscriptionManager omfEventSubscriptionManager;

    /**
     * Each entry is bound as its own engine variable after the built-in ones; a key that collides
     * with a built-in name is skipped with a warning. A key starting with "_" also gets an alias
     * without it, e.g. "_foo" is reachable as "_foo" and "foo".
     */
    public static Map<String,Object> injectObjs = new HashMap<>();// KEY: 以_开头,不带_时内部自动注入别名


    /**
     * Not bound one by one: the entries are copied into a new map on each run and exposed as the
     * single _partExt variable (alias partExt).
     */
    public static Map<String,Object> injectExtObjs = new HashMap<>();// KEY: 直接使用,挂载_partExt

    /**
     * The first registration of a key wins; a later call with the same key is logged and ignored
     * rather than overwriting.
     */
    public static void injectObject(String key, Object obj){//用来给OMF外注入变量的
        if(injectObjs.containsKey(key)){
            logger.warn("\u540E\u7AEF\u811A\u672C\u6CE8\u5165\u7684\u53D8\u91CF\u91CD\u590D, \u5DF2\u5FFD\u7565\u6B64\u53D8\u91CF\uFF1A" + key);
            return;
        }
        injectObjs.put(key,obj);
    }

    /**
     * Same first-wins rule as injectObject, applied to the map behind _partExt.
     */
    public static void injectPartExtObject(String key, Object obj){//用来给OMF外注入变量的
        if(injectExtObjs.containsKey(key)){
            logger.warn("\u540E\u7AEF\u811A\u672C\u6CE8\u5165\u7684\u53D8\u91CF\u91CD\u590D, \u5DF2\u5FFD\u7565\u6B64\u53D8\u91CF\uFF1A" + key);
            return;
        }
        injectExtObjs.put(key,obj);
    }

    /**
     * These constants are the engine variable names; executeScript also binds each of the names it
     * uses without its leading underscore.
     */
    public static final String OLDOBJECT="_oldObj";// 前一对象数据
    public static final String OLDOBJECTS="_oldObjs";// 前一对象数据列表
    public static final String OBJECT="_obj";// 当前对象/Map
    public static final String OBJECTS="_objs";// 当前对象列表
    public static final String SELECTED_OBJECT="_selectedObj";//当前选中对象
    public static final String SELECTED_OBJECTS="_selectedObjs";//当前选中对象数组
    public static final String ENV="_env";// 当前环境信息
    public static final String CLASSNAME="_className";// 当前在执行的ClassName
    public static final String OPERATIONNAME="_oprName";// 当前执行的自定义操作项的名称
    public static final String CUSTOM_DATA="_customData";// 扩充传入的数据，如前端操作参数
    public static final String EM="_em"; // EntityManager
    public static final String EXCEPTION="_ex"; // 收集脚本中的字段错误
    public static final String SH="_sh"; // SH命令行工具，用来执行命令
    public static final String USER="_user"; // 当前用户信息

    public static final String GEN_UUID = "_generateUUID"; //生成UUID的工具
    public static final String LOGGER = "_logger"; //日志工具

    public static final String OMF = "_omf"; //OMF脚本工具

    public static final String OBJECT_MAPPER = "_objectMapper"; //JSON工具

    public static final String REST_TEMPLATE = "_restTemplate"; //HTTP请求工具

    public static final String SUBSCRIPTION = "_subscription"; // OmfEvent订阅
    public static final String WEB_SOCKET = "_websocket";
    public static final String PARTEXT = "_partExt";
    public static final String WfEngine = "_wfEngine";
    public static final String WfProInstance = "_wfProcess";
    public static final String WfProTaskInstance = "_wfTask";


    /**
     * Lists the 25 constant names, then appends each one stripped of its underscore, giving 50
     * entries; keys added through injectObject are not included.
     */
    public List<String> getKeyWords(){//返回注入变量的key,以_开头, 不带_为别名
        List<String> res=new ArrayList<>();
        res.add(CLASSNAME);
        res.add(ENV);
        res.add(EM);

        res.add(EXCEPTION);
        res.add(SH);
        res.add(OBJECT);
        res.add(OBJECTS);
        res.add(OLDOBJECT);
        res.add(OLDOBJECTS);

        res.add(SELECTED_OBJECT);
        res.add(SELECTED_OBJECTS);
        res.add(CUSTOM_DATA);
        res.add(USER);

        res.add(GEN_UUID);
        res.add(LOGGER);
        res.add(OMF);
        res.add(OBJECT_MAPPER);
        res.add(REST_TEMPLATE);

        res.add(WEB_SOCKET);
        res.add(SUBSCRIPTION);

        res.add(OPERATIONNAME);
        res.add(PARTEXT);

        res.add(WfEngine);
        res.add(WfProInstance);
        res.add(WfProTaskInstance);

        List<String> resReplaced=new ArrayList<>();
        for(String key : res){
            // Every constant here starts with "_", so each gains an alias, e.g. "_oprName" yields
            // "oprName".
            if(!key.startsWith("_")){
                continue;
            }
            resReplaced.add(key.substring(1));
        }
        res.addAll(resReplaced);
        return res;
    }

    /**
     * REQUIRED runs the script in the caller's transaction if one exists. obj must be a Map,
     * because executeScript casts the list elements to Map. No old object is passed, so _oldObj
     * and _oldObjs stay unbound.
     */
    @Transactional(propagation= Propagation.REQUIRED)
    public boolean executePreScript(String className,DefaultAction action, Environment env, EntityManager em, Object obj){
        return defaultExecuteScript(className,action,env,em,Collections.singletonList(obj),null);
    }

    /**
     * REQUIRES_NEW suspends any caller transaction and runs the script in its own. oldObj is bound
     * as _oldObj so the script can compare the states before and after.
     */
    @Transactional(propagation= Propagation.REQUIRES_NEW)
    public boolean executePostScript(String className, DefaultAction action, Environment env, EntityManager em, Object obj, Object oldObj){
        return defaultExecuteScript(className,action,env,em,Collections.singletonList(obj),Collections.singletonList(oldObj));
    }

    /**
     * Same as the overload above, but _oldObj and _oldObjs are left unbound.
     */
    @Transactional(propagation= Propagation.REQUIRES_NEW)
    public boolean executePostScript(String className, DefaultAction action, Environment env, EntityManager em, Object obj){
        return defaultExecuteScript(className,action,env,em,Collections.singletonList(obj),null);
    }


    /**
     * Returns true when a script was found and ran, and false when there is none; a failed lookup
     * is printed and treated as having no script. The script's own return value is discarded. A
     * ScriptException is rethrown as a PlatformException whose message names the class and action.
     */
    private boolean defaultExecuteScript(String className, DefaultAction action, Environment env, EntityManager em, List objs, List oldObjs){
        String script=null;
        try{
            script = scriptCodeService.getScriptByCA(className,action==null ? null : action.name());
        }catch (Exception ex){
            ex.printStackTrace();
        }
        if(script!=null){
            try{
                executeScript(className, script, env, em,objs,oldObjs);
                return true;
            }catch (ScriptException e){
                String errMsg=String.format("类%s上绑定的【%s】事件脚本执行出错，请检查脚本是否正确（%s）",className,action.getDisplayName(),e.getMessage());
                // For the After* actions the data change has already happened, so the message
                // starts by saying the update, delete or create succeeded.
                if(action==DefaultAction.AfterUpdate){
                    errMsg="更新成功，但"+errMsg;
                }
                if(action==DefaultAction.AfterDelete){
                    errMsg="删除成功，但"+errMsg;
                }
                if(action==DefaultAction.AfterCreate){
                    errMsg="新增成功，但"+errMsg;
                }
                throw new PlatformException(errMsg);
            }
        }
        return false;
    }

    @Transactional
    public Object executeScript(String className, String scriptContent, Environment env, EntityManager em, List objs, List oldObjs) throws ScriptException {
        return executeScript(className,scriptContent,env,em,objs,oldObjs,null,null,null,null,null);
    }

    @Transactional
    public Object executeScript(String className, String scriptContent, Environment env, EntityManager em, List objs, List oldObjs,
                                List selectedObjs, Map customData,String sockId,String operationName,String instanceId) throws ScriptException {
        // Empty input returns null before the global scripts are added, so they are not evaluated
        // on their own.
        if(scriptContent==null || scriptContent.isEmpty()){
            return null;
        }
        // The global scripts are prepended and evaluated in the same pass, so anything they define
        // is visible to the class script.
        scriptContent = operationService.globalImplementScripts(false) + scriptContent;
        // Only space characters are removed for this check, so text made of tabs or newlines still
        // goes on to evaluation.
        if(scriptContent.replaceAll(" ", "").isEmpty()){
            return null;
        }
        // A JVM-wide system property, so it applies to every engine created afterwards, not just
        // this one.
        System.setProperty("polyglot.js.nashorn-compat", "true");//Nashorn 语法兼容模式
        try {
            // Attempts to mount the resource directory's URI as a filesystem; any failure is
            // ignored. On repeated calls, creating a filesystem that already exists throws, and
            // that is swallowed too.
            URL res = ScriptEnvironment.class.getClassLoader().getResource("META-INF/truffle/language");
            FileSystems.newFileSystem(res.toURI(), new HashMap<String, Object>());
        }catch (Throwable e){
            // 初始化失败时忽略
        }

        // A new manager and engine on every call, so bindings from one run never reach another;
        // only the static maps persist between runs.
        ScriptEngineManager factory = new ScriptEngineManager();
        ScriptEngine engine = factory.getEngineByName("graal.js");
        Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
        // The GraalJS engine reads this option from the bindings, so it has to be set before the
        // first eval on this engine.
        bindings.put("polyglot.js.allowAllAccess", true);

        // Taken from the first object's "oid" entry: [{oid: 42}] gives "42", a first map without
        // "oid" gives null, and a null or empty list gives "-".
        String oid= objs != null && objs.size()>0 ? (((Map)objs.get(0)).get("oid") == null? null : String.valueOf(((Map)objs.get(0)).get("oid"))) : "-";
        OmfException omfException= new OmfException(className, oid);
        engine.put(CLASSNAME,className);
        // The environment map and app config are copied into new maps, so the entries added here
        // do not change the maps they came from.
        Map<String,Object> envMap = new HashMap<>(env.toMap());
        envMap.put("appConfig", ProxyObject.fromMap(new HashMap<>(configService.getAppConfig())));
        engine.put(ENV,ProxyObject.fromMap(envMap));
        engine.put(EM,em);
        engine.put(EXCEPTION,omfException);
        engine.put(SH,new CommandExecutor());
        // With a null list, _obj and _objs are not bound at all; with an empty list, _obj is null
        // and _objs is empty. ProxyObject.fromMap wraps the caller's own maps, so the script's
        // assignments land in them.
        if(objs!=null){
            engine.put(OBJECT, objs.size()>0 ? ProxyObject.fromMap((Map) objs.get(0)) : null);
            engine.put(OBJECTS, objs.stream().map((obj)->ProxyObject.fromMap((Map)obj)).collect(Collectors.toList()));
        }
        if(oldObjs!=null) {
            engine.put(OLDOBJECT, oldObjs.size() > 0 ? ProxyObject.fromMap((Map) oldObjs.get(0)) : null);
            engine.put(OLDOBJECTS, oldObjs.stream().map((obj)->ProxyObject.fromMap((Map)obj)).collect(Collectors.toList()));
        }
        if(selectedObjs!=null) {
            engine.put(SELECTED_OBJECT,selectedObjs.size()>0 ? ProxyObject.fromMap((Map)selectedObjs.get(0)) : null);
            engine.put(SELECTED_OBJECTS,selectedObjs.stream().map((obj)->ProxyObject.fromMap((Map)obj)).collect(Collectors.toList()));
        }
        if(customData!=null){
            engine.put(CUSTOM_DATA,ProxyObject.fromMap(customData));
        }

        // start adding user
        Map<String,Object> userMap = new HashMap<>();
        // The token is always present; the user is looked up by oid, then by name, and if neither
        // is found _user holds only the token.
        userMap.put("token", env.get("token"));
        User user = orgService.getUserByOid(env.getUserOid());
        if(user == null){
            user = orgService.getUserByName(env.getUserName());
        }
        if(user != null) {
            userMap.put("oid", user.getOid());
            userMap.put("userId", user.getOid());
            userMap.put("userName", user.getName());
            userMap.put("displayName", user.getDisplayName());
            List<Map> jsonGroups = new ArrayList<>();
            List<Group> groups = orgService.getUserGroups(user.getOid());
            for(Group group : groups) {
                ObjectMapper objectMapper = new ObjectMapper();
                // Each group is converted with Jackson into a plain Map, so scripts read group
                // fields as map entries.
                Map jsonGroup = objectMapper.convertValue(group, Map.class);
                jsonGroups.add(jsonGroup);
            }
            userMap.put("userGroups", jsonGroups);
        }
        engine.put(USER, ProxyObject.fromMap(userMap));
        // end adding user

        engine.put(GEN_UUID,new generateUUID());
        engine.put(LOGGER,logger);
        engine.put(OMF,omfScriptFacade);
        engine.put(OBJECT_MAPPER,objectMapper);
        engine.put(REST_TEMPLATE,RestTemplateUtil.getInstance(StandardCharsets.UTF_8.name()));
        // Both facades receive the user name from userMap, which is null when no user was found.
        engine.put(WEB_SOCKET,new WebSocketFacade(sockId,(String)userMap.get("userName"),className,operationName,instanceId, webSocketConnectHandler,metaModelService,operationService,environmentBuilder));
        engine.put(SUBSCRIPTION,new OmfEventSubscriptionFacade(sockId,(String)userMap.get("userName"),className,operationName,instanceId, omfEventSubscriptionManager));
        engine.put(OPERATIONNAME,operationName);

        // A per-run copy, so changes the script makes to _partExt do not affect injectExtObjs.
        Map<String,Object> partExt = new HashMap<>();
        for(Map.Entry<String,Object> entry : injectExtObjs.entrySet()){
            partExt.put(entry.getKey(), entry.getValue());
        }
        engine.put(PARTEXT,partExt);

        // Snapshot of the names already bound, including the option key, used to reject injected
        // keys that would replace a built-in.
        Set<String> set= new HashSet<>(engine.getBindings(ScriptContext.ENGINE_SCOPE).keySet());

        // Injected keys are added to the set so the alias loop below also covers them.
        for(Map.Entry<String,Object> entry : injectObjs.entrySet()){
            if(set.contains(entry.getKey())){
                logger.warn("\u540E\u7AEF\u811A\u672C\u6CE8\u5165\u7684\u53D8\u91CF\u91CD\u590D, \u5DF2\u5FFD\u7565\u6B64\u53D8\u91CF\uFF1A" + entry.getKey());
                continue;
            }
            engine.put(entry.getKey(), entry.getValue());
            set.add(entry.getKey());
        }

        // Runs after the injection, so the alias of a built-in, such as "obj" for "_obj", replaces
        // an injected object stored under that name. Keys without an underscore, like the option
        // key, are skipped.
        for(String key : set){
            if(!key.startsWith("_")){
                continue;
            }
            engine.put(key.substring(1),engine.get(key));
        }

        try{
            // Returns the value of the script's last evaluated expression.
            return engine.eval(scriptContent);
        }catch (ScriptException e){
            logger.error("\u6267\u884CServer Script\u811A\u672C\u53D1\u751F\u9519\u8BEF: ",e);
            throw e;
        }finally {
            // ProxyObject.fromMap stores what the script assigns as polyglot Values: turn them back into Java values
            if(objs!=null){
                // Because this is in finally, the conversion runs even when the script fails. Only
                // the maps in objs are converted; old, selected and custom data maps keep whatever
                // the script stored.
                objs.forEach(obj -> ((Map<String,Object>) obj).replaceAll((k, v) -> v instanceof Value ? ((Value) v).as(Object.class) : v));
            }
            // An exception thrown here replaces any ScriptException already in flight, so the
            // caller sees the field errors instead.
            if(omfException.hasError()){
                throw new PlatformException("OmfException: " + omfException.getFieldErrors().toString());
            }
        }
    }

    /**
     * A stateless Supplier that delegates each call to UUIDGenerator; a new instance is bound on
     * each run.
     */
    private static class generateUUID implements Supplier<String> {

        @Override
        public String get() {
            return UUIDGenerator.getUUID();
        }
    }
}
