/*
 * A pushed notice that one subscription's query returned a different result. It repeats the
 * subscription id, class name and query request so the receiver can match it, and it carries the
 * full new result list.
 */
package edu.bratato.platform.service.omf.subscribe.query.model;

import edu.bratato.platform.service.omf.req.QueryObjReq;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;

public class QueryResultChangeEvent {

    @ApiModelProperty("指定一个此订阅的唯一Id")
    @NotBlank
    String subscriptionId;

    @ApiModelProperty("类名")
    @NotBlank
    String className;

    @ApiModelProperty("查询条件")
    QueryObjReq queryObjReq;

    /**
     * Holds the whole current list of object maps, not only the rows that changed; any requested
     * series values have already been added to these maps.
     */
    @ApiModelProperty("新的查询结果")
    List<Map<String, Object>> newQueryResult;

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public QueryObjReq getQueryObjReq() {
        return queryObjReq;
    }

    public void setQueryObjReq(QueryObjReq queryObjReq) {
        this.queryObjReq = queryObjReq;
    }

    public List<Map<String, Object>> getNewQueryResult() {
        return newQueryResult;
    }

    public void setNewQueryResult(List<Map<String, Object>> newQueryResult) {
        this.newQueryResult = newQueryResult;
    }
}
