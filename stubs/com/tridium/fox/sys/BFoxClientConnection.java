// Stand-in for the fox protocol's client connection settings of a remote station.
package com.tridium.fox.sys;

import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxClientConnection holds how this station logs in to a remote station.
 */
public class BFoxClientConnection
  extends BStruct
{
  /**
   * Whether to use the TLS form of the protocol (not available in this stand-in).
   */
  public static final Property useFoxs = newProperty(0, false, null);
  public boolean getUseFoxs() { return getBoolean(useFoxs); }
  public void setUseFoxs(boolean v) { setBoolean(useFoxs, v, null); }

  /**
   * The user and password this station logs in with.
   */
  public static final Property credentials = newProperty(0, new BUsernameAndPassword(), null);
  public BUsernameAndPassword getCredentials() { return (BUsernameAndPassword)get(credentials); }
  public void setCredentials(BUsernameAndPassword v) { set(credentials, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxClientConnection.class);
}
