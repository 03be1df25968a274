package javax.baja.query.util;

import javax.baja.query.BExpression;
import javax.baja.sys.BObject;

/**
 * Stands in for the query module's expression factory: paths, literals
 * and a builder that combines expressions.
 */
public final class Exprs
{
  private Exprs() {}

  /**
   * The value at a dotted property path of the row.
   */
  public static BExpression path(String path) { return new BExpression("path", path); }

  /**
   * A fixed value, or null.
   */
  public static BExpression literal(BObject value) { return new BExpression("literal", value); }

  /**
   * Start a builder from an expression.
   */
  public static Builder builder(BExpression expr) { return new Builder(expr); }

  /**
   * Builder combines expressions one at a time.
   */
  public static final class Builder
  {
    private Builder(BExpression expr) { this.expr = expr; }

    /**
     * And the built expression with another.
     */
    public Builder and(BExpression e)
    {
      expr = Predicates.and(expr, e);
      return this;
    }

    /**
     * Get the built expression.
     */
    public BExpression getExpression() { return expr; }

    private BExpression expr;
  }
}
