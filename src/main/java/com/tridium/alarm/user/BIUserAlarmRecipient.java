package com.tridium.alarm.user;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * BIUserAlarmRecipient defines an interface for viewing an alarm
 * in the context of the user it is being sent to.  Permissions
 * can be checked based on the user and the alarm can potentially
 * be filtered.
 *
 */

public interface BIUserAlarmRecipient extends BInterface
{
  //////////////////////////////////////////////////////////////////
  // Methods
  //////////////////////////////////////////////////////////////////

  /**
   * Handle the alarm in the context of the user
   * @param user - user being notified of the alarm
   * @param alarm - alarm being sent to the user
   */
  public void handleAlarmForUser(BUser user, BAlarmRecord alarm);

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIUserAlarmRecipient.class);

}
