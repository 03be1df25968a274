package javax.baja.tag;

import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataPolicy indicates that some configuration related to data usage policy is present.
 *
 */
@NiagaraType
public interface BIDataPolicy
  extends BIObject
{
  
  /**
   * The Type of this object.
   */
  public static final Type TYPE = Sys.loadType(BIDataPolicy.class);

  /**
   * Get the current DataPolicy or empty if no policy.
   */
  public Optional<DataPolicy> getDataPolicy();

}
