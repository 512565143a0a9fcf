/*
 * Collects dependency items from a view element in two separate ways. analyseMap walks a tree of
 * maps and lists, normalised by the YAML mapper, and offers each map to every injected BasicComp
 * before recursing into its values. analysisCustomViewJson1 walks a net.sf.json tree and matches
 * keys itself against its own keyword lists. For class names and super controls it runs native
 * queries through the EntityManager. Each method merges the sets from every level into one result
 * set.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.view.components;

import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;
import edu.bratato.platform.service.modelpackage.dependency.components.view.components.BasicAnalyseComp.BasicComp;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BasicAnalyser {
    /**
     * Spring fills this with every BasicComp bean, so a new component class joins the map analysis
     * without changing this class; the list order sets the order in which items enter the result.
     */
    @Autowired
    List<BasicComp> basicCompList;

    /**
     * Takes an element's own map and hands it to analyseMap.
     */
    public Set<DependencyItem> analyseElementSelfMap(Map<String,Object> elementSelf){
        return analyseMap(elementSelf);
    }

    /**递归分析嵌套的Map与List，对每个Map调用所有BasicComp
     */
    public Set<DependencyItem> analyseMap(Object value){
        // LinkedHashSet keeps the order in which items were first found and drops repeats, so the
        // same item found at several depths appears once.
        Set<DependencyItem> res = new LinkedHashSet<>();
        if(value instanceof Map){
            // Normalises any Map into a LinkedHashMap before the components see it, so key order
            // is kept. The components get the whole map at this level, then each value is recursed
            // into.
            Map<String,Object> map = (Map)PackageConfig.getYamlMapper().convertValue(value, LinkedHashMap.class);
            for(BasicComp basicComp : basicCompList){
                Set<DependencyItem> subRes = basicComp.analyseMap(map);
                res.addAll(subRes);
            }
            // For example, with {a:{opr_path:"x"}} the outer map yields nothing from OprBasicComp.
            // The recursive call on a's map yields Opr x and GlobalFunction x.
            for(String key : map.keySet()){
                Set<DependencyItem> subRes = analyseMap(map.get(key));
                res.addAll(subRes);
            }
        }else if(value instanceof List){
            // Lists are normalised the same way and each element is analysed. A scalar such as a
            // string or number matches neither branch and gives an empty set, which ends the
            // recursion.
            List<Object> list = (List)PackageConfig.getYamlMapper().convertValue(value, LinkedList.class);
            for(Object ele : list){
                Set<DependencyItem> subRes = analyseMap(ele);
                res.addAll(subRes);
            }
        }
        return res;
    }

    /*
     * The members below walk a net.sf.json tree and collect dependencies from known keys. These
     * are class names, operation paths, custom views, images and super controls.
     */
    @Autowired
    EntityManager em;

    /**
     * Keys whose value names a metaclass; the value may carry a suffix after '&', and only the
     * text before the first '&' is looked up.
     */
    private List<String> classKeyWords = new ArrayList<>(Arrays.asList("className","oprTargetClass","refClass",
            "targetClass","targetRelationClass","bindTargetClass"));
    /**
     * Keys whose value is a path, recorded both as Opr and as GlobalFunction.
     */
    private List<String> oprKeyWords = new ArrayList<>(Arrays.asList("opr_path","init_opr_path",
            "sgclk_path","dbclk_path"));
    /**
     * Keys whose value is a view name, paired with a class taken from sibling keys of the same
     * object.
     */
    private List<String> viewKeyWords = new ArrayList<>(Arrays.asList("viewName","browseForm"));

    /**
     * Keys whose value points to an image, either as an http: URL or as a 32-character id.
     */
    private List<String> imgKeyWords = new ArrayList<>(Arrays.asList("back_picture","pointIcon"));


    /**递归获取对象中的键值对
     */
    public Set<DependencyItem> analysisCustomViewJson1(Object objJson){
        // Plain HashSet, so unlike analyseMap the result has no defined order.
        Set<DependencyItem> res = new HashSet<>();
        // Arrays are unpacked element by element, and each element goes through the same dispatch.
        if(objJson instanceof JSONArray){
            JSONArray objArray = (JSONArray)objJson;
            for(int i=0;i<objArray.size();i++){
                Set<DependencyItem> temp = analysisCustomViewJson1(objArray.get(i));
                res.addAll(temp);
            }
        }else if(objJson instanceof JSONObject){
            JSONObject jsonObject = (JSONObject)objJson;
            // A JSON null object contributes nothing.
            if(jsonObject.isNullObject()){//空JSON
                return new HashSet<>();
            }else{//非空JSON对象
                // Nested arrays and objects recurse. A scalar is tested against the keyword lists
                // in this order: class, path, view, image, then title. The first list that matches
                // handles the key and the later branches are skipped.
                Iterator it = jsonObject.keys();
                while(it.hasNext()){
                    String key = it.next().toString();
                    Object object = jsonObject.get(key);

                    if(object instanceof JSONArray){//当value为JSONArray时
                        JSONArray objArray = (JSONArray)object;
                        Set<DependencyItem> temp = analysisCustomViewJson1(objArray);
                        res.addAll(temp);
                    }else if(object instanceof JSONObject){//当value为JSONObject时

                        Set<DependencyItem> temp = analysisCustomViewJson1((JSONObject)object);
                        res.addAll(temp);
                    }else if(object.toString().length()>0&&!"null".equals(object.toString())){//value为字符串
                        if(classKeyWords.contains(key)){//处理className
                            // For example, "Order&main" gives "Order"; a value without '&' is kept
                            // whole.
                            String classname = object.toString().split("&")[0];
                            // The category comes from the first row only. No row, or a category
                            // other than the three checked below, adds no item.
                            String sql001 = "select plt_classcategory from plt_mdl_metaclass where plt_classname = ?1";
                            List<String> temp01 = em.createNativeQuery(sql001).setParameter(1, classname).getResultList();
                            if(temp01.size()>0){
                                if(String.valueOf(temp01.get(0)).equals("ItemClass")){
                                    DependencyItem item = new DependencyItem();
                                    item.setKey(classname);
                                    item.setType("ItemOnlyClass");
                                    res.add(item);
                                }else if(String.valueOf(temp01.get(0)).equals("RelationClass")){
                                    DependencyItem item = new DependencyItem();
                                    item.setKey(classname);
                                    item.setType("RelationOnlyClass");
                                    res.add(item);
                                }else if(String.valueOf(temp01.get(0)).equals("ExternalItemClass")){
                                    DependencyItem item = new DependencyItem();
                                    item.setKey(classname);
                                    item.setType("ExternalItemOnlyClass");
                                    res.add(item);
                                }
                            }
                        }else if(oprKeyWords.contains(key)){//处理流程路径
                            // Same pair of items as OprBasicComp produces for a path key.
                            DependencyItem item = new DependencyItem();
                            item.setKey(object.toString());
                            item.setType("Opr");
                            res.add(item);
                            DependencyItem item1 = new DependencyItem();
                            item1.setKey(object.toString());
                            item1.setType("GlobalFunction");
                            res.add(item1);
                        }else if(viewKeyWords.contains(key)) {//处理自定义窗体
                            // Key format is class:view. For example, targetClass "Order" with
                            // viewName "edit" gives "Order:edit". targetClass is used whole, while
                            // bindTargetClass is cut at the first '&'.
                            if (key.equals("viewName")) {//处理viewName
                                // Both sibling checks run on their own, so an object with both
                                // targetClass and bindTargetClass adds two CustomView items.
                                if(jsonObject.containsKey("targetClass")&& !"".equals(jsonObject.get("targetClass").toString())){
                                    DependencyItem item = new DependencyItem();
                                    item.setKey(jsonObject.get("targetClass").toString()+":"+object.toString());
                                    item.setType("CustomView");
                                    res.add(item);
                                }
                                if(jsonObject.containsKey("bindTargetClass")&& !"".equals(jsonObject.get("bindTargetClass").toString())){
                                    DependencyItem item = new DependencyItem();
                                    item.setKey(jsonObject.get("bindTargetClass").toString().split("&")[0]+":"+object.toString());
                                    item.setType("CustomView");
                                    res.add(item);
                                }
                            }else if(key.equals("browseForm")){//处理browseForm

                                // refClass gets the same empty check and '&' cut as bindTargetClass.
                                if(jsonObject.containsKey("refClass")&& !"".equals(jsonObject.get("refClass").toString())){
                                    DependencyItem item = new DependencyItem();
                                    item.setKey(jsonObject.get("refClass").toString().split("&")[0]+":"+object.toString());
                                    item.setType("CustomView");
                                    res.add(item);
                                }
                                if(jsonObject.containsKey("targetClass")&& !"".equals(jsonObject.get("targetClass").toString())){
                                    DependencyItem item = new DependencyItem();
                                    item.setKey(jsonObject.get("targetClass").toString()+":"+object.toString());
                                    item.setType("CustomView");
                                    res.add(item);
                                }
                                if(jsonObject.containsKey("bindTargetClass")&& !"".equals(jsonObject.get("bindTargetClass").toString())){
                                    DependencyItem item = new DependencyItem();
                                    item.setKey(jsonObject.get("bindTargetClass").toString().split("&")[0]+":"+object.toString());
                                    item.setType("CustomView");
                                    res.add(item);
                                }
                            }
                        }else if(imgKeyWords.contains(key)){//图片处理
                            if(jsonObject.get("imgOrigin")!=null && jsonObject.get("imgOrigin").toString().equals("imgBase") && object.toString().startsWith("http:")){
                                String[] temp = object.toString().split("/");
                                String imgOid = temp[temp.length-1];
                                DependencyItem item = new DependencyItem();
                                item.setKey(imgOid);
                                item.setType("img");
                                res.add(item);
                            }
                            // A 32-character value is taken as the id itself.
                            if(jsonObject.get("imgOrigin")!=null && jsonObject.get("imgOrigin").toString().equals("imgBase") && object.toString().length()==32){

                                DependencyItem item = new DependencyItem();
                                item.setKey(object.toString());
                                item.setType("img");
                                res.add(item);

                            }
                            // The imgSource checks repeat the imgOrigin checks. If both flags are
                            // set, the same id is added twice, and the set keeps one copy.
                            if(jsonObject.get("imgSource")!=null && jsonObject.get("imgSource").toString().equals("imgSelf") && object.toString().startsWith("http:")){
                                String[] temp = object.toString().split("/");
                                String imgOid = temp[temp.length-1];
                                DependencyItem item = new DependencyItem();
                                item.setKey(imgOid);
                                item.setType("img");
                                res.add(item);
                            }
                            if(jsonObject.get("imgSource")!=null && jsonObject.get("imgSource").toString().equals("imgSelf") && object.toString().length()==32){

                                DependencyItem item = new DependencyItem();
                                item.setKey(object.toString());
                                item.setType("img");
                                res.add(item);
                            }

                        }else if(key.equals("title") && jsonObject.get("title").toString().startsWith("超级控件")){//超级控件依赖
                            // Every customview row with class '*', view '@SuperControl' and a
                            // display name equal to uname adds one FavoriteSuperControl item keyed
                            // by its oid; no match adds none.
                            if(jsonObject.get("uname")!=null && !jsonObject.get("uname").equals("")){
                                String uname = jsonObject.get("uname").toString();
                                List<String> temp2 = em.createNativeQuery("select plt_oid from plt_mdl_customview where plt_classname = '*' and " +
                                        "plt_viewname = '@SuperControl' and plt_displayname = ?1").setParameter(1, uname).getResultList();
                                for(int i=0;i<temp2.size();i++){
                                    DependencyItem item = new DependencyItem();
                                    item.setKey(temp2.get(i));
                                    item.setType("FavoriteSuperControl");
                                    res.add(item);
                                }

                            }
                            // The url_uuid value is recorded as it is, with no lookup.
                            if(jsonObject.get("url_uuid")!=null&&!jsonObject.get("url_uuid").equals("")){
                                String fileUUID = jsonObject.get("url_uuid").toString();
                                DependencyItem item = new DependencyItem();
                                item.setKey(fileUUID);
                                item.setType("SuperControlFileUUID");
                                res.add(item);
                            }
                        }
                    }
                }
            }

        }
        // Results from nested levels are already merged in, so the caller gets every match in the
        // subtree.
        return res;
    }
}
