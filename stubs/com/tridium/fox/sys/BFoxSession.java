// Stand-in for the fox protocol's session: this station's view of a station it connects to.
package com.tridium.fox.sys;

import com.tridium.fox.session.FoxConnection;
import com.tridium.util.IFoxSession;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.BHost;
import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BSession;
import javax.baja.nav.BINavNode;
import javax.baja.security.BIUserCredentials;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxSession is a session with the station listening on a port of a host.  Its
 * connection opens on first use; its nav child "station" is a component space holding a
 * copy of the remote station's tree, loaded when first asked for.
 */
public class BFoxSession
  extends BSession
  implements IFoxSession
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxSession.class);

  private BFoxSession(String name, BIpHost host, int port)
  {
    super(name);
    this.host = host;
    this.port = port;
    this.connection = new FoxConnection(host.getHostname(), port);
  }

  /**
   * Make a session to the station at the port of the host; null if the TLS form is asked
   * for, which this stand-in does not have.
   */
  public static BFoxSession make(String name, BIpHost host, int port, boolean useFoxs)
  {
    return useFoxs ? null : new BFoxSession(name, host, port);
  }

  public FoxConnection getConnection() { return connection; }

  public void setCredentials(BIUserCredentials credentials) { connection.setCredentials(credentials); }

////////////////////////////////////////////////////////////////
// Engagement
////////////////////////////////////////////////////////////////

  /**
   * Connect, once, and keep the session connected for the key until disengaged.
   */
  public synchronized void engageNoRetry(String key)
    throws Exception
  {
    connect();
    engaged.add(key);
  }

  /**
   * Release the key; the session disconnects when no key is left.
   */
  public synchronized void disengage(String key)
  {
    engaged.remove(key);
    if (engaged.isEmpty()) disconnect();
  }

////////////////////////////////////////////////////////////////
// BISession
////////////////////////////////////////////////////////////////

  public boolean isConnected() { return connection.isOpen(); }

  public void connect()
    throws Exception
  {
    connection.open();
  }

  /**
   * Close the connection and drop the copy of the remote station.
   */
  public void disconnect()
  {
    connection.close();
    BINavNode station = super.getNavChild("station");
    if (station != null) removeNavChild(station);
  }

  public void close() { disconnect(); }

  public BHost getHost() { return host; }

  public BOrd getNavOrd() { return BOrd.make(host.getNavOrd(), getOrdInHost()); }

  public BOrd getAbsoluteOrd() { return getNavOrd(); }

  public BOrd getOrdInHost() { return BOrd.make("fox:" + port); }

  public Context getSessionContext() { return connection.getSessionContext(); }

  public String getStationName() { return connection.getRemoteStationName(); }

  /**
   * The "station" child is loaded from the remote station when first asked for.
   */
  @Override
  public synchronized BINavNode getNavChild(String name)
  {
    BINavNode child = super.getNavChild(name);
    if (child != null || !name.equals("station")) return child;
    try
    {
      BFoxStationChannel channel = (BFoxStationChannel)connection.getChannels().get("station", BFoxStationChannel.TYPE);
      BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
      space.setRootComponent(channel.load());
      addNavChild(space);
      return space;
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException("Cannot load station of " + getNavName(), e);
    }
  }

  private final BIpHost host;
  private final int port;
  private final FoxConnection connection;
  private final List<String> engaged = new ArrayList<>();
}
