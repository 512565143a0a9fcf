/*
 * Immutable paging description: the fields are set only by the constructor and have no setters, so
 * an instance never changes after creation. Every field is boxed, so any of them may be null.
 */
package edu.bratato.platform.controller.modeler.rsp;

import java.math.BigInteger;

/**
 * 分页信息: 总数, 页号 (从0开始), 每页大小.
 */
public class PageInfo {

    private BigInteger totalCount;

    private Integer pageIndex;

    private Integer pageSize;

    public PageInfo(BigInteger totalCount, Integer pageIndex, Integer pageSize) {
        this.totalCount = totalCount;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    public BigInteger getTotalCount() {
        return totalCount;
    }

    public Integer getPageIndex() {
        return pageIndex;
    }

    public Integer getPageSize() {
        return pageSize;
    }
}
