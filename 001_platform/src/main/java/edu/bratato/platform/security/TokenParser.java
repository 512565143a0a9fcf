/*
 * Resolves a token to user attributes. It first tries the token as a signed JWT whose subject
 * equals admin.name and, on a match, returns a fixed admin map. Otherwise it hands the raw token
 * to the configured ITokenProcessor.
 */
package edu.bratato.platform.security;

import io.jsonwebtoken.Jwts;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TokenParser {

    @Autowired
    ITokenProcessor tokenProcessor;
    @Value("${admin.name}")
    private String adminName;
    private static final Logger logger = LoggerFactory.getLogger(TokenParser.class);

    public Map<String, String> parse(String token) {
        String adminUser = null;
        try {
            // The "Bearer " prefix is removed only for this attempt. Any parse or signature
            // failure is logged at info level and leads to the processor.
            adminUser = Jwts.parser()
                    .setSigningKey("YOUR_JWT_SIGNING_KEY")
                    .parseClaimsJws(token.replace("Bearer ", ""))
                    .getBody()
                    .getSubject();
        } catch (Exception e) {
            logger.info("Current token isn't an admin token.");
        }

        if (adminUser != null && adminUser.equals(adminName)) {
            Map<String, String> retMap = new HashMap<>();
            retMap.put("username", adminName);
            retMap.put("displayName", "管理员");
            return retMap;
        }

        // The processor receives the original token, including any "Bearer " prefix.
        Map<String, String> map = tokenProcessor.parseToken(token);
        return map;
    }
}
