/*
 * Makes Spring MVC write Date values in JSON as numeric timestamps. It does this by changing the
 * ObjectMapper inside the registered Jackson message converter once the default converters are in
 * place.
 */
package edu.bratato.platform.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class SerializationConfig extends WebMvcConfigurerAdapter {
	@Override
	public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
		for (HttpMessageConverter<?> converter : converters) {
			if ( converter instanceof MappingJackson2HttpMessageConverter ) {
				MappingJackson2HttpMessageConverter jsonMessageConverter = ( MappingJackson2HttpMessageConverter ) converter;
				ObjectMapper objectMapper = jsonMessageConverter.getObjectMapper();
				// 默认序列化Date类型时转换成字符串，修改成转换成时间戳
				objectMapper.enable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
				// Stops at the first Jackson converter, so any later Jackson converters in the
				// list keep their own date setting.
				break;
			}
		}
	}
}
