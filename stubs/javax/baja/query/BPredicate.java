package javax.baja.query;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Stands in for the query module's predicate: the boolean expression
 * of a query's where clause.
 */
public class BPredicate
  extends BObject
{
  public BPredicate(BExpression expr)
  {
    this.expr = expr;
  }

  /**
   * Get the expression that rows must satisfy.
   */
  public BExpression getPredicateExpr() { return expr; }

  private final BExpression expr;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPredicate.class);
}
