/*
 * Authenticates a username and password by posting a password-grant form to the configured token
 * URL. The form also carries the client id and secret, scope, system ID and group ID, all taken
 * from configuration. The JSON reply is read with Jackson, and its access_token value becomes the
 * details of the returned token, with the name as principal. A reply that cannot be parsed as JSON
 * is reported as bad credentials.
 */
package edu.bratato.platform.security.tianyuan;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class TianYuanAuthenticationProvider implements AuthenticationProvider {

    /**
     * Sent as the sysID form field of every login request.
     */
    @Value("${auth.tianyuan.sysi_id}")
    private String SysI_ID;//系统ID

    @Value("${auth.tianyuan.client.secret}")
    private String client_secret; //client secret

    @Value("${auth.tianyuan.client.id}")
    private String client_id; //client id

    @Value("${auth.tianyuan.scope}")
    private String scope;

    @Value("${auth.tianyuan.token.url}")
    private String tokenUrl; //获取access_token的地址

    /**
     * Sent as the groupid form field of every login request.
     */
    @Value("${auth.tianyuan.groupid}")
    private String groupId;

    static Logger logger = LoggerFactory.getLogger(TianYuanAuthenticationProvider.class);

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        String name = authentication.getName();
        if (name == null || authentication.getCredentials() == null) {
            throw new BadCredentialsException("密码或密码不能为空！");
        }
        String password = authentication.getCredentials().toString();
        Map<String, String> params = new HashMap<>();
        params.put("client_id", client_id);
        params.put("client_secret", client_secret);
        params.put("grant_type", "password");
        params.put("username", name);
        params.put("password", password);
        params.put("scope", scope);
        params.put("sysID",SysI_ID);
        params.put("groupid",groupId);

        String str = HttpUtil.startPost(tokenUrl, params);

        ObjectMapper objectMapper = new ObjectMapper();
        Map jsonMap ;
        String accessToken;
        try {
            // An empty or non-JSON reply makes readValue throw, and the catch turns that into
            // BadCredentialsException.
            jsonMap = objectMapper.readValue(str, HashMap.class);
            // String.valueOf turns a missing access_token into the text "null" instead of
            // throwing, so a JSON reply without that field still reaches the success path, with
            // "null" as details.
            accessToken =String.valueOf(jsonMap.get("access_token"));
        }catch (Exception e){
            throw new BadCredentialsException("账户或密码错误~");
        }

        // The credential is the literal text "null", not the password, so the password is not
        // carried in the returned token.
        Authentication auth = new UsernamePasswordAuthenticationToken(name, "null");
        ((UsernamePasswordAuthenticationToken) auth).setDetails(accessToken);
        return auth;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Only the exact UsernamePasswordAuthenticationToken class is supported, since equals is
        // used.
        return authentication.equals(UsernamePasswordAuthenticationToken.class);
    }

}
