/*
 * Starts one station for all tests, holding two categories, a folder a in category 1 and a folder
 * hidden in category 2. It also makes a user whose permissions grant operator write on category 1
 * only. Each test calls an RPC's static entry point with that user's context cx and checks that
 * the results honour those permissions. The station is shut down after the last test.
 */
package com.tridium.rpc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.baja.category.BCategory;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.sys.BInteger;
import javax.baja.sys.BStation;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.user.BUser;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;
import javax.baja.util.BServiceContainer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

/**
 * J16: the format RPC, the category-permission RPCs and the nav monitor
 * touch, called as a session would call them in a started station.
 */
public class RpcTest
{
  /**
   * Shared by the tests; filled and placed in the station during start.
   */
  static BFolder a = new BFolder();
  static BFolder hidden = new BFolder();
  static Context cx;

  @BeforeAll
  static void start(@TempDir Path home)
    throws Exception
  {
    Nre.init();
    BStation station = new BStation();
    BServiceContainer services = new BServiceContainer();
    station.add("Services", services);
    BCategoryService cats = new BCategoryService();
    services.add("CategoryService", cats);
    for (int i = 1; i <= 2; ++i)
    {
      BCategory c = new BCategory();
      c.setIndex(i);
      cats.add("c" + i, c);
    }
    a.add("count", BInteger.make(5));
    a.add("fmt", BFormat.make("%name% is %count%"));
    // a is in category 1, which the user can read; hidden is in category 2, for which the user
    // holds nothing.
    a.setCategoryMask(BCategoryMask.make(new int[] { 1 }), null);
    station.add("a", a);
    hidden.setCategoryMask(BCategoryMask.make(new int[] { 2 }), null);
    station.add("hidden", hidden);
    Station.start(home.toFile(), new File(home.toFile(), "config.bog"), station);
    BUser user = new BUser();
    // The map is indexed by category index: slot 0 is null and slot 1 gives operator write, so
    // category 2 gets nothing.
    user.setPermissions(BPermissionsMap.make(new BPermissions[] { null, BPermissions.operatorWrite }));
    cx = new BasicContext(user);
  }

  @AfterAll
  static void stop() throws Exception { Station.shutdown(false); }

  @Test
  public void formatRpcFormatsTargets()
  {
    // Each info is made from a format ord and a target ord and sent as its encoded string; %name%
    // resolves to the target's name a and %count% to 5.
    String ok = new FormatRpcInfo("station:|slot:/a/fmt", "station:|slot:/a").toString();
    String bad = new FormatRpcInfo("station:|slot:/missing", "station:|slot:/a").toString();
    // Results keep the order of the inputs. A missing format ord and a string that is not an
    // encoded info each give BFormatRpc.ERROR instead of failing the call.
    assertEquals(List.of("a is 5", BFormatRpc.ERROR, BFormatRpc.ERROR),
      BFormatRpc.formatRpc(List.of(ok, bad, "not encoded"), cx));
  }

  @Test
  public void categoryRpcsListReadableCategories()
  {
    // Only c1 is listed, with its index and rw from operator write; c2 is left out as unreadable.
    assertEquals(List.of("c1[1]|rw"), BCategoryRpcUtil.getCategoryPermissionsForUser(cx));
    assertEquals("1=rw", BCategoryRpcUtil.getUserPermissions(cx));
  }

  @Test
  public void touchLeasesReadableComponents()
  {
    assertFalse(a.isSubscribed());
    // Ords are resolved against the station: base. Only a is subscribed, hidden being unreadable,
    // and the missing ord raises nothing.
    BNavMonitorRpc.touchOrds("station:", List.of("slot:/a", "slot:/hidden", "slot:/missing"), cx);
    assertTrue(a.isSubscribed());
    assertFalse(hidden.isSubscribed());
  }
}
