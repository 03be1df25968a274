package com.tridium.session;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.authn.AuthenticationServiceTest;
import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.LoginFailureCause;
import com.tridium.user.AutoLogoffSettingsTransferUtil;

import java.util.Map;

import javax.baja.session.CsrfException;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.user.BAutoLogoffSettings;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.security.auth.callback.CallbackHandler;

import org.junit.jupiter.api.Test;

/**
 * J24: a client session joins a super session under a reserved id; its
 * ntokens and the super session's CSRF token let the genuine value in and
 * refuse a forged one.
 */
public class SessionTest
{
  @Test
  public void idsNtokensAndCsrf()
  {
    // The constructor adds the session to the manager, so the super session lookup finds it.
    TestSession s = new TestSession();
    // The super session gets its own id, which the client holds as its super id.
    NiagaraSuperSession sup = SessionManager.getNiagaraSuperSession(s);
    assertNotNull(sup);
    assertEquals(s.getSuperId(), sup.getId());
    assertNotEquals(s.getId(), sup.getId());
    assertSame(s, SessionManager.getNiagaraSession(s.getId(), TestSession.class));
    // Nothing has authenticated the super session.
    assertFalse(SessionManager.isAuthenticated(sup.getId()));

    String ntoken = SessionManager.makeNtoken(s.getId());
    assertEquals(s.getId(), SessionManager.getSessionFromNtoken(ntoken, TestSession.class, "/ord?station:|slot:/"));
    // A token of the right length but the wrong value finds no session.
    assertNull(SessionManager.getSessionFromNtoken("0".repeat(ntoken.length()), TestSession.class, "/ord?station:|slot:/"));
    // a page outside the ntoken's pages spends it, and the next use closes the session
    SessionManager.getSessionFromNtoken(ntoken, TestSession.class, "/admin/");
    assertNull(SessionManager.getSessionFromNtoken(ntoken, TestSession.class, "/ord?station:|slot:/"));
    // valid false was set by invalidate.
    assertFalse(s.valid);

    String csrf = sup.getCsrfToken();
    assertDoesNotThrow(() -> sup.verifyCsrfToken(csrf));
    // A token of the same length with one character changed is refused.
    assertThrows(CsrfException.class, () -> sup.verifyCsrfToken(csrf.substring(1) + "A"));
    assertThrows(CsrfException.class, () -> sup.verifyCsrfToken(null));

    // Removing the only client also frees the super session's id.
    assertTrue(SessionManager.removeSession(s));
    assertFalse(SessionManager.idInUse(sup.getId()));
  }

  /**
   * A user that may not hold concurrent sessions loses its first session
   * when it logs in again; the next ends when the user service's default
   * auto-logoff period, shortened while it is logged in, passes idle. Auto-logoff
   * settings left in the user's web profile move into its settings, the period
   * raised to the least allowed, and turn auto-logoff off for its next session.
   */
  @Test
  public void concurrentSessionsAndAutoLogoff() throws Exception
  {
    // User bob, his password and the authentication service come from AuthenticationServiceTest.
    BUserService users = AuthenticationServiceTest.userService();
    BUser bob = users.getUser("bob");
    BAuthenticationService authn = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    CallbackHandler login = AuthenticationServiceTest.login("bob", "Right#Pass1");
    // Set before both logins, so the second one ends the first.
    bob.setAllowConcurrentSessions(false);
    TestSession first = new TestSession();
    authn.authenticate(first, bob, login, null);
    TestSession second = new TestSession();
    authn.authenticate(second, bob, login, null);
    assertFalse(first.valid);
    assertEquals(LoginFailureCause.CONCURRENT_SESSION, first.cause);
    assertTrue(second.valid);
    // Over a minute remains before the default period is shortened.
    assertTrue(second.getSessionTimeRemaining() > 60000);

    // 300 ms; the loop waits up to 50 times 100 ms for the idle session to end.
    users.setDefaultAutoLogoffPeriod(BRelTime.make(300));
    for (int i = 0; i < 50 && second.valid; ++i) Thread.sleep(100);
    assertFalse(second.valid);
    assertEquals(LoginFailureCause.SESSION_TIMEOUT, second.cause);

    BComponent web = new BComponent();
    web.add(AutoLogoffSettingsTransferUtil.AUTO_LOGOFF_ENABLED, BBoolean.FALSE);
    // 20 s is below the least allowed period; the transfer raises it to one minute.
    web.add(AutoLogoffSettingsTransferUtil.AUTO_LOGOFF_PERIOD, BRelTime.makeSeconds(20));
    bob.add("web_WebProfileConfig", web);
    AutoLogoffSettingsTransferUtil.transferAutoLogoffSettings(bob);
    BAutoLogoffSettings settings = bob.getAutoLogoffSettings();
    assertFalse(settings.getAutoLogoffEnabled());
    assertFalse(settings.getUseDefaultAutoLogoffPeriod());
    assertEquals(BRelTime.makeMinutes(1), settings.getAutoLogoffPeriod());
    // Transferred settings are removed from the web profile.
    assertEquals(0, web.getSlotCount());
    TestSession third = new TestSession();
    authn.authenticate(third, bob, login, null);
    // -1 means no auto-logoff for this session.
    assertEquals(-1, third.getSessionTimeRemaining());

    // turned on again while it is logged in, auto-logoff ends it once the default period passes idle
    settings.setUseDefaultAutoLogoffPeriod(true);
    settings.setAutoLogoffEnabled(true);
    for (int i = 0; i < 50 && third.valid; ++i) Thread.sleep(100);
    assertEquals(LoginFailureCause.SESSION_TIMEOUT, third.cause);
  }

  /**
   * A client session of the kind a web or fox connection keeps, added to
   * the session manager under a reserved id.
   */
  public static class TestSession
    implements NiagaraSession
  {
    /**
     * Registering here puts every TestSession in the manager under its id.
     */
    public TestSession()
    {
      SessionManager.addSession(this);
    }

    @Override public Map<String, String> getSessionInfo() { return Map.of(); }
    @Override public String getRemoteHost() { return "127.0.0.1"; }
    @Override public long getCreationTime() { return created; }
    @Override public String getId() { return id; }
    @Override public String getSuperId() { return superId; }
    @Override public void setSuperId(String superId) { this.superId = superId; }
    @Override public void doSetAuthenticated(BUser user) { this.user = user; }
    @Override public void invalidate() { invalidate(null); }
    /**
     * The cause is kept for the assertions on why a session ended.
     */
    @Override public void invalidate(LoginFailureCause cause) { valid = false; this.cause = cause; }
    @Override public String getAuditTarget() { return "session"; }
    @Override public boolean isLegacyConnection() { return legacy; }

    /**
     * A reserved id for this class at the default length; the manager sets superId.
     */
    final String id = SessionManager.generateSessionId(TestSession.class, SessionManager.DEFAULT_SESS_ID_LEN);
    final long created = System.currentTimeMillis();
    String superId;
    public BUser user;
    public boolean valid = true;
    public boolean legacy;
    public LoginFailureCause cause;
  }
}
