package de.braretix.jwtfilter.keys;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Stand-in for the maker's JWT filter library: makes an RSA private key (PKCS#8) and public key
 * (X.509) of the providers' material, parsed once and then kept.
 */
@ParametersAreNonnullByDefault
public class PublicKeyCache
{

  private final KeyMaterialProvider _privateKeyProvider;
  private final KeyMaterialProvider _publicKeyProvider;
  private RSAPrivateKey _privateKey;
  private RSAPublicKey _publicKey;

  public PublicKeyCache(final KeyMaterialProvider privateKeyProvider, final KeyMaterialProvider publicKeyProvider)
  {
    _privateKeyProvider = privateKeyProvider;
    _publicKeyProvider = publicKeyProvider;
  }

  @Nonnull
  public synchronized RSAPrivateKey getPrivateKey()
  {
    if (_privateKey == null)
    {
      try
      {
        _privateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA")
            .generatePrivate(new PKCS8EncodedKeySpec(material(_privateKeyProvider, "private")));
      }
      catch (final GeneralSecurityException e)
      {
        throw new IllegalStateException("Invalid private key", e);
      }
    }
    return _privateKey;
  }

  @Nonnull
  public synchronized RSAPublicKey getPublicKey()
  {
    if (_publicKey == null)
    {
      try
      {
        _publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(material(_publicKeyProvider, "public")));
      }
      catch (final GeneralSecurityException e)
      {
        throw new IllegalStateException("Invalid public key", e);
      }
    }
    return _publicKey;
  }

  @Nonnull
  private static byte[] material(final KeyMaterialProvider provider, final String kind)
  {
    return provider.get().orElseThrow(() -> new IllegalStateException("No " + kind + " key material"));
  }
}
