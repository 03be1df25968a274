/*
 * Builds the capacity group named globalCapacity, filling its network, device, point, link,
 * history and schedule limits and its excluded-module lists from the tridium license feature of
 * that name. Limits come from the feature's attributes through parseLimit, and the lists through
 * parseModules. isGlobalEnabled becomes true only when the feature is found and passes its check.
 */
package com.tridium.sys.metrics;

import java.util.StringTokenizer;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Sys;

class GlobalGroup
  extends Group
{

  GlobalGroup()
  {
    super(FEATURE_NAME);

    try
    {
      Feature feature = Sys.getLicenseManager().getFeature("tridium", FEATURE_NAME);
      try
      {
        feature.check();
        networks.limit = parseLimit(feature, "network.limit");
        devices.limit = parseLimit(feature, "device.limit");
        points.limit = parseLimit(feature, "point.limit");
        links.limit = parseLimit(feature, "link.limit");
        histories.limit = parseLimit(feature, "history.limit");
        schedules.limit = parseLimit(feature, "schedule.limit");
        parseModules(feature, "excludedNetworks", excludedNetworks);
        parseModules(feature, "excludedDevices", excludedDevices);
        parseModules(feature, "excludedPoints", excludedPoints);

        isGlobalEnabled = true;
      }
      catch (FeatureNotLicensedException e)
      {
        // A feature that exists but fails its check leaves every limit at the Count default of 0,
        // the lists empty and isGlobalEnabled false.
        e.printStackTrace();
      }
    }
    catch (FeatureNotLicensedException e)
    {
      // With no such feature licensed, every limit becomes unbounded, while isGlobalEnabled stays
      // false and the exclusion lists stay empty.
      networks.limit = Integer.MAX_VALUE;
      devices.limit = Integer.MAX_VALUE;
      points.limit = Integer.MAX_VALUE;
      links.limit = Integer.MAX_VALUE;
      histories.limit = Integer.MAX_VALUE;
      schedules.limit = Integer.MAX_VALUE;
    }
  }

  boolean isGlobal() { return true; }

  protected static void parseModules(Feature feature, String key, Array<String> modules)
  {
    String val = feature.get(key);
    // A missing attribute, or "none" in any letter case, adds nothing to the list.
    if (val == null || TextUtil.toLowerCase(val).equals("none"))
    {
      return;
    }
    // Both ',' and ';' separate entries, so "a,b;c" adds three entries, and empty tokens between
    // separators are skipped.
    StringTokenizer st = new StringTokenizer(val, ",;");
    while(st.hasMoreTokens()) modules.add(st.nextToken());
  }

  boolean isGlobalEnabled = false;

  static final String FEATURE_NAME = "globalCapacity";

  final Count links      = new Count();
  final Count histories  = new Count();
  final Count schedules  = new Count();

  final Array<String> excludedNetworks = new Array<>(String.class);
  final Array<String> excludedDevices  = new Array<>(String.class);
  final Array<String> excludedPoints   = new Array<>(String.class);

}
