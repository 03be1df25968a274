package javax.baja.alarm;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmClassFolder groups alarm classes, under the alarm service
 * or another alarm class folder.
 */
public class BAlarmClassFolder
  extends BComponent
  implements BIAlarmClassFolder
{
  /**
   * Only the service or another folder may hold a folder, which keeps every class inside the tree
   * that lookupAlarmClass searches.
   */
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BIAlarmClassFolder;
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("folder.png");

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClassFolder.class);
}
