/*
 * Contract for a package component: a fixed rank, a name key, and getModels, which returns the
 * records chosen from a PackageParam.
 */
package edu.bratato.platform.service.modelpackage.create.models.auth;

import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;

public interface AuthComponent {
    int getOrder();

    String getName();

    Object getModels(PackageParam packageParam);
}
