// Stand-in for the station driver's network: the remote stations this station talks to over
// fox, and the loopback port on which it accepts their sessions.
package com.tridium.nd;

import com.tridium.fox.session.FoxConnection;
import com.tridium.fox.sys.NiagaraNetwork;
import com.tridium.fox.sys.NiagaraStation;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraNetwork is the service holding the remote stations (BNiagaraStation children).
 * While started it accepts fox sessions on foxPort of the loopback address.
 */
public class BNiagaraNetwork
  extends BComponent
  implements BIService, NiagaraNetwork
{
  /**
   * The port on which this station accepts fox sessions.
   */
  public static final Property foxPort = newProperty(0, 1911, null);
  public int getFoxPort() { return getInt(foxPort); }
  public void setFoxPort(int v) { setInt(foxPort, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetwork.class);

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /**
   * Listen on foxPort of the loopback address.
   */
  public synchronized void serviceStarted()
    throws Exception
  {
    // This stub listens only on the loopback address, so it accepts sessions only from this host;
    // a real station's fox server also accepts remote stations.
    ServerSocket s = new ServerSocket(getFoxPort(), 50, InetAddress.getLoopbackAddress());
    server = s;
    Thread t = new Thread(() -> accept(s), "FoxServer:" + getFoxPort());
    t.setDaemon(true);
    t.start();
  }

  public synchronized void serviceStopped()
    throws Exception
  {
    if (server != null) server.close();
    server = null;
  }

  private void accept(ServerSocket s)
  {
    try
    {
      while (true)
      {
        Socket socket = s.accept();
        FoxConnection.accept(socket, this);
      }
    }
    catch (IOException e)
    {
      if (!s.isClosed()) log.log(Level.SEVERE, "Fox server stopped", e);
    }
  }

  /**
   * Get the station child of the name, or null.
   */
  public NiagaraStation getStation(String name)
  {
    BValue v = name == null ? null : get(name);
    return v instanceof BNiagaraStation ? (BNiagaraStation)v : null;
  }

  private ServerSocket server;
  private static final Logger log = Logger.getLogger("niagaraDriver");
}
