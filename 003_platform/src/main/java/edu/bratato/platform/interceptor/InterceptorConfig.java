/*
 * Registers the tenant interceptor with Spring MVC at highest precedence, so it runs ahead of
 * other interceptors.
 */
package edu.bratato.platform.interceptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class InterceptorConfig extends WebMvcConfigurerAdapter {

    @Bean
    public TenantsInterceptor tenantsInterceptor() {
        return new TenantsInterceptor();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Before open-in-view opens the request's session, which keeps the tenant it was opened with.
        registry.addInterceptor(tenantsInterceptor()).order(Ordered.HIGHEST_PRECEDENCE);
    }
}
