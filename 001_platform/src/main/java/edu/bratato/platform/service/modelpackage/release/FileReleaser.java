package edu.bratato.platform.service.modelpackage.release;

import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;

/**
 *
 * 模型包释放器接口
 *
 */
public interface FileReleaser {
    /**
     * 返回该释放器的排序order
     */
    int getOrder();

    /**
     * 释放文件操作
     */
    void releaseFile(ReleaseParam releaseParam) throws Exception;
}
