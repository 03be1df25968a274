/*
 * Declares a test component with two number properties, an action that adds its argument to out,
 * and a topic fired when out changes while the component is running. It then checks slots, dynamic
 * properties, links, async posts and clock tickets. The last test calls Nre.init and starts the
 * engine manager before mounting, because the post and the ticket are checked only by polling
 * until their actions take effect.
 */
package javax.baja.sys;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.Test;

import com.tridium.sys.Nre;

/**
 * J6: components keep values, dynamic slots, links, actions, topics
 * and clock tickets working.
 */
public class ComponentTest
{
  public static class BTestComp extends BComponent
  {
    public static final Property in = newProperty(0, 0.0, null);
    public double getIn() { return getDouble(in); }
    public void setIn(double v) { setDouble(in, v, null); }

    public static final Property out = newProperty(0, 0.0, null);
    public double getOut() { return getDouble(out); }
    public void setOut(double v) { setDouble(out, v, null); }

    public static final Action bump = newAction(0, BDouble.make(1), null);
    public void bump(BDouble by) { invoke(bump, by, null); }
    /**
     * Invoking bump reaches this method, which adds the argument to out; the action's default
     * argument is 1.
     */
    public void doBump(BDouble by) { setOut(getOut() + by.getDouble()); }

    public static final Topic bumped = newTopic(0, null);
    public void fireBumped(BDouble v) { fire(bumped, v, null); }

    /**
     * Records each changed property name in order. While the component runs, a change to out fires
     * bumped with the new value, and that event is what drives the topic link.
     */
    public void changed(Property p, Context cx)
    {
      changes.add(p.getName());
      if (p == out && isRunning()) fireBumped(BDouble.make(getOut()));
    }

    public Type getType() { return TYPE; }
    /**
     * loadType registers the class, so Sys.getType finds it by module and class name.
     */
    public static final Type TYPE = Sys.loadType(BTestComp.class);

    final List<String> changes = new ArrayList<>();
  }

  private static BFolder mount(BComponent... kids)
  {
    BFolder root = new BFolder();
    // Children are named c0, c1 and so on in argument order; root.start() runs them, so changed
    // can fire the topic.
    for (int i=0; i<kids.length; ++i) root.add("c" + i, kids[i]);
    new BComponentSpace("test", null, BOrd.make("test:")).setRootComponent(root);
    root.start();
    return root;
  }

  @Test
  public void typeHasDeclaredSlotsAndDefaults()
  {
    Type t = Sys.getType("bajaTest:ComponentTest$BTestComp");
    assertSame(BTestComp.TYPE, t);
    BTestComp c = (BTestComp)t.getInstance();
    assertEquals(0.0, c.getIn());
    assertTrue(c.getSlot("bump").isAction());
    assertTrue(c.getSlot("bumped").isTopic());
    assertTrue(t.is(BComponent.TYPE));
  }

  /**
   * The value of an action or topic slot by name is null.
   */
  @Test
  public void valueOfActionOrTopicIsNull()
  {
    BTestComp c = new BTestComp();
    assertNull(c.get("bump"));
    assertNull(c.get("bumped"));
  }

  @Test
  public void valuesAndDynamicSlots()
  {
    BTestComp c = new BTestComp();
    c.setIn(4.5);
    assertEquals(4.5, c.getIn());
    // Only in has changed so far, so the list holds that one name.
    assertEquals(List.of("in"), c.changes);

    Property a = c.add("a", BString.make("x"));
    c.add("b", BInteger.make(2));
    // Adding a name that already exists throws rather than replacing the slot.
    assertThrows(DuplicateSlotException.class, () -> c.add("a", BString.make("y")));
    c.rename(a, "z");
    assertEquals("x", c.get("z").toString());
    c.reorderToTop(c.getProperty("b"));
    assertEquals("b", c.getDynamicPropertiesArray()[0].getName());
    c.remove("z");
    assertNull(c.getProperty("z"));
  }

  @Test
  public void linksActionsTopicsAndTickets()
    throws Exception
  {
    Nre.init();
    Nre.getEngineManager().start();
    BTestComp src = new BTestComp();
    BTestComp dst = new BTestComp();
    mount(src, dst);

    // a link carries the source's out to the target's in
    dst.add("link", new BLink(src.getHandleOrd(), "out", "in", true));
    src.bump(BDouble.make(3));
    assertEquals(3.0, src.getOut());
    assertEquals(3.0, dst.getIn());

    // a topic link invokes an action with each event fired
    dst.add("topicLink", new BLink(src.getHandleOrd(), "bumped", "bump", true));
    src.bump(BDouble.make(1));
    // src's out goes from 3 to 4 and fires bumped with 4.0, which the topic link passes to dst's
    // bump, so dst's out goes from 0 to 4.
    assertEquals(4.0, dst.getOut());

    // an async post runs on the engine thread
    src.post(BTestComp.bump, BDouble.make(10), null);
    // 4 + 10 gives 14; the new out value also fires bumped with 14, which adds 14 to dst's out,
    // taking it to 18.
    waitFor(() -> src.getOut() == 14.0);

    // a clock ticket invokes its action when due
    Clock.schedule(dst, BRelTime.make(50), BTestComp.bump, BDouble.make(100));
    // The ticket adds 100 to dst's 18, giving 118.
    waitFor(() -> dst.getOut() == 118.0);
  }

  private static void waitFor(java.util.function.BooleanSupplier done)
    throws InterruptedException
  {
    // Polls up to 100 times at 50 ms, about five seconds, then asserts once more, so a timeout
    // fails the test.
    for (int i=0; i<100 && !done.getAsBoolean(); ++i) Thread.sleep(50);
    assertTrue(done.getAsBoolean());
  }
}
