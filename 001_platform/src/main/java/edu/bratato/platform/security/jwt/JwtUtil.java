/*
 * Static login helpers: a signed JWT for a user name, and an MD5 hex digest of a password. The
 * only state is the admin name that Spring writes through the instance setter, which the static
 * generateToken reads.
 */
package edu.bratato.platform.security.jwt;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 生成登录token(JWT, 主题为用户名)与计算密码md5.
 * <p>
 * token由两处校验: TokenParser先用它的key解析, 主题等于admin.name时即为管理员;
 * 否则交给ITokenProcessor(JWT方式为JwtTokenProcessorImpl, 用它自己的key解析).
 * 两处的key字符串都是占位符, 代表同一个隐藏的key; 这里不另造key, 而是沿用两处各自的字符串,
 * 管理员的token用TokenParser的key签名, 其他用户的用JwtTokenProcessorImpl的key签名。
 * 放入真实key时, 这里的两个常量要与那两处一起替换。
 */
@Component
public class JwtUtil {

    /** 与TokenParser中setSigningKey的字符串相同(管理员token). */
    static final String ADMIN_SIGNING_KEY = "YOUR_JWT_SIGNING_KEY";

    /** 与JwtTokenProcessorImpl中setSigningKey的字符串相同(其他用户token). */
    static final String USER_SIGNING_KEY = "<JWT_SIGNING_KEY>";

    /** 管理员用户名(admin.name), 由Spring在启动时注入. */
    private static volatile String adminName;

    /**
     * Spring calls this setter on the bean instance, but it writes a static field. Until the bean
     * is created, adminName is null, so every token, the admin's included, is signed with
     * USER_SIGNING_KEY.
     */
    @Value("${admin.name}")
    public void setAdminName(String name) {
        adminName = name;
    }

    /**
     * 为用户名生成JWT(HS512签名, 主题为用户名).
     */
    public static String generateToken(String username) {
        // A null username never equals adminName, so it takes the user key.
        String key = username != null && username.equals(adminName) ? ADMIN_SIGNING_KEY : USER_SIGNING_KEY;
        return Jwts.builder()
                .setSubject(username)
                .setIssuedAt(new Date())
                .signWith(SignatureAlgorithm.HS512, key)
                .compact();
    }

    /**
     * 32位小写十六进制md5, 与PostgreSQL的md5(text)相同(按UTF-8字节计算).
     */
    public static String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Each of the 16 digest bytes becomes two hex digits, high nibble first, and the mask
            // drops sign bits. For example, byte 0x0A gives "0a" and never "a", so the result is
            // always 32 characters long.
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform must provide MD5, so this branch is not expected to run in
            // practice.
            throw new IllegalStateException(e);
        }
    }
}
