package com.tridium.bql;

import com.tridium.util.IteratorCursor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.baja.bql.BqlQuery;
import javax.baja.query.BExpression;
import javax.baja.query.util.Exprs;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * Stands in for the query module's select query: a "bql:" query that
 * runs a BSelect.
 */
public class SelectQuery
  extends BqlQuery
{
  public SelectQuery(BSelect select)
  {
    super(select.toString());
    this.select = select;
  }

  /**
   * Get the select this query runs.
   */
  public BSelect getSelect() { return select; }

  /**
   * The text of the select as it is now.
   */
  public String getBody() { return select.toString(); }

  public String toString() { return "bql:" + getBody(); }

  /**
   * Read the rows (closing them), keep those the where clause accepts and
   * sort them by the order by.
   */
  public <T extends BObject> Cursor<T> filter(Cursor<T> rows, Context cx)
  {
    BExpression where = select.hasPredicate() ? select.getPredicate().getPredicateExpr() : null;
    List<T> list = new ArrayList<>();
    try
    {
      while (rows.next())
        if (where == null || BBoolean.TRUE.equals(where.eval(rows.get()))) list.add(rows.get());
    }
    finally
    {
      rows.close();
    }
    Comparator<T> order = (a, b) -> 0;
    for (int i = 0; i < select.orderBy.size(); i++)
    {
      BExpression key = Exprs.path(select.orderBy.get(i));
      Comparator<T> c = (a, b) -> BExpression.order(key.eval(a), key.eval(b));
      order = order.thenComparing(select.descending.get(i) ? c.reversed() : c);
    }
    list.sort(order);
    return new IteratorCursor<>(null, list.iterator(), cx != null ? cx : rows.getContext());
  }

  private final BSelect select;
}
