package javax.baja.naming;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAlias is a marker interface signifying that the implementing
 * component is a navigation alias that resolves to something else.
 *
 */
public interface BIAlias extends BInterface
{

////////////////////////////////////////////////////////////////
//API
////////////////////////////////////////////////////////////////

  /** Get the ord for this alias. */
  public BOrd getOrd();

////////////////////////////////////////////////////////////////
//Definitions
////////////////////////////////////////////////////////////////

  /** Type for BIAlias */
  public static final Type TYPE = Sys.loadType(BIAlias.class);

}
