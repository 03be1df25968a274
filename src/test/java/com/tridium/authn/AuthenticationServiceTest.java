package com.tridium.authn;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.alarm.ConsoleRecipientTest;
import com.tridium.fox.session.FoxConnection;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.session.SessionManager;
import com.tridium.session.SessionTest.TestSession;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BAes256PasswordEncoder;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BServiceContainer;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.Test;

/**
 * J23, J24: a station logs in over fox as a user of the station's user
 * service, loaded from its config.bog, through the authentication service's
 * password scheme, and its session gets an id from the session manager; a
 * wrong password gets the service's refusal, and the configured number of
 * failures locks the user out for the lock out period.
 */
public class AuthenticationServiceTest
{
  @Test
  public void loginRefusalAndLockOut() throws Exception
  {
    BUserService users = userService();
    // With 3 failures the user is locked out, for 500 ms.
    users.setMaxBadLoginsBeforeLockOut(3);
    users.setLockOutPeriod(BRelTime.make(500));
    BUser bob = users.getUser("bob");
    BNiagaraStation station = ConsoleRecipientTest.foxToSelf();

    fox(station, "Right#Pass1").open();
    // The session manager must hold a session with a fox connection whose authenticated user is
    // this same bob object.
    assertTrue(SessionManager.getSessions().stream().anyMatch(s -> s.getSessions().stream().anyMatch(FoxConnection.class::isInstance) &&
      SessionManager.getAuthenticatedUserFromSession(s.getId()) == bob));

    IOException e = assertThrows(IOException.class, () -> fox(station, "wrong").open());
    assertTrue(e.getMessage().contains("AuthenticationException: Login Failed"), e.getMessage());
    // One failure stays under the limit of 3.
    assertFalse(bob.getLockedOut());
    // Two more failures make three, which reaches the limit.
    for (int i = 0; i < 2; ++i)
      assertThrows(IOException.class, () -> fox(station, "wrong").open());
    assertTrue(bob.getLockedOut());
    // While the lock out lasts, even the right password is refused.
    assertThrows(IOException.class, () -> fox(station, "Right#Pass1").open());

    // 600 ms exceeds the 500 ms lock out period, so the right password works again.
    Thread.sleep(600);
    fox(station, "Right#Pass1").open();
    assertFalse(bob.getLockedOut());
  }

  /** The fox connection of the station, logging in as "bob" with the password. */
  static FoxConnection fox(BNiagaraStation station, String password)
  {
    station.getClientConnection().set(BFoxClientConnection.credentials,
      new BUsernameAndPassword("bob", BPassword.make(password, BAes256PasswordEncoder.ENCODING_TYPE)));
    // Each call replaces the credentials before the connection is taken.
    return station.getSession().getConnection();
  }

  /**
   * The client side: what a SimpleAuthenticationClient gives logs in over a
   * legacy connection, which takes the legacy digest scheme whatever scheme
   * the user names (other connections fail on a missing one); the authenticated
   * super session then answers without a new login. A name the user service
   * does not hold (nor a slot that is no user) takes the default scheme and is
   * refused, and so is a disabled user.
   */
  @Test
  public void clientLogsIn() throws Exception
  {
    BUserService users = userService();
    BUser alice = addUser(users, "alice", "Alice#Pass22");
    BAuthenticationService authn = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    AuthenticationClient client = client("alice", "Alice#Pass22");

    // A scheme name with no matching scheme makes a non-legacy session fail.
    alice.setAuthenticationSchemeName("NoSuchScheme");
    assertThrows(AuthenticationException.class, () -> authn.authenticate(new TestSession(), alice, login(client), null));
    TestSession legacy = new TestSession();
    // A legacy session takes the legacy digest scheme whatever scheme the user names.
    legacy.legacy = true;
    BUser requested = users.getUser(client.requestUsername(null).getUsername());
    assertSame(alice, authn.authenticate(legacy, requested, login(client), null));
    assertSame(alice, legacy.user);
    // legacy.user is already alice, so the session answers without a new login, even with a wrong
    // password.
    assertSame(alice, authn.authenticate(legacy, alice, login(client("alice", "wrong")), null));
    // Restore the default scheme so the checks below use it.
    alice.setAuthenticationSchemeName(BUser.DEFAULT_SCHEME);

    // A slot of the service that is not a user yields null.
    assertNull(users.getUser("lockOutPeriod"));
    // "nobody" is not held by the service, so the user passed is null and the login is refused.
    assertThrows(AuthenticationException.class, () -> authn.authenticate(new TestSession(), users.getUser("nobody"), login(client("nobody", "x")), null));
    alice.setEnabled(false);
    TestSession off = new TestSession();
    assertThrows(AuthenticationException.class, () -> authn.authenticate(off, alice, login(client), null));
    // A refused login leaves no user on the session.
    assertNull(off.user);
  }

  /** A client holding the username and a reversible password. */
  static AuthenticationClient client(String name, String password)
  {
    return new SimpleAuthenticationClient(new BUsernameAndPassword(name, BPassword.make(password, BAes256PasswordEncoder.ENCODING_TYPE)));
  }

  /** A handler that answers the scheme's questions with what the client gives. */
  static CallbackHandler login(AuthenticationClient client)
  {
    // The password is AES-encoded, so getValue returns the clear text that the handler passes on.
    BUsernameAndPassword info = (BUsernameAndPassword)client.requestInformation(null, "DigestScheme", 0, null);
    return login(client.requestUsername(null).getUsername(), info.getPassword().getValue());
  }

  /** A handler that answers the scheme's name and password questions. */
  public static CallbackHandler login(String name, String password)
  {
    return callbacks ->
    {
      for (Object c : callbacks)
      {
        if (c instanceof NameCallback) ((NameCallback)c).setName(name);
        if (c instanceof PasswordCallback) ((PasswordCallback)c).setPassword(password.toCharArray());
      }
    };
  }

  /** Add a user with a password to the user service. */
  public static BUser addUser(BUserService users, String name, String password)
  {
    BUser user = new BUser();
    ((BPasswordAuthenticator)user.getAuthenticator()).setPassword(BPassword.make(password, (javax.baja.sys.Context)null));
    users.add(name, user);
    return user;
  }

  /**
   * The user service of the running test station, started from a
   * config.bog that holds the authentication service and a user service
   * with user "bob".
   */
  public static BUserService userService() throws Exception
  {
    Nre.init();
    // The station starts only once; later calls reuse it and do not write config.bog again.
    if (Station.station == null)
    {
      File home = new File(Nre.niagaraUserHome, "stations/test");
      home.mkdirs();
      File file = new File(home, "config.bog");
      BServiceContainer services = new BServiceContainer();
      services.add("AuthenticationService", new BAuthenticationService());
      BUserService users = new BUserService();
      addUser(users, "bob", "Right#Pass1");
      services.add("UserService", users);
      BStation station = new BStation();
      station.add("Services", services);
      ValueDocEncoder encoder = new ValueDocEncoder(new FileOutputStream(file));
      encoder.encodeDocument(station);
      encoder.close();
      // The decoded copy is started, so the station runs from what was written to config.bog.
      try (ValueDocDecoder decoder = new ValueDocDecoder(file)) { station = (BStation)decoder.decodeDocument(); }
      Station.start(home, file, station);
    }
    return (BUserService)Sys.getService(BUserService.TYPE);
  }
}
