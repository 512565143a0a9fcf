/*
 * Each implementation supplies one named, ordered section of package data, built from the package
 * parameters.
 */
package edu.bratato.platform.service.modelpackage.create.models.data;

import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;

public interface DataComponent {
    public int getOrder();
    public String getName();
    public Object getModels(PackageParam packageParam);
}
