/*
 * Adds SecurityContextHolderArgumentResolver to Spring WebFlux's argument resolvers, so a
 * controller method such as SSEController.messages can take a parameter that this resolver
 * supplies, here the ProfileId.
 */
package de.braretix.browserpushservice.config;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.config.WebFluxConfigurer;
import org.springframework.web.reactive.result.method.annotation.ArgumentResolverConfigurer;

/**
 * Lets controllers take the logged-in ProfileId as a parameter.
 */
@Configuration
@ParametersAreNonnullByDefault
public class WebFluxConfiguration implements WebFluxConfigurer
{

	@Override
	public void configureArgumentResolvers(final ArgumentResolverConfigurer configurer)
	{
		configurer.addCustomResolver(new SecurityContextHolderArgumentResolver());
	}
}
