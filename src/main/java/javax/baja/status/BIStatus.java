package javax.baja.status;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIStatus models the notion of a control value that
 * has an associated status.  This interface is implemented
 * by all classes which extend from BStatusValue.
 *
 */
public interface BIStatus
  extends BInterface
{

////////////////////////////////////////////////////////////////
// BIStatus
////////////////////////////////////////////////////////////////

  /** Get the status flags. */
  public BStatus getStatus();


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIStatus.class);

}
