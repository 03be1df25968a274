/*
 * Converter that ignores the source object and returns the target unchanged, and reports itself as
 * a null converter.
 */
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Converter that performs no conversion.
 *
 */
public class BNullConverter
  extends BConverter
{

        @Override
        public Type getType() { return TYPE; }
        public static final Type TYPE = Sys.loadType(BNullConverter.class);
  
////////////////////////////////////////////////////////////////
// Convert
////////////////////////////////////////////////////////////////

  public boolean isNull()
  {
    return true;
  }

  /**
   * Return the target object unchanged.
   */
  public BObject convert(BObject from, BObject to, Context cx)
  {
    // Nothing is copied or initialised, so the result is the very instance passed as to, null
    // included.
    return to;
  }


}
