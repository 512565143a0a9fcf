/*
 * Turns a Spring Security authentication and the current HTTP request into an Environment holding
 * the user's oid, name, display name and client address, plus the bearer token and the server's
 * local address and port. It returns null when there is no authentication, when the user is
 * frozen, or when no user has the authenticated name.
 */
package edu.bratato.platform.utils;

import com.google.common.base.Strings;

import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 根据当前的SecurityContextHolder信息构造Environment,包含用户基本信息,请求ip,主机信息等
 */
@Service("environmentBuilder")
public class EnvironmentBuilder {

    @Autowired
    OrgService orgService;

    public Environment buildEnvironment(){
        Authentication authentication= SecurityContextHolder.getContext().getAuthentication();
        return buildEnvironment(authentication);
    }

    public Environment buildEnvironment(Authentication authentication) {
        if (authentication == null)
            return null;
        String usrName = authentication.getName();
        User usr = orgService.getUserByName(usrName.trim());
        if (usr != null && usr.getIsFrozen())
            return null;
        // A request must be bound to the current thread; outside one, getRequestAttributes returns
        // null and the chained call fails.
        HttpServletRequest req =
                ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        String remoteAddr = req.getRemoteAddr();
        Environment environment = usr == null ? null : new Environment(usr.getOid(),usr.getName(),remoteAddr,usr.getDisplayName());
        if(environment != null) {
            String token = req.getHeader("Authorization");
            // Every "Bearer " occurrence is removed, leaving the bare token; a missing or empty
            // header stores no token key.
            if(!Strings.isNullOrEmpty(token)) environment.put("token", token.replace("Bearer ", ""));
            environment.put("serverIp",req.getLocalAddr());
            environment.put("serverPort",req.getLocalPort());
            // serverURL joins the same local address and port as "address:port", with no scheme.
            environment.put("serverURL", req.getLocalAddr() + ":" + req.getLocalPort());
        }
        return environment;
    }
}
