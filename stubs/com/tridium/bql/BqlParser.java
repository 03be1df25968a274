package com.tridium.bql;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.naming.SlotPath;
import javax.baja.naming.SyntaxException;
import javax.baja.query.BExpression;
import javax.baja.query.util.Exprs;
import javax.baja.query.util.Predicates;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

/**
 * Stands in for the query module's parser of select text. It parses the text of a select:
 * select [* | path, ...] [from name] [where expr] [order by path [asc|desc], ...]
 * where expr has or, and, not, parentheses, = != <> < > <= >= like,
 * 'strings' (escaped as in slot paths), numbers, true, false, null, dotted property paths
 * and typed literals: a type spec (module "baja" if none) with a 'string' or .tag, e.g.
 * OrdList 'station:|slot:/a' or alarm:SourceState.normal, decoded as that type.
 */
final class BqlParser
{
  BqlParser(String text)
  {
    this.text = text.trim();
    Matcher m = TOKEN.matcher(this.text);
    for (int at = 0; at < this.text.length(); at = m.end())
    {
      m.region(at, this.text.length());
      if (!m.lookingAt()) throw new SyntaxException("Invalid query at " + at + ": " + text);
      tokens.add(m.group(1));
    }
  }

  BSelect select()
  {
    BSelect s = new BSelect();
    if (tokens.isEmpty()) return s;
    expect("select");
    if (!accept("*") && !(pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("from")))
    {
      do s.columns.add(path()); while (accept(","));
    }
    if (accept("from")) s.from = path();
    if (accept("where")) s.where(or());
    if (accept("order"))
    {
      expect("by");
      do
      {
        s.orderBy.add(path());
        boolean desc = accept("desc");
        if (!desc) accept("asc");
        s.descending.add(desc);
      }
      while (accept(","));
    }
    if (pos < tokens.size()) throw new SyntaxException("Unexpected " + tokens.get(pos) + " in " + text);
    return s;
  }

  private BExpression or()
  {
    BExpression e = and();
    while (accept("or")) e = Predicates.or(e, and());
    return e;
  }

  private BExpression and()
  {
    BExpression e = not();
    while (accept("and")) e = Predicates.and(e, not());
    return e;
  }

  private BExpression not()
  {
    if (accept("not")) return Predicates.not(not());
    BExpression a = term();
    String t = pos < tokens.size() ? tokens.get(pos).toLowerCase() : "";
    if (!t.matches("=|!=|<>|<|>|<=|>=|like")) return a;
    pos++;
    return Predicates.compare(t.equals("<>") ? "!=" : t, a, term());
  }

  private BExpression term()
  {
    String t = next();
    if (t.equals("(")) { BExpression e = or(); expect(")"); return e; }
    if (t.startsWith("'")) return Exprs.literal(BString.make(string(t)));
    if (t.matches("-?\\d.*")) return Exprs.literal(BDouble.make(Double.parseDouble(t)));
    if (t.equalsIgnoreCase("null")) return Exprs.literal(null);
    if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) return Exprs.literal(BBoolean.make(t.equalsIgnoreCase("true")));
    if (pos < tokens.size() && tokens.get(pos).startsWith("'")) return typed(t, string(next()));
    if (t.indexOf(':') > 0 && t.lastIndexOf('.') > t.indexOf(':')) return typed(t.substring(0, t.lastIndexOf('.')), t.substring(t.lastIndexOf('.') + 1));
    pos--;
    return Exprs.path(path());
  }

  private static String string(String token)
  {
    return SlotPath.unescape(token.substring(1, token.length() - 1).replace("''", "'"));
  }

  /**
   * The value of the type in the text, e.g. "OrdList" and "station:|slot:/a".
   */
  private BExpression typed(String spec, String text)
  {
    try
    {
      BSimple def = (BSimple)Sys.getType(spec.contains(":") ? spec : "baja:" + spec).getInstance();
      return Exprs.literal(def.decodeFromString(text));
    }
    catch (Exception e)
    {
      throw new SyntaxException("Invalid " + spec + " '" + text + "' in " + this.text, e);
    }
  }

  private String path()
  {
    String t = next();
    if (!Character.isJavaIdentifierStart(t.charAt(0))) throw new SyntaxException("Expected a name, not " + t + " in " + text);
    return t;
  }

  private String next()
  {
    if (pos >= tokens.size()) throw new SyntaxException("Unexpected end of " + text);
    return tokens.get(pos++);
  }

  private boolean accept(String word)
  {
    if (pos >= tokens.size() || !tokens.get(pos).equalsIgnoreCase(word)) return false;
    pos++;
    return true;
  }

  private void expect(String word)
  {
    if (!accept(word)) throw new SyntaxException("Expected " + word + " in " + text);
  }

  private static final Pattern TOKEN =
    Pattern.compile("\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_$][\\w$.:]*|<=|>=|!=|<>|[=<>(),*])");

  private final String text;
  private final List<String> tokens = new ArrayList<>();
  private int pos;
}
