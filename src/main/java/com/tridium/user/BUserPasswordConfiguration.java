/*
 * Holds one user's password history, forced-reset flag and expiration time. When
 * forceResetAtNextLogin changes while the component is running, the parent component is notified
 * as though this child's own slot had changed. passwordModified walks up the tree: parent
 * BPasswordAuthenticator, then BUser, then BUserService, then the user's password authentication
 * scheme, to reach the BGlobalPasswordConfiguration. If the whole chain is found, it renews a set
 * expiration and takes the history length from that configuration. It then appends the
 * authenticator's current password to the history.
 */
package com.tridium.user;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPasswordHistory;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;

/**
 * Contains persistent password information for a user.
 *
 */
public class BUserPasswordConfiguration
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Password History
////////////////////////////////////////////////////////////////
  
  /**
   * The history of encoded passwords used in the past.
   * @see #getPasswordHistory
   */
  public static final Property passwordHistory = 
    newProperty(69, new BPasswordHistory(), null);
  public BPasswordHistory getPasswordHistory() { return (BPasswordHistory)get(passwordHistory); }
  public void setPasswordHistory(BPasswordHistory v) { set(passwordHistory, v, null); }


////////////////////////////////////////////////////////////////
// Forced Password Reset Indicator
////////////////////////////////////////////////////////////////
  
  /**
   * Whether the user must reset the password at the next login.
   * @see #getForceResetAtNextLogin
   */
  public static final Property forceResetAtNextLogin = 
    newProperty(0, false, null);
  public boolean getForceResetAtNextLogin() { return getBoolean(forceResetAtNextLogin); }
  public void setForceResetAtNextLogin(boolean v) { setBoolean(forceResetAtNextLogin, v, null); }


////////////////////////////////////////////////////////////////
// Expiration
////////////////////////////////////////////////////////////////
  
  /**
   * The time this password will expire.
   * @see #getExpiration
   */
  public static final Property expiration = newProperty(0, BAbsTime.NULL,
      BFacets.make("fieldEditor", BString.make("wbutil:ExpirationFE"), "uxFieldEditor", BString.make("webEditors:ExpirationEditor")));
  /**
   * BAbsTime.NULL marks that no expiration is set, and passwordModified leaves a null expiration
   * unchanged.
   */
  public BAbsTime getExpiration() { return (BAbsTime)get(expiration); }
  public void setExpiration(BAbsTime v) { set(expiration, v, null); }
  

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////
    
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserPasswordConfiguration.class);


  /**
   * Changes made while the component is not running are ignored, so nothing is passed to the
   * parent before the component starts.
   */
  public void changed(Property property, Context context)
  {
    // skip if not running
    if (!isRunning()) return;

    // Only the reset flag is forwarded, and it is reported as a change to this component's
    // property in the parent, so code watching the parent sees it.
    if (property == forceResetAtNextLogin)
    {
      BComplex parent = getParent();
      if (parent instanceof BComponent)
        parent.asComponent().changed(getPropertyInParent(), context);
    }
  }

  public void passwordModified()
  {
    try
    {
      String username = "";
      // The size passed to the history stays Integer.MAX_VALUE unless the full chain up to a
      // password authentication scheme is found.
      int size = Integer.MAX_VALUE;

      // Each instanceof check guards the cast on the next level, so a missing level simply skips
      // the rest of the chain.
      if (isMounted() && getParent() instanceof BPasswordAuthenticator)
      {
        BPasswordAuthenticator passAuth = (BPasswordAuthenticator)getParent();

        if (passAuth.getParent() instanceof BUser)
        {
          BUser user = (BUser)passAuth.getParent();
          username = user.getUsername();

          if (user.getParent() instanceof BUserService)
          {
            BAuthenticationScheme scheme = user.getAuthenticationScheme();

            if (scheme instanceof BPasswordAuthenticationScheme)
            {
              BPasswordAuthenticationScheme passScheme = (BPasswordAuthenticationScheme)scheme;
              BGlobalPasswordConfiguration passConfig = passScheme.getGlobalPasswordConfiguration();

              // A set expiration is moved to now plus the global interval; with the default
              // interval of 365 days, a change made now expires 365 days from now.
              if (!getExpiration().isNull())
              {
                setExpiration(BAbsTime.now().add(passConfig.getExpirationInterval()));
              }

              // The global history length is limited by its facets to the range 1 to 10 and
              // defaults to 2.
              size = passConfig.getPasswordHistoryLength();
            }
          }
        }
      }
      
      // This runs even when the chain was not found, in which case username is empty. A parent
      // that is not a BPasswordAuthenticator makes the cast throw, and the catch below then leaves
      // the history unchanged.
      setPasswordHistory(
        getPasswordHistory().add(username,
                                 ((BPasswordAuthenticator)getParent()).getPassword(),
                                 size));
    }
    catch (Exception e)
    {
      // Any failure is printed rather than rethrown, so callers of passwordModified never see an
      // exception.
      e.printStackTrace();
    }
  }

  public String getDisplayNameInParent(Context cx) { return Lexicon.make(getType().getModule(), cx).get("user.password.configuration"); }


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  public BIcon getIcon() { return icon;}
  private static final BIcon icon = BIcon.std("keys.png");
}
