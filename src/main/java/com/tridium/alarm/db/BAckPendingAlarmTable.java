/*
 * Presents the alarm records that await acknowledgement as a table, in two ways. Plain cursors
 * take them from the database connection's ack-pending list. BQL queries get an ackState equals
 * ackPending test added and are handed to a query result table, which runs them against the whole
 * database.
 */
package com.tridium.alarm.db;

import com.tridium.bql.BSelect;
import com.tridium.bql.SelectQuery;
import com.tridium.util.EmptyCursor;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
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

public class BAckPendingAlarmTable
  extends BAlarmTable 
  implements Queryable
{

  ////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////
  ///Constructor
  ////////////////////////////////////////////////////////////////
  
  public BAckPendingAlarmTable(BAlarmDatabase db) { super(db); }

  public BAckPendingAlarmTable(BAlarmDatabase db, IFilter filter) { super(db, filter); }

  public Cursor<BAlarmRecord> inner() 
  {
    try
    {
      // Any failure getting the list is printed and yields an empty cursor, so callers see an
      // empty table rather than an exception.
      return getDbConnection().getAckPendingAlarms();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return new EmptyCursor(Context.NULL);
    }
  }

  public BObject bqlQuery(OrdTarget base, OrdQuery query)
  {
    BExpression ackPending = 
      Predicates.eq(BAlarmRecord.ackState.getName(), BAckState.ackPending);

    // The cast requires a SelectQuery; any other query type fails here.
    BSelect select = ((SelectQuery)query).getSelect();
    // An existing where clause is kept and ANDed with the ack test, so a query for priority 200
    // returns only the ack-pending records of that priority.
    if (select.hasPredicate())
      select.where(Exprs.builder(select.getPredicate().getPredicateExpr())
                        .and(ackPending)
                        .getExpression());
    else
      select.where(ackPending);
    
    return new BAlarmDbQueryResult( getAlarmDb(),
                                    new SelectQuery(select));
  }


////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BAckPendingAlarmTable.class);
  public Type getType() { return TYPE; }
  
}
