package de.braretix.jwtfilter;

import de.braretix.jwtfilter.verifier.JwtVerifier;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Stand-in for the maker's JWT filter library. Takes the token from {@code Authorization: Bearer},
 * or from the cookie {@value #COOKIE_NAME} where the cookie-only matcher matches. A valid token
 * runs the chain authenticated, its subject as the principal; no token or a bad one runs it
 * unauthenticated. Requests that the ignore matcher matches pass untouched.
 */
@ParametersAreNonnullByDefault
public class ReactiveJwtAuthenticationProcessingFilter implements WebFilter
{

  public static final String COOKIE_NAME = "jwt";
  private static final String BEARER = "Bearer ";

  private final JwtVerifier _verifier;
  private ServerWebExchangeMatcher _ignoreFilterMatcher = exchange -> ServerWebExchangeMatcher.MatchResult.notMatch();
  private ServerWebExchangeMatcher _allowCookieOnlyVerificationMatcher = _ignoreFilterMatcher;

  public ReactiveJwtAuthenticationProcessingFilter(final JwtVerifier verifier)
  {
    _verifier = verifier;
  }

  @Nonnull
  public ReactiveJwtAuthenticationProcessingFilter applyIgnoreFilterMatcher(final ServerWebExchangeMatcher matcher)
  {
    _ignoreFilterMatcher = matcher;
    return this;
  }

  @Nonnull
  public ReactiveJwtAuthenticationProcessingFilter applyAllowCookieOnlyVerificationMatcher(
      final ServerWebExchangeMatcher matcher)
  {
    _allowCookieOnlyVerificationMatcher = matcher;
    return this;
  }

  @Override
  @Nonnull
  public Mono<Void> filter(final ServerWebExchange exchange, final WebFilterChain chain)
  {
    return _ignoreFilterMatcher.matches(exchange)
        .flatMap(ignore -> ignore.isMatch() ? Mono.just(Optional.<String>empty()) : subject(exchange))
        .flatMap(subject -> subject.isEmpty() ? chain.filter(exchange) : chain.filter(exchange)
            .contextWrite(ReactiveSecurityContextHolder.withAuthentication(
                new UsernamePasswordAuthenticationToken(subject.get(), null, AuthorityUtils.NO_AUTHORITIES))));
  }

  @Nonnull
  private Mono<Optional<String>> subject(final ServerWebExchange exchange)
  {
    final String authorization = exchange.getRequest().getHeaders().getFirst(HttpHeaders.AUTHORIZATION);
    if (authorization != null && authorization.startsWith(BEARER))
    {
      return Mono.just(_verifier.verify(authorization.substring(BEARER.length())));
    }
    final HttpCookie cookie = exchange.getRequest().getCookies().getFirst(COOKIE_NAME);
    if (cookie == null)
    {
      return Mono.just(Optional.empty());
    }
    return _allowCookieOnlyVerificationMatcher.matches(exchange)
        .map(cookieOnly -> cookieOnly.isMatch() ? _verifier.verify(cookie.getValue()) : Optional.empty());
  }
}
