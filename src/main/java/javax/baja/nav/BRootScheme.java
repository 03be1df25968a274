package javax.baja.nav;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.BasicQuery;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRootScheme resolves "root:" to the root of the nav tree, whatever the base.
 */
@NiagaraType(
  ordScheme = "root"
)
public final class BRootScheme
  extends BOrdScheme
{
  public static final BRootScheme INSTANCE = new BRootScheme();

  private BRootScheme()
  {
    super("root");
  }

  /**
   * The root query starts the ord over, so the queries before it are dropped.
   */
  public OrdQuery parse(String body)
  {
    // isHost is overridden so shiftToSession stops at this query. normalize drops every query
    // before it, so the ORD starts over at the nav root.
    return new BasicQuery("root", body)
    {
      public boolean isHost() { return true; }
      public void normalize(OrdQueryList list, int index) { list.shiftToHost(index); }
    };
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    // The body and the base object are ignored. The base is only kept for the chain and its
    // context.
    return new OrdTarget(base, BNavRoot.INSTANCE);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRootScheme.class);

  /** The ord of the nav root: "root:". */
  public static final BOrd ORD = BOrd.make("root:");
}
