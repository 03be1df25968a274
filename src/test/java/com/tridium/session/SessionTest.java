package com.tridium.session;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.authn.LoginFailureCause;

import java.util.Map;

import javax.baja.session.CsrfException;
import javax.baja.user.BUser;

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
    TestSession s = new TestSession();
    NiagaraSuperSession sup = SessionManager.getNiagaraSuperSession(s);
    assertNotNull(sup);
    assertEquals(s.getSuperId(), sup.getId());
    assertNotEquals(s.getId(), sup.getId());
    assertSame(s, SessionManager.getNiagaraSession(s.getId(), TestSession.class));
    assertFalse(SessionManager.isAuthenticated(sup.getId()));

    String ntoken = SessionManager.makeNtoken(s.getId());
    assertEquals(s.getId(), SessionManager.getSessionFromNtoken(ntoken, TestSession.class, "/ord?station:|slot:/"));
    assertNull(SessionManager.getSessionFromNtoken("0".repeat(ntoken.length()), TestSession.class, "/ord?station:|slot:/"));
    // a page outside the ntoken's pages spends it, and the next use closes the session
    SessionManager.getSessionFromNtoken(ntoken, TestSession.class, "/admin/");
    assertNull(SessionManager.getSessionFromNtoken(ntoken, TestSession.class, "/ord?station:|slot:/"));
    assertFalse(s.valid);

    String csrf = sup.getCsrfToken();
    assertDoesNotThrow(() -> sup.verifyCsrfToken(csrf));
    assertThrows(CsrfException.class, () -> sup.verifyCsrfToken(csrf.substring(1) + "A"));
    assertThrows(CsrfException.class, () -> sup.verifyCsrfToken(null));

    assertTrue(SessionManager.removeSession(s));
    assertFalse(SessionManager.idInUse(sup.getId()));
  }

  /**
   * A client session of the kind a web or fox connection keeps, added to
   * the session manager under a reserved id.
   */
  public static class TestSession
    implements NiagaraSession
  {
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
    @Override public void invalidate(LoginFailureCause cause) { valid = false; }
    @Override public String getAuditTarget() { return "session"; }

    final String id = SessionManager.generateSessionId(TestSession.class, SessionManager.DEFAULT_SESS_ID_LEN);
    final long created = System.currentTimeMillis();
    String superId;
    public BUser user;
    public boolean valid = true;
  }
}
