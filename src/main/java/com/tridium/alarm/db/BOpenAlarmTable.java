/*
 * Presents the open alarms as a table: records that are not both acknowledged and back in the
 * normal source state. Plain cursors take them from the connection's open alarm list. BQL queries
 * get that condition ANDed into their where clause and are run through a query result table
 * against the whole database.
 */
package com.tridium.alarm.db;

import com.tridium.bql.BSelect;
import com.tridium.bql.SelectQuery;
import com.tridium.util.EmptyCursor;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.bql.Queryable;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.IFilter;
import javax.baja.query.BExpression;
import javax.baja.query.util.Exprs;
import javax.baja.query.util.Predicates;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpenAlarmTable
  extends BAlarmTable 
  implements Queryable
{

  ////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////
  ///Constructor
  ////////////////////////////////////////////////////////////////
  
  public BOpenAlarmTable(BAlarmDatabase db) { super(db); }

  public BOpenAlarmTable(BAlarmDatabase db, IFilter filter) { super(db, filter); }

  public Cursor<BAlarmRecord> inner()
  {
    try
    {
      // Failures are printed and give an empty cursor instead of an exception.
      return getDbConnection().getOpenAlarms();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return new EmptyCursor(Context.NULL);
    }
  }


  public BObject bqlQuery(OrdTarget base, OrdQuery query)
  {
    // An alarm that is acked but still offnormal, or normal but unacked, passes; only acked and
    // normal together fails.
    BExpression isOpen = 
      Predicates.and(Predicates.not(Predicates.and(Predicates.eq(BAlarmRecord.ackState.getName(), BAckState.acked),
                                                         Predicates.eq(BAlarmRecord.sourceState.getName(), BSourceState.normal))),
                     Predicates.not(Predicates.and(Predicates.eq(BAlarmRecord.ackState.getName(), BAckState.acked),
                                                         Predicates.eq(BAlarmRecord.sourceState.getName(), BSourceState.normal))));

    // Requires a SelectQuery; the existing predicate, if any, is kept and narrowed by the open
    // test rather than replaced.
    BSelect select = ((SelectQuery)query).getSelect();
    if (select.hasPredicate())
      select.where(Exprs.builder(select.getPredicate().getPredicateExpr())
                        .and(isOpen)
                        .getExpression());
    else
      select.where(isOpen);
    
    // The rewritten select is run as a new query each time the result's cursor is opened.
    return new BAlarmDbQueryResult( getAlarmDb(),
                                    new SelectQuery(select));
  }

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BOpenAlarmTable.class);
  public Type getType() { return TYPE; }
  
}
