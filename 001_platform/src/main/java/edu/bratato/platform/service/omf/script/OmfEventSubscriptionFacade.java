/*
 * Exposes an event subscription to GraalVM guest scripts. It holds the caller context and looks up
 * the subscription registered for its instanceId through OmfEventSubscriptionManager. It hands
 * that subscription back as a ProxyObject built from a Jackson map. The manager is set only by the
 * six-argument constructor, so getSubscription needs an instance built that way.
 */
package edu.bratato.platform.service.omf.script;

import com.fasterxml.jackson.databind.ObjectMapper;

import edu.bratato.platform.service.omf.subscribe.obj.OmfEventSubscriptionManager;
import edu.bratato.platform.service.omf.subscribe.obj.model.OmfEventSubscription;

import java.util.HashMap;
import java.util.Map;

import org.graalvm.polyglot.proxy.ProxyObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmfEventSubscriptionFacade {
    static Logger logger = LoggerFactory.getLogger(OmfEventSubscriptionFacade.class);

    private OmfEventSubscriptionManager omfEventSubscriptionManager;
    private ObjectMapper objectMapper = new ObjectMapper();
    private String socketId;
    private String className;
    private String oprName;
    public String instanceId;
    private String userName;

    public OmfEventSubscriptionFacade() { }

    public OmfEventSubscriptionFacade(String socketId, String userName, String className, String oprName, String instanceId,
                                      OmfEventSubscriptionManager omfEventSubscriptionManager) {
        this.socketId = socketId;
        this.userName = userName;
        this.className = className;
        this.oprName = oprName;
        this.instanceId = instanceId;
        this.omfEventSubscriptionManager = omfEventSubscriptionManager;
    }

    /**
     * Rebinds the context fields on this same instance and returns it, so one facade can be reused
     * across calls; the manager is left as it was.
     */
    public OmfEventSubscriptionFacade getOmfEventSubscriptionFacade(String socketId, String userName, String className,
                                                                    String oprName, String instanceId) {
        this.socketId = socketId;
        this.userName = userName;
        this.className = className;
        this.oprName = oprName;
        this.instanceId = instanceId;
        return this;
    }

    public ProxyObject getSubscription() {
        OmfEventSubscription res = omfEventSubscriptionManager.getSubscriptionByInstanceId(instanceId);
        if(res == null)
            return null;
        try {
            // Jackson converts the subscription bean into a map so script code can read its
            // properties by name.
            return ProxyObject.fromMap((Map) objectMapper.convertValue(
                    res, HashMap.class));
        } catch (Exception e) {
            // A failed conversion is logged at info level and reported as null, the same result as
            // a missing subscription.
            logger.info(e.getMessage());
            return null;
        }
    }
}
