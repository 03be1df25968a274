package javax.baja.space;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BISpace is a tree of objects mounted in a session under one ord, such as
 * the station's components or a file system.
 */
public interface BISpace
  extends BINavNode
{
  /**
   * Get the ord of this space relative to its session, such as "station:".
   */
  public BOrd getOrdInSession();

  /**
   * The type of this interface.
   */
  public static final Type TYPE = Sys.loadType(BISpace.class);
}
