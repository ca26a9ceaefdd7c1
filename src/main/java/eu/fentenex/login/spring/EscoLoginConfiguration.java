package eu.fentenex.login.spring;

import eu.fentenex.login.filter.LoginFilter;
import eu.fentenex.login.service.EscoUserAccessManagementService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Java spring based configuration for esco Login App. 
 * 
 */
@Configuration
@ComponentScan(basePackageClasses = { EscoUserAccessManagementService.class }, lazyInit = true)
public class EscoLoginConfiguration {

	/**
	 * Returns the login filter to check for a current login session.
	 * 
	 * @return Returns the login filter.
	 */
	@Bean(name = "loginFilter")
	@Lazy(false)
	public LoginFilter loginFilter() {
		// Created eagerly at context startup because of @Lazy(false), while beans from the scanned
		// service package are created lazily, only on first use.
		return new LoginFilter();
	}

}
