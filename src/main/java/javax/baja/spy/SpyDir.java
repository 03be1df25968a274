package javax.baja.spy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SpyDir is a spy holding named child spies; its page lists them as links.
 */
public class SpyDir
  extends Spy
  implements ISpyDir
{
  /**
   * Add a child, replacing any child of that name.
   */
  public synchronized void add(String name, Spy spy)
  {
    // A name already present keeps its first position in the list.
    kids.put(name, spy);
  }

  /** The child names in the order they were added. */
  public synchronized String[] list()
  {
    // This copy is taken under the lock, so write can walk it without holding the lock.
    return kids.keySet().toArray(new String[0]);
  }

  /** The child of that name, or null. */
  public synchronized Spy find(String name)
  {
    return kids.get(name);
  }

  /**
   * Write a list of links to the children.
   */
  public void write(SpyWriter out)
    throws Exception
  {
    out.w("<ul>\n");
    for (String name : list())
    {
      Spy kid = find(name);
      String title = kid == null ? null : kid.getTitle();
      // The child's name is used when the child has no title.
      out.w("<li>").a(out.href(name), title == null ? name : title).w("</li>\n");
    }
    out.w("</ul>\n");
  }

  private final Map<String, Spy> kids = new LinkedHashMap<>();
}
