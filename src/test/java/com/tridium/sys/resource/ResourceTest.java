package com.tridium.sys.resource;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import javax.baja.license.FeatureNotLicensedException;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.sys.Nre;
import com.tridium.sys.metrics.Metrics;
import com.tridium.sys.station.Station;

/**
 * J18: the resource manager of a started station samples the station
 * and answers report requests; no licence grants a limit.
 */
public class ResourceTest
{
  @Test
  public void reportsResources(@TempDir Path home)
    throws Exception
  {
    Nre.init();
    BStation station = new BStation();
    station.add("a", new BFolder());
    // From here on the station runs, so shutdown sits in finally; a failed assertion must not
    // leave it running for later tests.
    Station.start(home.toFile(), new File(home.toFile(), "config.bog"), station);
    try
    {
      ResourceManager mgr = Nre.getResourceManager();
      mgr.update();
      // Baseline total, taken before folder b is added.
      int ru = mgr.report().ruTotal();
      station.add("b", new BFolder());
      mgr.update();
      // The reply carries the request's id, 7, so a caller can match it to its request; the
      // request body is empty.
      Station.Message answer = mgr.report(new Station.Message(7, new byte[0]));
      assertEquals(7, answer.id);

      ResourceReport r = ResourceReport.decode(answer.body);
      assertEquals(ru + 21, r.ruTotal());  // an object 1, a component 20
      assertEquals("3", r.prop("component.count"));
      assertEquals("none", r.prop("resources.limit"));
      // resources.total is the same total as a string formatted by rustr.
      assertEquals(ResourceReport.rustr(r.ruTotal()), r.prop("resources.total"));
      assertEquals(60, r.mem().length);
      assertNotNull(r.prop("time.uptime"));

      // no licence: the capacity feature is refused and no capacity limit applies
      assertThrows(FeatureNotLicensedException.class, () -> Sys.getLicenseManager().getFeature("Tridium", "globalCapacity"));
      assertFalse(Metrics.isUsingCapacityLicensing());
      assertNull(r.prop("capacity.points.limit"));
    }
    finally
    {
      Station.shutdown(false);
    }
  }
}
