// Stand-in for the station driver's remote station: a station on this machine reached over fox.
package com.tridium.nd;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.NiagaraStation;

import javax.baja.naming.BHost;
import javax.baja.naming.BIpHost;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraStation is a remote station, named by its slot name, listening for fox sessions
 * on foxPort of the loopback address.
 */
public class BNiagaraStation
  extends BComponent
  implements NiagaraStation
{
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /**
   * The port the remote station accepts fox sessions on.
   */
  public static final Property foxPort = newProperty(0, 1911, null);
  public int getFoxPort() { return getInt(foxPort); }
  public void setFoxPort(int v) { setInt(foxPort, v, null); }

  public static final Property clientConnection = newProperty(0, new BFoxClientConnection(), null);
  public BFoxClientConnection getClientConnection() { return (BFoxClientConnection)get(clientConnection); }
  public void setClientConnection(BFoxClientConnection v) { set(clientConnection, v, null); }

  /**
   * Routes alarms to the remote station.
   */
  public static final Property alarms = newProperty(0, new BNiagaraAlarmDeviceExt(), null);
  public BNiagaraAlarmDeviceExt getAlarms() { return (BNiagaraAlarmDeviceExt)get(alarms); }
  public void setAlarms(BNiagaraAlarmDeviceExt v) { set(alarms, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraStation.class);

  /**
   * The remote station is on this machine.
   */
  public BHost getRemoteHost() { return new BIpHost("127.0.0.1"); }

  /**
   * The session this station component keeps to the remote station; a new one is made
   * after its settings change.
   */
  public synchronized BFoxSession getSession()
  {
    if (session == null)
    {
      session = BFoxSession.make(getName(), (BIpHost)getRemoteHost(), getFoxPort(), getClientConnection().getUseFoxs());
      if (session == null) throw new IllegalStateException("Cannot make a session to " + getName());
      session.setCredentials(getClientConnection().getCredentials());
    }
    return session;
  }

  @Override
  public synchronized void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (session != null && (p == foxPort || p == clientConnection)) { session.close(); session = null; }
  }

  private BFoxSession session;
}
