/*
 * Three independent checks on services that Nre.init sets up: the stdout manager's buffer and its
 * spy page, the network interface manager's event-file check, both called directly and polled by
 * the running engine, and TestWatcher's runner and stored arguments.
 */
package com.tridium.sys.test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.baja.spy.SpyWriter;

import org.junit.jupiter.api.Test;

import com.tridium.sys.Nre;
import com.tridium.sys.stdout.StdoutManager;

/**
 * J20: stdout is captured for the spy page, a network-interface event is
 * noticed once, and the test watcher runs the test module's runner and
 * hands its arguments to the runner.
 */
public class StdoutAndWatchersTest
{
  @Test
  public void capturesStdout()
    throws Exception
  {
    Nre.init();
    // The printed line must be the last thing in the buffer; ISO-8859-1 decodes each byte to one
    // character, so the suffix test matches byte for byte.
    System.out.println("captured <line>");
    StdoutManager mgr = Nre.getStdoutManager();
    assertTrue(new String(mgr.getBuffer(), StandardCharsets.ISO_8859_1).endsWith("captured <line>\n"));
    StringWriter page = new StringWriter();
    // SpyPage is an inner class of the manager, created on mgr; the page escapes the angle
    // brackets as HTML entities.
    try (SpyWriter out = new SpyWriter(page, null)) { mgr.new SpyPage().write(out); }
    assertTrue(page.toString().contains("captured &lt;line&gt;"), page.toString());
  }

  @Test
  public void noticesNetworkInterfaceEvent()
    throws Exception
  {
    Nre.init();
    File event = new File(System.getProperty("java.io.tmpdir"), "niagara_network_interface_event");
    // With no event file, the check reports nothing.
    assertFalse(Nre.getNetworkInterfaceManager().checkNetworkInterfaces());
    event.createNewFile();
    // The modification time is rounded down to a whole second and set a minute ahead, so the file
    // counts as a new event; the check then reports it once, not again, and not after the file is
    // deleted.
    event.setLastModified(System.currentTimeMillis() / 1000 * 1000 + 60000);
    assertTrue(Nre.getNetworkInterfaceManager().checkNetworkInterfaces());
    assertFalse(Nre.getNetworkInterfaceManager().checkNetworkInterfaces());
    event.delete();
    assertFalse(Nre.getNetworkInterfaceManager().checkNetworkInterfaces());

    // the running engine polls for the next event
    List<String> logged = new java.util.concurrent.CopyOnWriteArrayList<>();
    // A handler on the sys.net logger collects messages so the engine's refresh can be observed.
    java.util.logging.Logger.getLogger("sys.net").addHandler(new java.util.logging.Handler()
    {
      public void publish(java.util.logging.LogRecord r) { logged.add(r.getMessage()); }
      public void flush() {}
      public void close() {}
    });
    Nre.getEngineManager().start();
    event.createNewFile();
    // Polls at most 100 times 100 ms, about 10 seconds, for the engine to log the refresh.
    for (int i=0; i<100 && !logged.contains("Network interface refresh complete"); ++i) Thread.sleep(100);
    event.delete();
    assertTrue(logged.contains("Network interface refresh complete"), logged.toString());
  }

  @Test
  public void watcherRunsTestsWithArguments()
  {
    TestWatcher w = TestWatcher.getInstance();
    // Both calls use the default runner and must not throw; the first passes no arguments.
    assertDoesNotThrow(() -> w.runTests(new String[0]));  // the test module's runner, no arguments stored
    assertDoesNotThrow(() -> w.runTests("all", "-v:1"));
    List<String> runs = new ArrayList<>();
    // The replacement runner records the parameters and the v option, so each run leaves one
    // string.
    w.setTestRunner(args -> runs.add(String.join(" ", args.parameters) + " " + args.getOption("v")));
    w.setTestArgs("alarm", "-v:2");
    w.runTests();
    w.runTests("weather", "-v:1");
    // runTests() with no arguments uses those stored by setTestArgs, giving "alarm 2"; explicit
    // arguments are used as given, giving "weather 1".
    assertEquals(List.of("alarm 2", "weather 1"), runs);
  }
}
