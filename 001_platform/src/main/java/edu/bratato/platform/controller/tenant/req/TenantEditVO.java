/*
 * TenantDO variant that hides the last transaction log id from Jackson but still returns it in
 * code.
 */
package edu.bratato.platform.controller.tenant.req;

import com.fasterxml.jackson.annotation.JsonIgnore;

import edu.bratato.platform.domain.tenants.TenantDO;

public class TenantEditVO extends TenantDO {

    @Override
    @JsonIgnore
    public Integer getLastTransLogId() {
        return super.getLastTransLogId();
    }
}
