package com.tridium.authn;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.session.SessionTest.TestSession;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

import java.io.File;
import java.io.FileOutputStream;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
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
 * J23: a user of the station's user service, loaded from its config.bog,
 * logs in through the authentication service's password scheme; a wrong
 * password is refused, and the configured number of failures locks the
 * user out for the lock out period.
 */
public class AuthenticationServiceTest
{
  @Test
  public void loginRefusalAndLockOut() throws Exception
  {
    BUserService users = userService();
    users.setMaxBadLoginsBeforeLockOut(3);
    users.setLockOutPeriod(BRelTime.make(500));
    BUser bob = users.getUser("bob");
    BAuthenticationService authn = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);

    TestSession ok = new TestSession();
    assertSame(bob, authn.authenticate(ok, bob, login("bob", "Right#Pass1"), null));
    assertSame(bob, ok.user);

    assertThrows(AuthenticationException.class, () -> authn.authenticate(new TestSession(), bob, login("bob", "wrong"), null));
    assertFalse(bob.getLockedOut());
    for (int i = 0; i < 2; ++i)
      assertThrows(AuthenticationException.class, () -> authn.authenticate(new TestSession(), bob, login("bob", "wrong"), null));
    assertTrue(bob.getLockedOut());
    TestSession late = new TestSession();
    assertThrows(AuthenticationException.class, () -> authn.authenticate(late, bob, login("bob", "Right#Pass1"), null));
    assertNull(late.user);

    Thread.sleep(600);
    assertSame(bob, authn.authenticate(new TestSession(), bob, login("bob", "Right#Pass1"), null));
    assertFalse(bob.getLockedOut());
  }

  /** A handler that answers the scheme's name and password questions. */
  static CallbackHandler login(String name, String password)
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
      try (ValueDocDecoder decoder = new ValueDocDecoder(file)) { station = (BStation)decoder.decodeDocument(); }
      Station.start(home, file, station);
    }
    return (BUserService)Sys.getService(BUserService.TYPE);
  }
}
