/*
 * Configures WebFlux security so that monitoring paths are open and every other exchange needs
 * authentication. The authentication comes from a JWT filter placed at the AUTHENTICATION
 * position. The same path pattern both exempts monitoring from the JWT filter and permits it in
 * the authorization rules. No security context is stored, so every request is authenticated on its
 * own.
 */
package de.braretix.browserpushservice.security;

import de.braretix.jwtfilter.ReactiveJwtAuthenticationProcessingFilter;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.authentication.HttpStatusServerEntryPoint;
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
  public WebSecurityConfiguration(
    final JwtVerifier jwtVerifier
  ) {
    // This single pattern feeds both the filter's ignore matcher and permitAll. Changing it in one
    // place only would leave monitoring either rejected or passed through the JWT filter.
    _monitoringResources = "/internal/monitoring/**";

    _jwtAuthenticationProcessingFilter = new ReactiveJwtAuthenticationProcessingFilter(jwtVerifier);
    final PathPatternParserServerWebExchangeMatcher ignoreFilterMatcher =
      new PathPatternParserServerWebExchangeMatcher(_monitoringResources);
    // The JWT filter skips monitoring paths. isGetRequest is passed as the matcher for cookie-only
    // verification, so that mode is tied to GET requests.
    _jwtAuthenticationProcessingFilter
      .applyIgnoreFilterMatcher(ignoreFilterMatcher)
      .applyAllowCookieOnlyVerificationMatcher(WebSecurityConfiguration::isGetRequest);
  }

  @Nonnull
  private static Mono<ServerWebExchangeMatcher.MatchResult> isGetRequest(final ServerWebExchange exchange) {
    // Example: a GET request yields match, while POST or HEAD yields notMatch.
    return HttpMethod.GET.equals(exchange.getRequest().getMethod()) ?
      ServerWebExchangeMatcher.MatchResult.match() :
      ServerWebExchangeMatcher.MatchResult.notMatch();
  }

  @Bean
  @Nonnull
  public SecurityWebFilterChain springSecurityFilterChain(
    final ServerHttpSecurity http
  ) {
    // Unauthenticated requests receive a bare 401 status from the entry point. Requests without a
    // token are given anonymous authentication: permitAll accepts them and authenticated() rejects
    // them. Frames are allowed only from the same origin.
    http
      .exceptionHandling(Customizer.withDefaults())
      .httpBasic(httpBasicSpec ->
        httpBasicSpec.authenticationEntryPoint(new HttpStatusServerEntryPoint(HttpStatus.UNAUTHORIZED)))
      .anonymous(Customizer.withDefaults())
      .headers(headersSpec -> headersSpec.frameOptions(frameOptionsSpec ->
        frameOptionsSpec.mode(XFrameOptionsServerHttpHeadersWriter.Mode.SAMEORIGIN)))
      .authorizeExchange(authorizeExchangeSpec -> {
        // Rules are checked in order, so the permitAll for monitoring must be registered before
        // the anyExchange catch-all.
        authorizeExchangeSpec
          .pathMatchers(_monitoringResources)
          .permitAll();
        authorizeExchangeSpec
          .anyExchange()
          .authenticated();
      })
      .addFilterAt(_jwtAuthenticationProcessingFilter, SecurityWebFiltersOrder.AUTHENTICATION)
      .securityContextRepository(NoOpServerSecurityContextRepository.getInstance());

    return http.build();
  }

}
