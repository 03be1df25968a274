package com.tridium.bql;

import java.util.ArrayList;
import java.util.List;

import javax.baja.query.BExpression;
import javax.baja.query.BPredicate;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Stands in for the query module's select statement: its columns, from
 * name, where predicate and order by, parsed from and written as text.
 */
public class BSelect
  extends BObject
{
  /**
   * Parse the text of a select; empty text selects every row.
   */
  public static BSelect make(String text)
  {
    return new BqlParser(text).select();
  }

  BSelect() {}

  /**
   * Does the select have a where clause?
   */
  public boolean hasPredicate() { return predicate != null; }

  /**
   * Get the where clause, or null.
   */
  public BPredicate getPredicate() { return predicate; }

  /**
   * Set the where clause to the expression.
   */
  public void where(BExpression expr) { predicate = new BPredicate(expr); }

  /**
   * The text of the select.
   */
  public String toString(Context cx)
  {
    StringBuilder s = new StringBuilder("select ").append(columns.isEmpty() ? "*" : String.join(", ", columns));
    if (from != null) s.append(" from ").append(from);
    if (predicate != null) s.append(" where ").append(predicate.getPredicateExpr());
    for (int i = 0; i < orderBy.size(); i++)
      s.append(i == 0 ? " order by " : ", ").append(orderBy.get(i)).append(descending.get(i) ? " desc" : "");
    return s.toString();
  }

  final List<String> columns = new ArrayList<>();
  String from;
  final List<String> orderBy = new ArrayList<>();
  final List<Boolean> descending = new ArrayList<>();
  private BPredicate predicate;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSelect.class);
}
