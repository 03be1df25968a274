package javax.baja.query.util;

import javax.baja.query.BExpression;
import javax.baja.sys.BObject;

/**
 * Stands in for the query module's predicate factory: boolean
 * expressions over row properties.
 */
public final class Predicates
{
  private Predicates() {}

  /**
   * True when both operands are true.
   */
  public static BExpression and(BExpression a, BExpression b) { return new BExpression("and", null, a, b); }

  /**
   * True when either operand is true.
   */
  public static BExpression or(BExpression a, BExpression b) { return new BExpression("or", null, a, b); }

  /**
   * True when the operand is false.
   */
  public static BExpression not(BExpression a) { return new BExpression("not", null, a); }

  /**
   * True when the property at path equals value.
   */
  public static BExpression eq(String path, BObject value)
  {
    return compare("=", Exprs.path(path), Exprs.literal(value));
  }

  /**
   * Compare two expressions with op: = != < > <= >= or like.
   */
  public static BExpression compare(String op, BExpression a, BExpression b) { return new BExpression(op, null, a, b); }
}
