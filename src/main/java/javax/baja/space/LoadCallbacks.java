package javax.baja.space;

import javax.baja.sys.BValue;
import javax.baja.sys.CopyHints;

/**
 * LoadCallbacks let a component space take part in loading and copying
 * its components, as a proxy of a remote space does.  A local space holds
 * every component fully, so these defaults leave the work to the caller.
 */
public class LoadCallbacks
{
  /**
   * Copy a group of values of this space at once.  Return null to have
   * each value copied on its own, as a local space does.
   */
  public BValue[] newCopy(BValue[] values, CopyHints hints)
  {
    // Null means no group copy was made, so the caller copies each value on its own.
    return null;
  }
}
