/*
 * Configures Spring Security for the /dwf/v1 API with two filters. A login filter on /dwf/v1/login
 * returns a token in the Authorization response header. A per-request filter turns an incoming
 * Authorization header into an authentication through TokenParser. The admin account from the
 * admin.name and admin.password properties is checked directly and gets a token from JwtUtil.
 * Other users are looked up through OrgService, must be explicitly unfrozen, and are then checked
 * by the injected AuthenticationProvider. The path rules in configure decide which URLs need an
 * authentication.
 */
package edu.bratato.platform.security;

import com.google.common.base.Strings;

import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.security.jwt.JwtUtil;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.utils.Base64Decoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

@Configuration
@EnableWebSecurity
public class BaseWebSecurityConfig extends WebSecurityConfigurerAdapter {

    @Value("${admin.name}")
    private String adminName;

    @Value("${admin.password}")
    private String adminPassword;

    @Autowired
    AuthenticationProvider authenticationProvider;

    @Autowired
    TokenParser tokenParser;

    @Autowired
    OrgService orgService;

    /**
     * Runs at the position of BasicAuthenticationFilter. On every request it sets or clears the
     * security context before passing the request on.
     */
    private class AuthenticationFilter extends BasicAuthenticationFilter {

        public AuthenticationFilter(AuthenticationManager authManager) {
            super(authManager);
        }

        @Override
        protected void doFilterInternal(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
            String token = req.getHeader("Authorization");
            // With no header, the context is cleared and the request continues anonymously, so
            // only permitted paths will succeed.
            if (Strings.isNullOrEmpty(token)) {

                SecurityContextHolder.getContext().setAuthentication(null);
                chain.doFilter(req,res);
                return;
            }

            // The map must hold a "username" entry, which becomes the principal; the whole map
            // becomes the details.
            Map<String, String> map = tokenParser.parse(token);
            if(map != null && map.size() != 0) {
                String username = map.get("username");
                // The three-argument constructor marks the token authenticated, so authenticated()
                // rules pass without consulting the AuthenticationManager. The raw header is kept
                // as the credentials, and the authority list is empty.
                UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(username, token, new ArrayList<>());
                authentication.setDetails(map);
                SecurityContextHolder.getContext().setAuthentication(authentication);
                chain.doFilter(req,res);
                return;
            }
            // A null or empty map from the parser is treated like a missing header.
            SecurityContextHolder.getContext().setAuthentication(null);
            chain.doFilter(req, res);
        }
    }

    /**
     * The request matcher is built from the URL alone, so the filter handles any HTTP method sent
     * to that URL.
     */
    private class LoginFilter extends AbstractAuthenticationProcessingFilter {

        public LoginFilter(String url, AuthenticationManager authenticationManager) {
            super(new AntPathRequestMatcher(url));
            setAuthenticationManager(authenticationManager);
        }

        @Override
        public Authentication attemptAuthentication(HttpServletRequest req, HttpServletResponse res) throws AuthenticationException {
            String userName = req.getParameter("username");
            String encodedPassword = req.getParameter("password");
            // Only a missing password is rejected here; userName is not checked for null before
            // the user lookup.
            if(encodedPassword == null) {
                throw new PlatformException("请输入密码");
            }

            // The password arrives encoded and is decoded through Base64Decoder after
            // removePrefixSuffix, before any comparison.
            String password = Base64Decoder.decode(Base64Decoder.removePrefixSuffix(encodedPassword));
            ArrayList<GrantedAuthority> authorities = new ArrayList<>();
            // The admin account skips OrgService and the AuthenticationManager entirely. Its
            // result is returned as is, because the parent filter treats any non-null result as a
            // successful login.
            if(userName != null && userName.equals(adminName) &&  password.equals(adminPassword)) {
                UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(userName, password);
                // The details hold the token string that successfulAuthentication writes to the
                // response.
                authentication.setDetails(JwtUtil.generateToken(userName));
                return authentication;
            }
            // An unknown user fails with UsernameNotFoundException. A known user whose isFrozen is
            // true or null falls through to the LockedException below.
            User user = orgService.getUserByName(userName);
            if(user == null) {
                throw new UsernameNotFoundException("当前用户不存在");
            }
            // 只有明确标记为未冻结的用户才允许认证
            if(user.getIsFrozen() != null && !user.getIsFrozen()) {
                // The provider's returned Authentication must carry the token string as its
                // details, because successfulAuthentication reads it from there.
                return getAuthenticationManager().authenticate(
                        new UsernamePasswordAuthenticationToken(userName, password, authorities)
                );
            }
            throw new LockedException("当前用户被冻结");
        }

        @Override
        protected void successfulAuthentication(HttpServletRequest req, HttpServletResponse res, FilterChain chain, Authentication auth) {
            try {
                // If the details are not a String, the ClassCastException is caught and printed,
                // and no header is sent. This override neither calls chain.doFilter nor stores the
                // authentication in the security context.
                String token = (String)auth.getDetails();
                res.addHeader("Authorization", token);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

    }

    protected void configure(HttpSecurity http) throws Exception {
        http.cors()
            .and()
            .csrf()
            .disable()
            .authorizeRequests()
            .antMatchers(HttpMethod.POST, "/dwf/v1/login").permitAll()
                .antMatchers("/dwf/v1/omf/classes/**/bytes**").permitAll() //直接获取原始值
            .antMatchers("/dwf/v1/icons/**").permitAll() //显示图标
            .antMatchers("/dwf/v1/websocket/**").permitAll()
            .antMatchers("/dwf/v1/app/**").permitAll()
            .antMatchers("/dwf/v1/omf/file-preview").permitAll()
            .antMatchers("/dwf/v1/icons").authenticated()
            .antMatchers("/dwf/v1/auth/**").authenticated()
            .antMatchers("/dwf/v1/org/**").authenticated()
            .antMatchers("/dwf/v1/meta/**").authenticated()
            .antMatchers("/dwf/v1/omf/**").authenticated()
            .antMatchers("/dwf/v1/apps**").authenticated()
            .antMatchers("/dwf/v1/apps/**").authenticated()
            .antMatchers("/dwf/v1/files**").authenticated()
            .antMatchers("/dwf/v1/files/**").authenticated()
            .antMatchers("/dwf/v1/libraries**").authenticated()
            .antMatchers("/dwf/v1/libraries/**").authenticated()
            .antMatchers("/dwf/v1/tenants**").authenticated()
            .antMatchers("/dwf/v1/tenants/**").authenticated()
            .anyRequest().permitAll().and().headers().frameOptions().disable().and()
            .addFilterBefore(new LoginFilter("/dwf/v1/login", authenticationManager()),
                    UsernamePasswordAuthenticationFilter.class)
            .addFilter(new AuthenticationFilter(authenticationManager()));
    }

    /**
     * Registers the provider built by AuthBeansConfig as the provider that the login filter's
     * authenticate call reaches.
     */
    @Override
    public void configure(AuthenticationManagerBuilder auth) throws Exception {
        try {
            AuthenticationProvider provider = authenticationProvider;
            auth.authenticationProvider(provider);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception();
        }
    }
}
