/*
 * Plain holder of platform statistics as BigInteger counts. The fields are package-private, so
 * PerformanceDetectionService in the same package assigns them directly rather than through the
 * setters; the getters and setters serve callers outside the package.
 */
package edu.bratato.platform.service.performanceDetection;

import java.math.BigInteger;

public class Performance {
    /**
     * Organization counts: users and groups come from OrgService, and online users are the size of
     * the data object returned by the local websocket endpoint.
     */
    BigInteger orgUserNum;
    BigInteger orgGroupNum;
    BigInteger orgOnlineUserNum;
    /**
     * Item class figures: the number of class names, the sum of row counts across their tables,
     * and the number of custom views defined for them.
     */
    BigInteger dataInternalEntityClassNum;
    BigInteger dataInternalEntityObjectNum;
    BigInteger dataInternalEntityViewNum;
    /**
     * The same three figures, computed over relation classes.
     */
    BigInteger dataRelationClassNum;
    BigInteger dataRelationObjectNum;
    BigInteger dataRelationViewNum;
    /**
     * Sum of the item and relation view counts.
     */
    BigInteger viewTotalNum;
    /**
     * Row count of the app info table.
     */
    BigInteger appChannelNum;
    /**
     * Left null by getPerformance, as are partPackageNum and someSystemIndex.
     */
    BigInteger appUserNum;
    /**
     * Object rules plus attribute rules.
     */
    BigInteger authRuleNum;
    /**
     * wfTemplateNum, wfInstanceNum and wfRunningNum are never assigned by getPerformance, so they
     * remain null.
     */
    BigInteger wfTemplateNum;
    BigInteger wfInstanceNum;
    BigInteger wfRunningNum;
    /**
     * Row count of the model package table.
     */
    BigInteger modelPackageNum;
    BigInteger partPackageNum;
    BigInteger someSystemIndex;

    /**
     * Every field starts null, so a consumer must handle null for any count that is not filled in.
     */
    public Performance() {
    }

    public BigInteger getOrgUserNum() {
        return orgUserNum;
    }
    public void setOrgUserNum(BigInteger orgUserNum) {
        this.orgUserNum = orgUserNum;
    }
    public BigInteger getOrgGroupNum() {
        return orgGroupNum;
    }
    public void setOrgGroupNum(BigInteger orgGroupNum) {
        this.orgGroupNum = orgGroupNum;
    }
    public BigInteger getOrgOnlineUserNum() {
        return orgOnlineUserNum;
    }
    public void setOrgOnlineUserNum(BigInteger orgOnlineUserNum) {
        this.orgOnlineUserNum = orgOnlineUserNum;
    }
    public BigInteger getDataInternalEntityClassNum() {
        return dataInternalEntityClassNum;
    }
    public void setDataInternalEntityClassNum(BigInteger dataInternalEntityClassNum) {
        this.dataInternalEntityClassNum = dataInternalEntityClassNum;
    }
    public BigInteger getDataInternalEntityObjectNum() {
        return dataInternalEntityObjectNum;
    }
    public void setDataInternalEntityObjectNum(BigInteger dataInternalEntityObjectNum) {
        this.dataInternalEntityObjectNum = dataInternalEntityObjectNum;
    }
    public BigInteger getDataInternalEntityViewNum() {
        return dataInternalEntityViewNum;
    }
    public void setDataInternalEntityViewNum(BigInteger dataInternalEntityViewNum) {
        this.dataInternalEntityViewNum = dataInternalEntityViewNum;
    }
    public BigInteger getDataRelationClassNum() {
        return dataRelationClassNum;
    }
    public void setDataRelationClassNum(BigInteger dataRelationClassNum) {
        this.dataRelationClassNum = dataRelationClassNum;
    }
    public BigInteger getDataRelationObjectNum() {
        return dataRelationObjectNum;
    }
    public void setDataRelationObjectNum(BigInteger dataRelationObjectNum) {
        this.dataRelationObjectNum = dataRelationObjectNum;
    }
    public BigInteger getDataRelationViewNum() {
        return dataRelationViewNum;
    }
    public void setDataRelationViewNum(BigInteger dataRelationViewNum) {
        this.dataRelationViewNum = dataRelationViewNum;
    }
    public BigInteger getViewTotalNum() {
        return viewTotalNum;
    }
    public void setViewTotalNum(BigInteger viewTotalNum) {
        this.viewTotalNum = viewTotalNum;
    }
    public BigInteger getAppChannelNum() {
        return appChannelNum;
    }
    public void setAppChannelNum(BigInteger appChannelNum) {
        this.appChannelNum = appChannelNum;
    }
    public BigInteger getAppUserNum() {
        return appUserNum;
    }
    public void setAppUserNum(BigInteger appUserNum) {
        this.appUserNum = appUserNum;
    }
    public BigInteger getAuthRuleNum() {
        return authRuleNum;
    }
    public void setAuthRuleNum(BigInteger authRuleNum) {
        this.authRuleNum = authRuleNum;
    }
    public BigInteger getWfTemplateNum() {
        return wfTemplateNum;
    }
    public void setWfTemplateNum(BigInteger wfTemplateNum) {
        this.wfTemplateNum = wfTemplateNum;
    }
    public BigInteger getWfInstanceNum() {
        return wfInstanceNum;
    }
    public void setWfInstanceNum(BigInteger wfInstanceNum) {
        this.wfInstanceNum = wfInstanceNum;
    }
    public BigInteger getWfRunningNum() {
        return wfRunningNum;
    }
    public void setWfRunningNum(BigInteger wfRunningNum) {
        this.wfRunningNum = wfRunningNum;
    }
    public BigInteger getModelPackageNum() {
        return modelPackageNum;
    }
    public void setModelPackageNum(BigInteger modelPackageNum) {
        this.modelPackageNum = modelPackageNum;
    }
    public BigInteger getPartPackageNum() {
        return partPackageNum;
    }
    public void setPartPackageNum(BigInteger partPackageNum) {
        this.partPackageNum = partPackageNum;
    }
    public BigInteger getSomeSystemIndex() {
        return someSystemIndex;
    }
    public void setSomeSystemIndex(BigInteger someSystemIndex) {
        this.someSystemIndex = someSystemIndex;
    }
}
