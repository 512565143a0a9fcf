/*
 * Contract for a release step: it reports an order value and a name, and releases one data
 * section.
 */
package edu.bratato.platform.service.modelpackage.release.model.app;

import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;

public interface AppCC {
    int getOrder();

    String getName();

    void releaseModels(ReleaseParam model, Object data);
}
