package com.tridium.sys.metrics;

import com.tridium.sys.resource.ResourceReport;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Sys;

/**
 * Metrics applies capacity licensing: the global capacity feature limits
 * how many networks, devices, points, links, histories and schedules a
 * station holds. The resource report shows the limits and the counts.
 */
public final class Metrics
{
  private Metrics() {}

  /** True if the station is licensed by capacity. */
  public static boolean isUsingCapacityLicensing()
  {
    return global().isGlobalEnabled;
  }

  /** Count the station's components and put each limit and count in the report. */
  public static void writeToResourceReport(ResourceReport report)
  {
    GlobalGroup g = global();
    // This order must match NAMES and TYPES: network, device, point, link, history, schedule.
    Group.Count[] counts = { g.networks, g.devices, g.points, g.links, g.histories, g.schedules };
    TypeInfo[] types = new TypeInfo[TYPES.length];
    // A null spec, or one the registry cannot resolve, leaves a null type, and that category is
    // never counted by type.
    for (int i = 0; i < TYPES.length; ++i) types[i] = typeInfo(TYPES[i]);
    // Counts are reset so that repeated reports do not accumulate.
    for (Group.Count c : counts) c.used = 0;
    // Without a station every count stays zero.
    if (Sys.getStation() != null) count(Sys.getStation(), g, types, counts);
    for (int i = 0; i < counts.length; ++i)
    {
      report.put("capacity." + NAMES[i] + ".used", String.valueOf(counts[i].used));
      // An Integer.MAX_VALUE limit is reported as "none".
      report.put("capacity." + NAMES[i] + ".limit",
        counts[i].limit == Integer.MAX_VALUE ? "none" : String.valueOf(counts[i].limit));
    }
  }

  private static void count(BComponent c, GlobalGroup g, TypeInfo[] types, Group.Count[] counts)
  {
    String module = c.getType().getModule().getModuleName();
    for (int i = 0; i < types.length; ++i)
    {
      if (types[i] == null || !c.getType().is(types[i])) continue;
      // Exclusions by module name apply only to networks, devices and points.
      if (i == 0 && g.excludedNetworks.contains(module)) continue;
      if (i == 1 && g.excludedDevices.contains(module)) continue;
      if (i == 2 && g.excludedPoints.contains(module)) continue;
      counts[i].used++;
    }
    // Links are counted as the BLink children of every component, which is why TYPES holds null at
    // index 3.
    counts[3].used += c.getChildren(BLink.class).length;
    // Recurses through the whole component tree, one stack frame per level of depth.
    for (BComponent kid : c.getChildComponents()) count(kid, g, types, counts);
  }

  private static TypeInfo typeInfo(String spec)
  {
    try
    {
      return spec == null ? null : Sys.getRegistry().getType(spec);
    }
    catch (RuntimeException e)
    {
      // A lookup failure is treated as an absent type.
      return null;
    }
  }

  private static synchronized GlobalGroup global()
  {
    // Made lazily once, under the class lock.
    if (global == null) global = new GlobalGroup();
    return global;
  }

  private static final String[] NAMES = { "network", "device", "point", "link", "history", "schedule" };
  private static final String[] TYPES =
    { "driver:DeviceNetwork", "driver:Device", "control:ControlPoint", null, "history:HistoryConfig", "schedule:AbstractSchedule" };

  private static GlobalGroup global;
}
