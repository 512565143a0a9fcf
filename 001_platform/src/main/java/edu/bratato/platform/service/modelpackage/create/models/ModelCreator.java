/*
 * Contract for each package section builder: sort order, section key, built content.
 */
package edu.bratato.platform.service.modelpackage.create.models;

import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;

public interface ModelCreator {
  int getOrder();
  String getName();
  Object getModels(PackageParam packageParam);
}
