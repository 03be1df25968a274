package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Convert from one type to another.
 *
 */
public abstract class BConverter
  extends BStruct
{

        @Override
        public Type getType() { return TYPE; }
        public static final Type TYPE = Sys.loadType(BConverter.class);


  ////////////////////////////////////////////////////////////////
// Convert
////////////////////////////////////////////////////////////////

  /**
   * Called before convert to give a chance to
   * set init parameters, such as facets.
   */
  public void init(BObject from, BObject to)
  {
  }

  /**
   * Convert from one object to another.
   */
  public final BObject convert(BObject from, BObject to)
  {
    // A null context is passed, so implementations must accept a null Context.
    return convert(from, to, null);
  }

  /**
   * Convert from one object to another within the
   * given context.
   */
  public abstract BObject convert(BObject from, BObject to, Context cx);


}
