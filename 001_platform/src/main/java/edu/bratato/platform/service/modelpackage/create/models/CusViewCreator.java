/*
 * Builds the formModel section by running every injected FormComponent in ascending getOrder. Each
 * one receives the same PackageParam, and its output is keyed by the component's name.
 */
package edu.bratato.platform.service.modelpackage.create.models;

import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.create.models.form.FormComponent;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CusViewCreator implements ModelCreator{
  private final List<FormComponent> formComponentList;

  @Autowired
  public CusViewCreator(List<FormComponent> formComponentList) {
    // One stable in-place sort at construction; components with equal order values keep their
    // injected order.
    Collections.sort(formComponentList, Comparator.comparing(FormComponent::getOrder));
    this.formComponentList = formComponentList;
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
  public Object getModels(PackageParam packageParam) {
    Map<String, Object> formModel = new LinkedHashMap<>();
    for (FormComponent formComponent : formComponentList) {
      // Insertion order follows the sorted list; a repeated name overwrites the previous value
      // without moving its key.
      formModel.put(formComponent.getName(), formComponent.getModels(packageParam));
    }
    return formModel;
}
}
