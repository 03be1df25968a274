package javax.baja.space;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BISpaceNode is an object that lives in a space.
 */
public interface BISpaceNode
  extends BInterface
{
  /**
   * Get the space this node is mounted in, or null.
   */
  public BSpace getSpace();

  /**
   * Get the ord of this node relative to its space.
   */
  public BOrd getOrdInSpace();

  /**
   * The type of this interface.
   */
  public static final Type TYPE = Sys.loadType(BISpaceNode.class);
}
