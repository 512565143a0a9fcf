package edu.bratato.platform.service.modelpackage.release.model;

import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;

/**
 * 对模型进行发布 or 对模型相关部分部件进行发布
 */
public interface SubModelReleaser {

    /**
     * releasing order
     */
    int getOrder();

    /**
     * sub model name
     */
    String getName();

    /**
     * release the sub model data
     */
    void releaseModels(ReleaseParam releaseParam, Object data) throws Exception;
}
