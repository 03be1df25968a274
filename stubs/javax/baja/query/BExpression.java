package javax.baja.query;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIComparable;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Stands in for the query module's expression: a node of a query
 * expression evaluated against a row object. A node is a literal, a
 * property path ("alarmData.sourceName"), a comparison (= != < > <= >=),
 * "like" (a pattern with * and ?), or "and", "or", "not" of its operands.
 */
public class BExpression
  extends BObject
{
  /**
   * Make a node: op is "literal" (value a BObject or null), "path"
   * (value the dotted path), or an operator over the operands.
   */
  public BExpression(String op, Object value, BExpression... args)
  {
    this.op = op;
    this.value = value;
    this.args = args;
  }

  /**
   * Evaluate against a row: the value of a literal or path, else BBoolean.
   */
  public BObject eval(BObject row)
  {
    switch (op)
    {
      case "literal": return (BObject)value;
      case "path": return walk(row);
      case "not": return BBoolean.make(!test(args[0], row));
      case "and":
      case "or":
        boolean and = op.equals("and");
        for (BExpression a : args)
          if (test(a, row) != and) return BBoolean.make(!and);
        return BBoolean.make(and);
      default:
        BObject a = args[0].eval(row), b = args[1].eval(row);
        if (op.equals("like"))
          return BBoolean.make(a != null && b != null && glob(text(b)).matcher(text(a)).matches());
        return BBoolean.make(compare(a, b));
    }
  }

  private static boolean test(BExpression e, BObject row)
  {
    BObject v = e.eval(row);
    return v instanceof BBoolean && ((BBoolean)v).getBoolean();
  }

  private BObject walk(BObject row)
  {
    BObject cur = row;
    for (String n : ((String)value).split("\\."))
    {
      if (cur instanceof BFacets) cur = ((BFacets)cur).get(n);
      else if (cur instanceof BComplex) cur = ((BComplex)cur).get(n);
      else return null;
    }
    return cur;
  }

  private boolean compare(BObject a, BObject b)
  {
    if (a == null || b == null)
    {
      if (op.equals("=")) return a == b;
      return op.equals("!=") && a != b;
    }
    int c = order(a, b);
    switch (op)
    {
      case "=": return c == 0;
      case "!=": return c != 0;
      case "<": return c < 0;
      case ">": return c > 0;
      case "<=": return c <= 0;
      default: return c >= 0;
    }
  }

  /**
   * Order two values, null first: a string against a simple of another
   * type is read in that type (an enum tag, a time, a number), numbers by value.
   */
  public static int order(BObject a, BObject b)
  {
    if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
    if (a instanceof BString && !(b instanceof BString)) return -order(b, a);
    if (b instanceof BString && a instanceof BSimple && !(a instanceof BString))
    {
      try { b = ((BSimple)a).decodeFromString(((BString)b).getString()); }
      catch (Exception e) { return text(a).compareTo(text(b)); }
    }
    Double x = num(a), y = num(b);
    if (x != null && y != null) return Double.compare(x, y);
    if (a.getClass() == b.getClass() && a instanceof BIComparable) return ((BIComparable)a).compareTo(b);
    if (a.equals(b)) return 0;
    return text(a).compareTo(text(b));
  }

  private static Double num(BObject o)
  {
    if (o instanceof BInteger) return (double)((BInteger)o).getInt();
    if (o instanceof BLong) return (double)((BLong)o).getLong();
    if (o instanceof BFloat) return (double)((BFloat)o).getFloat();
    if (o instanceof BDouble) return ((BDouble)o).getDouble();
    return null;
  }

  /**
   * The text of a value: an enum's tag, a simple's encoding.
   */
  public static String text(BObject o)
  {
    if (o instanceof BEnum) return ((BEnum)o).getTag();
    try
    {
      if (o instanceof BSimple) return ((BSimple)o).encodeToString();
    }
    catch (IOException e)
    {
      return o.toString();
    }
    return String.valueOf(o);
  }

  private static Pattern glob(String p)
  {
    StringBuilder s = new StringBuilder();
    for (String part : p.split("(?=[*?])|(?<=[*?])"))
      s.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
    return Pattern.compile(s.toString(), Pattern.DOTALL);
  }

  /**
   * The query text of this expression.
   */
  public String toString(Context cx)
  {
    switch (op)
    {
      case "path": return (String)value;
      case "literal":
        BObject v = (BObject)value;
        if (v == null || v instanceof BBoolean || num(v) != null) return String.valueOf(v == null ? null : text(v));
        return "'" + SlotPath.escape(text(v)).replace("'", "''") + "'";
      case "not": return "not (" + args[0] + ")";
      case "and":
      case "or":
        StringBuilder s = new StringBuilder();
        for (BExpression a : args)
          s.append(s.length() == 0 ? "(" : ") " + op + " (").append(a);
        return s.append(")").toString();
      default: return args[0] + " " + op + " " + args[1];
    }
  }

  private final String op;
  private final Object value;
  private final BExpression[] args;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExpression.class);
}
