package javax.baja.alarm.ext;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BIAlarmMessages gives the message texts of the transitions of an
 * alarm source.
 */
public interface BIAlarmMessages
  extends BInterface
{
  public BFormat getToFaultText();

  public BFormat getToOffnormalText();

  public BFormat getToNormalText();

  public static final Type TYPE = Sys.loadType(BIAlarmMessages.class);
}
