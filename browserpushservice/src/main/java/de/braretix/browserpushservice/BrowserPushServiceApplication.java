/*
 * Boots the push service as a Spring Boot application with WebFlux enabled, so its controllers and
 * lifecycle components run on the reactive web stack.
 */
package de.braretix.browserpushservice;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.reactive.config.EnableWebFlux;

@ParametersAreNonnullByDefault
@SpringBootApplication
@EnableWebFlux
public class BrowserPushServiceApplication
{

	public static void main(final String[] args)
	{
		SpringApplication.run(BrowserPushServiceApplication.class, args);
	}

}
