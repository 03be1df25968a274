package javax.baja.security;

import com.tridium.crypto.core.cert.NX509Certificate;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

/**
 * BX509Certificate is an immutable class that wraps
 * an X509 certificate.
 * <p>
 * A client BX509Certificate is used during
 * client identity authentication in concert with a {@link BX509CertificateCredential}.
 */
@NiagaraType
public final class BX509Certificate extends BSimple
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Get a new BX509Certificate instance wrapping the
   * given X509Certificate, which may be null.
   *
   * @param cert the certificate to wrap in a BX509Certificate.
   */
  public static BX509Certificate make(X509Certificate cert)
  {
    // Null is accepted. Each call returns a new instance.
    return new BX509Certificate(cert);
  }

  /**
   * Attempts to parse the given input in the format specified by {@link NX509Certificate#decodeFromString}.
   *
   * @throws IllegalArgumentException on parse errors
   */
  public static BX509Certificate make(String encoded)
  {
    // Null or empty input gives a wrapper of null. This mirrors encodeToString, which writes ""
    // for a null certificate.
    if(encoded == null || encoded.isEmpty())
    {
      return BX509Certificate.make((X509Certificate) null);
    }

    try
    {
      X509Certificate cert = NX509Certificate.decodeFromString(encoded);
      return BX509Certificate.make(cert);
    }
    catch (Exception e)
    {
      // Any decoding failure surfaces as IllegalArgumentException, with the cause kept.
      throw new IllegalArgumentException("invalid source provided", e);
    }
  }

  /**
   * Private constructor
   */
  private BX509Certificate(X509Certificate cert)
  {
    this.cert = cert;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////


  /**
   * Return the wrapped X509Certificate.
   *
   * @return the mapped object of the underlying certificate
   */
  public X509Certificate getX509Certificate()
  {
    return cert;
  }

  /**
   * Return the username for this certificate.
   *
   * see also {@link #extractUserName(X509Certificate)}
   */
  public String getUsername()
  {
    // Throws NullPointerException when the wrapped certificate is null.
    return extractUserName(cert);
  }

  /**
   * Return the username for the
   * provided X509Certificate.
   */
  public static String extractUserName(X509Certificate cert)
  {
    // name is the Common Name in the Subject
    return NX509Certificate.extractCommonName(cert.getSubjectX500Principal());
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public void encode(DataOutput encoder) throws IOException
  {
    encoder.writeUTF(encodeToString());
  }

  public BObject decode(DataInput decoder) throws IOException
  {
    return decodeFromString(decoder.readUTF());
  }

  public String encodeToString() throws IOException
  {
    // "" is decoded back to a null wrapper by make(String).
    if (cert == null) return "";

    try
    {
      return NX509Certificate.encodeToString(cert);
    }
    catch (Exception e)
    {
      throw new IOException("invalid source provided", e);
    }
  }

  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      // make(String) throws IllegalArgumentException. It is rethrown here as the IOException that
      // decode callers expect.
      return BX509Certificate.make(s);
    }
    catch (Exception e)
    {
      throw new IOException("invalid source provided", e);
    }
  }

  /**
   * Returns equality.
   */
  public boolean equals(Object obj)
  {
    if (obj == null)
    {
      return false;
    }

    if (obj instanceof BX509Certificate)
    {
      BX509Certificate other = (BX509Certificate) obj;

      // Two wrappers of null are equal.
      return Objects.equals(cert, other.cert);
    }
    return false;
  }

  /**
   * Returns hashcode.
   */
  public int hashCode()
  {
    // Returns 0 for null so that it agrees with equals.
    return cert != null ? cert.hashCode() : 0;
  }

  /**
   * Returns the X.509 subject DN from an encoded X.509 certificate string.
   */
  @NiagaraRpc(transports=@Transport(type= TransportType.box), permissions = "unrestricted")
  public static final String getSubjectDn(String certificate, Context cx)
    throws LocalizableException
  {
    // Empty input returns a localized message rather than throwing.
    if(certificate == null || certificate.isEmpty())
    {
      return LexiconModule.make("baja").get("x509Certificate.noCertificate", cx);
    }

    try
    {
      BX509Certificate cert = BX509Certificate.make(certificate);
      return cert.getX509Certificate().getSubjectDN().toString();
    }
    catch (Exception e)
    {
      throw new LocalizableException("baja", "x509Certificate.getSubjectDn.error", e);
    }
  }

  /**
   * A default instance of BX509Certificate with null details.
   * 
   * Use as necessary to connote an empty or
   * omitted BX509Certificate.
   */
  public static final BX509Certificate DEFAULT = new BX509Certificate(null);

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BX509Certificate.class);

  private X509Certificate cert;
}
