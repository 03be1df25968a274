package javax.baja.security;

import javax.baja.category.BICategorizable;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIProtected returns the permissions associated with an object and
 * checks read, write and invoke access for a target.
 *
 */
public interface BIProtected
  extends BICategorizable
{
  public static final Type TYPE = Sys.loadType(BIProtected.class);

  public BPermissions getPermissions(Context cx);

  /**
   * Each check takes an OrdTarget, so the same object may answer differently for different
   * targets.
   */
  public boolean canRead(OrdTarget target);

  public boolean canWrite(OrdTarget target);

  public boolean canInvoke(OrdTarget target);
}
