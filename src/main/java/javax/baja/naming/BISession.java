package javax.baja.naming;

import javax.baja.nav.BINavNode;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BISession defines an object which represents a 
 * session with another host -- typically a station 
 * proxy exporter.
 *
 */
public interface BISession extends BINavNode
{

////////////////////////////////////////////////////////////////
//API
////////////////////////////////////////////////////////////////

/**
 * Get the connection state.
 */
  public boolean isConnected();

/**
 * Connect this session.
 */
  public void connect()
    throws Exception;

/**
 * Disconnect this session.
 */
  public void disconnect();

  /**
   * Disconnect and completely shut down this session.  In addition
   * to disconnecting from the host, all resources associated with
   * this session will be released.  This method should by called by 
   * remote hosts when the session is no longer needed or used.  Once
   * this method is called all local reference to this object
   * should be released.
   */
  public void close();

///////////////////////////////////////////////////////////////
// Naming
//////////////////////////////////////////////////////////////

  /**
   * Get the host associated with this session.
   */
  public BHost getHost();

  /*
   * Get the absolute root ORD for this session which looks
   * something like @{code session:number:/...}.
   */
  public BOrd getAbsoluteOrd();

  /**
   * Get the ORD relative to the host.  If 
   * this is not an embedded exporter, then an exception
   * is thrown.   
   *
   * @throw IllegalStateException if not embedded.
   */
  public BOrd getOrdInHost();

/////////////////////////////////////////////////////////////////
// Sessions
/////////////////////////////////////////////////////////////////

  /**
   * Get the session context associated with me.
   */
  public Context getSessionContext();
  
}
