/*
 * Extracts image references from a configuration map. For each image-bearing key it consults
 * sibling flag entries in the same map (imgOrigin, imgSource, imgOri). Only when one of these
 * flags holds a matching value does it derive an image oid. The oid comes either from the last
 * path segment of an "http:" URL or from a 32-character value taken as the oid itself. If none of
 * the flags holds a recognised value, an image key contributes nothing.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.view.components.BasicAnalyseComp.imgComp;

import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;
import edu.bratato.platform.service.modelpackage.dependency.components.view.components.BasicAnalyseComp.BasicComp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ImgBasicComp implements BasicComp {
    /**
     * Keys whose values may hold an image. The origin flags are read separately and are not in
     * this list.
     */
    private List<String> imgKeyWords = new ArrayList<String>(Arrays.asList("back_picture", "pointIcon", "imgUrl"));

    @Override
    public Set<DependencyItem> analyseMap(Map<String, Object> map) {
        Set<DependencyItem> res = new HashSet<>();
        for (String key : map.keySet()) {
            Object object = map.get(key);
            if (imgKeyWords.contains(key)) {
                // The flag is read from the same map as the image value, not from the value
                // itself. Several flags may match at once, and each matching block runs its own
                // checks on the same value.
                if (map.get("imgOrigin") != null && (map.get("imgOrigin").toString()).equals("imgBase")) {
                    if (object.toString().startsWith("http:")) {
                        String[] temp = object.toString().split("/");
                        String imgOid = temp[temp.length - 1];
                        DependencyItem item = new DependencyItem();
                        item.setKey(imgOid);
                        item.setType("img");
                        res.add(item);
                    }
                    // This is not an else branch. A 32-character value that also starts with
                    // "http:" yields two items: its last segment and the whole string.
                    if (object.toString().length() == 32) {
                        DependencyItem item = new DependencyItem();
                        item.setKey(object.toString());
                        item.setType("img");
                        res.add(item);
                    }
                }
                // imgSource is tested against imgSelf here and against imgBase in the next block.
                // Both blocks apply the same two checks.
                if (map.get("imgSource") != null && (map.get("imgSource").toString()).equals("imgSelf")) {
                    if (object.toString().startsWith("http:")) {
                        String[] temp = object.toString().split("/");
                        String imgOid = temp[temp.length - 1];
                        DependencyItem item = new DependencyItem();
                        item.setKey(imgOid);
                        item.setType("img");
                        res.add(item);
                    }
                    if (object.toString().length() == 32) {
                        DependencyItem item = new DependencyItem();
                        item.setKey(object.toString());
                        item.setType("img");
                        res.add(item);
                    }
                }
                if (map.get("imgSource") != null && (map.get("imgSource").toString()).equals("imgBase")) {
                    if (object.toString().startsWith("http:")) {
                        String[] temp = object.toString().split("/");
                        String imgOid = temp[temp.length - 1];
                        DependencyItem item = new DependencyItem();
                        item.setKey(imgOid);
                        item.setType("img");
                        res.add(item);
                    }
                    if (object.toString().length() == 32) {
                        DependencyItem item = new DependencyItem();
                        item.setKey(object.toString());
                        item.setType("img");
                        res.add(item);
                    }
                }
                // When imgOri is imgSelf, only the URL form is checked. A bare 32-character value
                // adds nothing here.
                if (map.get("imgOri") != null && (map.get("imgOri").toString()).equals("imgSelf")) {
                    if (object.toString().startsWith("http:")) {
                        String[] temp = object.toString().split("/");
                        String imgOid = temp[temp.length - 1];
                        DependencyItem item = new DependencyItem();
                        item.setKey(imgOid);
                        item.setType("img");
                        res.add(item);
                    }
                }
                if (map.get("imgOri") != null && (map.get("imgOri").toString()).equals("imgBase")) {
                    if (object.toString().startsWith("http:")) {
                        String[] temp = object.toString().split("/");
                        String imgOid = temp[temp.length - 1];
                        DependencyItem item = new DependencyItem();
                        item.setKey(imgOid);
                        item.setType("img");
                        res.add(item);
                    }
                    if (object.toString().length() == 32) {
                        DependencyItem item = new DependencyItem();
                        item.setKey(object.toString());
                        item.setType("img");
                        res.add(item);
                    }
                }
            }
        }
        return res;
    }
}
