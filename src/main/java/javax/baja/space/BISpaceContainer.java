package javax.baja.space;

import java.util.Iterator;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A space container is an object which can mount
 * spaces.  
 *
 */
@NiagaraType
public interface BISpaceContainer
  extends BInterface
{
  /**
   * Mount a new space under this container.
   */
  public BISpace mountSpace(BISpace space);

  /**
   * Unmount a space previously mounted via mountSpace().
   */
  public void unmountSpace(BISpace space);

  /**
   * Iterate all the currently mounted spaces.
   */
  public Iterator<BISpace> getSpaces();

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /**
   * Get the type for this interface.
   */
  public Type TYPE = Sys.loadType(BISpaceContainer.class);
}
