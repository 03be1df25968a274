package javax.baja.naming;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOrd is an object resolution descriptor: a list of "scheme:body"
 * queries separated by "|", resolved one after another, each by the
 * ord scheme registered for its scheme id.
 */
public final class BOrd
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make an ORD from its string form.
   */
  public static BOrd make(String s)
  {
    // The string is trimmed, and blank or "null" input gives the NULL singleton. This matters
    // because isNull compares identity.
    s = s.trim();
    if (s.isEmpty() || s.equals("null")) return NULL;
    return new BOrd(s, null);
  }

  /**
   * Make an ORD from a single query.
   */
  public static BOrd make(OrdQuery query)
  {
    return make(new OrdQuery[] { query });
  }

  /**
   * Make an ORD from a list of queries.
   */
  public static BOrd make(OrdQuery[] queries)
  {
    // No queries gives the NULL singleton, not an empty ord.
    if (queries.length == 0) return NULL;
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < queries.length; i++)
    {
      if (i > 0) s.append('|');
      // Each query's toString must produce its "scheme:body" form, or this string will not parse
      // back.
      s.append(queries[i]);
    }
    // The caller's array is copied, so later changes to it cannot alter this ord's queries.
    return new BOrd(s.toString(), queries.clone());
  }

  /**
   * Append the child ORD string to the base ORD.
   */
  public static BOrd make(BOrd base, String child)
  {
    return make(base, make(child));
  }

  /**
   * Append the child ORD to the base ORD; a null part is left out.
   */
  public static BOrd make(BOrd base, BOrd child)
  {
    // A null or NULL part is left out. With both parts left out, child is returned as is.
    if (base == null || base.isNull()) return child;
    if (child == null || child.isNull()) return base;
    // The strings are joined without parsing. The queries are parsed only when needed.
    return new BOrd(base.s + "|" + child.s, null);
  }

  /**
   * Find the session an object lives in by walking up its nav parents.
   * Return null if the object is in no session.
   */
  public static BISession toSession(BObject obj)
  {
    Object node = obj;
    // The walk ends at the first object that is not a nav node, including a null nav parent.
    while (node instanceof BINavNode)
    {
      if (node instanceof BISession) return (BISession)node;
      node = ((BINavNode)node).getNavParent();
    }
    return null;
  }

  private BOrd(String s, OrdQuery[] queries)
  {
    this.s = s;
    this.queries = queries;
  }

////////////////////////////////////////////////////////////////
// Queries
////////////////////////////////////////////////////////////////

  /**
   * Is this the null ORD?
   */
  public boolean isNull() { return this == NULL; }

  /**
   * Parse this ORD into its queries, each parsed by its scheme when that
   * scheme is installed, or kept as a BasicQuery otherwise.
   */
  public OrdQuery[] parse()
    throws SyntaxException
  {
    // The queries are parsed once and then cached in the field.
    if (queries == null)
    {
      if (isNull()) return new OrdQuery[0];
      List<OrdQuery> acc = new ArrayList<>();
      // Every "|" separates queries, so a body can never contain one.
      for (String part : s.split("\\|"))
      {
        int colon = part.indexOf(':');
        // A part with no scheme fails here, whether it has no colon ("slot") or starts with one
        // (":a").
        if (colon <= 0) throw new SyntaxException("Missing scheme in \"" + part + "\" of " + s);
        // Scheme ids are trimmed and lower-cased, so " Slot:" finds the "slot" scheme. Bodies are
        // left untouched.
        String scheme = part.substring(0, colon).trim().toLowerCase();
        String body = part.substring(colon + 1);
        // An unknown scheme still parses, as a BasicQuery. It only fails when resolved.
        acc.add(BOrdScheme.find(scheme).map(x -> x.parse(body)).orElseGet(() -> new BasicQuery(scheme, body)));
      }
      queries = acc.toArray(new OrdQuery[acc.size()]);
    }
    // A copy is returned so callers cannot change the cache.
    return queries.clone();
  }

  /**
   * Normalize this ORD, letting each query drop or merge the queries
   * before it (for example "station:|slot:/a|slot:b" becomes "station:|slot:/a/b").
   */
  public BOrd normalize()
  {
    OrdQueryList list = new OrdQueryList(parse());
    for (int i = 0; i < list.size(); i++)
    {
      int before = list.size();
      list.get(i).normalize(list, i);
      // The index steps back by the number of queries removed before it. For example, with [a, b,
      // c], if c at index 2 drops a and b, i becomes 0, then 1 after the increment, and the loop
      // ends with the single query.
      i -= before - list.size();
    }
    return make(list.toArray());
  }

  /**
   * Drop the host and session queries at the front, so the ORD can be
   * resolved from any session.
   */
  public BOrd relativizeToSession()
  {
    OrdQuery[] q = parse();
    int start = 0;
    for (int i = 0; i < q.length; i++)
      if (q[i].isHost() || q[i].isSession()) start = i + 1;
    // When there is no host or session query, this same ord is returned.
    return start == 0 ? this : make(Arrays.copyOfRange(q, start, q.length));
  }

////////////////////////////////////////////////////////////////
// Resolve
////////////////////////////////////////////////////////////////

  /**
   * Resolve from the local host.
   */
  public OrdTarget resolve()
    throws SyntaxException, UnresolvedException
  {
    return resolve(null, null);
  }

  /**
   * Resolve relative to base, or to the local host if base is null.
   */
  public OrdTarget resolve(BObject base)
    throws SyntaxException, UnresolvedException
  {
    return resolve(base, null);
  }

  /**
   * Resolve relative to base, or to the local host if base is null,
   * passing each query's result on as the base of the next.
   */
  public OrdTarget resolve(BObject base, Context cx)
    throws SyntaxException, UnresolvedException
  {
    // The null ord has no queries, so there is nothing to resolve.
    if (isNull()) throw new UnresolvedException("null ord");
    // A null base means the local host, so a relative ord starts there.
    OrdTarget target = new OrdTarget(base == null ? BLocalHost.INSTANCE : base, cx);
    for (OrdQuery q : parse())
    {
      // The scheme is looked up again at resolve time, because a BasicQuery may stand for a scheme
      // that was not installed when the ord was parsed.
      BOrdScheme scheme = BOrdScheme.find(q.getScheme())
        .orElseThrow(() -> new UnresolvedException("Unknown ord scheme \"" + q.getScheme() + "\" in " + s));
      // Each result becomes the base of the next query, and the last one is returned.
      target = scheme.resolve(target, q);
    }
    return target;
  }

  /**
   * Resolve from the local host and get the target object.
   */
  public BObject get()
    throws SyntaxException, UnresolvedException
  {
    return resolve(null, null).get();
  }

  /**
   * Resolve relative to base and get the target object.
   */
  public BObject get(BObject base)
    throws SyntaxException, UnresolvedException
  {
    return resolve(base, null).get();
  }

  /**
   * Resolve relative to base within the context and get the target object.
   */
  public BObject get(BObject base, Context cx)
    throws SyntaxException, UnresolvedException
  {
    return resolve(base, cx).get();
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public boolean equals(Object o)
  {
    // Ords are equal when their strings are equal. "SLOT:a" and "slot:a" resolve alike but are not
    // equal.
    return o instanceof BOrd && ((BOrd)o).s.equals(s);
  }

  public int hashCode() { return s.hashCode(); }

  public String toString(Context cx) { return s; }

  public String toString() { return s; }

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(s);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    // Decoding goes through make, so "null" comes back as the NULL singleton.
    return make(in.readUTF());
  }

  public String encodeToString() { return s; }

  public BObject decodeFromString(String s) { return make(s); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** The null ORD. */
  public static final BOrd NULL = new BOrd("null", new OrdQuery[0]);

  /** The default ORD is the null ORD. */
  public static final BOrd DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrd.class);

  private final String s;
  /**
   * This stays null until parse first runs. The NULL ord and ords built from queries have it set
   * from the start.
   */
  private OrdQuery[] queries;

}
