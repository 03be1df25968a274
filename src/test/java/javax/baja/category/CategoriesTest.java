/*
 * Starts one station for all tests, with a category service holding categories of index 1 to 3 and
 * a folder a. It checks how category masks on components combine with a user's per-category
 * permissions. The static service, folder and context cx are shared. Each test therefore adds its
 * own child under a, and any category mode or extra category it changes is set back before the
 * test ends. cx carries a user with full permissions in categories 1 and 2 and only operator read
 * and invoke in category 3. Writes made with it pass through the category validator, while writes
 * with a null context do not carry that user.
 */
package javax.baja.category;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.security.AccessSlotCursor;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.sys.BInteger;
import javax.baja.sys.BStation;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.user.BUser;
import javax.baja.util.BFolder;
import javax.baja.util.BServiceContainer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

/**
 * J15: category masks give a user's permissions on components; the
 * category validator and the access slot cursor apply them.
 */
public class CategoriesTest
{
  static BCategoryService service = new BCategoryService();
  static BFolder a = new BFolder();
  static Context cx;

  @BeforeAll
  static void start(@TempDir Path home)
    throws Exception
  {
    Nre.init();
    BStation station = new BStation();
    BServiceContainer services = new BServiceContainer();
    station.add("Services", services);
    services.add("CategoryService", service);
    // The service itself is put in category 1.
    service.setCategoryMask(BCategoryMask.make(new int[] { 1 }), null);
    for (int i = 1; i <= 3; ++i)
    {
      BCategory c = new BCategory();
      c.setIndex(i);
      service.add("c" + i, c);
    }
    station.add("a", a);
    Station.start(home.toFile(), new File(home.toFile(), "config.bog"), station);
    BUser user = new BUser();
    // The map is indexed by category index. Entry 0 is unused, categories 1 and 2 grant all
    // permissions, and category 3 grants only operator read and invoke.
    user.setPermissions(BPermissionsMap.make(new BPermissions[] { null, BPermissions.all, BPermissions.all,
      BPermissions.make(BPermissions.OPERATOR_READ | BPermissions.OPERATOR_INVOKE) }));
    cx = new BasicContext(user);
  }

  @AfterAll
  static void stop() throws Exception { Station.shutdown(false); }

  @Test
  public void masksGivePermissions()
  {
    BCategoryMask m12 = BCategoryMask.make(new int[] { 1, 2 });
    // Category i is bit i-1 of the hex string. So {1, 2} is binary 11, encoded "3", and "6" is
    // binary 110, meaning categories {2, 3}.
    assertEquals("3", m12.encodeToString());
    // Equal masks are returned as the same instance, which is what lets the later assertSame
    // checks compare masks.
    assertSame(m12, BCategoryMask.make("3"));
    // Masks {1, 2} and {2, 3} share only category 2.
    assertSame(BCategoryMask.make(new int[] { 2 }), BCategoryMask.and(m12, BCategoryMask.make("6")));

    BFolder b = new BFolder();
    a.add("b", b);
    b.setCategoryMask(BCategoryMask.make(new int[] { 2, 3 }), null);
    // With categories 2 and 3 in union mode, b gets category 2's full permissions.
    assertSame(BPermissions.all, b.getPermissions(cx));
    ((BCategory)service.get("c2")).setMode(BCategoryMode.intersection);
    ((BCategory)service.get("c3")).setMode(BCategoryMode.intersection);
    // With both categories in intersection mode, b gets only what categories 2 and 3 have in
    // common, which is operator read and invoke. The modes are then set back to union for the
    // other tests.
    assertEquals(BPermissions.make(BPermissions.OPERATOR_READ | BPermissions.OPERATOR_INVOKE), b.getPermissions(cx));
    ((BCategory)service.get("c2")).setMode(BCategoryMode.union);
    ((BCategory)service.get("c3")).setMode(BCategoryMode.union);

    // an intersect category past the user's mappings leaves nothing, whatever the union ones give
    BCategory c4 = new BCategory();
    // Index 4 lies beyond the user's map, which covers indexes 0 to 3.
    c4.setIndex(4);
    c4.setMode(BCategoryMode.intersection);
    service.add("c4", c4);
    b.setCategoryMask(BCategoryMask.make(new int[] { 1, 4 }), null);
    // Category 4 is in intersection mode and the user has nothing mapped for it, so b gets no
    // permissions even though category 1 grants all.
    assertEquals(BPermissions.none, b.getPermissions(cx));
    // The extra category is removed so that the other tests see only categories 1 to 3.
    service.remove("c4");
  }

  @Test
  public void validatorKeepsUnwritableCategories()
  {
    BFolder c = new BFolder();
    a.add("c", c);
    c.setCategoryMask(BCategoryMask.make(new int[] { 2, 3 }), null);
    // The user cannot change category 3, so the validator keeps it. Writing {1, 2} therefore gives
    // {1, 2, 3}.
    c.setCategoryMask(BCategoryMask.make(new int[] { 1, 2 }), cx);
    assertSame(BCategoryMask.make(new int[] { 1, 2, 3 }), c.getCategoryMask());
    c.setCategoryMask(BCategoryMask.make(new int[] { 1 }), null);
    // Adding category 3, which the user may not write, throws, and the mask stays {1}.
    assertThrows(LocalizableRuntimeException.class, () -> c.setCategoryMask(BCategoryMask.make(new int[] { 1, 3 }), cx));
    assertSame(BCategoryMask.make(new int[] { 1 }), c.getCategoryMask());
  }

  @Test
  public void validatorKeepsUnwritableOrdMapEntries()
  {
    BOrd x = BOrd.make("station:|slot:/a/x");
    // The map entry for x is first set to {2, 3} without a context.
    service.setOrdMap(BOrdToCategoryMap.make(new BOrd[] { x }, new BCategoryMask[] { BCategoryMask.make(new int[] { 2, 3 }) }));
    service.set(BCategoryService.ordMap, BOrdToCategoryMap.make(new BOrd[] { x }, new BCategoryMask[] { BCategoryMask.make(new int[] { 1, 2 }) }), cx);
    // The user's {1, 2} for x is merged with the kept category 3.
    assertSame(BCategoryMask.make(new int[] { 1, 2, 3 }), service.getOrdMap().getCategoryMask(x));
    service.set(BCategoryService.ordMap, BOrdToCategoryMap.NULL, cx);
    // Writing an empty map with cx drops the categories the user may change but keeps category 3
    // on x.
    assertSame(BCategoryMask.make(new int[] { 3 }), service.getOrdMap().getCategoryMask(x));
    BOrdToCategoryMap adding = BOrdToCategoryMap.make(new BOrd[] { x, BOrd.make("station:|slot:/a") },
      new BCategoryMask[] { BCategoryMask.make(new int[] { 3 }), BCategoryMask.make(new int[] { 3 }) });
    // A new entry for /a in category 3 is refused, even though x's entry stays the same.
    assertThrows(LocalizableRuntimeException.class, () -> service.set(BCategoryService.ordMap, adding, cx));
  }

  @Test
  public void accessCursorHidesWhatUserMayNotSee()
  {
    BFolder d = new BFolder();
    a.add("d", d);
    // d is in category 3, so with cx the user has only operator read and invoke on it.
    d.setCategoryMask(BCategoryMask.make(new int[] { 3 }), null);
    d.add("op", BInteger.make(1), Flags.OPERATOR);
    d.add("admin", BInteger.make(2));
    d.add("hidden", BInteger.make(3), Flags.OPERATOR | Flags.HIDDEN);
    BFolder closed = new BFolder();
    d.add("closed", closed);
    // Mask "8" is category 4, for which the user has no mapping.
    closed.setCategoryMask(BCategoryMask.make("8"), null);
    // With cx, only "op" is listed. "admin" lacks the operator flag, "hidden" is hidden, and the
    // user cannot see "closed".
    assertEquals(List.of("op"), names(AccessSlotCursor.make(d.getProperties(), cx)));
    // With a null context, every slot except the hidden one is listed.
    assertEquals(List.of("op", "admin", "closed"), names(AccessSlotCursor.make(d.getProperties(), null)));
  }

  private static List<String> names(AccessSlotCursor c)
  {
    List<String> names = new ArrayList<>();
    while (c.next()) names.add(c.slot().getName());
    return names;
  }
}
