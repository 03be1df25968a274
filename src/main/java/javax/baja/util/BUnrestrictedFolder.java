/*
 * Folder subtype that adds nothing but its own registered Type.
 */
package javax.baja.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUnrestrictedFolder extends BFolder
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnrestrictedFolder.class);
}
