/*
 * Builds the functionalModel section by delegating to every AppComponent bean Spring injects. Each
 * component is called in ascending getOrder with the same PackageParam, and its result is stored
 * under its own name.
 */
package edu.bratato.platform.service.modelpackage.create.models;

import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.create.models.app.AppComponent;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppCreator implements ModelCreator {
    private final List<AppComponent> appComponentList;

    @Autowired
    public AppCreator(List<AppComponent> appComponentList) {
        // The injected list is sorted in place once; the sort is stable, so equal order values
        // keep Spring's order.
        Collections.sort(appComponentList, Comparator.comparing(AppComponent::getOrder));
        this.appComponentList = appComponentList;
    }

    @Override
    public int getOrder() {
        // Among the creators shown the values run 1 (Org) to 5 (Auth), then 7 (CodePart); this one
        // is 4.
        return 4;
    }

    @Override
    public String getName() {
        return "functionalModel";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        Map<String, Object> functionalModel = new LinkedHashMap<>();
        for (AppComponent appComponent : appComponentList) {
            // The LinkedHashMap keeps keys in call order; a duplicate name overwrites the earlier
            // value but keeps its slot.
            functionalModel.put(appComponent.getName(), appComponent.getModels(packageParam));
        }
        return functionalModel;
    }
}
