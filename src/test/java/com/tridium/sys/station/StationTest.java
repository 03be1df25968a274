/*
 * Starts the demo station from a copy placed under a temporary user home: once as a child JVM
 * driven through its console, and once in-process with a save run through the job service.
 * copyDemo rewrites the copied config.bog so the station opens no fixed port. readUntil reads the
 * child's output line by line up to a marker and keeps all of it for failure messages. Both tests
 * expect exactly one backup after a single save.
 */
package com.tridium.sys.station;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.baja.io.ValueDocDecoder;
import javax.baja.job.BIJobService;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.sys.Nre;

/**
 * J1-J3: a station starts from its config.bog, takes console commands
 * and saves what changed.
 */
public class StationTest
{
  /**
   * J1, J2: the start command runs the demo station to steady state and
   * the console answers help, version, heap, an unknown word, save and quit.
   */
  @Test
  public void startsAndTakesConsoleCommands(@TempDir Path userHome)
    throws Exception
  {
    copyDemo(userHome);
    // The child gets this JVM's classpath and niagara.home but the temporary user home, so it runs
    // the copied station; stderr is merged so markers on either stream are seen.
    Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
      "-Dniagara.home=" + System.getProperty("niagara.home"), "-Dniagara.user.home=" + userHome,
      Nre.class.getName(), "demo").redirectErrorStream(true).start();
    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
    StringBuilder out = new StringBuilder();
    // Commands are sent only after steady state, once the console is taking input.
    readUntil(in, out, "at steady state");

    // Autoflush makes each println reach the child at once rather than waiting in a buffer.
    PrintWriter cmd = new PrintWriter(p.getOutputStream(), true);
    cmd.println("help");
    cmd.println("version");
    cmd.println("heap");
    cmd.println("bogus");
    cmd.println("save");
    // Waiting for the save message before quit keeps the shutdown from cutting the save short.
    readUntil(in, out, "Saved station");
    cmd.println("quit");
    readUntil(in, out, "Station stopped");
    // waitFor returns false after 30 seconds, so a child that does not exit fails the test instead
    // of hanging it.
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue());

    String text = out.toString();
    assertTrue(text.contains("Station \"demo\" started"), text);
    assertTrue(text.contains("Save the station database"), text);
    assertTrue(text.contains("nre.bajaVersion:"), text);
    assertTrue(text.contains("usedMemory:"), text);
    assertTrue(text.contains("Invalid command: bogus"), text);
    // The single backup comes from the one save command.
    File[] backups = userHome.resolve("stations/demo").toFile().listFiles((d, n) -> n.startsWith("backup_"));
    assertEquals(1, backups.length);
  }

  /**
   * J3: a value changed in the running station is in config.bog after
   * a save, run as a station save job of the job service, and loads back;
   * the job itself is not saved.
   */
  @Test
  public void savesChangesToConfigBog(@TempDir Path userHome)
    throws Exception
  {
    Path home = copyDemo(userHome);
    File file = home.resolve("config.bog").toFile();
    Nre.init();
    BStation station;
    // The station is decoded from the copied file and the decoder is closed before the station
    // starts.
    try (ValueDocDecoder decoder = new ValueDocDecoder(file)) { station = (BStation)decoder.decodeDocument(); }
    Station.start(home.toFile(), file, station);
    // A running Services container shows that start brought up the services.
    assertTrue(((BComponent)station.get("Services")).isRunning());

    station.add("note", BString.make("changed"));
    station.save();
    // The save job is taken as the first job of the job service; the loop polls at most 100 times
    // 50 ms, about 5 seconds, for it to complete.
    BJob job = ((BIJobService)Sys.getService(BIJobService.TYPE)).getJobs()[0];
    for (int i=0; i<100 && !job.getJobState().isComplete(); ++i) Thread.sleep(50);
    assertEquals(BJobState.success, job.getJobState());
    // The job's log must mention the file it wrote.
    assertTrue(java.util.Arrays.stream(job.log().getItems()).anyMatch(item -> item.message.contains("config.bog")));
    Station.shutdown(false);

    try (ValueDocDecoder decoder = new ValueDocDecoder(file))
    {
      // Decoding after shutdown reads only what the save wrote, so the note shows the change
      // reached disk.
      BStation back = (BStation)decoder.decodeDocument();
      assertEquals("demo", back.getStationName());
      assertEquals("changed", back.get("note").toString());
      // The JobService in the saved file has no BJob children, although the save job existed while
      // it ran.
      assertEquals(0, ((BComponent)back.get("Services")).get("JobService").asComponent().getChildren(BJob.class).length);
    }
    assertEquals(1, Station.getBackups().length);
  }

  private static Path copyDemo(Path userHome)
    throws Exception
  {
    Path to = userHome.resolve("stations/demo");
    Files.createDirectories(to);
    // any free ports, not the demo station's own
    String bog = Files.readString(Paths.get(System.getProperty("niagara.home"), "stations/demo/config.bog"));
    // String.replace changes nothing if a pattern is absent, so the literals must match the demo
    // file exactly; the second replace turns the self-closing network element into one holding a
    // foxPort property.
    Files.writeString(to.resolve("config.bog"), bog.replace("v=\"8080\"", "v=\"0\"")
      .replace("t=\"n:NiagaraNetwork\"/>", "t=\"n:NiagaraNetwork\"><p n=\"foxPort\" v=\"0\"/></p>"));
    return to;
  }

  private static void readUntil(BufferedReader in, StringBuilder out, String marker)
    throws Exception
  {
    String line;
    // readLine returns null at end of stream, so a child that exits before the marker fails with
    // everything it printed.
    while ((line = in.readLine()) != null)
    {
      out.append(line).append('\n');
      if (line.contains(marker)) return;
    }
    fail("no \"" + marker + "\" in:\n" + out);
  }
}
