package javax.baja.space;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nav.BNavContainer;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BSpace is the base class of spaces: a nav container mounted as a nav
 * child of its session, reached from the session by its ord in session.
 */
public abstract class BSpace
  extends BNavContainer
  implements BISpace
{
  protected BSpace(String name, LexiconText lexText, BOrd ordInSession)
  {
    super(name, lexText);
    this.ordInSession = ordInSession;
  }

  /**
   * Get the session this space is mounted in, or null.
   */
  public BISession getSession()
  {
    return BOrd.toSession(this);
  }

  public BOrd getOrdInSession() { return ordInSession; }

  /**
   * Get the ord of this space relative to its host.
   */
  public BOrd getOrdInHost()
  {
    BISession session = getSession();
    // Without a session the ord in session is returned as it is, with no host in front.
    return session == null ? ordInSession : BOrd.make(session.getOrdInHost(), ordInSession);
  }

  /**
   * Get the ord of this space from the nav root's hosts, such as "local:|station:".
   */
  public BOrd getAbsoluteOrd()
  {
    BISession session = getSession();
    // The session's absolute ord comes first, so "local:" and "station:" give "local:|station:".
    return session == null ? ordInSession : BOrd.make(session.getAbsoluteOrd(), ordInSession);
  }

  /**
   * The nav ord is the absolute ord, so it resolves from the nav root.
   */
  public BOrd getNavOrd() { return getAbsoluteOrd(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSpace.class);

  private final BOrd ordInSession;
}
