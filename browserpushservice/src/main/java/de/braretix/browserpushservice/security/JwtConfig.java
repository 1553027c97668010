/*
 * Builds the application's JwtVerifier bean from key material held in the Spring Environment. The
 * constructor wraps the jwt.privateKey and jwt.publicKey properties in providers that read and
 * Base64-decode them each time they are called. It hands both providers to one PublicKeyCache, and
 * the bean method passes that cache to the encrypted-token verifier factory.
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

@Configuration
@ParametersAreNonnullByDefault
public class JwtConfig {

  private static final String ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY = "jwt.publicKey";
  private static final String ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY = "jwt.privateKey";

  private final PublicKeyCache _publicKeyCache;

    public JwtConfig(final Environment environment) {
      // The property is read inside the lambda, so a missing key gives an empty Optional when the
      // provider is called, not an error while this class is constructed.
      final KeyMaterialProvider privKeyProvider = () -> Optional
          .ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY))
          .map(JwtConfig::decodeBytes);
      final KeyMaterialProvider pubKeyProvider = () -> Optional
          .ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY))
          .map(JwtConfig::decodeBytes);
      _publicKeyCache = new PublicKeyCache(privKeyProvider, pubKeyProvider);
    }

  @Nonnull
  private static byte[] decodeBytes(final String base64Encoded) {
    // Uses the basic Base64 alphabet; text outside it makes decode throw IllegalArgumentException.
    return Base64.getDecoder().decode(base64Encoded);
  }
  

  @Bean
  @Nonnull
  public JwtVerifier getJwtVerifier() {
    return JwtVerifiers.createEncryptedTokenVerifier(_publicKeyCache);
  }
}
