/*
 * Mutable paging result with an untyped payload. totalCount is stored here and also inside
 * pageInfo, and nothing keeps the two values equal.
 */
package edu.bratato.platform.controller.modeler.rsp;

import java.math.BigInteger;

/**
 * 分页查询的返回数据.
 */
public class PagedRsp {

    /**
     * Declared as Object, so any list or map can be placed here.
     */
    private Object data;

    private PageInfo pageInfo;

    private BigInteger totalCount;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public BigInteger getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(BigInteger totalCount) {
        this.totalCount = totalCount;
    }
}
