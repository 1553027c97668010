package de.braretix.stubs.signin;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import de.braretix.jwtfilter.keys.PublicKeyCache;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Stand-in for the sign-in service. {@code keys} prints a new RSA key pair, base64, as environment
 * lines for both service editions; {@code token <profileId>} prints a token for that profile made
 * with the keys in JWT_PUBLICKEY and JWT_PRIVATEKEY, valid for one hour.
 */
@ParametersAreNonnullByDefault
public final class SignIn
{

  private SignIn()
  {
  }

  public static void main(final String[] args)
  {
    if (args.length == 1 && args[0].equals("keys"))
    {
      final KeyPair keys = newKeyPair();
      final String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
      final String privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
      for (final String prefix : new String[] {"JWT_", "JUST_COMMON_JWT_"})
      {
        System.out.println("export " + prefix + "PUBLICKEY=" + publicKey);
        System.out.println("export " + prefix + "PRIVATEKEY=" + privateKey);
      }
    }
    else if (args.length == 2 && args[0].equals("token"))
    {
      final PublicKeyCache keys = new PublicKeyCache(() -> fromEnvironment("JWT_PRIVATEKEY"),
          () -> fromEnvironment("JWT_PUBLICKEY"));
      System.out.println(token(new KeyPair(keys.getPublicKey(), keys.getPrivateKey()), args[1]));
    }
    else
    {
      System.err.println("usage: keys | token <profileId>");
      System.exit(2);
    }
  }

  @Nonnull
  private static Optional<byte[]> fromEnvironment(final String name)
  {
    return Optional.ofNullable(System.getenv(name)).map(Base64.getDecoder()::decode);
  }

  @Nonnull
  public static KeyPair newKeyPair()
  {
    try
    {
      final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    }
    catch (final GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * A JWS (RS256) signed with the private key, in a JWE (RSA-OAEP-256, A256GCM) encrypted with the
   * public key.
   */
  @Nonnull
  public static String token(final KeyPair keys, final String subject)
  {
    final Instant now = Instant.now();
    try
    {
      final SignedJWT jws = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), new JWTClaimsSet.Builder()
          .subject(subject)
          .issueTime(Date.from(now))
          .expirationTime(Date.from(now.plus(Duration.ofHours(1))))
          .build());
      jws.sign(new RSASSASigner(keys.getPrivate()));
      final JWEObject jwe = new JWEObject(
          new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM).contentType("JWT").build(),
          new Payload(jws));
      jwe.encrypt(new RSAEncrypter((RSAPublicKey) keys.getPublic()));
      return jwe.serialize();
    }
    catch (final JOSEException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
