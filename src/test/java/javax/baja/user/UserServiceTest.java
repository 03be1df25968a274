/*
 * Writes a station to config.bog in which user carol holds the old auto-logoff slots on a
 * web_WebProfileConfig child and user dave has none. It then decodes the file, starts the station,
 * saves it synchronously and shuts it down, and decodes the saved file again to check the result.
 * A handler on the sys.service logger collects each message so that the transfer message can be
 * counted. The result is checked in the file that saveSync wrote.
 */
package javax.baja.user;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;
import com.tridium.user.AutoLogoffSettingsTransferUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.util.BServiceContainer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J24: a station started from a config.bog whose user still holds the
 * auto-logoff slots of its older web profile moves them into the user's
 * auto-logoff settings, logs that once and saves them there; a user without
 * them is left as it was.
 */
public class UserServiceTest
{
  @Test
  public void startMovesOldAutoLogoffSlots(@TempDir Path home)
    throws Exception
  {
    BUserService users = new BUserService();
    BUser carol = new BUser();
    BComponent web = new BComponent();
    // These are the two slots that are expected to move into carol's auto-logoff settings.
    web.add(AutoLogoffSettingsTransferUtil.AUTO_LOGOFF_ENABLED, BBoolean.FALSE);
    web.add(AutoLogoffSettingsTransferUtil.AUTO_LOGOFF_PERIOD, BRelTime.makeMinutes(5));
    carol.add("web_WebProfileConfig", web);
    users.add("carol", carol);
    users.add("dave", new BUser());
    BServiceContainer services = new BServiceContainer();
    services.add("UserService", users);
    BStation station = new BStation();
    station.add("Services", services);
    File file = home.resolve("config.bog").toFile();
    ValueDocEncoder encoder = new ValueDocEncoder(new FileOutputStream(file));
    encoder.encodeDocument(station);
    encoder.close();

    Nre.init();
    List<String> logged = new ArrayList<>();
    // The handler is attached before Station.start so that it catches any message logged during
    // start.
    Logger log = Logger.getLogger("sys.service");
    log.addHandler(new Handler()
    {
      @Override public void publish(LogRecord r) { logged.add(r.getMessage()); }
      @Override public void flush() {}
      @Override public void close() {}
    });
    try (ValueDocDecoder decoder = new ValueDocDecoder(file)) { station = (BStation)decoder.decodeDocument(); }
    Station.start(home.toFile(), file, station);
    Station.saveSync(null);
    Station.shutdown(false);

    String moved = AutoLogoffSettingsTransferUtil.AUTO_LOGOFF_TRANSFER_MESSAGE.getText(null);
    // Exactly one transfer message is logged, since only carol had slots to move.
    assertEquals(1, logged.stream().filter(moved::equals).count(), logged.toString());
    try (ValueDocDecoder decoder = new ValueDocDecoder(file)) { station = (BStation)decoder.decodeDocument(); }
    users = (BUserService)station.get("Services").asComponent().get("UserService");
    BAutoLogoffSettings settings = users.getUser("carol").getAutoLogoffSettings();
    assertFalse(settings.getAutoLogoffEnabled());
    assertEquals(BRelTime.makeMinutes(5), settings.getAutoLogoffPeriod());
    // The explicit five-minute period stays carol's own instead of falling back to the default.
    assertFalse(settings.getUseDefaultAutoLogoffPeriod());
    // The profile child remains but is emptied of the moved slots.
    assertEquals(0, users.getUser("carol").get("web_WebProfileConfig").asComponent().getSlotCount());
    assertTrue(users.getUser("dave").getAutoLogoffSettings().equivalent(new BAutoLogoffSettings()));
    // dave never had the child, and start adds none.
    assertNull(users.getUser("dave").get("web_WebProfileConfig"));
  }
}
