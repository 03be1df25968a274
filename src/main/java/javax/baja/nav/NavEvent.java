package javax.baja.nav;

import java.util.Arrays;

import javax.baja.sys.Context;

/**
 * NavEvent tells NavListeners that a nav node's children changed.
 */
public class NavEvent
{
  /**
   * The ids start at 1 because toString indexes its name table by them. Entry 0 is blank.
   */
  public static final int ADDED     = 1;
  public static final int REMOVED   = 2;
  public static final int REORDERED = 3;
  public static final int REPLACED  = 4;

  /** A child named name was added to parent. */
  public static NavEvent makeAdded(BINavNode parent, String name, Context cx)
  {
    return new NavEvent(ADDED, parent, name, null, cx);
  }

  /** The child named name was removed from parent. */
  public static NavEvent makeRemoved(BINavNode parent, String name, Context cx)
  {
    return new NavEvent(REMOVED, parent, name, null, cx);
  }

  /** The children of parent now have the given order. */
  public static NavEvent makeReordered(BINavNode parent, String[] newOrder, Context cx)
  {
    // The order is copied so that later changes by the caller cannot alter the event.
    return new NavEvent(REORDERED, parent, null, newOrder.clone(), cx);
  }

  /** The child named name of parent was replaced by another node. */
  public static NavEvent makeReplaced(BINavNode parent, String name, Context cx)
  {
    return new NavEvent(REPLACED, parent, name, null, cx);
  }

  /**
   * Events are only made by the factories, so id is always one of the four constants.
   */
  private NavEvent(int id, BINavNode parent, String name, String[] newOrder, Context cx)
  {
    this.id = id;
    this.parent = parent;
    this.name = name;
    this.newOrder = newOrder;
    this.cx = cx;
  }

  /** Get ADDED, REMOVED, REORDERED or REPLACED. */
  public int getId() { return id; }

  public Context getContext() { return cx; }

  public String toString()
  {
    String[] ids = { "", "added", "removed", "reordered", "replaced" };
    // Only REORDERED events carry no name, so they print the new order and the others print the
    // name.
    return "NavEvent " + ids[id] + " " + parent.getNavOrd() + " " + (name != null ? name : Arrays.toString(newOrder));
  }

  private final int id;
  private final BINavNode parent;
  private final String name;
  private final String[] newOrder;
  private final Context cx;
}
