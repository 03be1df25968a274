/*
 * Resolves a "service:" query by trimming its body, reading it as a type spec and asking Sys for
 * the running service of that resolved type; one shared instance serves every lookup.
 */
package javax.baja.naming;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BServiceScheme resolves "service:module:TypeName" to the running
 * service of that type in this station.
 */
@NiagaraType(
  ordScheme = "service"
)
public final class BServiceScheme
  extends BOrdScheme
{
  public static final BServiceScheme INSTANCE = new BServiceScheme();

  private BServiceScheme()
  {
    super("service");
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    try
    {
      return new OrdTarget(base, Sys.getService(BTypeSpec.make(query.getBody().trim()).getResolvedType()));
    }
    catch (RuntimeException e)
    {
      throw new UnresolvedException(query.toString(), e);
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServiceScheme.class);
}
