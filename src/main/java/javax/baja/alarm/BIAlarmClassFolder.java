package javax.baja.alarm;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAlarmClassFolder is a component that may hold alarm classes.
 */
public interface BIAlarmClassFolder
  extends BInterface
{
  /**
   * Declares no methods; a component is marked as holding alarm classes by implementing it.
   */
  public static final Type TYPE = Sys.loadType(BIAlarmClassFolder.class);
}
