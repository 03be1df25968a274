package javax.baja.naming;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLocalScheme resolves "local:" to the local host, whatever the base.
 */
@NiagaraType(
  ordScheme = "local"
)
public final class BLocalScheme
  extends BOrdScheme
{
  public static final BLocalScheme INSTANCE = new BLocalScheme();

  private BLocalScheme()
  {
    super("local");
  }

  /**
   * The local query is a host and a session, so the queries before it are dropped.
   */
  public OrdQuery parse(String body)
  {
    return new BasicQuery("local", body)
    {
      public boolean isHost() { return true; }
      public boolean isSession() { return true; }
      // Queries before the local query are dropped, so "ip:host1|local:" normalizes to "local:".
      public void normalize(OrdQueryList list, int index) { list.shiftToHost(index); }
    };
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    // The base is ignored. "local:" always gives the local host.
    return new OrdTarget(base, BLocalHost.INSTANCE);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalScheme.class);
}
