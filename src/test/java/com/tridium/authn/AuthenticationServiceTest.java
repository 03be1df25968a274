package com.tridium.authn;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.session.SessionTest.TestSession;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

import java.io.File;

import javax.baja.security.AuthenticationException;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BServiceContainer;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.Test;

/**
 * J23: a station user logs in through the authentication service's
 * password scheme; a wrong password is refused, and the configured number
 * of failures locks the user out.
 */
public class AuthenticationServiceTest
{
  @Test
  public void loginRefusalAndLockOut() throws Exception
  {
    BUserService users = userService();
    users.setMaxBadLoginsBeforeLockOut(3);
    BUser bob = addUser(users, "bob", "Right#Pass1");
    BAuthenticationService authn = (BAuthenticationService)users.getParent().get("AuthenticationService");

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

  /** The user service of the running test station, with the authentication service beside it. */
  public static BUserService userService() throws Exception
  {
    Nre.init();
    if (Station.station == null)
    {
      File home = new File(Nre.niagaraUserHome, "stations/test");
      home.mkdirs();
      Station.start(home, new File(home, "config.bog"), new BStation());
    }
    if (Station.station.get("Services") == null) Station.station.add("Services", new BServiceContainer());
    BComponent services = (BComponent)Station.station.get("Services");
    if (services.get("AuthenticationService") == null) services.add("AuthenticationService", new BAuthenticationService());
    if (services.get("UserService") == null) services.add("UserService", new BUserService());
    return (BUserService)services.get("UserService");
  }
}
