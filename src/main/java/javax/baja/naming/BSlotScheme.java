/*
 * Parses "slot:" bodies into SlotPath queries and resolves them by walking slots: the base picks
 * the starting complex, an absolute path first climbs to the top-most parent, each backup level
 * moves up one parent, then each name is looked up in turn.
 */
package javax.baja.naming;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSlotScheme resolves "slot:" paths through the slots of components and
 * structs: from a component space's root, or from a complex base (its
 * top-most parent when the path is absolute).
 */
@NiagaraType(
  ordScheme = "slot"
)
public final class BSlotScheme
  extends BOrdScheme
{
  public static final BSlotScheme INSTANCE = new BSlotScheme();

  private BSlotScheme()
  {
    super("slot");
  }

  public OrdQuery parse(String body)
  {
    return new SlotPath("slot", body);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    SlotPath path = (SlotPath)query;
    BObject obj = base.get();
    BComplex c;
    // A component space starts from its root component; a base that is neither a space nor a
    // complex is rejected.
    if (obj instanceof BComponentSpace) c = ((BComponentSpace)obj).getRootComponent();
    else if (obj instanceof BComplex) c = (BComplex)obj;
    else throw new InvalidOrdBaseException("Cannot resolve " + path + " from " + obj);
    if (c == null) throw new UnresolvedException(path + ": space has no root");

    if (path.isAbsolute()) while (c.getParent() != null) c = c.getParent();
    // Backing up past the top fails: "../../x" from a component whose parent has no parent sets c
    // to null on the second step and throws.
    for (int i = 0; i < path.getBackupDepth(); i++)
    {
      c = c.getParent();
      if (c == null) throw new UnresolvedException(path.toString());
    }

    BValue v = c;
    for (int i = 0; i < path.depth(); i++)
    {
      // A path that still has names left after reaching a simple value cannot go on, because only
      // complexes have slots.
      if (!(v instanceof BComplex)) throw new UnresolvedException(path.toString());
      if (v instanceof BComponent) ((BComponent)v).loadSlots();
      v = ((BComplex)v).get(path.nameAt(i));
      if (v == null) throw new UnresolvedException(path.toString());
    }
    return new OrdTarget(base, v);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSlotScheme.class);
}
