/*
 * Builds the JwtVerifier bean for encrypted tokens from base64 key material held in two Spring
 * environment properties. The key providers are lambdas that read the environment each time they
 * are invoked. This leaves PublicKeyCache to decide when key material is fetched.
 */
package de.braretix.browserpushservice.security;

import de.braretix.jwtfilter.keys.KeyMaterialProvider;
import de.braretix.jwtfilter.keys.PublicKeyCache;
import de.braretix.jwtfilter.verifier.JwtVerifier;
import de.braretix.jwtfilter.verifier.JwtVerifiers;

import java.util.Base64;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Jwt provider configuration based on the keys in the environment.
 */
@Configuration
@ParametersAreNonnullByDefault
public class JwtConfig {

  private static final String ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY = "just.common.jwt.publicKey";
  private static final String ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY = "just.common.jwt.privateKey";

  private final PublicKeyCache _publicKeyCache;

  public JwtConfig(final Environment environment) {
    // A missing property yields an empty Optional instead of an error. Bad base64 throws only when
    // the provider is called.
    final KeyMaterialProvider privKeyProvider = () ->
      Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY))
        .map(JwtConfig::decodeBytes);
    final KeyMaterialProvider pubKeyProvider = () ->
      Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY))
        .map(JwtConfig::decodeBytes);
    _publicKeyCache = new PublicKeyCache(privKeyProvider, pubKeyProvider);
  }

  @Nonnull
  private static byte[] decodeBytes(final String base64Encoded) {
    // Uses the basic Base64 decoder, so line breaks and URL-safe characters in the property cause
    // an IllegalArgumentException.
    return Base64.getDecoder().decode(base64Encoded);
  }

  @Bean
  @Nonnull
  public JwtVerifier getJwtVerifier() {
    return JwtVerifiers.createEncryptedTokenVerifier(_publicKeyCache);
  }

}
