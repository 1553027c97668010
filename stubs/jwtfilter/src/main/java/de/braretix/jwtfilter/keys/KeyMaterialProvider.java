package de.braretix.jwtfilter.keys;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Stand-in for the maker's JWT filter library: supplies encoded key material, empty when there is
 * none.
 */
@FunctionalInterface
public interface KeyMaterialProvider
{

  @Nonnull
  Optional<byte[]> get();
}
