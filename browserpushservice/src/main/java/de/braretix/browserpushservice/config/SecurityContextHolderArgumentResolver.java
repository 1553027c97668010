/*
 * Lets WebFlux handler methods declare a ProfileId parameter that is filled from the request's
 * reactive security context. resolveArgument reads the authentication's principal as the profile
 * id and fails with UnauthorizedException when the context holds no authentication.
 */
package de.braretix.browserpushservice.config;

import de.braretix.browserpushservice.exceptions.UnauthorizedException;
import de.braretix.browserpushservice.model.ProfileId;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.core.MethodParameter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.web.reactive.BindingContext;
import org.springframework.web.reactive.result.method.HandlerMethodArgumentResolver;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@ParametersAreNonnullByDefault
public class SecurityContextHolderArgumentResolver implements HandlerMethodArgumentResolver
{

	@Override
	public boolean supportsParameter(final MethodParameter parameter)
	{
		// Matches ProfileId and any subclass of it.
		return ProfileId.class.isAssignableFrom(parameter.getParameterType());
	}

	@Override
	public Mono<Object> resolveArgument(final MethodParameter parameter, final BindingContext bindingContext,
	                                    final ServerWebExchange exchange)
	{
		// When no security context exists, getContext() is empty, so the resulting Mono completes
		// empty rather than throwing.
		return ReactiveSecurityContextHolder.getContext().map(context -> {
			final Authentication authentication = context.getAuthentication();
			if (authentication == null)
			{
				throw new UnauthorizedException("You must be logged in to perform this request.");
			}
			// The cast assumes a String principal; any other principal type throws
			// ClassCastException here.
			final String profileId = (String) authentication.getPrincipal();
			return new ProfileId(profileId);
		});
	}

}
