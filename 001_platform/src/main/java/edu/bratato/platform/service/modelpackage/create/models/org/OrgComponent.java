/*
 * Contract for org model builders: an order value, a name, and models from PackageParam.
 */
package edu.bratato.platform.service.modelpackage.create.models.org;

import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;

public interface OrgComponent {
    int getOrder();
    String getName();
    Object getModels(PackageParam packageParam);
}
