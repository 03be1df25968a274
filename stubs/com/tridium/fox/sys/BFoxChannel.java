// Stand-in for the fox protocol's channel: the component that answers one kind of request.
package com.tridium.fox.sys;

import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxConnection;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;

import javax.baja.log.Log;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxChannel is a named channel of a fox connection.  The same channel type sits on both
 * ends: one end makes and sends requests and opens circuits, the other end answers them
 * in process() and circuitOpened().
 */
public abstract class BFoxChannel
  extends BComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxChannel.class);

  /**
   * Make a channel of the name; its log has the same name.
   */
  protected BFoxChannel(String name)
  {
    this.channelName = name;
    this.log = Log.getLog(name);
  }

  /**
   * The name the channel is known by on both ends.
   */
  public String getChannelName() { return channelName; }

  /**
   * The connection of the registry holding this channel, or null.
   */
  public FoxConnection getConnection()
  {
    return getParent() instanceof BFoxChannelRegistry ? ((BFoxChannelRegistry)getParent()).getConnection() : null;
  }

  /**
   * The context of the user of the session, on the side that serves requests.
   */
  public Context getSessionContext()
  {
    FoxConnection c = getConnection();
    return c == null ? null : c.getSessionContext();
  }

  /**
   * The session user's permissions on the target.
   */
  public BPermissions getPermissionsFor(BIProtected target)
  {
    return target.getPermissions(getSessionContext());
  }

////////////////////////////////////////////////////////////////
// Serve
////////////////////////////////////////////////////////////////

  /**
   * Answer a request from the peer; null sends an empty response.
   */
  public FoxResponse process(FoxRequest request)
    throws Exception
  {
    throw new InvalidCommandException(request.command);
  }

  /**
   * Serve a circuit the peer opened.
   */
  public void circuitOpened(FoxCircuit circuit)
    throws Exception
  {
    throw new InvalidCommandException(circuit.command);
  }

////////////////////////////////////////////////////////////////
// Send
////////////////////////////////////////////////////////////////

  public FoxRequest makeRequest(String command)
  {
    return new FoxRequest(channelName, command);
  }

  public FoxResponse sendSync(FoxRequest request)
    throws Exception
  {
    return connection().sendSync(request);
  }

  public void sendAsync(FoxRequest request)
    throws Exception
  {
    connection().sendAsync(request);
  }

  public FoxCircuit openCircuit(String command)
    throws Exception
  {
    return connection().openCircuit(channelName, command);
  }

  private FoxConnection connection()
  {
    FoxConnection c = getConnection();
    if (c == null) throw new IllegalStateException("Channel " + channelName + " has no connection");
    return c;
  }

////////////////////////////////////////////////////////////////
// Trace
////////////////////////////////////////////////////////////////

  public boolean isTraceOn() { return log.isTraceOn(); }

  public void trace(String msg) { log.trace(msg); }

  protected final Log log;
  private final String channelName;
}
