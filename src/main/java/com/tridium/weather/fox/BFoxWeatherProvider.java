package com.tridium.weather.fox;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import java.net.ConnectException;
import java.util.logging.Level;

import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.BIUserCredentials;
import javax.baja.status.BStatus;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.weather.BForecast;
import javax.baja.weather.BWeatherProvider;
import javax.baja.weather.BWeatherReport;
import javax.baja.weather.BWeatherService;

/**
 * Overrides BWeatherProvider made for Niagara Wiresheet Usage. Allows Weather to be pulled form
 * a Niagara station via Fox. When setting the Ord use as much detail as possible to form the ord.
 * An example ord could: |file:^weather|ord:file:^weatherReport.
 */
public class BFoxWeatherProvider extends BWeatherProvider {

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "stationName"

  /**
   * Slot for the {@code stationName} property.
   * @see #getStationName
   * @see #setStationName
   */
  public static final Property stationName = newProperty(0, "", null);

  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }

  //endregion Property "stationName"

  //region Property "ord"

  /**
   * Slot for the {@code ord} property.
   * @see #getOrd
   * @see #setOrd
   */
  public static final Property ord = newProperty(0, BOrd.NULL, null);

  public BOrd getOrd() { return (BOrd)get(ord); }
  public void setOrd(BOrd v) { set(ord, v, null); }

  //endregion Property "ord"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxWeatherProvider.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  @Override
  public void updateReport() {
    // Assumes this provider sits directly under a BWeatherReport; any other parent fails the cast.
    BWeatherReport report = (BWeatherReport) getParent();
    // If in fault status we do nothing
    if (report.getStatus().isFault()) {
      return;
    }
    BNiagaraNetwork niagaraNetwork = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);
    // With the Niagara network stopped, the method returns before any status or staleness is
    // changed.
    if (!niagaraNetwork.isRunning()) {
      return;
    }
    try {
      BFoxSession session = null;
      try {
        // getSession returns null when the network is not running, so the next line would then
        // throw NullPointerException and take the generic failure path.
        session = getSession(getStationName());
        // The engage key must match the one passed to disengage in the finally block, or the
        // session would stay engaged.
        session.engageNoRetry(getType().toString());
        OrdTarget ordTarget =
            getOrd().resolve(BOrd.make("station:").get(session));

        BWeatherReport foxReport = (BWeatherReport) ordTarget.get();

        // Set lease
        foxReport.lease(3);

        // Copy forecast objects to new array
        BForecast[] foxForcast = foxReport.getForecast();
        // Each forecast property is deep-copied so the local report keeps no values owned by the
        // remote component tree.
        BForecast[] forcast = new BForecast[foxForcast.length];
        for (int i = 0; i < forcast.length; ++i) {
          SlotCursor c = foxForcast[i].getProperties();
          forcast[i] = new BForecast();
          while (c.next()) {
            Property p = c.property();
            forcast[i].set(p, foxForcast[i].get(p).newCopy(true));
          }
        }
        report.setForecast(forcast);

        // Copy report current
        SlotCursor c = report.getCurrent().getProperties();
        // Only properties that the local current conditions already define are copied; every one
        // must also exist on the remote report.
        while (c.next()) {
          Property p = c.property();
          report.getCurrent().set(p, foxReport.getCurrent().get(p).newCopy(true));
        }
        report.setStatus(BStatus.ok);
      }
      catch (ConnectException ce) {
        BWeatherService.log.log(Level.SEVERE,"Unable to connect to station " + getStationName(), ce);
        report.setStatus(BStatus.down);
        throw ce;
      }
      catch (UnresolvedException ue) {
        BWeatherService.log.log(Level.SEVERE, "Weather source not found for " + report.getName(), ue);
        // An unresolvable ord sets fault, which stops all later updates until the status changes.
        report.setStatus(BStatus.fault);
        throw ue;
      }
      catch (Exception e) {
        BWeatherService.log.log(Level.SEVERE, "Updating failed for " + report.getName(), e);
        report.setStatus(BStatus.down);
        throw e;
      }
      finally {
        if (session != null) {
          session.disengage(getType().toString());
        }
      }
    }
    catch (Exception e1){
      // Expire weather
      BForecast[] children = report.getChildren(BForecast.class);
      for (BForecast child: children) {
        child.setStatus(BStatus.stale);
      }
      report.getCurrent().setStatus(BStatus.stale);
    }
  }

  /**
   * Use the niagara network service to retrieve ord to the other node in the network.
   * Using the fox provider will make the connection to the other station and return
   * a fox session.
   *
   * @return BFoxSession
   */
  private static BFoxSession getSession( String stationName ) throws Exception {
    BFoxSession session;

    BNiagaraNetwork niagaraNetwork = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);
    if (!niagaraNetwork.isRunning()) {
      return null;
    }
    BNiagaraStation s;
    try {
      s = (BNiagaraStation) niagaraNetwork.getStation(stationName);
    }
    catch (Exception e) {
      throw new Exception("Station not found in Niagara Network: " + stationName, e);
    }

    // Keeps the station component loaded while its host, port and connection settings are read.
    s.lease(1);
    BIpHost host = (BIpHost) s.getRemoteHost();

    // The last argument selects a TLS Fox connection when the station's client connection has it
    // enabled.
    if ((session = BFoxSession.make(s.getName(), host, s.getFoxPort(), s.getClientConnection().getUseFoxs())) == null)  {
      throw new RuntimeException("Unable to connect to station " + stationName);
    }
    BIUserCredentials credentials = s.getClientConnection().getCredentials();
    session.setCredentials(credentials);
    // Credentials are set on both the session and its underlying connection.
    session.getConnection().setCredentials(credentials);

    return session;
  }

  @Override
  public String toString(Context cx) {
    StringBuffer out = new StringBuffer();
    // An empty station name yields an empty string even when an ord is set.
    if (!getStationName().isEmpty()) {
      out.append("station:");
      out.append(getStationName());
      if (!getOrd().isNull()) {
        out.append('|');
        out.append(getOrd().toString());
      }
    }
    return out.toString();
  }

  @Override
  public void changed(Property property, Context context) {
    super.changed(property, context);
    // can't do anything if not started up
    if (!isRunning()) return;
    // any property change updates the report
    BWeatherReport report = (BWeatherReport) getParent();
    // Any property change triggers a report refresh, including station name or ord edits.
    report.updateWeatherReport();
  }

  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("fox.png");
}
