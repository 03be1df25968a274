package com.tridium.user;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BPasswordStrength;
import javax.baja.util.Lexicon;

/**
 * Defines the global password configuration for the user service.
 *
 */
public class BGlobalPasswordConfiguration
  extends BComponent
{


////////////////////////////////////////////////////////////////
// Password Strength
////////////////////////////////////////////////////////////////


  /**
   * Password strength requirements.
   * @see #getPasswordStrength
   * @see #setPasswordStrength
   */
  public static final Property passwordStrength = newProperty(0, BPasswordStrength.DEFAULT, null);


  /**
   * Returns the requirements a password must meet.
   * @see #passwordStrength
   */
  public BPasswordStrength getPasswordStrength() { return (BPasswordStrength)get(passwordStrength); }
  /**
   * The password strength requirement is set without a context, as with every setter in this
   * class.
   */
  public void setPasswordStrength(BPasswordStrength v) { set(passwordStrength, v, null); }


////////////////////////////////////////////////////////////////
// Password Expiration Length
////////////////////////////////////////////////////////////////


  /**
   * Length of time before a password expires.
   * @see #getExpirationInterval
   * @see #setExpirationInterval
   */
  public static final Property expirationInterval = newProperty(0, BRelTime.makeDays(365),
    BFacets.make("showDay", BBoolean.TRUE));


  /**
   * Returns the length of time before a password expires.
   * @see #expirationInterval
   */
  public BRelTime getExpirationInterval() { return (BRelTime)get(expirationInterval); }
  /**
   * The expiration interval is the amount added to the current time when a password changes and
   * its user already has an expiration set.
   */
  public void setExpirationInterval(BRelTime v) { set(expirationInterval, v, null); }
  

////////////////////////////////////////////////////////////////
// Password Expiration Warning Period
////////////////////////////////////////////////////////////////


  /**
   * Length of time before an expiring password in which the
   * system will start warning the user.
   * @see #getWarningPeriod
   * @see #setWarningPeriod
   */
  public static final Property warningPeriod = newProperty(0, BRelTime.makeDays(30),
    BFacets.make("showDay", BBoolean.TRUE));


  /**
   * Returns the length of time before an expiring password in which the
   * system will start warning the user.
   * @see #warningPeriod
   */
  public BRelTime getWarningPeriod() { return (BRelTime)get(warningPeriod); }
  /**
   * The warning period is stored as a relative time shown in days; its default is 30 days, within
   * the 365-day default expiration.
   */
  public void setWarningPeriod(BRelTime v) { set(warningPeriod, v, null); }
  

////////////////////////////////////////////////////////////////
// Password History Length
////////////////////////////////////////////////////////////////

  /**
   * The number of passwords to keep in history.
   * @see #getPasswordHistoryLength
   * @see #setPasswordHistoryLength
   */
  public static final Property passwordHistoryLength = 
    newProperty(0, 2,
                BFacets.make(
                  BFacets.MIN, BInteger.make(1), 
                  BFacets.MAX, BInteger.make(10)));



  /**
   * Return the number of passwords to keep in history.
   */
  public int getPasswordHistoryLength() { return getInt(passwordHistoryLength); }
  /**
   * The facets limit history length to 1 through 10, with a default of 2. Only editors honour
   * these facets; the setter does not clamp the value.
   */
  public void setPasswordHistoryLength(int v) { setInt(passwordHistoryLength, v, null); }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGlobalPasswordConfiguration.class);
  /**
   * The display name is looked up in the lexicon of the module that owns this type, under the
   * "user.password.configuration" key.
   */
  public String getDisplayNameInParent(Context cx) { return Lexicon.make(getType().getModule(), cx).get("user.password.configuration"); }


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////  

  public BIcon getIcon() { return icon;}
  /**
   * This is the same keys icon used by the per-user password configuration.
   */
  private static final BIcon icon = BIcon.std("keys.png");
}
