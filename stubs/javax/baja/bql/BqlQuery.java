package javax.baja.bql;

import com.tridium.bql.BSelect;
import com.tridium.bql.SelectQuery;

import javax.baja.naming.BasicQuery;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * Stands in for the query module's query: the "bql:" part of an ord,
 * run over the rows of the object it resolves against.
 */
public abstract class BqlQuery
  extends BasicQuery
{
  /**
   * Parse query text, e.g. "select * from openAlarms where ackState = 'unacked'".
   */
  public static BqlQuery make(String body)
  {
    return new SelectQuery(BSelect.make(body));
  }

  protected BqlQuery(String body)
  {
    super("bql", body);
  }

  /**
   * The rows the query's where clause accepts, in its order by.
   */
  public abstract <T extends BObject> Cursor<T> filter(Cursor<T> rows, Context cx);
}
