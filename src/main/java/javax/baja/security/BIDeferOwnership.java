package javax.baja.security;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is a marker interface to support deferred object ownership.
 *
 */
@NiagaraType
public interface BIDeferOwnership
  extends BInterface
{
  /**
   * Declares no methods; implementing this type is the only signal it carries.
   */
  public static final Type TYPE = Sys.loadType(BIDeferOwnership.class);
}
