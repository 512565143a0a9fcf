/*
 * Contract for a package release step: a rank, a name, and a method applying its data.
 */
package edu.bratato.platform.service.modelpackage.release.model.form;

import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;

public interface FormCC {
    int getOrder();
    String getName();
    void releaseModels(ReleaseParam releaseParam, Object data);
}
