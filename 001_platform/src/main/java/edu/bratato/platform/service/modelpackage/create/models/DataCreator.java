/*
 * Builds the dataModel section from all injected DataComponent beans, run in ascending getOrder.
 * The same PackageParam goes to each, and results are collected under component names.
 */
package edu.bratato.platform.service.modelpackage.create.models;

import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.create.models.data.DataComponent;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCreator implements ModelCreator {
  private final List<DataComponent> dataComponentList;

  @Autowired
  public DataCreator(List<DataComponent> dataComponentList) {
    // Sorted in place once; ties keep injection order because the sort is stable.
    Collections.sort(dataComponentList, Comparator.comparing(DataComponent::getOrder));
    this.dataComponentList = dataComponentList;
  }

  @Override
  public int getOrder() {
    return 2;
  }

  @Override
  public String getName() {
    return "dataModel";
  }

  @Override
  public Object getModels(PackageParam packageParam) {
    Map<String, Object> dataModel = new LinkedHashMap<>();
    for (DataComponent dataComponent : dataComponentList) {
      // Keys keep call order in the LinkedHashMap, and a duplicate component name replaces the
      // earlier result in place.
      dataModel.put(dataComponent.getName(), dataComponent.getModels(packageParam));
    }
    return dataModel;
  }
}
