package javax.baja.security;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIPreconnectCredentials are user credentials used prior to a connection.
 *
 */
@NiagaraType
public interface BIPreconnectCredentials
  extends BIUserCredentials
{

  /**
   * Adds no methods to BIUserCredentials; the type itself marks preconnect use.
   */
  public static final Type TYPE = Sys.loadType(BIPreconnectCredentials.class);
}
