/*
 * Interface type whose implementers map a format property name to a Property; its TYPE is
 * registered through Sys.loadType.
 */
package javax.baja.util;

import javax.baja.sys.BInterface;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIFormatPropertyHandler
  extends BInterface
{
  public static final Type TYPE = Sys.loadType(BIFormatPropertyHandler.class);

// Functions ---------------------------------------------------------------

  public Property getFormatPropertyByName(String name);

}
