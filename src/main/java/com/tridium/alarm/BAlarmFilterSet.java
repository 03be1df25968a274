package com.tridium.alarm;

import com.tridium.bql.filter.BFilterEntry;
import com.tridium.bql.filter.BFilterSet;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.bql.BIBqlFilter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BPredicate;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Maintains a set of filter entries for the Alarm Console.
 *
 */
@NiagaraType
public class BAlarmFilterSet
  extends BFilterSet
{
  public Type getType() { return TYPE; }

  public static final Type TYPE =Sys.loadType(BAlarmFilterSet.class);

  /**
   *  Evaluates using an alarm record.
   */
  public boolean accept(BComplex obj)
  {
    // Evaluate the filter.
    loadSlots();

    // Every active entry must accept. With no active entries every record passes.
    boolean retVal = true;
    for(SlotCursor<Property> c = getProperties(); c.next();)
    {
      BFilterEntry entry = (BFilterEntry)c.get();
      if(!entry.getActive())
      {
        continue;
      }

      BIBqlFilter filter = entry.toFilter();
      // The value is read from the record's property with the same name as the entry.
      BObject value = obj.get(c.property().getName());

      // Need to check two layers in alarm record for source name.
      if(entry.getName().equals(BAlarmRecord.source.getName()))
      {
        // obj must be a BAlarmRecord here. Source passes if either the source or alarmData's
        // sourceName matches; a record with no sourceName is checked on the source alone.
        BObject alarmDataValue = ((BAlarmRecord)obj).getAlarmData().get("sourceName");
        if(alarmDataValue != null)
        {
          retVal = retVal && (filter.accept(value) || filter.accept(alarmDataValue));
        }
        else
        {
          retVal = retVal && filter.accept(value);
        }
      }
      else
      {
        retVal = retVal && filter.accept(value);
      }
    }

    return retVal;
  }

  /**
   * Returns a predicate using Baja Query Language (BQL).
   * <p>
   * Implementation gets expressions using {@link BIBqlFilter#getPredicate(String)}
   * and wraps them using {@code AND} combination operator.
   */
  public String getPredicate()
  {
    StringBuffer bql = new StringBuffer(64);

    loadSlots();

    for(SlotCursor<Property> c = getProperties(); c.next();)
    {
      BFilterEntry entry = (BFilterEntry)c.get();
      if(!entry.getActive())
      {
        continue;
      }

      BIBqlFilter filter = entry.toFilter();
      String ftxt = filter.getPredicate(c.property().getName());
      if(ftxt == null || ftxt.length() == 0)
      {
        continue;
      }

      // Need to check two layers in alarm record for source name.
      if(entry.getName().equals(BAlarmRecord.source.getName()))
      {
        final StringBuffer addSourceNamePredicate = new StringBuffer(64);
        // "source like 'A*'" becomes "(source like 'A*') OR (alarmData.sourceName like 'A*')".
        // Every occurrence of "source" in the text is replaced.
        ftxt = addSourceNamePredicate.append('(').append(ftxt).append(')').append(" OR ").append('(').append(ftxt.replace("source", "alarmData.sourceName")).append(')').toString();
      }
      if(bql.length() != 0)
      {
        bql.append(" and ");
      }
      bql.append('(').append(ftxt).append(')');
    }

    // Active entries are joined with "and". With none, the result is an empty string.
    return bql.toString();
  }

  /**
   * Not supported.
   * <p>
   * This operation will throw {@code UnsupportedOperationException}.
   */
  public BPredicate getQueryPredicate()
  {
    throw new UnsupportedOperationException();
  }
}
