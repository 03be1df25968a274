// Stand-in for the fox protocol's channel registry.
package com.tridium.fox.sys;

import com.tridium.fox.session.FoxConnection;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxChannelRegistry holds channels by name.  The prototype registry holds one channel
 * of every concrete channel type; a connection's registry copies a channel from the
 * prototype the first time it is asked for it.
 */
public class BFoxChannelRegistry
  extends BComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxChannelRegistry.class);

  /**
   * Make the registry of the connection (null for the prototype).
   */
  public BFoxChannelRegistry(FoxConnection connection)
  {
    this.connection = connection;
  }

  public FoxConnection getConnection() { return connection; }

  /**
   * The prototype registry, holding a channel of each concrete channel type.
   */
  public static synchronized BFoxChannelRegistry getPrototype()
  {
    if (prototype == null)
    {
      prototype = new BFoxChannelRegistry(null);
      for (TypeInfo t : Sys.getRegistry().getConcreteTypes(BFoxChannel.TYPE.getTypeInfo()))
      {
        BFoxChannel ch = (BFoxChannel)t.getInstance();
        if (prototype.get(ch.getChannelName()) == null) prototype.add(ch.getChannelName(), ch);
      }
    }
    return prototype;
  }

  /**
   * Get the channel of the name, copied from the prototype if this registry has none yet.
   * The channel must be of the type, unless it is null.
   */
  public synchronized BFoxChannel get(String name, Type type)
  {
    BValue v = get(name);
    if (v == null && connection != null)
    {
      BValue p = getPrototype().get(name);
      if (p != null) add(name, v = p.newCopy());
    }
    if (!(v instanceof BFoxChannel) || (type != null && !v.getType().is(type)))
      throw new IllegalArgumentException("No fox channel " + name + (type == null ? "" : " of " + type));
    return (BFoxChannel)v;
  }

  private final FoxConnection connection;
  private static BFoxChannelRegistry prototype;
}
