package javax.baja.user;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPasswordStrength holds the minimum composition required of passwords.
 */
@NiagaraType
public final class BPasswordStrength
  extends BStruct
{
  /** Minimum number of characters. */
  public static final Property minimumLength = newProperty(0, 10, null);
  /**
   * With the defaults, a password has at least 10 characters, including at least one lower case
   * letter, one upper case letter and one digit. The other seven characters may be anything.
   */
  public int getMinimumLength() { return getInt(minimumLength); }
  public void setMinimumLength(int v) { setInt(minimumLength, v, null); }

  /** Minimum number of lower case letters. */
  public static final Property minimumLowerCase = newProperty(0, 1, null);
  public int getMinimumLowerCase() { return getInt(minimumLowerCase); }
  public void setMinimumLowerCase(int v) { setInt(minimumLowerCase, v, null); }

  /** Minimum number of upper case letters. */
  public static final Property minimumUpperCase = newProperty(0, 1, null);
  public int getMinimumUpperCase() { return getInt(minimumUpperCase); }
  public void setMinimumUpperCase(int v) { setInt(minimumUpperCase, v, null); }

  /** Minimum number of digits. */
  public static final Property minimumDigits = newProperty(0, 1, null);
  public int getMinimumDigits() { return getInt(minimumDigits); }
  public void setMinimumDigits(int v) { setInt(minimumDigits, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordStrength.class);

  /**
   * The default strength.
   */
  public static final BPasswordStrength DEFAULT = new BPasswordStrength();
}
