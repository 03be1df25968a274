/*
 * A table whose rows are the result of one BQL query run against the alarm database connection,
 * with an optional filter handed on to the base table's cursor.
 */
package com.tridium.alarm.db;

import com.tridium.util.EmptyCursor;

import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.bql.BqlQuery;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmDbQueryResult
  extends BAlarmTable
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BAlarmDbQueryResult(BAlarmDatabase db, BqlQuery query) 
  { 
    this(db, query, null); 
  }
  
  public BAlarmDbQueryResult(BAlarmDatabase db, BqlQuery query, IFilter filter)
  { 
    super(db, filter);
    // The query is kept and run afresh each time a cursor is requested, since the base class calls
    // inner once per cursor.
    this.query = query; 
  }

  protected Cursor<BAlarmRecord> inner() 
  {
    try
    {
      // Errors from the connection or the query are printed and turn into an empty cursor.
      return getDbConnection().doBqlQuery(query);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return new EmptyCursor(Context.NULL);
    }
  }

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BAlarmDbQueryResult.class);
  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private BqlQuery query;
}
