package de.braretix.jwtfilter.verifier;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Stand-in for the maker's JWT filter library: checks a token and gives its subject, empty when the
 * token is not valid.
 */
@FunctionalInterface
@ParametersAreNonnullByDefault
public interface JwtVerifier
{

  @Nonnull
  Optional<String> verify(String token);
}
