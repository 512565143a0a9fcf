/*
 * Contract that turns a raw Authorization header value into user attributes.
 */
package edu.bratato.platform.security;

import java.util.Map;

/**
 * 此接口供客户自行实现：对datamanager收到的token串进行分析，返回包含用户相关信息的map。
 **/
public interface ITokenProcessor {
    /**
     * Should return a map that includes a "username" entry. A null or empty result leaves the
     * request unauthenticated.
     */
    Map<String,String> parseToken(String token);
}
