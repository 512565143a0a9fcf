/*
 * Builds the authentication provider and token processor beans from class names held in the
 * auth.provider and auth.tokenprocessor properties. Each class is loaded by reflection, created
 * through its no-argument constructor, and passed to autowireBean so its own @Autowired fields are
 * filled before it is returned.
 */
package edu.bratato.platform.security;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationProvider;

@Configuration
public class AuthBeansConfig {

    @Bean
    public AuthenticationProvider authenticationProvider(@Value("${auth.provider}") String providerPath, AutowireCapableBeanFactory beanFactory){
        try {
            // The property must be a fully qualified class name visible to this class loader. If
            // the class does not implement AuthenticationProvider, the cast throws an uncaught
            // ClassCastException.
            Class authProviderCls = Class.forName(providerPath);
            AuthenticationProvider authProviderObj = (AuthenticationProvider) authProviderCls.newInstance();
            beanFactory.autowireBean(authProviderObj);
            return authProviderObj;
        } catch (InstantiationException | ClassNotFoundException | IllegalAccessException e) {
            e.printStackTrace();
            throw new IllegalStateException("Cannot create authentication provider: " + providerPath, e);
        }
    }

    @Bean
    public ITokenProcessor iTokenProcessor(@Value("${auth.tokenprocessor}") String tokenProcessorPath, AutowireCapableBeanFactory beanFactory){
        try {
            Class tokenProcessorCls = Class.forName(tokenProcessorPath);
            ITokenProcessor tokenProcessorObj = (ITokenProcessor) tokenProcessorCls.newInstance();
            // The processor's injected fields are filled before BaseWebSecurityConfig and
            // TokenParser receive it.
            beanFactory.autowireBean(tokenProcessorObj);
            return tokenProcessorObj;
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
            throw new IllegalStateException("Cannot create token processor: " + tokenProcessorPath, e);
        }
    }
}
