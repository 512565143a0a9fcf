/*
 * Registers the embedded Tomcat factory as a bean and attaches error pages for three HTTP
 * statuses, so the container forwards those failures to fixed paths.
 */
package edu.bratato.platform.controller.exception;

import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.ErrorPage;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;

@Configuration
public class ServerConfig {
	@Bean
	public ConfigurableServletWebServerFactory webServerFactory() {
		TomcatServletWebServerFactory factory = new TomcatServletWebServerFactory();
		// Each ErrorPage maps one status to one path, so a response ending in 401, 404 or 403 is
		// forwarded to the matching /error path.
		factory.addErrorPages(new ErrorPage(HttpStatus.UNAUTHORIZED, "/error/401"));
		factory.addErrorPages(new ErrorPage(HttpStatus.NOT_FOUND, "/error/404"));
		factory.addErrorPages(new ErrorPage(HttpStatus.FORBIDDEN, "/error/403"));
		return factory;
	}
}
