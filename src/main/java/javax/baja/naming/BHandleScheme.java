package javax.baja.naming;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHandleScheme resolves "h:" ords to the component with that handle
 * in the component space of the base (the space itself or a component in it).
 */
@NiagaraType(
  ordScheme = "h"
)
public final class BHandleScheme
  extends BOrdScheme
{
  public static final BHandleScheme INSTANCE = new BHandleScheme();

  private BHandleScheme()
  {
    super("h");
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    BObject obj = base.get();
    BComponentSpace space = null;
    // The base must be a component space or a component. A component that belongs to no space
    // fails the same way as any other base.
    if (obj instanceof BComponentSpace) space = (BComponentSpace)obj;
    else if (obj instanceof BComponent) space = ((BComponent)obj).getComponentSpace();
    if (space == null) throw new InvalidOrdBaseException("Not in a component space: " + obj);

    // The body is trimmed, so "h: 1a" looks for handle "1a".
    BComponent c = space.findByHandle(query.getBody().trim(), true);
    if (c == null) throw new UnresolvedException(query.toString());
    // The new target keeps the base, so later queries and the context still reach it.
    return new OrdTarget(base, c);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHandleScheme.class);
}
