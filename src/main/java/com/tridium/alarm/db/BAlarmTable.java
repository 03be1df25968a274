/*
 * Base for views of the alarm database exposed as BQL tables of alarm records. Each subclass
 * supplies the raw record cursor in inner, and cursor wraps it in a table cursor together with the
 * filter given at construction. The columns are the same for every view: one per property of an
 * alarm record.
 */
package com.tridium.alarm.db;

import com.tridium.alarm.AlarmTableCursor;
import com.tridium.bql.collection.BqlColumn;
import com.tridium.bql.collection.BqlColumnList;
import com.tridium.bql.collection.PropertyColumn;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public abstract class BAlarmTable
  extends BObject
  implements BITable<BAlarmRecord>
{

  ////////////////////////////////////////////////////////////////
  ///Constructor
  ////////////////////////////////////////////////////////////////

  protected BAlarmTable(BAlarmDatabase db)
  {
    // A null filter is stored and handed to the cursor as is.
    this(db, null);
  }

  protected BAlarmTable(BAlarmDatabase db, IFilter filter)
  {
    this.db = db;
    this.filter = filter;
  }

  ////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////
  ///Methods
  ////////////////////////////////////////////////////////////////

  public BAlarmDatabase getAlarmDb() { return db; }
  /**
   * Asks the database for a connection on each call, passing a null context.
   */
  public AlarmDbConnection getDbConnection() {return db.getDbConnection(null);}

  /**
   * Get a BITable Cursor.
   */
  public TableCursor<BAlarmRecord> cursor()
  {
    // inner is called anew here, so each cursor does its own database fetch.
    return new AlarmTableCursor(this, inner(), filter);
  }

  protected abstract Cursor<BAlarmRecord> inner();

  /**
   * Get the list of columns.
   */
  public ColumnList getColumns()
  {
    // Columns are built once and cached. A throwaway record with a random uuid serves only to list
    // the alarm record properties, and the column order follows that property array.
    if (columns == null)
    {
      BAlarmRecord rec = new BAlarmRecord(BUuid.make());
      Property[] props = rec.getPropertiesArray();
      BqlColumn[] cols = new BqlColumn[props.length];
      for (int i=0; i<props.length; i++)
        cols[i] = new PropertyColumn(props[i]);
      columns = new BqlColumnList(cols);
    }
    return columns;
  }

  /**
   * Get table facet information.
   */
  public BFacets getTableFacets() { return BFacets.NULL; }


////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BAlarmTable.class);
  public Type getType() { return TYPE; }
  
  private final BAlarmDatabase db;
  private final IFilter filter;
  
  private BqlColumnList columns;
}
