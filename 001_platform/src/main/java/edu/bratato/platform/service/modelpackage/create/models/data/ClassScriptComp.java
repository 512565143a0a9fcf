/*
 * Gathers the script bindings of the picked item and relation classes together with each bound
 * script's code. It keeps the class names of the flattened nodes and walks every script-to-class
 * mapping from the script service. For each mapping whose class name is among them, it builds a
 * ClassScript that holds the mapping and, when found, its code record.
 */
package edu.bratato.platform.service.modelpackage.create.models.data;

import edu.bratato.platform.domain.itemclass.script.Script2Class;
import edu.bratato.platform.domain.modeler.ScriptCodeDO;
import edu.bratato.platform.service.modeler.ScriptCodeService;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.create.models.data.datastruct.ClassScript;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClassScriptComp implements DataComponent {
    @Autowired
    ScriptCodeService scriptCodeService;

    @Override
    public int getOrder() {
        return 6;
    }

    @Override
    public String getName() {
        return "classScript";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(packageParam.getWholeNodes());
        List<ShowUpItem> itemList = ModelFileCreator.getFlattenNodes(pickedNodes, showUpItem ->
                "ItemOnlyClass".equals(showUpItem.getType()) ||
                        "RelationOnlyClass".equals(showUpItem.getType())
        );

        List<ClassScript> res = new LinkedList<>();
        // Output order follows the service's mapping list, not the picked nodes; a class picked
        // twice still yields each of its mappings only once.
        List<String> internalEntityAndRelationClassNameList = itemList.stream().map(item -> item.getKeyInType()).collect(Collectors.toList());

        List<Script2Class> script2ClassList = scriptCodeService.getAllScript2Classes();
        for (Script2Class script2Class : script2ClassList) {
            if (internalEntityAndRelationClassNameList.contains(script2Class.getClassName())) {
                ClassScript classScript = new ClassScript();

                classScript.setScript2Class(script2Class);

                // The code is looked up with the mapping's id. When none exists, the ClassScript
                // is still added with only its mapping set.
                ScriptCodeDO scriptCodeDO = scriptCodeService.getScriptCodeByName(script2Class.getId());
                if (scriptCodeDO != null) {
                    classScript.setScriptCodeDO(scriptCodeDO);
                }

                res.add(classScript);
            }
        }
        return res;
    }
}
