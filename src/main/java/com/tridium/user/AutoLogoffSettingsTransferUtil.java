package com.tridium.user;

import com.tridium.sys.Nre;

import java.util.logging.Logger;

import javax.baja.security.AuditEvent;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.user.BAutoLogoffSettings;
import javax.baja.user.BUser;
import javax.baja.util.LexiconText;

/**
 * Moves the autoLogoffEnabled and autoLogoffPeriod slots of a user's
 * web profile config into the user's BAutoLogoffSettings.
 */

public final class AutoLogoffSettingsTransferUtil
{
  /**
   * Cannot create instances of this class.
   */
  private AutoLogoffSettingsTransferUtil()
  {
  }

  /**
   * The name of the autoLogoffEnabled slot in BWebProfileConfig.
   */
  public static final String AUTO_LOGOFF_ENABLED = "autoLogoffEnabled";
  /**
   * The name of the autoLogoffPeriod slot in BWebProfileConfig.
   */
  public static final String AUTO_LOGOFF_PERIOD = "autoLogoffPeriod";

  /**
   * The default value of autoLogoffPeriod.
   */
  public static final BRelTime DEFAULT_AUTO_LOGOFF_PERIOD = BRelTime.makeMinutes(15);

  /**
   * The username for use in the audit event.
   */
  public static final String AUDIT_USERNAME = "*** StationStartUp ***";

  /**
   * The message about autologoff slots being moved.
   */
  public static final LexiconText AUTO_LOGOFF_TRANSFER_MESSAGE =
    LexiconText.make("baja", "user.autoLogoffTransferMessage");

  /**
   * The message regarding a change in fixed autoLogoffPeriod value.
   */
  public static final LexiconText AUTO_LOGOFF_PERIOD_TRANSFER_MESSAGE =
    LexiconText.make("baja", "user.autoLogoffPeriodTransferMessage");

  /**
   * The logger.
   */
  private static final Logger LOGGER = Logger.getLogger("sys.service");

  /**
   * Tracks whether or not the transfer has already been logged.
   */
  private static boolean isTransferLogged;

  /**
   * Move the autologoff enabled and autologoff period to the user's
   * BAutoLogoffSettings.
   */
  public static void transferAutoLogoffSettings(BUser user)
  {
    // A user without a web profile config component has nothing to transfer, so the settings are
    // left untouched.
    BValue webProfileConfig = user.get("web_WebProfileConfig");
    if (!(webProfileConfig instanceof BComponent))
    {
      return;
    }
    BAutoLogoffSettings autoLogoffSettings = user.getAutoLogoffSettings();
    transferAutoLogoffEnabled((BComponent)webProfileConfig, autoLogoffSettings);
    transferAutoLogoffPeriod((BComponent)webProfileConfig, autoLogoffSettings);
  }

  /**
   * Transfer the value of the autoLogoffEnabled slot in BWebProfileConfig to
   * the BAutoLogoffSettings of the user.
   *
   * @param webProfileConfig the BWebProfileConfig containing the autoLogoffEnabled slot.
   * @param autoLogoffSettings the BAutoLogoffSettings associated with the user.
   */
  private static void transferAutoLogoffEnabled(BComponent webProfileConfig,
                                                BAutoLogoffSettings autoLogoffSettings)
  {
    // A missing slot means the transfer already ran or never applied; the method is then a no-op,
    // so repeated startups do not overwrite settings.
    BValue autoLogoffEnabled = webProfileConfig.get(AUTO_LOGOFF_ENABLED);
    if (autoLogoffEnabled != null)
    {
      if (autoLogoffEnabled instanceof BBoolean)
      {
        autoLogoffSettings.setAutoLogoffEnabled(((BBoolean)autoLogoffEnabled).getBoolean());
        logAutoLogoffTransfer();
      }
      // The slot is removed even when it is not a BBoolean, so a value of the wrong type is
      // dropped rather than copied.
      webProfileConfig.remove(AUTO_LOGOFF_ENABLED);
    }
  }

  /**
   * Transfer the value of the autoLogoffPeriod slot in BWebProfileConfig to
   * the BAutoLogoffSettings of the user.
   *
   * @param webProfileConfig the BWebProfileConfig containing the autoLogoffPeriod slot.
   * @param autoLogoffSettings the BAutoLogoffSettings associated with the user.
   */
  private static void transferAutoLogoffPeriod(BComponent webProfileConfig,
                                               BAutoLogoffSettings autoLogoffSettings)
  {
    // As with the enabled slot, a missing slot leaves the settings alone and a non-BRelTime value
    // is discarded without being transferred.
    BValue autoLogoffPeriod = webProfileConfig.get(AUTO_LOGOFF_PERIOD);
    if (autoLogoffPeriod != null)
    {
      if (autoLogoffPeriod instanceof BRelTime)
      {
        BRelTime oldValue = (BRelTime)autoLogoffPeriod;
        
        // Autologoff period facets range
        BFacets autoLogoffPeriodFacets = BAutoLogoffSettings.autoLogoffPeriod.getFacets();
        // The limits come from the facets on the autoLogoffPeriod property of BAutoLogoffSettings,
        // so the stored period always lies within the range that property accepts.
        BRelTime min = getRelTimeFacet(BFacets.MIN, autoLogoffPeriodFacets);
        BRelTime max = getRelTimeFacet(BFacets.MAX, autoLogoffPeriodFacets);
        
        // enforce facets
        if (oldValue.compareTo(min) < 0)
        {
          // A period below the minimum is raised to the minimum, and the change is logged and
          // audited with the old and new values.
          autoLogoffSettings.setAutoLogoffPeriod(min);
          logAutoLogoffPeriodValueChange(autoLogoffSettings, oldValue, min);
        }
        else if (oldValue.compareTo(max) > 0)
        {
          autoLogoffSettings.setAutoLogoffPeriod(max);
          logAutoLogoffPeriodValueChange(autoLogoffSettings, oldValue, max);
        }
        else
        {
          // A value inside the range is copied unchanged and produces no value-change entry.
          autoLogoffSettings.setAutoLogoffPeriod(oldValue);
        }
        
        // This runs for every in-range or clamped period, but the shared flag limits the message
        // to once per JVM.
        logAutoLogoffTransfer();
        // now check to see if it was default value and set the flag accordingly
        boolean isDefault = autoLogoffPeriod.equivalent(DEFAULT_AUTO_LOGOFF_PERIOD);
        // The original value is compared, not the clamped one, so a 15 minute period counts as
        // default even if the facet range would have moved it.
        autoLogoffSettings.setUseDefaultAutoLogoffPeriod(isDefault);
      }
      // The slot is removed only after the value has been copied, so a failure before this point
      // leaves it in place for another attempt.
      webProfileConfig.remove(AUTO_LOGOFF_PERIOD);
    }
  }
  
  private static BRelTime getRelTimeFacet(String key, BFacets facets)
  {
    BObject facet = facets.getFacet(key);
    // A missing facet or a facet that is not a BRelTime yields null.
    return facet instanceof BRelTime ? (BRelTime)facet : null;
  }
  
  /**
   * Logs that autologoff enabled and autologoff period has been moved.
   */
  private static void logAutoLogoffTransfer()
  {
    // The static flag is shared by all users, so only the first transfer in the process writes the
    // info message.
    if (!isTransferLogged)
    {
      isTransferLogged = true;
      LOGGER.info(AUTO_LOGOFF_TRANSFER_MESSAGE.getText(Context.decoding));
    }
  }
  
  /**
   * Logs that the autologoff period has had its value changed because it was out of facet range.
   */
  private static void logAutoLogoffPeriodValueChange(BAutoLogoffSettings autoLogoffSettings,
                                                     BRelTime oldValue,
                                                     BRelTime newValue)
  {
    try
    {
      Context context = Context.decoding;
      // When the settings have no BUser parent, the username in the message stays empty.
      String username = "";
      BComponent user = autoLogoffSettings.getParentComponent();
      if (user instanceof BUser)
      {
        username = ((BUser)user).getUsername();
      }
      // message displayed to log
      LOGGER.info(AUTO_LOGOFF_PERIOD_TRANSFER_MESSAGE.
        getText(context, new Object[]{oldValue, newValue, username}));
      // that same message audited
      String target = user.getSlotPath().getBody() + '/' + autoLogoffSettings.getName();
      // The audit records the station-startup username instead of the affected user, because no
      // user session initiates this change.
      String slotName = BAutoLogoffSettings.autoLogoffPeriod.getName();
      AuditEvent auditEvent =
        new AuditEvent("Changed", target, slotName, oldValue.toString(context),
                       newValue.toString(context), AUDIT_USERNAME);
      // Any exception from building or sending the audit is swallowed below, so a transfer never
      // fails because of auditing.
      Nre.auditor.audit(auditEvent);
    }
    catch (Exception e)
    {
      // a failed audit is ignored; the change has already been logged
    }
  }
}
