/*
 * Exposes the alarm records read from an AlarmInput as a table that can be read only once. Its
 * rows come from an AlarmTableCursor that wraps an AlarmInputCursor. Its columns are the
 * BAlarmRecord property slots, either those named by the projection specs, in spec order, or every
 * property a record reports.
 */
package com.tridium.alarm;

import com.tridium.bql.collection.BqlColumn;
import com.tridium.bql.collection.BqlColumnList;
import com.tridium.bql.collection.PropertyColumn;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * The Streaming Alarm Table
 *
 */
public class BAlarmInputTable
    extends BObject
    implements BITable<BAlarmRecord>
{

  /**
   * A null projection means the table lists every record property as a column.
   */
  public BAlarmInputTable(AlarmColumnSpec[] projection, AlarmInput in)
  {
    this.projection = projection;
    this.in = in;
  }

  public TableCursor<BAlarmRecord> cursor()
  {
    // The flag is set before the cursor is built, so even a failed build uses up the table, and
    // any later call throws.
    if (gotCursor) { throw new CursorException("BAlarmTable cursor can only be used once."); }
    gotCursor = true;
    return new AlarmTableCursor(this, new AlarmInputCursor(in, Context.NULL));
  }

  public ColumnList getColumns()
  {
    // The column list is built lazily on first request.
    if (columns == null)
    {
      if (projection != null)
      {
        BqlColumn[] cols = new BqlColumn[projection.length];

        for (int i = 0; i < cols.length; i++)
        {
          // A throwaway record with a fresh UUID exists only to look up each property slot by the
          // spec's name.
          BAlarmRecord rec = new BAlarmRecord(BUuid.make());
          cols[i] = new PropertyColumn(rec.getProperty(projection[i].name));
        }

        return new BqlColumnList((Column[])cols);
      }
      else
      {
        // With no projection, one record's full property array supplies one column per property.
        BAlarmRecord rec = new BAlarmRecord(BUuid.make());
        Property[] props = rec.getPropertiesArray();
        BqlColumn[] cols = new BqlColumn[props.length];

        for (int i = 0; i < props.length; i++)
        {
          cols[i] = new PropertyColumn(props[i]);
        }

        columns = new BqlColumnList((Column[])cols);
      }

    }
    return columns;
  }

  /**
   * We don't have any facets hints
   */
  public BFacets getTableFacets()
  {
    return BFacets.NULL;
  }

////////////////////////////////////////////////////////////////
//  BObject
////////////////////////////////////////////////////////////////

  /**
   * @return the component's type.
   */
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAlarmInputTable.class);

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private final AlarmColumnSpec[] projection;
  /**
   * Filled lazily by getColumns in the no-projection branch.
   */
  private ColumnList columns;
  private final AlarmInput in;
  private boolean gotCursor;
}
