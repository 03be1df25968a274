/*
 * Holds an X.509 certificate as the read-only x509Certificate property so that it can act as user
 * credentials, with the user name taken from the common name in the certificate's subject. Every
 * constructor that takes an argument goes through setX509Certificate, and accepts a wrapped
 * certificate, a raw X509Certificate or its encoded string. encodeCredentials and
 * decodeCredentials form a byte round trip: the certificate's string form is written as one UTF
 * record and read back into a copy of this struct. The new-user flag is kept in a plain field
 * rather than a property.
 */
package javax.baja.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BX509CertificateCredential represents credentials to attempt authentication
 * with a {@link BX509Certificate}.
 * <p>
 * See {@link AuthenticationService} for more details.
 *
 * @see javax.baja.security.AuthenticationService
 */
@NiagaraType(
  agent = @AgentOn(
    types = { "baja:ClientCredentials" }
  )
)
@NiagaraProperty(
  name         = "x509Certificate",
  type         = "BX509Certificate",
  flags        = Flags.READONLY,
  defaultValue = "BX509Certificate.DEFAULT"
)
public class BX509CertificateCredential extends BStruct implements BIUserCredentials, BIAgent
{

////////////////////////////////////////////////////////////////
// Property "x509Certificate"
////////////////////////////////////////////////////////////////

  public static final Property x509Certificate = newProperty(Flags.READONLY, BX509Certificate.DEFAULT, null);

  public BX509Certificate getX509Certificate()
  {
    return (BX509Certificate)get(x509Certificate);
  }

  public void setX509Certificate(BX509Certificate v)
  {
    set(x509Certificate, v, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BX509CertificateCredential.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BX509CertificateCredential()
  {
  }

  public BX509CertificateCredential(BX509Certificate bcert)
  {
    setX509Certificate(bcert);
  }

  public BX509CertificateCredential(X509Certificate cert)
  {
    setX509Certificate(BX509Certificate.make(cert));
  }

  // A null or empty string gives a wrapper with no certificate. A string that cannot be parsed
  // makes BX509Certificate.make throw IllegalArgumentException out of this constructor.
  public BX509CertificateCredential(String encoded)
  {
    setX509Certificate(BX509Certificate.make(encoded));
  }

////////////////////////////////////////////////////////////////
// BIUserCredentials
////////////////////////////////////////////////////////////////

  @Override
  public String getUsername()
  {
    BX509Certificate cert = getX509Certificate();
    // The default property value wraps a null certificate, so both the property and its wrapped
    // certificate are checked before the common name is read.
    if (cert == null || cert.getX509Certificate() == null)
    {
      return null;
    }
    return cert.getUsername();
  }

  @Override
  public boolean isNewUser()
  {
    return isNewUser;
  }

  public void setNewUser(boolean newUser)
  {
    isNewUser = newUser;
  }

  @Override
  public byte[] encodeCredentials(Context context)
    throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bout);
    // A wrapper with no certificate writes an empty UTF string, which decodeCredentials turns back
    // into a wrapper with no certificate.
    getX509Certificate().encode(out);
    out.flush();
    return bout.toByteArray();
  }

  @Override
  public BICredentials decodeCredentials(byte[] encoding, Context context)
    throws IOException
  {
    ByteArrayInputStream bin = new ByteArrayInputStream(encoding);
    DataInputStream in = new DataInputStream(bin);
    // Decoding into a copy leaves this instance unchanged. DEFAULT only serves as the receiver for
    // decode, and parse failures surface as IOException.
    BX509CertificateCredential x = (BX509CertificateCredential)newCopy();
    x.set(x509Certificate, (BValue)BX509Certificate.DEFAULT.decode(in));
    return x;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BX509CertificateCredential DEFAULT = new BX509CertificateCredential();

  private boolean isNewUser = false;
}
