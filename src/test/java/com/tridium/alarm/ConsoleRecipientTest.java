/*
 * Drives a console recipient both in process and over a fox session that the running station opens
 * to itself. foxToSelf sets that session up: a super user "fox" in the station's user service, a
 * free local port, and a Niagara network whose only station points back at that port with matching
 * credentials; other alarm tests reuse it. consoleLimitRefused checks the recipient's fault
 * locally first, then sends getInitialAlarmQuery and ack requests on the session's alarmui channel
 * and polls the database until the ack lands.
 */
package com.tridium.alarm;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.alarm.fox.FoxAlarmCodec;
import com.tridium.authn.BAuthenticationService;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.sys.station.Station;

import java.net.ServerSocket;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.OutOfRangeAlarmTest;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.security.BAes256PasswordEncoder;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPermissionsMap;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BUuid;

import org.junit.jupiter.api.Test;

/**
 * J33: a console recipient started in the alarm service checks the
 * console.limit licence; with no licence the check refuses, the recipient
 * faults, and a console asking over fox for its alarm query gets the refusal;
 * an ack sent over the console channel still acks the stored alarm.
 */
public class ConsoleRecipientTest
{
  @Test
  public void consoleLimitRefused() throws Exception
  {
    BAlarmService service = OutOfRangeAlarmTest.alarmService();
    BNiagaraStation self = foxToSelf();
    BConsoleRecipient recipient = new BConsoleRecipient();
    service.add("console", recipient);

    // Adding the recipient to the service starts it, and the licence check makes it fault at once.
    assertTrue(recipient.getStatus().isFault());
    assertTrue(recipient.getFaultCause().startsWith("Not licensed for console.limit"), recipient.getFaultCause());
    assertThrows(NotRunningException.class, () -> recipient.getInitialAlarmQuery((Context)null));

    // The channel is looked up by name and type among the channels of the session's connection.
    BAlarmConsoleChannel channel = (BAlarmConsoleChannel)self.getSession().getConnection()
      .getChannels().get("alarmui", BAlarmConsoleChannel.TYPE);
    FoxRequest req = channel.makeRequest("getInitialAlarmQuery");
    // The recipient is named by its ord as seen from the session, sent as a string.
    req.add("ord", recipient.getOrdInSession().encodeToString());
    FoxResponse resp = channel.sendSync(req);
    // The refusal comes back as an error field holding "not operational" rather than as a query.
    assertNull(resp.getString("query", null));
    assertTrue(resp.getString("error").contains("not operational"), resp.getString("error"));

    BAlarmRecord rec = new BAlarmRecord(BUuid.make());
    rec.setSource(BOrdList.make(BOrd.make("station:|slot:/consoleSource")));
    rec.setSourceState(BSourceState.offnormal);
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null)) { conn.append(rec); }
    FoxRequest ack = channel.makeRequest("ack");
    ack.add("alarm", FoxAlarmCodec.encodeAlarm(rec));
    // The ack names the same recipient as before, reusing the ord string already placed in req.
    ack.add("ord", req.getString("ord"));
    channel.sendSync(ack);
    BAckState state = null;
    // Each pass reads the stored state, then sleeps 50 ms; the loop stops once it reads acked or
    // after 100 passes.
    for (int i = 0; i < 100 && state != BAckState.acked; ++i, Thread.sleep(50))
      try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null)) { state = conn.getRecord(rec.getUuid()).getAckState(); }
    assertEquals(BAckState.acked, state);
  }

  /**
   * A station component of the running station's network that reaches this
   * same station over a loopback fox session, logged in as a super user.
   */
  public static BNiagaraStation foxToSelf() throws Exception
  {
    BComponent services = (BComponent)Station.station.get("Services");
    BUser user = new BUser();
    user.setPermissions(BPermissionsMap.SUPER_USER);
    ((BPasswordAuthenticator)user.getAuthenticator()).setPassword(BPassword.make("Fox.pass1", (Context)null));
    // The services are added only when missing, so later calls in the same station reuse them.
    if (services.get("UserService") == null) services.add("UserService", new BUserService());
    if (services.get("AuthenticationService") == null) services.add("AuthenticationService", new BAuthenticationService());
    ((BComponent)services.get("UserService")).add("fox", user);

    int port;
    // A socket bound to port 0 gets a free port from the system and is closed at once, so fox can
    // bind the same port.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    BNiagaraNetwork network = new BNiagaraNetwork();
    network.setFoxPort(port);
    BNiagaraStation station = new BNiagaraStation();
    // The network listens on the same port the station dials, which makes the session a loopback
    // to this station.
    station.setFoxPort(port);
    // The same password the user was given, made with the reversible AES-256 encoding so the
    // client can send it.
    station.getClientConnection().set(BFoxClientConnection.credentials,
      new BUsernameAndPassword("fox", BPassword.make("Fox.pass1", BAes256PasswordEncoder.ENCODING_TYPE)));
    network.add("self", station);
    services.add("NiagaraNetwork", network);
    return station;
  }
}
