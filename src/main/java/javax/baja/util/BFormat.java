package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFormat is a text pattern whose %...% parts are filled in from an
 * object: "%parent.displayName%" walks from the object through "parent",
 * "name", "displayName" and property names, and
 * "%lexicon(module:key:arg...)%" is the lexicon text of the key, its
 * arguments escaping "\", ":" and "%" with a backslash. "%%" is a literal
 * percent sign.
 */
public final class BFormat
  extends BSimple
{
  /** Make a format from its pattern. */
  public static BFormat make(String pattern)
  {
    // Every empty pattern gives the shared DEFAULT.
    return pattern.isEmpty() ? DEFAULT : new BFormat(pattern);
  }

  /** The pattern that formats as the lexicon text of the key with the arguments. */
  public static String getLexiconPattern(String module, String key, String[] args)
  {
    StringBuilder s = new StringBuilder("%lexicon(").append(module).append(':').append(key);
    if (args != null)
    {
      for (String a : args)
      {
        s.append(':');
        for (int i = 0; i < a.length(); ++i)
        {
          char c = a.charAt(i);
          // Escaping keeps a ":" in an argument from splitting it and a "%" from closing the
          // expression. The argument "a:b" becomes "a\:b".
          if (c == '\\' || c == ':' || c == '%') s.append('\\');
          s.append(c);
        }
      }
    }
    return s.append(")%").toString();
  }

  private BFormat(String pattern)
  {
    this.pattern = pattern;
  }

  /** The pattern. */
  public String getFormat() { return pattern; }

  /** Fill in the pattern from the object. */
  public String format(Object obj)
  {
    return format(obj, null);
  }

  /** Fill in the pattern from the object, in the context's language. */
  public String format(Object obj, Context cx)
  {
    StringBuilder s = new StringBuilder();
    int i = 0;
    while (i < pattern.length())
    {
      int start = pattern.indexOf('%', i);
      // With no closing "%", the rest of the pattern, including the lone "%", is copied as it is.
      int end = start < 0 ? -1 : closing(start + 1);
      if (end < 0)
      {
        s.append(pattern, i, pattern.length());
        break;
      }
      s.append(pattern, i, start);
      // Two adjacent percent signs give a literal one, so "50%%" formats as "50%".
      if (end == start + 1) s.append('%');
      else s.append(eval(pattern.substring(start + 1, end), obj, cx));
      i = end + 1;
    }
    return s.toString();
  }

  /** The index of the '%' closing an expression from i, skipping backslash escapes; -1 if none. */
  private int closing(int i)
  {
    for (; i < pattern.length(); ++i)
    {
      char c = pattern.charAt(i);
      // Skips the escaped character, so "\%" does not close the expression.
      if (c == '\\') ++i;
      else if (c == '%') return i;
    }
    return -1;
  }

  private static String eval(String expr, Object obj, Context cx)
  {
    if (expr.startsWith("lexicon(") && expr.endsWith(")"))
    {
      // "lexicon(" is 8 characters long. It is stripped along with the closing ")".
      List<String> parts = BNameMap.split(expr.substring(8, expr.length() - 1), ':');
      // Without both a module and a key, the expression is left as written, with its percent
      // signs.
      if (parts.size() < 2) return "%" + expr + "%";
      Object[] args = new Object[parts.size() - 2];
      for (int i = 0; i < args.length; ++i) args[i] = BNameMap.unescape(parts.get(i + 2));
      return Lexicon.make(parts.get(0), cx).getText(parts.get(1), args);
    }
    Object cur = obj;
    for (String name : expr.split("\\."))
    {
      // A step from a non-component, such as the String from "name", leaves the whole expression
      // as written.
      if (!(cur instanceof BComplex)) return "%" + expr + "%";
      BComplex c = (BComplex)cur;
      // At a root the parent is null. Ending there gives "null", and any further step leaves the
      // expression as written.
      if (name.equals("parent")) cur = c.getParent();
      else if (name.equals("name")) cur = c.getName();
      else if (name.equals("displayName")) cur = c.getDisplayName(cx);
      else
      {
        cur = c.get(name);
        if (cur == null) return "%" + expr + "%";
      }
    }
    // Components and simples format in the context's language. Anything else uses String.valueOf.
    if (cur instanceof BObject) return ((BObject)cur).toString(cx);
    return String.valueOf(cur);
  }

  public int hashCode() { return pattern.hashCode(); }

  public boolean equals(Object o)
  {
    return o instanceof BFormat && ((BFormat)o).pattern.equals(pattern);
  }

  /**
   * This gives the pattern itself, not formatted text.
   */
  public String toString(Context cx) { return pattern; }

  public void encode(DataOutput out) throws IOException { out.writeUTF(pattern); }

  public BObject decode(DataInput in) throws IOException { return make(in.readUTF()); }

  public String encodeToString() { return pattern; }

  public BObject decodeFromString(String s) { return make(s); }

  /** The empty format. */
  public static final BFormat DEFAULT = new BFormat("");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFormat.class);

  private final String pattern;
}
