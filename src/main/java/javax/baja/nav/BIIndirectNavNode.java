package javax.baja.nav;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BIIndirectNavNode is a {@link BINavNode} that refers to
 * a specified target node.
 */
@NiagaraType
public interface BIIndirectNavNode extends BINavNode
{
  /**  
   * The ORD of the target object.
   */
  public BOrd getTargetOrd();
  
  /** 
   * Target node ord if defined, otherwise the nav ord for this
   * node.
   */
  public default BOrd getTargetOrNavOrd() 
  { 
    // A null target ord falls back to this node's own nav ord, so callers always get an ord to
    // navigate to when getNavOrd is non-null.
    BOrd target = getTargetOrd();
    if (target != null) return target;
    return getNavOrd();
  }
  
  public static final Type TYPE = Sys.loadType(BIIndirectNavNode.class);

}
