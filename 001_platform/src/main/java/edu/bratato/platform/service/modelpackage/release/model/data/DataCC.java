/*
 * Contract for one release handler: an order, a name and a method that writes its section of the
 * package data.
 */
package edu.bratato.platform.service.modelpackage.release.model.data;

import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;

public interface DataCC {
    // 返回不同元模型发布的顺序，有依赖关系的元模型可能会需要
    public int getOrder();
    public String getName();
    public void releaseModels(ReleaseParam releaseParam, Object data);
}
