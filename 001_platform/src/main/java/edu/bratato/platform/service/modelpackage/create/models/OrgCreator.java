/*
 * Builds the organizationalModel section by calling each injected OrgComponent in ascending
 * getOrder. All of them get the same PackageParam, and every result is stored under its
 * component's name.
 */
package edu.bratato.platform.service.modelpackage.create.models;

import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.create.models.org.OrgComponent;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrgCreator implements ModelCreator {
  List<OrgComponent> orgComponentList;

  @Autowired
  public OrgCreator(List<OrgComponent> orgComponentList) {
    // A stable sort done once, in place, so equal order values keep the order Spring injected.
    Collections.sort(orgComponentList, Comparator.comparing(OrgComponent::getOrder));
    this.orgComponentList = orgComponentList;
  }

  @Override
  public int getOrder() {
    // Lowest value among the creators shown, which run 1 through 5 and 7.
    return 1;
  }

  @Override
  public String getName() {
    return "organizationalModel";
  }

  @Override
  public Object getModels(PackageParam packageParam) {
    Map<String, Object> organizationalModel = new LinkedHashMap<>();
    for (OrgComponent orgComponent : orgComponentList) {
      // Call order is kept by the LinkedHashMap; a later component with a repeated name overwrites
      // the earlier entry in its slot.
      organizationalModel.put(orgComponent.getName(), orgComponent.getModels(packageParam));
    }
    return organizationalModel;
  }
}
