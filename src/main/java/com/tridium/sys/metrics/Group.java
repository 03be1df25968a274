/*
 * Base for a named capacity group whose ordering, equality and hash all rest on its feature name
 * alone, so two groups with the same name are equal whatever their counts. Each group holds limit
 * and used Count pairs for networks, devices and points. Subclasses fill the limits, reading
 * feature attributes through parseLimit.
 */
package com.tridium.sys.metrics;

import javax.baja.license.Feature;
import javax.baja.nre.util.TextUtil;

abstract class Group
  implements Comparable<Group>
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  Group(String featureName)
  {
    this.featureName = featureName;
  }
  
  protected static int parseLimit(Feature feature, String key)
  {
    String val = feature.get(key);
    int limit = Integer.MAX_VALUE;
    // A missing attribute, or "none" in any letter case, means no limit and gives
    // Integer.MAX_VALUE; any other value must parse as an int, so "500" gives 500.
    if ((val != null) && !TextUtil.toLowerCase(val).equals("none"))
    {
      limit = Integer.parseInt(val);
    }
    return limit;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  abstract boolean isGlobal();

  public String toString()
  {
    return String.format("[Group %s]", featureName);
  }

  public int compareTo(Group group) { return featureName.compareTo(group.featureName); }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof Group)) return false;
    Group that = (Group)obj;
    return this.featureName.equals(that.featureName);
  }

  public int hashCode() { return featureName.hashCode(); }

////////////////////////////////////////////////////////////////
// Group
////////////////////////////////////////////////////////////////

  static class Count
  {
    /**
     * Stays 0 until a subclass assigns a limit.
     */
    int limit = 0;
    int used  = 0;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  final String featureName;

  final Count networks   = new Count();
  final Count devices    = new Count();
  final Count points     = new Count();
  
}
