/*
 * Releases the class scripts of a model package: each entry is bound to a ClassScript, the list is
 * handled last entry first, and each script is written by one add-or-update call keyed by class
 * name and action. Unlike the attribute, data source and external class handlers, there is no
 * existence check, duplicate handling or override step. A failure is printed with its root-cause
 * message under the release uuid, and the next script is still processed.
 */
package edu.bratato.platform.service.modelpackage.release.model.data;

import edu.bratato.platform.service.modeler.ScriptCodeService;
import edu.bratato.platform.service.modelpackage.create.models.data.datastruct.ClassScript;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClassScriptCC implements DataCC {

    @Autowired
    PrintUtil printUtil;
    @Autowired
    ScriptCodeService scriptCodeService;


    /**
     * Order 6 is the highest value among the handlers here, so scripts come after attributes (1),
     * data sources (4) and external classes (5) under DataCC's ordering rule.
     */
    @Override
    public int getOrder() {
        return 6;
    }

    @Override
    public String getName() {
        return "classScript";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        List<LinkedHashMap> temp = PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
        List<ClassScript> classScriptList = new LinkedList<>();
        for (Map map : temp) {
            ClassScript classScript = PackageConfig.getYamlMapper().convertValue(map, ClassScript.class);
            classScriptList.add(classScript);
        }
        // Reversed so that the last script in the package is handled first.
        Collections.reverse(classScriptList);
        for (ClassScript classScript : classScriptList) {
            printUtil.println("开始处理类" + classScript.getScript2Class().getClassName() + "的类型" + classScript.getScript2Class().getAction() +
                    "的脚本" + classScript.getScript2Class().getId(), releaseParam.getUuid());
            try {
                // The script id appears only in messages. The write is identified by class name
                // and action, and it carries the expression taken from the ScriptCodeDO.
                scriptCodeService.addOrUpdateScript2Class(classScript.getScript2Class().getClassName(), classScript.getScript2Class().getAction(),
                        classScript.getScriptCodeDO().getScriptExp());
                printUtil.println("\t类" + classScript.getScript2Class().getClassName() + "的类型" + classScript.getScript2Class().getAction()
                        + "的脚本" + classScript.getScript2Class().getId() + "以新增或者更新方式释放", releaseParam.getUuid());
            } catch (Exception e) {
                // The root-cause message is printed rather than the outer exception's, so the
                // underlying reason is shown.
                printUtil.println("\t类" + classScript.getScript2Class().getClassName() + "的类型" + classScript.getScript2Class().getAction()
                                +"的脚本" + classScript.getScript2Class().getId()
                                + "没能释放\n\t\t-尝试更新或新增方式释放时" + ExceptionUtils.getRootCauseMessage(e),
                        releaseParam.getUuid());
            }
        }
    }
}
