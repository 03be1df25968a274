package javax.baja.security;

import com.tridium.user.BUserPasswordConfiguration;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPasswordAuthenticator authenticates a user by password. A new password is recorded in the
 * password configuration's history and stored as a one-way hash.
 */
@NiagaraType
public class BPasswordAuthenticator
  extends BAbstractAuthenticator
{
  /**
   * The user's password.
   */
  public static final Property password = newProperty(Flags.HIDDEN, BPassword.DEFAULT, null);
  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }

  /**
   * The password's history, expiration and reset flag.
   */
  public static final Property passwordConfig = newProperty(0, new BUserPasswordConfiguration(), null);
  public BUserPasswordConfiguration getPasswordConfig() { return (BUserPasswordConfiguration)get(passwordConfig); }
  public void setPasswordConfig(BUserPasswordConfiguration v) { set(passwordConfig, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordAuthenticator.class);

  /**
   * A new password set in reversible form is recorded in the history, then kept only as its
   * one-way hash.
   */
  @Override
  public void changed(Property property, Context cx)
  {
    // Only changes to the password of a running component are handled, so a value set while the
    // component is not running is kept as it is.
    if (property != password || !isRunning()) return;
    BPassword p = getPassword();
    // The set below fires changed again, and that call stops here as long as the newly stored
    // encoding is not reversible.
    if (!(p.getPasswordEncoder() instanceof BReversiblePasswordEncoder)) return;
    // The change is recorded in the history before the reversible value is replaced by its hash.
    getPasswordConfig().passwordModified();
    set(password, BPassword.make(p.getValue(), BAbstractPasswordEncoder.getDefaultEncodingType(false)), cx);
  }
}
