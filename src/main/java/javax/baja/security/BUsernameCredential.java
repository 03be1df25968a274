/*
 * Carries only a username and turns it into bytes and back as plain UTF-8 with no length prefix or
 * other field, so the whole byte array is the name.
 */
package javax.baja.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUsernameCredential carries only a username.
 */
@NiagaraType
public class BUsernameCredential
  extends BStruct
  implements BIUserCredentials
{
  /**
   * The username.
   */
  public static final Property username = newProperty(0, "", null);
  public String getUsername() { return getString(username); }
  public void setUsername(String v) { setString(username, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUsernameCredential.class);

  public BUsernameCredential()
  {
  }

  public BUsernameCredential(String username)
  {
    setUsername(username);
  }

  @Override
  public byte[] encodeCredentials(Context cx)
    throws IOException
  {
    // An empty username encodes to an empty array, which decodes back to an empty name.
    return getUsername().getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public BICredentials decodeCredentials(byte[] encoded, Context cx)
    throws IOException
  {
    // Malformed UTF-8 bytes are not rejected here; the String constructor replaces them with the
    // replacement character.
    return new BUsernameCredential(new String(encoded, StandardCharsets.UTF_8));
  }
}
