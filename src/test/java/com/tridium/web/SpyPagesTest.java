/*
 * Starts a station with a logging service and a web service on a free port, then requests the web
 * service's /spy/ pages over HTTP and checks each page's status code and a characteristic fragment
 * of its body. Every request goes through get. It asserts the response code, then reads the body
 * from the normal stream on 200 and from the error stream otherwise. The station must be started
 * before any page is fetched, and it is shut down in the finally block. After that, a request to
 * the same base URL must fail to connect.
 */
package com.tridium.web;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.sys.BStation;
import javax.baja.util.BServiceContainer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.logging.BLoggingService;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

/**
 * J17: the spy pages of a started station, fetched over HTTP from the
 * web server stand-in.
 */
public class SpyPagesTest
{
  @Test
  public void servesSpyTree(@TempDir Path home)
    throws Exception
  {
    Nre.init();
    BStation station = new BStation();
    BServiceContainer services = new BServiceContainer();
    station.add("Services", services);
    services.add("LoggingService", new BLoggingService());
    BWebService web = new BWebService();
    // Binding to port 0 makes the operating system choose a free port. The socket is closed right
    // away so that the web service can bind that port when the station starts.
    try (ServerSocket s = new ServerSocket(0)) { web.setPort(s.getLocalPort()); }
    services.add("WebService", web);
    // Both console files are written into the station home before start, so the console page can
    // list the backup and serve the current file's text.
    Files.writeString(home.resolve("console.txt"), "console now");
    Files.writeString(home.resolve("console_backup_1_2.txt"), "console before");
    Station.start(home.toFile(), new File(home.toFile(), "config.bog"), station);
    // The base ends in a slash. Every page URL below is built by appending to it.
    String base = "http://127.0.0.1:" + web.getPort() + "/spy/";
    try
    {
      // every page is served under a trailing slash, so relative links resolve below it
      String managers = get(base + "sysManagers", 200);
      for (String m : new String[] { "engineManager", "registryManager", "resourceManager", "leaseManager",
                                     "schemaManager", "networkInterfaceManager", "diagnosticManager" })
      {
        // Each manager must appear as a relative link on the list page, and each linked page must
        // answer 200. The page body is the failure message, so a failing run shows what was
        // served.
        assertTrue(managers.contains("href=\"" + m + "\""), managers);
        get(base + "sysManagers/" + m, 200);
      }
      assertTrue(get(base + "sysManagers/serviceManager", 200).contains("WebService"));
      assertTrue(get(base + "sysManagers/engineManager/tickets", 200).contains("Clock Tickets"));
      // The colon in the type name "baja:Folder" appears percent-encoded as %3A in both the link
      // and the request path.
      assertTrue(get(base + "sysManagers/registryManager/types/", 200).contains("href='../types/baja%3AFolder'"));
      assertTrue(get(base + "sysManagers/registryManager/types/baja%3AFolder", 200).contains(">baja</a>:Folder"));
      assertTrue(get(base + "sysInfo", 200).contains("atSteadyState"));
      // only the weather module declares permissions: its network group, with the group's risk text
      String policy = get(base + "security/Policy%20Information", 200);
      assertTrue(policy.contains(">weather-rt<") && policy.contains("NETWORK_COMMUNICATION"), policy);
      assertTrue(policy.contains("send data out") && !policy.contains("alarm-rt"), policy);
      assertTrue(get(base + "console/", 200).contains("href=\"console_backup_1_2.txt\""));
      assertTrue(get(base + "console/console.txt", 200).contains("console now"));
      // The quotes around the station name appear escaped in the page as &#34;.
      assertTrue(get(base + "sysManagers/stdoutManager", 200).contains("[sys.station] Station &#34;station&#34; started"));
      assertTrue(get(base + "firewall", 200).contains("no rules currently defined"));
      assertTrue(get(base + "systemProperties", 200).contains("niagara.home"));

      // an acting link carries this run's token; the same link with another token is refused
      Matcher gc = Pattern.compile("href=\"(gc[^\"]+)\"").matcher(get(base + "util", 200));
      assertTrue(gc.find());
      assertTrue(get(base + "util/" + gc.group(1), 200).contains("Force Garbage Collection"));
      // A link whose token part is "0" instead of this run's token gets 403. The refusal page
      // shows the valid link, with each "~" encoded as %7E. The bare action names that follow,
      // without any token, get 404.
      assertTrue(get(base + "util/gc~csrf~0", 403).contains(gc.group(1).replace("~", "%7E")));
      get(base + "util/gc", 404);
      get(base + "util/forceThreadDump", 404);
      get(base + "sysManagers/diagnosticManager/pause", 404);

      // the log setup page sets a log's level through the logging service
      Logger log = Logger.getLogger("spy.test");
      // The logger is obtained before the page is read, so the page has a row for spy.test. The
      // pattern captures the link that sets it to WARNING, and the next request follows that link.
      Matcher row = Pattern.compile("'/spy/logSetup/(WARNING-spy\\.test[^']+)'").matcher(get(base + "logSetup/", 200));
      assertTrue(row.find());
      get(base + "logSetup/" + row.group(1), 200);
      // The level is set on the same java.util.logging logger that the page listed.
      assertEquals(Level.WARNING, log.getLevel());
      get(base + "missing", 404);
    }
    finally
    {
      // Shutdown runs even when an assertion fails, so the station does not outlive the test.
      Station.shutdown(false);
    }
    // Once the station has shut down, nothing listens on the port, so opening the connection
    // throws ConnectException.
    assertThrows(ConnectException.class, () -> get(base, 200));
  }

  /**
   * Fails the test, naming the URL, when the status code differs from the expected one. Otherwise
   * it returns the body decoded as UTF-8.
   */
  private static String get(String url, int code)
    throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
    assertEquals(code, c.getResponseCode(), url);
    // HttpURLConnection throws from getInputStream on error statuses such as 403 and 404. The body
    // of those responses is read through getErrorStream instead.
    try (var in = code == 200 ? c.getInputStream() : c.getErrorStream())
    {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
