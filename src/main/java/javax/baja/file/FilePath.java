package javax.baja.file;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;

/**
 * FilePath is the query of a file ord.  Its body is a list of names
 * separated by "/", after an optional root: "//authority/" for a
 * named authority (such as a module), "/" for the local file system
 * root, "!" for the system home, "~" for the user home and "^" for
 * the station home.  A path without a root is relative; leading ".."
 * names back up out of the base it is merged onto.
 */
public class FilePath
  implements OrdQuery
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make a path in the "file" scheme.
   */
  public FilePath(String body)
  {
    this("file", body);
  }

  /**
   * Make a path in the given scheme.
   */
  public FilePath(String scheme, String body)
  {
    // A null body throws NullPointerException from startsWith.
    this.scheme = scheme;
    if (body.startsWith("//"))
    {
      int slash = body.indexOf('/', 2);
      // For "//mod/a/b" the authority is "mod" and the root is "//mod/". For "//mod" with no
      // further slash, the root is the whole body and there are no names.
      authority = slash < 0 ? body.substring(2) : body.substring(2, slash);
      root = body.substring(0, slash < 0 ? body.length() : slash + 1);
    }
    else if (body.startsWith("/")) root = "/";
    else if (body.startsWith("!") || body.startsWith("~") || body.startsWith("^")) root = body.substring(0, 1);
    else root = "";
    List<String> acc = new ArrayList<>();
    // split drops trailing empty strings, and the next line skips empty names, so "a//b/" gives
    // the names a and b.
    for (String n : body.substring(root.length()).split("/"))
    {
      if (n.isEmpty() || n.equals(".")) continue;
      // ".." removes the name before it unless there is none or that name is also "..". So
      // "a/../../b" becomes "../b", and "/../x" keeps its "..".
      if (n.equals("..") && !acc.isEmpty() && !acc.get(acc.size() - 1).equals("..")) acc.remove(acc.size() - 1);
      else acc.add(n);
    }
    names = acc.toArray(new String[0]);
    // The body is rebuilt from the kept names, so equal paths compare equal: "./a/b/" and "a/b"
    // both give body "a/b".
    this.body = root + String.join("/", acc);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String getScheme() { return scheme; }

  public String getBody() { return body; }

  /**
   * Get the authority of a "//authority/..." path, or null.
   */
  public String getAuthority() { return authority; }

  /**
   * Get the root: "//authority/", "/", "!", "~", "^" or "" when relative.
   */
  public String getRoot() { return root; }

  /**
   * Is this path relative to the base it is resolved against?
   */
  public boolean isRelative() { return root.isEmpty(); }

  /**
   * Get the number of names.
   */
  public int depth() { return names.length; }

  /**
   * Get the name at the given index.
   */
  public String nameAt(int index) { return names[index]; }

  /**
   * Get the names.
   */
  public String[] getNames() { return names.clone(); }

  /**
   * Get the last name, or "" if the path has no names.
   */
  public String getName() { return names.length == 0 ? "" : names[names.length - 1]; }

  /**
   * Get the path without its last name, or null if it has none.
   */
  public FilePath getParent()
  {
    if (names.length == 0) return null;
    // The ".." removes the last name when the constructor runs: "a/b" becomes "a/b/.." and then
    // "a".
    return new FilePath(scheme, body + "/..");
  }

  /**
   * Append a relative path to this path; an absolute one replaces it.
   */
  public FilePath merge(FilePath path)
  {
    // A rooted path is returned as it is, whatever this path is.
    if (!path.isRelative()) return path;
    return merge(path.body);
  }

  /**
   * Append a relative body such as "a/b" or "../c" to this path.
   */
  public FilePath merge(String rel)
  {
    // A "/" is added only when there are names, so the root is not doubled. Base "/" with "x"
    // gives "/x"; base "a/b" with "../c" gives "a/c".
    return new FilePath(scheme, body + (names.length > 0 ? "/" : "") + rel);
  }

////////////////////////////////////////////////////////////////
// OrdQuery
////////////////////////////////////////////////////////////////

  public boolean isHost() { return false; }

  public boolean isSession() { return false; }

  /**
   * A path directly after a path of the same scheme is merged into it
   * (a rooted path replaces it).
   */
  public void normalize(OrdQueryList list, int index)
  {
    // The first query has nothing before it to merge into.
    if (index == 0) return;
    OrdQuery prev = list.get(index - 1);
    // Only a file path of the same scheme directly before this one absorbs it. The merged path
    // goes to list.merge at the earlier index.
    if (prev instanceof FilePath && prev.getScheme().equals(scheme))
      list.merge(index - 1, ((FilePath)prev).merge(this));
  }

  public String toString() { return scheme + ":" + body; }

  public boolean equals(Object o)
  {
    // Equality is on "scheme:body". The root and authority are part of the body, and hashCode uses
    // the same string.
    return o instanceof FilePath && o.toString().equals(toString());
  }

  public int hashCode() { return toString().hashCode(); }

  private final String scheme;
  private final String body;
  private final String root;
  /**
   * Set only for a "//" root; null otherwise.
   */
  private String authority;
  private final String[] names;
}
