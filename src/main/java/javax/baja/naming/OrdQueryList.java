package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;

/**
 * OrdQueryList is the mutable list of queries an ORD is normalized in.
 */
public class OrdQueryList
{
  public OrdQueryList(OrdQuery[] queries)
  {
    for (OrdQuery q : queries) list.add(q);
  }

  public int size() { return list.size(); }

  public OrdQuery get(int index) { return list.get(index); }

  /**
   * Replace the query at index with the merged query and remove the one after it.
   */
  public void merge(int index, OrdQuery merged)
  {
    list.set(index, merged);
    // index + 1 must exist. Merging at the last index throws IndexOutOfBoundsException.
    list.remove(index + 1);
  }

  /**
   * Remove every query before index, so the query at index becomes the first.
   */
  public void shiftToHost(int index)
  {
    // Clearing the subList removes from the backing list. An index of 0 removes nothing.
    list.subList(0, index).clear();
  }

  /**
   * Remove the queries between the last host or session query before index
   * and index, so the query at index directly follows the session.
   */
  public void shiftToSession(int index)
  {
    // The scan back stops just after the nearest host or session query. With [host, a, b, q] and
    // index 3, a and b are removed, leaving [host, q].
    int start = index;
    while (start > 0 && !list.get(start - 1).isHost() && !list.get(start - 1).isSession()) start--;
    list.subList(start, index).clear();
  }

  public OrdQuery[] toArray() { return list.toArray(new OrdQuery[list.size()]); }

  private final List<OrdQuery> list = new ArrayList<>();
}
