package com.tridium.alarm;

import com.tridium.fox.sys.NiagaraNetwork;
import com.tridium.fox.sys.NiagaraStation;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.BIRemoteAlarmRecipient;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Routes alarms to another station.
 *
 */
public class BStationRecipient
  extends BAlarmRecipient
{

////////////////////////////////////////////////////////////////
// Property "transitions"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code transitions} property.
   * @see #getTransitions
   * @see #setTransitions
   */
  public static final Property transitions = newProperty(0, BAlarmTransitionBits.ALL, BFacets.make(new String[] {"showNormal"}, new BBoolean[] {BBoolean.FALSE}));

  /**
   * Get the {@code transitions} property.
   * @see #transitions
   */
  public BAlarmTransitionBits getTransitions() { return (BAlarmTransitionBits)get(transitions); }

  /**
   * Set the {@code transitions} property.
   * @see #transitions
   */
  public void setTransitions(BAlarmTransitionBits v) { set(transitions, v, null); }

////////////////////////////////////////////////////////////////
// Property "routeAcks"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code routeAcks} property.
   * @see #getRouteAcks
   * @see #setRouteAcks
   */
  public static final Property routeAcks = newProperty(1, true, null);

  /**
   * Get the {@code routeAcks} property.
   * @see #routeAcks
   */
  public boolean getRouteAcks() { return getBoolean(routeAcks); }

  /**
   * Set the {@code routeAcks} property.
   * @see #routeAcks
   */
  public void setRouteAcks(boolean v) { setBoolean(routeAcks, v, null); }

////////////////////////////////////////////////////////////////
// Property "remoteStation"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code remoteStation} property.
   * @see #getRemoteStation
   * @see #setRemoteStation
   */
  public static final Property remoteStation = newProperty(0, "", BFacets.make("fieldEditor", BString.make("alarm:RemoteStationFE"), "uxFieldEditor", BString.make("alarm:RemoteStationEditor")));

  /**
   * Get the {@code remoteStation} property.
   * @see #remoteStation
   */
  public String getRemoteStation() { return getString(remoteStation); }

  /**
   * Set the {@code remoteStation} property.
   * @see #remoteStation
   */
  public void setRemoteStation(String v) { setString(remoteStation, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationRecipient.class);

  /**
   * Construct an empty station recipient object
   */
  public BStationRecipient()
  {
  }

  /**
   * BIAlarmRecipient method, used to accept an alarm. Here we route the alarm
   * to the configured remote station.
   *
   * @param alarm The alarm record.
   */
  public void handleAlarm(BAlarmRecord alarm)
  {
    try
    {
      // A disabled remote station yields null, and the alarm is dropped without routing.
      BIRemoteAlarmRecipient ext = getAlarmDeviceExt();
      if (ext == null) { return; }

      ext.routeAlarm(alarm);
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "" + getName() + ": Unable to route alarm to station '" + getRemoteStation() + "'", e);
    }
  }


  /**
   * Get the "device" instance matching the configured Station Name.
   * It should be an NiagaraStation instance from niagaraDriver
   *
   * @return the component corresponding to the given station's device in the config
   * @throws Exception if unable to access the station's device in the config
   */
  private NiagaraStation getStation() throws Exception
  {
    // The driver type is looked up by name at runtime. If niagaraDriver is not installed, the
    // exception goes up to handleAlarm, which logs it.
    Type type = Sys.getType("niagaraDriver:NiagaraNetwork");
    NiagaraNetwork network =
      (NiagaraNetwork)Sys.getService(type);
    // The double cast through Object bridges the driver's station type to BComponent, whose slot
    // lookups are used below.
    BComponent station = (BComponent)(Object)network.getStation(getRemoteStation());

    if (station == null)
    {
      log.severe("" + getName() + ": Station '" + getRemoteStation() + "' not Configured in the Database");
      throw new Exception("Station '" + getRemoteStation() + "' not Configured in the Database");
    }

    return (NiagaraStation)(Object)station;
  }

  /**
   * Using the "device" config instance, look up the remote station driver extension
   *
   * @return the alarm device extension that can be talked to remotely
   * @throws Exception if unable to access the station's device in the config
   */
  private BIRemoteAlarmRecipient getAlarmDeviceExt() throws Exception
  {
    BComponent station = (BComponent)(Object)getStation();

    // Reads the station's "enabled" and "alarms" slots by name. A missing slot or a different type
    // throws, and handleAlarm logs it.
    if (!((BBoolean)station.get("enabled")).getBoolean()) { return null; }

    return (BIRemoteAlarmRecipient)station.get("alarms");
  }

  public static final Lexicon lex = Lexicon.make("baja");

  private static final BIcon icon = BIcon.make( BIcon.std( "device.png" ), BIcon.std( "badges/alarm.png" ) );

  public BIcon getIcon() { return icon; }

  private static final Logger log = Logger.getLogger("alarm");
}
