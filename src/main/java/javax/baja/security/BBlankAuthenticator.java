/*
 * Registers an authenticator type that adds no behavior of its own and inherits everything from
 * BAbstractAuthenticator.
 */
package javax.baja.security;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BBlankAuthenticator 
  extends BAbstractAuthenticator
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBlankAuthenticator.class);
}
