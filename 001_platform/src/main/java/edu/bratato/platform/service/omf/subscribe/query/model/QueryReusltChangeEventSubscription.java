/*
 * Describes one request to watch a query: which class and query to run, which WebSocket connection
 * gets change events, and how often to poll. The id is the key used for later replacement or
 * deletion.
 */
package edu.bratato.platform.service.omf.subscribe.query.model;

import edu.bratato.platform.service.omf.req.QueryObjReq;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

public class QueryReusltChangeEventSubscription {

    @ApiModelProperty("指定一个此订阅的唯一Id")
    @NotBlank
    String subscriptionId;

    @ApiModelProperty("类名")
    @NotBlank
    String className;

    @ApiModelProperty("查询条件")
    QueryObjReq queryObjReq;

    @ApiModelProperty("要接收此Change Event 的WebSocket Id。注意，如果connId对应的websocket connection不存在或掉线，subscription会被自动清除")
    @NotBlank
    String connId;

    /**
     * The default of 2000 ms meets the 1000 ms minimum. Because polls happen on 500 ms ticks, the
     * real gap between runs is about one tick longer than this value.
     */
    @ApiModelProperty("刷新间隔(ms)。如果不设置，则默认间隔为2000ms。需 >=1000ms。出于性能的考虑，对于实时性要求不高的场景，请尽量增大此间隔")
    @Min(1000)
    int refreshInterval = 2000;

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

    public String getConnId() {
        return connId;
    }

    public void setConnId(String connId) {
        this.connId = connId;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }
}
