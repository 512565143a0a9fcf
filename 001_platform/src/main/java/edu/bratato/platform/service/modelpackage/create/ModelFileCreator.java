/*
 * Second creation step: asks each ModelCreator, in ascending getOrder, for its models and writes
 * them as one YAML map keyed by creator name to <UUID>_model.yml. It also provides two static tree
 * helpers used by other steps. getPickedNodes builds trimmed copies of a tree, and getFlattenNodes
 * lists the matching nodes depth-first.
 */
package edu.bratato.platform.service.modelpackage.create;

import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.create.models.ModelCreator;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModelFileCreator implements FileCreator{

    List<ModelCreator> modelCreatorList;

    @Autowired
    public ModelFileCreator(List<ModelCreator> modelCreatorList) {
        // Sorted once; the LinkedHashMap below keeps that order in the YAML, and if two creators
        // share a name the later value replaces the earlier while keeping the first position.
        Collections.sort(modelCreatorList, Comparator.comparing(ModelCreator::getOrder));
        this.modelCreatorList=modelCreatorList;
    }

    @Override
    public int getOrder() {
        return 2;
    }

    @Override
    public void createFile(PackageParam packageParam) {
        Map<String,Object> modelObj = new LinkedHashMap<>();
        for (ModelCreator modelCreator : modelCreatorList) {
            modelObj.put(modelCreator.getName(),modelCreator.getModels(packageParam));
        }
        try {
            File file = new File(PackageConfig.getDir(packageParam.getHeader()) +
                    "/" + packageParam.getHeader().getUUID() + "_model.yml");
            PackageConfig.getYamlMapper().writeValue(file, modelObj);
        }catch (Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds new nodes holding key, title, type, checked flag and children. A node is kept when it
     * is checked or when any descendant is kept, e.g. unchecked P with children A (checked) and B
     * (unchecked) yields P with the single child A.
     */
    public static List<ShowUpItem> getPickedNodes(List<ShowUpItem> wholeNodes) {
        List<ShowUpItem> pickedNodes = new LinkedList<>();

        for(ShowUpItem showUpItem : wholeNodes) {
            ShowUpItem temp = new ShowUpItem();
            temp.setKeyInType(showUpItem.getKeyInType());
            temp.setTitle(showUpItem.getTitle());
            temp.setType(showUpItem.getType());
            temp.setChecked(showUpItem.getChecked());
            if(showUpItem.getChildren() != null)
                temp.setChildren(getPickedNodes(showUpItem.getChildren()));

            if((temp.getChecked() != null && temp.getChecked()) || temp.getChildren().size() > 0) {
                pickedNodes.add(temp);
            }
        }
        return pickedNodes;
    }


    /**
     * Pre-order walk returning the original node objects, not copies, e.g. P with children A and
     * B, all matching, gives [P, A, B]; a null children list ends the descent.
     */
    public static List<ShowUpItem> getFlattenNodes(List<ShowUpItem> nodes,Predicate<ShowUpItem> predicate){
        List<ShowUpItem> res = new LinkedList<>();
        for (ShowUpItem item : nodes) {
            if(predicate.test(item)) res.add(item);
            if (item.getChildren()!=null){
                List<ShowUpItem> temp = getFlattenNodes(item.getChildren(),predicate);
                res.addAll(temp);
            }
        }
        return res;
    }



}
