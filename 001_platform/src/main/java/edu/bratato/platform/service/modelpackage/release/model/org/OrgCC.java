/*
 * Contract shared by organization release handlers: an order value, a name, and releasing the data
 * given.
 */
package edu.bratato.platform.service.modelpackage.release.model.org;

import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;

/**
 * 组织结构的处理类的接口
 */
public interface OrgCC {

     int getOrder();

     String getName();

     void releaseModels(ReleaseParam releaseParam, Object data);
}
