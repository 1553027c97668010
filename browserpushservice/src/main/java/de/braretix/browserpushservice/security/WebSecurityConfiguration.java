/*
 * Sets up WebFlux security so that monitoring endpoints under the configured base path are open
 * and every other request must be authenticated through a JWT filter. The constructor derives the
 * monitoring path pattern and configures one JWT filter with it and with a GET-only matcher.
 * springSecurityFilterChain then builds the chain from those same two fields, so the pattern the
 * filter ignores and the pattern the chain permits always agree.
 */
package de.braretix.browserpushservice.security;

import de.braretix.jwtfilter.ReactiveJwtAuthenticationProcessingFilter;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.context.NoOpServerSecurityContextRepository;
import org.springframework.security.web.server.header.XFrameOptionsServerHttpHeadersWriter;
import org.springframework.security.web.server.util.matcher.PathPatternParserServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Configuration
@EnableWebFluxSecurity
@ParametersAreNonnullByDefault
public class WebSecurityConfiguration {

  private final String _monitoringResources;

  private final ReactiveJwtAuthenticationProcessingFilter _jwtAuthenticationProcessingFilter;


  @Autowired
  public WebSecurityConfiguration(@Value("${spring.webflux.base-path}") final String basePath, final JwtVerifier jwtVerifier) {
    _monitoringResources = basePath + "/internal/monitoring/**";
    _jwtAuthenticationProcessingFilter = new ReactiveJwtAuthenticationProcessingFilter(jwtVerifier);
    // The filter receives the same monitoring pattern the chain permits, plus isGetRequest as its
    // cookie-only matcher; both are applied before the filter is placed in the chain.
    _jwtAuthenticationProcessingFilter
        .applyIgnoreFilterMatcher(new PathPatternParserServerWebExchangeMatcher(_monitoringResources))
        .applyAllowCookieOnlyVerificationMatcher(WebSecurityConfiguration::isGetRequest);

  }

  @Nonnull
  private static Mono<ServerWebExchangeMatcher.MatchResult> isGetRequest(final ServerWebExchange exchange) {
    // A GET request matches; any other method, or a request with no method, yields notMatch.
    return HttpMethod.GET.equals(exchange.getRequest().getMethod()) ? ServerWebExchangeMatcher.MatchResult.match()
        : ServerWebExchangeMatcher.MatchResult.notMatch();
  }

  @Bean
  @Nonnull
  public SecurityWebFilterChain springSecurityFilterChain(final ServerHttpSecurity http) {
    // Path rules are checked in declaration order, so the monitoring permitAll must stay ahead of
    // anyExchange().authenticated(). The JWT filter takes the AUTHENTICATION slot. The no-op
    // context repository keeps no security context between requests, so each request is
    // authenticated on its own. SAMEORIGIN lets only pages from the same origin frame the
    // responses.
    http.exceptionHandling().and().anonymous().and().headers().frameOptions()
    .mode(XFrameOptionsServerHttpHeadersWriter.Mode.SAMEORIGIN).and().authorizeExchange().pathMatchers(_monitoringResources).permitAll().and()
    .authorizeExchange().anyExchange().authenticated()
    .and().addFilterAt(_jwtAuthenticationProcessingFilter, SecurityWebFiltersOrder.AUTHENTICATION)
    .securityContextRepository(NoOpServerSecurityContextRepository.getInstance());
    return http.build();
  }

}
