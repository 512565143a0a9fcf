/*
 * Contract for handlers that release one kind of authorization rule from package data.
 */
package edu.bratato.platform.service.modelpackage.release.model.auth;

import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;

public interface AuthCC {
    int getOrder();

    String getName();

    void releaseModels(ReleaseParam releaseParam, Object data);
}
