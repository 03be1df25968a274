/*
 * Holds a username and a password as struct properties and turns them into a byte array and back:
 * the username first with a length prefix, then the password as it encodes itself under the given
 * context.
 */
package javax.baja.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUsernameAndPassword carries a username and a password.
 */
@NiagaraType
public class BUsernameAndPassword
  extends BStruct
  implements BIUserCredentials
{
  /**
   * The username.
   */
  public static final Property username = newProperty(0, "", null);
  public String getUsername() { return getString(username); }
  public void setUsername(String v) { setString(username, v, null); }

  /**
   * The password.
   */
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUsernameAndPassword.class);

  public BUsernameAndPassword()
  {
  }

  public BUsernameAndPassword(String username, BPassword password)
  {
    setUsername(username);
    setPassword(password);
  }

  @Override
  public byte[] encodeCredentials(Context cx)
    throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bout);
    // writeUTF puts a two-byte length before the modified UTF-8 bytes, so a username over 65535
    // encoded bytes fails with an IOException; decodeCredentials must read the fields back in this
    // same order.
    out.writeUTF(getUsername());
    getPassword().encode(out, cx);
    out.flush();
    return bout.toByteArray();
  }

  @Override
  public BICredentials decodeCredentials(byte[] encoded, Context cx)
    throws IOException
  {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded));
    String name = in.readUTF();
    // DEFAULT serves only to call decode, which reads the password from the rest of the stream
    // after the name; a new instance is returned and this one is left as it is.
    return new BUsernameAndPassword(name, (BPassword)BPassword.DEFAULT.decode(in, cx));
  }
}
