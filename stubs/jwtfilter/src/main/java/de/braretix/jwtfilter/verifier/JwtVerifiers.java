package de.braretix.jwtfilter.verifier;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import de.braretix.jwtfilter.keys.PublicKeyCache;

import java.text.ParseException;
import java.util.Date;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Stand-in for the maker's JWT filter library: the verifiers it offers.
 */
@ParametersAreNonnullByDefault
public final class JwtVerifiers
{

  private JwtVerifiers()
  {
  }

  /**
   * Verifies a JWE (RSA-OAEP-256, A256GCM) whose content is a JWS (RS256): decrypted with the
   * private key, its signature checked with the public key, then its expiry.
   */
  @Nonnull
  public static JwtVerifier createEncryptedTokenVerifier(final PublicKeyCache keys)
  {
    return token -> {
      try
      {
        final JWEObject jwe = JWEObject.parse(token);
        if (!JWEAlgorithm.RSA_OAEP_256.equals(jwe.getHeader().getAlgorithm())
            || !EncryptionMethod.A256GCM.equals(jwe.getHeader().getEncryptionMethod()))
        {
          return Optional.empty();
        }
        jwe.decrypt(new RSADecrypter(keys.getPrivateKey()));
        final SignedJWT jws = jwe.getPayload().toSignedJWT();
        if (jws == null || !JWSAlgorithm.RS256.equals(jws.getHeader().getAlgorithm())
            || !jws.verify(new RSASSAVerifier(keys.getPublicKey())))
        {
          return Optional.empty();
        }
        final JWTClaimsSet claims = jws.getJWTClaimsSet();
        final Date expiry = claims.getExpirationTime();
        return expiry != null && expiry.after(new Date()) ? Optional.ofNullable(claims.getSubject()) : Optional.empty();
      }
      catch (final ParseException | JOSEException e)
      {
        return Optional.empty();
      }
    };
  }
}
