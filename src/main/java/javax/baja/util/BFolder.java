package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFolder is a component that groups other components.
 */
public class BFolder
  extends BComponent
{
  /** The folder icon. */
  public BIcon getIcon() { return icon; }

  /**
   * One icon shared by every folder, made once when the class loads.
   */
  private static final BIcon icon = BIcon.std("folder.png");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFolder.class);
}
