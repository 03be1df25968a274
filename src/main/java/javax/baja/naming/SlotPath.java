package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;

import com.tridium.util.EscUtil;

/**
 * SlotPath is a path of escaped slot names, such as "slot:/a/b" (absolute)
 * or "slot:../c" (relative, backing up one level first).
 */
public class SlotPath
  implements OrdQuery
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Make a "slot" path from its body.
   */
  public SlotPath(String body)
    throws SyntaxException
  {
    this("slot", body);
  }

  /**
   * Parse the body: a leading "/" makes the path absolute, each leading
   * ".." backs up one level, and the other parts are the names.
   */
  public SlotPath(String scheme, String body)
    throws SyntaxException
  {
    this.scheme = scheme;
    this.body = body;
    // absolute is read from the raw body. The empty part before the leading "/" is then skipped
    // like any other.
    this.absolute = body.startsWith("/");
    List<String> acc = new ArrayList<>();
    int backup = 0;
    // Empty and "." parts are skipped, so "a//./b" gives the same names as "a/b".
    for (String name : body.split("/"))
    {
      if (name.isEmpty() || name.equals(".")) continue;
      if (name.equals(".."))
      {
        // ".." first cancels the last name. Only when no names are left does a relative path count
        // a backup, so "a/../../b" gives backupDepth 1 and names [b]. An absolute path throws
        // instead.
        if (!acc.isEmpty()) acc.remove(acc.size() - 1);
        else if (absolute) throw new SyntaxException("Cannot back up past the root: " + body);
        else backup++;
        continue;
      }
      // The names must pass isValidPathName. Subclasses change the rule by overriding it.
      if (!isValidPathName(name)) throw new SyntaxException("Invalid name \"" + name + "\" in " + body);
      acc.add(name);
    }
    this.backupDepth = backup;
    this.names = acc.toArray(new String[acc.size()]);
  }

  /**
   * Make an absolute path from its names.
   */
  public SlotPath(String scheme, String[] names)
    throws SyntaxException
  {
    // The names are joined and parsed again, so each must be a valid name. An empty array gives
    // "/", the root with depth 0.
    this(scheme, "/" + String.join("/", names));
  }

  /**
   * Make a path of the same class; subclasses override it.
   */
  protected SlotPath makeSlotPath(String scheme, String body)
  {
    return new SlotPath(scheme, body);
  }

  /**
   * Make a path query of the same class from a body.
   */
  public OrdQuery makePath(String body)
  {
    return new SlotPath(body);
  }

  /**
   * Is the name valid in this kind of path?  Slot paths take escaped slot names.
   */
  protected boolean isValidPathName(String name)
  {
    // This is called from the constructor, so a subclass override runs before that subclass's own
    // fields are set.
    return EscUtil.slot.isValid(name);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String getScheme() { return scheme; }

  public String getBody() { return body; }

  /**
   * Does the path start at the root?
   */
  public boolean isAbsolute() { return absolute; }

  /**
   * Get the number of levels a relative path backs up before its names.
   */
  public int getBackupDepth() { return backupDepth; }

  /**
   * Get a copy of the escaped names.
   */
  public String[] getNames() { return names.clone(); }

  /**
   * Get the number of names.
   */
  public int depth() { return names.length; }

  /**
   * Get the name at the index.
   */
  public String nameAt(int index) { return names[index]; }

  /**
   * Append a path to this one: an absolute path replaces it, a relative one
   * backs up and adds its names.
   */
  public SlotPath merge(SlotPath path)
  {
    if (path.isAbsolute()) return path;
    // keep is how many of this path's names survive the other's backups. "a/b/c" merged with
    // "../../d" keeps 1 and gives "a/d".
    int keep = names.length - path.backupDepth;
    StringBuilder s = new StringBuilder(prefix());
    // A negative keep turns into extra "../": "a" merged with "../../d" gives "../d". From an
    // absolute path this throws SyntaxException, because the root cannot be backed past.
    for (int i = keep; i < 0; i++) s.append("../");
    for (int i = 0; i < keep; i++) s.append(names[i]).append('/');
    s.append(String.join("/", path.names));
    // makeSlotPath keeps the subclass, and the built body is parsed again. A trailing "/" left
    // when path has no names is skipped by the parser.
    return makeSlotPath(scheme, s.toString());
  }

  /**
   * Get the path with its names unescaped, for display.
   */
  public String toDisplayString()
  {
    // The display form is rebuilt from the parsed names without the scheme, so "." and "//" parts
    // do not appear.
    StringBuilder s = new StringBuilder(prefix());
    for (int i = 0; i < names.length; i++)
    {
      if (i > 0) s.append('/');
      s.append(unescape(names[i]));
    }
    return s.toString();
  }

  private String prefix()
  {
    if (absolute) return "/";
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < backupDepth; i++) s.append("../");
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// OrdQuery
////////////////////////////////////////////////////////////////

  public boolean isHost() { return false; }

  public boolean isSession() { return false; }

  /**
   * A path directly after a path of the same scheme is merged into it.
   */
  public void normalize(OrdQueryList list, int index)
  {
    if (index == 0) return;
    OrdQuery prev = list.get(index - 1);
    // Only a previous slot path of the same scheme is merged. merge replaces it and removes the
    // query at index, so that query is gone afterwards.
    if (prev instanceof SlotPath && prev.getScheme().equals(scheme))
      list.merge(index - 1, ((SlotPath)prev).merge(this));
  }

  public String toString() { return scheme + ":" + body; }

  public boolean equals(Object o)
  {
    // Equality compares the raw "scheme:body" text, so "slot:a/b" and "slot:a//b" differ even
    // though they parse to the same names.
    return o instanceof SlotPath && o.toString().equals(toString());
  }

  public int hashCode() { return toString().hashCode(); }

////////////////////////////////////////////////////////////////
// Escaping
////////////////////////////////////////////////////////////////

  /**
   * Escape a string into a valid slot name, "$" starting each escape.
   */
  public static String escape(String s)
  {
    return EscUtil.slot.escape(s);
  }

  /**
   * Undo escape().
   */
  public static String unescape(String s)
  {
    return EscUtil.slot.unescape(s);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final String scheme;
  private final String body;
  private final boolean absolute;
  private final int backupDepth;
  private final String[] names;

}
