package javax.baja.naming;

import java.net.InetAddress;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLocalHost is this machine, and the always connected session in it:
 * spaces of this VM (such as the station) are mounted as its nav children.
 * ORDs resolve from it unless given another base.
 */
public final class BLocalHost
  extends BHost
  implements BISession
{
  /** The local host. */
  public static final BLocalHost INSTANCE = new BLocalHost();

  private BLocalHost()
  {
    // ORD is declared after INSTANCE, so it is still null while this constructor runs. Nothing
    // reached from here may read it.
    super(localName());
  }

  private static String localName()
  {
    try
    {
      // The name is looked up once, at class load. A lookup failure falls back to "localhost", so
      // loading the class never fails because of it.
      return InetAddress.getLocalHost().getHostName();
    }
    catch (Exception e)
    {
      return "localhost";
    }
  }

////////////////////////////////////////////////////////////////
// BISession
////////////////////////////////////////////////////////////////

  /** The local session is always connected. */
  public boolean isConnected() { return true; }

  /** The local session needs no connection, so this does nothing. */
  public void connect() {}

  /** The local session cannot be disconnected, so this does nothing. */
  public void disconnect() {}

  /** The local session lives as long as the VM, so this does nothing. */
  public void close() {}

  /**
   * The host is its own session.
   */
  public BHost getHost() { return this; }

  public BOrd getAbsoluteOrd() { return ORD; }

  /** The session is the host itself, so its ord in the host is the null ord. */
  public BOrd getOrdInHost() { return BOrd.NULL; }

  /**
   * The local session supplies no session context.
   */
  public Context getSessionContext() { return null; }

  /**
   * The nav ord and the absolute ord are the same "local:".
   */
  public BOrd getNavOrd() { return ORD; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalHost.class);

  /** The ord of the local host: "local:". */
  public static final BOrd ORD = BOrd.make("local:");
}
