/*
 * Builds the plug-in package category from a YAML file in the directory named by the partPath
 * property. Each call reads the file anew and turns every key of its top-level Parts map into a
 * leaf of type CodePart. If reading fails, it still returns the category with its count map.
 */
package edu.bratato.platform.service.modelpackage.showup.components;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.modelpackage.showup.Showable;
import edu.bratato.platform.service.org.bo.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CodePartShowUp implements Showable{
    @Value("${partPath}")
    String partPath;

    @Override
    public Integer getShowNumber() {
        return 70;
    }

    @Override
    public ShowUpItem getOneItem(Environment env) {
        ShowUpItem showUpItem = new ShowUpItem();
        showUpItem.setKeyInType("CodePart");
        showUpItem.setTitle("插件包");
        showUpItem.setOriginTitle("插件包");
        showUpItem.setType("Category");


        try {
            // The path is joined by plain concatenation: with partPath set to /opt/parts, the file
            // read is /opt/parts/assemble-all.yaml.
            File yamlFile = new File(partPath + "/assemble-all.yaml");
            if(! yamlFile.exists()) {
                // The enclosing try catches this exception, so a missing file gives the caller an
                // empty category rather than an error.
                throw new PlatformException("文件"+partPath + "/assemble-all.yaml不存在");
            }
            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            mapper.findAndRegisterModules();
            // Reading into a LinkedHashMap keeps the YAML key order, so the Parts entries become
            // children in file order. A missing Parts key adds no children, and a Parts value that
            // is not a map fails the cast, which the catch also absorbs.
            Map<String,Object> assembleAll = mapper.readValue(yamlFile, LinkedHashMap.class);
            Map<String, Object> allParts = (Map<String, Object>) assembleAll.get("Parts");

            if(allParts != null) {
                for (Map.Entry<String, Object> part : allParts.entrySet()) {
                    ShowUpItem partItem = new ShowUpItem();
                    partItem.setKeyInType(part.getKey());
                    partItem.setTitle(part.getKey());
                    partItem.setType("CodePart");
                    showUpItem.getChildren().add(partItem);
                }
            }
        } catch (Exception e) {
            //文件缺失或无法解析时不列出插件包
        }


        showUpItem.setKey2countName(new LinkedHashMap<>());
        // The key equals the type given to each part leaf, so the label matches them.
        showUpItem.getKey2countName().put("CodePart", "插件包数目");
        return showUpItem;
    }
}
