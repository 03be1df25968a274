/*
 * Checks that bootstrapping logging into a temporary user home writes logging.properties with
 * default levels and applies them to live java.util.logging loggers. It then starts a station
 * whose Services container holds a BLoggingService. Through that service it reads the settings,
 * reloads an edited copy and checks that the file, the logger levels and the Log API all reflect
 * the change. The second test brackets its work between Station.start and Station.shutdown, so the
 * service is only used while the station runs.
 */
package com.tridium.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.log.Log;
import javax.baja.sys.BStation;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.BServiceContainer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

/**
 * J41: logging.properties bootstrapped in the user home, read and
 * reloaded through the logging service of a station, and the Log API
 * over the loggers it configures.
 */
public class LoggingTest
{
  @Test
  public void bootstrapWritesDefaults(@TempDir Path userHome)
    throws Exception
  {
    // The runtime is initialised before bootstrap, which writes logging/logging.properties under
    // the given home; the next line reads that file back.
    Nre.init();
    LogSettings.bootstrap(userHome.toFile());
    String text = Files.readString(userHome.resolve("logging/logging.properties"));
    assertTrue(text.contains(".level = INFO"), text);
    // A level read from a live logger shows that bootstrap also applies the file, beyond writing
    // it.
    assertEquals(Level.SEVERE, Logger.getLogger("java.awt").getLevel());
    LogSettings settings = new LogSettings();
    // The empty name is the root logger, so this is the value of the ".level = INFO" line.
    assertEquals(Level.INFO, settings.getLogLevel(""));
    assertTrue(settings.getDeclaredLogs().contains("java.util.prefs"));
  }

  @Test
  public void serviceReloadsSettingsAndLogApiFollows(@TempDir Path home)
    throws Exception
  {
    Nre.init();
    LogSettings.bootstrap(home.toFile());
    BStation station = new BStation();
    BServiceContainer services = new BServiceContainer();
    station.add("Services", services);
    BLoggingService service = new BLoggingService();
    services.add("LoggingService", service);
    // The service only sits in Services, so it takes part once the station has started; the
    // finally block stops the station even when an assertion fails.
    Station.start(home.toFile(), new File(home.toFile(), "config.bog"), station);
    try
    {
      BNameMap read = service.readSettings();
      assertEquals("INFO", read.get(".level").getFormat());
      Map<String, BFormat> map = new java.util.HashMap<>();
      // Every existing entry is copied, so the reloaded map holds the defaults plus the two added
      // keys.
      for (String key : read.list()) map.put(key, read.get(key));
      map.put("loggingTest.test.level", BFormat.make("FINE"));
      // Backslashes are escape characters in a properties file, so this value checks that a
      // Windows-style path survives the write and reread unchanged.
      map.put("loggingTest.path", BFormat.make("C:\\logs\\n.log"));
      service.reloadSettings(BNameMap.make(map));
      assertEquals("C:\\logs\\n.log", new LogSettings().getRawProperties().getProperty("loggingTest.path"));
      Logger logger = Logger.getLogger("loggingTest.test");
      assertEquals(Level.FINE, logger.getLevel());
      // getLevels reports the same level under the logger name, without the ".level" suffix.
      assertEquals("FINE", service.getLevels(null).get("loggingTest.test"));
      assertTrue(Files.readString(home.resolve("logging/logging.properties")).contains("loggingTest.test.level"));
      assertTrue(service.getRegisteredLoggers().contains("loggingTest.test"));

      Log log = Log.getLog("loggingTest.test");
      // The Log view of a logger set to FINE reports TRACE; after WARNING is set, MESSAGE falls
      // below the threshold.
      assertEquals(Log.TRACE, log.getSeverity());
      log.setSeverity(Log.WARNING);
      assertFalse(log.isLoggable(Log.MESSAGE));
      List<LogRecord> records = new ArrayList<>();
      // Collects every record the logger publishes, so the test can count what got past the Log
      // severity check.
      Handler h = new Handler()
      {
        public void publish(LogRecord r) { records.add(r); }
        public void flush() {}
        public void close() {}
      };
      logger.addHandler(h);
      log.message("dropped");
      // Only the ERROR call passes the WARNING threshold. It arrives as a SEVERE record whose
      // message starts with the text and a newline, with the byte dump after them.
      log.log(Log.ERROR, "dump", null, new byte[] { 1, 2 });
      assertEquals(1, records.size());
      assertEquals(Level.SEVERE, records.get(0).getLevel());
      assertTrue(records.get(0).getMessage().startsWith("dump\n"));

      // Deleting the log drops it from the Log API and removes its level from the settings as
      // well.
      Log.deleteLog("loggingTest.test");
      assertFalse(Log.isLog("loggingTest.test"));
      assertNull(new LogSettings().getLogLevel("loggingTest.test"));
    }
    finally
    {
      Station.shutdown(false);
    }
  }
}
