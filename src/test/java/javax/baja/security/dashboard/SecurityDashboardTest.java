/*
 * Builds a station that holds a logging service and mounts it in a component space named
 * "station", then checks the security dashboard items the service reports as its log settings
 * change. The order of steps matters: the properties file is appended to between two queries for
 * items, and the second query has to reflect the new FINE level. A second test builds an alert
 * item directly and checks how its summary arguments are typed in JSON.
 */
package javax.baja.security.dashboard;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BInteger;
import javax.baja.sys.BStation;
import javax.baja.util.BServiceContainer;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.json.JSONArray;
import org.json.JSONObject;
import com.tridium.logging.BLoggingService;
import com.tridium.logging.LogSettings;
import com.tridium.sys.Nre;

/**
 * J27: security dashboard items, from the logging service and the item
 * builder, serialized as JSON.
 */
public class SecurityDashboardTest
{
  @Test
  public void loggingServiceItemsAsJson(@TempDir Path home)
    throws Exception
  {
    Nre.init();
    // The bootstrap reads from the temporary home, where the logging/logging.properties file that
    // is appended to later lives.
    LogSettings.bootstrap(home.toFile());
    BLoggingService svc = new BLoggingService();
    BStation root = new BStation();
    BServiceContainer services = new BServiceContainer();
    root.add("Services", services);
    services.add("LoggingService", svc);
    // Mounting gives the service a slot path, which is why its hyperlink ord reads
    // station:|slot:/Services/LoggingService.
    new BComponentSpace("station", null, BOrd.make("station:")).setRootComponent(root);

    assertEquals("baja:securityDashboard.loggingService.sectionHeader",
      svc.getSecurityDashboardSectionHeader(null).toJSON().getString("lexiconKey"));
    assertEquals("station:|slot:/Services/LoggingService", svc.getSecurityDashboardSectionHyperlinkOrd().toString());

    // the default log settings hold no risky level
    List<SecurityDashboardItem> items = svc.getSecurityDashboardItems(null);
    assertEquals(1, items.size());
    JSONObject ok = items.get(0).toJSON();
    assertEquals("securityStatusOK", ok.getString("status"));
    assertEquals("baja:securityDashboard.logLevel.allOk.summary", ok.getJSONObject("summary").getString("lexiconKey"));
    // A summary without arguments leaves out the "arguments" key entirely rather than writing an
    // empty array.
    assertFalse(ok.getJSONObject("summary").has("arguments"));

    // a logger at FINE turns it into a warning naming that logger
    Files.writeString(home.resolve("logging/logging.properties"), "demo.noisy.level = FINE\n", StandardOpenOption.APPEND);
    JSONObject warn = svc.getSecurityDashboardItems(null).get(0).toJSON();
    assertEquals("securityStatusWarning", warn.getString("status"));
    JSONObject arg = warn.getJSONObject("summary").getJSONArray("arguments").getJSONObject(0);
    assertEquals("demo.noisy", arg.getString("value"));
    // A logger-name argument carries no "type" field, unlike the typed values in the builder test.
    assertFalse(arg.has("type"));
    assertEquals("baja:securityDashboard.logLevel.description", warn.getJSONObject("description").getString("lexiconKey"));

    // each key the items name has text in the baja lexicon
    for (JSONObject info : new JSONObject[] { svc.getSecurityDashboardSectionHeader(null).toJSON(), ok.getJSONObject("summary"),
                                              warn.getJSONObject("summary"), warn.getJSONObject("description") })
      assertNotNull(Lexicon.make("baja").get(info.getString("lexiconKey").substring("baja:".length())), info.toString());
  }

  @Test
  public void builderTypesItsArguments()
  {
    // Each summary argument is typed by its value: the int 3 becomes baja:Integer, new Date(0)
    // becomes baja:AbsTime, and the BInteger 7 is written as "7".
    SecurityDashboardItem item = new SecurityDashboardItemBuilder(BLoggingService.TYPE).makeAlert()
      .fromLexiconModule("web")
      .withSummary("users.weak", 3, new Date(0), BInteger.make(7))
      .withDescription("users.descr");
    JSONObject json = item.toJSON();
    assertEquals("securityStatusAlert", json.getString("status"));
    assertEquals("web:users.weak", json.getJSONObject("summary").getString("lexiconKey"));
    JSONArray args = json.getJSONObject("summary").getJSONArray("arguments");
    assertEquals("baja:Integer", args.getJSONObject(0).get("type").toString());
    assertEquals("3", args.getJSONObject(0).getString("value"));
    assertEquals("baja:AbsTime", args.getJSONObject(1).get("type").toString());
    // new Date(0) is the epoch, and only the date part of its text is checked.
    assertTrue(args.getJSONObject(1).getString("value").startsWith("1970-01-01T"));
    assertEquals("7", args.getJSONObject(2).getString("value"));
    assertEquals("web:users.descr", json.getJSONObject("description").getString("lexiconKey"));
    // An item built with make from the status name and the reused summary object must equal the
    // one built with makeAlert.
    assertEquals(item, new SecurityDashboardItemBuilder(BLoggingService.TYPE).make(BSecurityItemStatus.make("securityStatusAlert"))
      .fromLexiconModule("web").withSummary(item.getSummary()).withDescription("users.descr"));
  }
}
