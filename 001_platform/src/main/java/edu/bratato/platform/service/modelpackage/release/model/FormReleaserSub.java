/*
 * Releases the form model section, reporting release order 3. The constructor orders the injected
 * FormCC parts by their order value. releaseModels maps the section data into a LinkedHashMap and
 * calls each part with the entry keyed by its name.
 */
package edu.bratato.platform.service.modelpackage.release.model;

import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.model.form.FormCC;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 表单模型发布
 */
@Component
public class FormReleaserSub implements SubModelReleaser {

    private List<FormCC>formCCList;

    public FormReleaserSub(List<FormCC> formCCList) {
        // This sort, done once, decides the order in which parts are released, and equal orders
        // keep their injected sequence.
        Collections.sort(formCCList,Comparator.comparing(FormCC::getOrder));
        this.formCCList = formCCList;
    }

    @Override
    public int getOrder() {
        return 3;
    }

    @Override
    public String getName() {
        return "formModel";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {

        Map<String, Object> formModel = PackageConfig.getYamlMapper().convertValue(data, LinkedHashMap.class);

        for (FormCC c : formCCList) {
            // Parts run sequentially. A missing key gives that part null, and an unchecked
            // exception from one part stops the parts after it.
            c.releaseModels(releaseParam,formModel.get(c.getName()));
        }

    }


}
