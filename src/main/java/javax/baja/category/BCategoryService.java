package javax.baja.category;

import java.util.HashMap;
import java.util.Map;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCategoryService holds the station's categories (its BCategory
 * children, looked up by index) and the map of ords to category masks.
 */
public class BCategoryService
  extends BComponent
  implements BIService
{

////////////////////////////////////////////////////////////////
// Property "ordMap"
////////////////////////////////////////////////////////////////

  /** The category masks assigned to ords. */
  public static final Property ordMap = newProperty(0, BOrdToCategoryMap.DEFAULT, null);

  /** Get the ord map. */
  public BOrdToCategoryMap getOrdMap() { return (BOrdToCategoryMap)get(ordMap); }

  /** Set the ord map. */
  public void setOrdMap(BOrdToCategoryMap v) { set(ordMap, v, null); }

////////////////////////////////////////////////////////////////
// Categories
////////////////////////////////////////////////////////////////

  /** The category of that index, or null. */
  public BCategory getCategory(int index)
  {
    // Returns null for an index no child category holds. The lookup is built lazily on first use.
    return lookup().get(index);
  }

  /** The largest index of the categories, 0 if none. */
  public int getMaxCategoryIndex()
  {
    // Starting at 0 makes the result 0 when there are no categories, and never below 0 whatever
    // the indices are.
    int max = 0;
    for (Integer i : lookup().keySet()) max = Math.max(max, i);
    return max;
  }

  /** Rebuild the lookup of categories by index. */
  public synchronized void rebuildLookup()
  {
    // The lookup is built in a new map and swapped in whole, so a reader holding the old map never
    // sees a half-filled one. If two children share an index, the later child wins.
    Map<Integer, BCategory> map = new HashMap<>();
    for (BCategory c : getChildren(BCategory.class)) map.put(c.getIndex(), c);
    byIndex = map;
  }

  private synchronized Map<Integer, BCategory> lookup()
  {
    if (byIndex == null) rebuildLookup();
    return byIndex;
  }

  /**
   * Any added or removed child drops the lookup, and the next query rebuilds it from the children.
   */
  public void added(Property prop, Context cx) { byIndex = null; }

  public void removed(Property prop, BValue old, Context cx) { byIndex = null; }

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /**
   * The lookup is built eagerly when the service starts.
   */
  public void serviceStarted() { rebuildLookup(); }

  public void serviceStopped() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategoryService.class);

  private Map<Integer, BCategory> byIndex;
}
