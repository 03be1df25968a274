/*
 * Runs a read-and-dispatch loop on its own thread. Each input line is split on whitespace, and the
 * first word, lowercased, picks a built-in command (help, version, save, quit, kill, threads, gc,
 * heap) or a daemon or test command. An unknown word prints an error and then the usage list.
 * Console output goes through the stdout manager's direct print methods; the PrintWriter is only
 * flushed, by kill. The prompt is shown only once ready() has been called, and with the
 * daemonspawn option reads poll for input instead of blocking.
 */
package com.tridium.sys;

import com.tridium.sys.module.ModuleManager;
import com.tridium.sys.module.NModule;
import com.tridium.sys.registry.NRegistry;
import com.tridium.sys.station.Station;
import com.tridium.sys.stdout.StdoutManager;
import com.tridium.sys.test.TestWatcher;
import com.tridium.util.ArrayUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.Sys;

/**
 * Container and executor for a console thread.
 */
public class Console
  extends Thread
{
  public Console()
  {
    // The no-argument form reads from System.in and writes to System.out.
    this(new BufferedReader(new InputStreamReader(System.in)),
      new PrintWriter(System.out));
  }

  public Console(BufferedReader in, PrintWriter out)
  {
    super("Nre:Console");
    this.in = in;
    this.out = out;
    // With the daemonspawn option set, readLine polls in.ready() every 200 ms rather than blocking
    // inside BufferedReader.readLine.
    this.noBlock = Nre.args.hasOption("daemonspawn");
    // The stdout manager lookup runs under doPrivileged, so it is checked against this class's
    // permissions rather than its caller's.
    stdoutManager = AccessController.doPrivileged(
      (PrivilegedAction<StdoutManager>) Nre::getStdoutManager);
  }

  public void usage()
  {
    stdoutManager.directPrintln("");
    stdoutManager.directPrintln("Niagara Runtime Environment Console");
    stdoutManager.directPrintln("  help      Display this list of commands");
    stdoutManager.directPrintln("  version   Display version");
    stdoutManager.directPrintln("  save      Save the station database");
    stdoutManager.directPrintln("  quit      Quit with orderly shutdown");
    stdoutManager.directPrintln("  kill      Exit VM without an orderly shutdown");
    stdoutManager.directPrintln("  threads   Produce a VM thread dump");
    stdoutManager.directPrintln("  gc        Force a garbage collection cycle");
    stdoutManager.directPrintln("  heap      Display heap usage");
    stdoutManager.directPrintln("");
  }

  public void save()
  {
    try
    {
      // A failure only prints a stack trace, and the console loop keeps running.
      Station.saveAsync(null);
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  public void quit()
  {
    log.info("Quit");
    try
    {
      Station.shutdown(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void kill()
  {
    log.info("Killed");
    out.flush();
    // out is flushed first because exiting the VM does not flush a PrintWriter's buffer. Station
    // shutdown is skipped entirely.
    System.exit(0);
  }

  public void dumpThreads()
  {
    NreLib.dumpThreads();
  }

  public void dumpHeap()
  {
    // Both values are truncated to whole kilobytes before subtracting. For example, 268,435,456
    // bytes becomes 262,144 kb, so the used figure can differ by one kb from an exact byte count.
    long totalMem = Runtime.getRuntime().totalMemory()/1024;
    long freeMem = Runtime.getRuntime().freeMemory()/1024;
    stdoutManager.directPrintln("totalMemory: " + totalMem + "kb");
    stdoutManager.directPrintln("freeMemory:  " + freeMem + "kb");
    stdoutManager.directPrintln("usedMemory:  " + (totalMem-freeMem) + "kb");
  }

  public static void version()
  {
    // This method is static, so it cannot use the instance field and fetches its own stdout
    // manager.
    StdoutManager stdoutManager = AccessController.doPrivileged(
      (PrivilegedAction<StdoutManager>) Nre::getStdoutManager);
    stdoutManager.directPrintln("");
    stdoutManager.directPrintln("Niagara Runtime Environment");
    AccessController.doPrivileged((PrivilegedAction<Void>) () ->
    {
      stdoutManager.directPrintln("  java.version:              " + System.getProperty("java.version"));
      stdoutManager.directPrintln("  java.vendor:               " + System.getProperty("java.vendor"));
      stdoutManager.directPrintln("  java.vm.name:              " + System.getProperty("java.vm.name"));
      stdoutManager.directPrintln("  java.vm.version:           " + System.getProperty("java.vm.version"));
      stdoutManager.directPrintln("  java.home:                 " + System.getProperty("java.home"));
      stdoutManager.directPrintln("  niagara.home:              " + System.getProperty("niagara.home"));
      stdoutManager.directPrintln("  niagara.user.home:         " + System.getProperty("niagara.user.home"));
      stdoutManager.directPrintln("  niagara.platform.provider: " + System.getProperty("niagara.platform.provider"));
      return null;
    });
    stdoutManager.directPrintln("  nre.hostId:                " + Nre.getHostId());
    stdoutManager.directPrintln("  nre.hostModel:             " + Nre.getHostModel());
    // The baja module is loaded for the rt runtime profile only to report its version and vendor
    // fields.
    final NModule baja = AccessController.doPrivileged(
      (PrivilegedAction<ModuleManager>) Nre::getModuleManager)
      .loadModule("baja", RuntimeProfile.rt);
    stdoutManager.directPrintln("  nre.bajaVersion:           " + baja.getBajaVersion());
    stdoutManager.directPrintln("  nre.vendor:                " + baja.getVendor());
    stdoutManager.directPrintln("  nre.vendorVersion:         " + baja.getVendorVersion());
  }

  public void command(String[] words)
    throws Exception
  {
    // Trimming and lowercasing let "SAVE" match "save". A line that starts with whitespace splits
    // into an empty first word, so it is handled like a blank line.
    String cmd = words[0].trim().toLowerCase();
    switch (cmd) {
      case "":
        return;
      case "help": {
        usage();
        return;
      }
      case "version": {
        version();
        return;
      }
      case "save": {
        save();
        return;
      }
      case "quit": {
        quit();
        return;
      }
      case "kill": {
        kill();
        return;
      }
      case "threads": {
        dumpThreads();
        return;
      }
      case "gc": {
        stdoutManager.directPrintln("Running gc");
        System.gc();
        return;
      }
      case "heap": {
        dumpHeap();
        return;
      }
    }

    // nre daemon commands
    if (cmd.equals("resetdaemon"))
    {
      Nre.getPlatform().resetLocalDaemonSession();
      return;
    }
    if (cmd.equals("syncmodules"))
    {
      ((NRegistry)Sys.getRegistry()).syncModules();
      return;
    }
    if (cmd.equals("settestargs"))
    {
      // The command word is dropped before the rest is passed on; for "settestargs a b" the test
      // watcher receives ["a", "b"].
      TestWatcher.getInstance().setTestArgs(ArrayUtil.removeOne(words, 0));
      return;
    }
    if (cmd.equals("runtests"))
    {
      TestWatcher.getInstance().runTests(ArrayUtil.removeOne(words, 0));
      return;
    }

    // The command is echoed lowercased and trimmed, as it was matched.
    stdoutManager.directPrint("Invalid command: ");
    stdoutManager.directPrint(cmd);
    stdoutManager.directPrintln("");
    usage();
  }

  String[] read()
  {
    // A blank line splits to [""], which command() ignores.
    return readLine().split("\\s+");
  }

  public String readLine()
  {
    String line = null;
    try
    {
      // This loop only ends when input is available; it has no timeout.
      if (noBlock)
      {
        while(!in.ready())
        {
          try { Thread.sleep(200); } catch(Exception nie) {}
        }
      }

      line = in.readLine();
    }
    catch(Exception e) {}

    // Null comes from end of stream or from a swallowed read error. Sleeping 200 ms and returning
    // "" keeps run() from spinning at full speed on a closed input.
    if (line == null)
    {
      try { Thread.sleep(200); } catch(Exception nie) {}
      return "";
    }

    return line;
  }

  public void ready()
  {
    // The first prompt is printed here; after this, run() prints one before every read.
    ready = true;
    prompt();
  }

  public void run()
  {
    while (true)
    {
      try
      {
        // Until ready() is called, no prompt is printed.
        if (ready) prompt();
        String[] cmd = read();
        command(cmd);
      }
      catch(Throwable e)
      {
        // Throwable is caught so that one failing command cannot end the thread; the loop itself
        // never exits.
        log.log(Level.SEVERE, "Command failed", e);
      }
    }
  }

  private void prompt()
  {
    stdoutManager.directPrint("niagara>");
    stdoutManager.directFlush();
  }

  // Private instance variables
  private final Logger log = Logger.getLogger("console");
  private final PrintWriter out;
  private final BufferedReader in;
  private final boolean isAlive = true;
  private final boolean noBlock;
  private StdoutManager stdoutManager;
  private boolean ready = false;
}
