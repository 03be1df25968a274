/*
 * Holds one alarm source, as a list of ords, together with its latest alarm record, and offers a
 * comparator that sorts such sources newest alarm first. The two-argument constructor sets both
 * properties through their setters, and the comparator reads the current alarm's timestamp.
 */
package javax.baja.alarm;

import java.util.Comparator;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmSource is an alarm source with its latest alarm.
 */
public class BAlarmSource
  extends BStruct
{
  /** The ords of the source. */
  public static final Property source = newProperty(0, BOrdList.NULL, null);
  public BOrdList getSource() { return (BOrdList)get(source); }
  public void setSource(BOrdList v) { set(source, v, null); }

  /** The latest alarm of the source. */
  public static final Property currentAlarm = newProperty(0, new BAlarmRecord(), null);
  public BAlarmRecord getCurrentAlarm() { return (BAlarmRecord)get(currentAlarm); }
  public void setCurrentAlarm(BAlarmRecord v) { set(currentAlarm, v, null); }

  public BAlarmSource()
  {
  }

  /**
   * The properties are set one after the other, so listeners may see a new source paired with the
   * old alarm between the two calls.
   */
  public BAlarmSource(BOrdList source, BAlarmRecord current)
  {
    setSource(source);
    setCurrentAlarm(current);
  }

  /**
   * Orders sources newest alarm first.
   */
  public static class SourceComparator
    implements Comparator<Object>
  {
    public int compare(Object a, Object b)
    {
      // The comparison runs b against a rather than a against b, which reverses the natural time
      // order: if a's alarm is older than b's, the result is positive and b sorts first. Any
      // argument that is not a BAlarmSource throws ClassCastException.
      return ((BAlarmSource)b).getCurrentAlarm().getTimestamp()
        .compareTo(((BAlarmSource)a).getCurrentAlarm().getTimestamp());
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmSource.class);
}
