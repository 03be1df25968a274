package javax.baja.authn;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSSOAuthenticationScheme is a single sign-on scheme, where an identity provider vouches
 * for the user.
 */
@NiagaraType
public abstract class BSSOAuthenticationScheme
  extends BAuthenticationScheme
{
  @Override
  public Type getType() { return TYPE; }
  /**
   * The Niagara type of this class, loaded once when the class initializes and returned by
   * getType.
   */
  public static final Type TYPE = Sys.loadType(BSSOAuthenticationScheme.class);
}
