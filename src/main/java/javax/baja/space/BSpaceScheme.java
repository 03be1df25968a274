/*
 * Resolves an ord query against a space that is kept under a session as a nav child, creating that
 * space on first use. resolve turns the ord base into a session, looks up the space under
 * getNavChildSpaceId, builds one through makeSpaceForSession from the session's agents if none is
 * found, adds it to the session, and hands it to the subclass's three-argument resolve. Subclasses
 * supply the space type and that final resolve step.
 */
package javax.baja.space;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class for all ord schemes which support mapping to a space.
 *
 * 
 */
public abstract class BSpaceScheme
  extends BOrdScheme
{


////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected BSpaceScheme(String schemeId)
  {
    // The id given here is what getNavChildSpaceId returns unless it is overridden.
    super(schemeId);
  }

////////////////////////////////////////////////////////////////
// Resolve
////////////////////////////////////////////////////////////////

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    // local or remote session
    BISession session = toSession(base.get());

    // lookup child nav
    String id = getNavChildSpaceId();
    BSpace space = (BSpace)session.getNavChild(id);
    if (space == null)
    {
      try
      {
        space = makeSpaceForSession(session);
        ((BINavContainer)session).addNavChild(space);
      }
      catch(RuntimeException e)
      {
        // If creating or adding the space threw, look again: a space that is present now is used,
        // otherwise the original exception is rethrown.
        space = (BSpace)session.getNavChild(id);
        if (space == null) throw e;
      }
    }

    // ask scheme to resolve the ord
    return resolve(base, query, space);
  }


////////////////////////////////////////////////////////////////
// Space Lookup
////////////////////////////////////////////////////////////////

  public BISession toSession(BObject obj)
  {
    BISession session = BOrd.toSession(obj);
    if (session != null) return session;
    // Never returns null; when BOrd.toSession finds no session, the base's string form becomes the
    // exception message.
    throw new InvalidOrdBaseException(""+obj);
  }

  public BSpace makeSpaceForSession(BISession session)
  {
    Type spaceType = getSpaceType();
    try
    {
      AgentList agents = session.asObject().getAgents();
      agents = agents.filter(AgentFilter.is(spaceType));
      // Narrows the session object's agents to those matching the space type and instantiates the
      // default one, so the concrete space class depends on which agents are registered for the
      // session.
      return (BSpace)agents.getDefault().getInstance();
    }
    catch(NoSuchAgentException e)
    {
      // A NoSuchAgentException from the agent lookup is rethrown as InvalidOrdBaseException naming
      // both the space type and the session type.
      throw new InvalidOrdBaseException("Cannot find impl of " + spaceType + " for " + session.getType());
    }
  }

  /**
   * Get the nav child id used for space lookups.
   * By default it is this scheme's id.
   */
  protected String getNavChildSpaceId()
  {
    // Overriding this lets the nav child name differ from the scheme id.
    return getId();
  }

////////////////////////////////////////////////////////////////
// Abstract
////////////////////////////////////////////////////////////////

  public abstract Type getSpaceType();

  /**
   * Subclass hook, called by the two-argument resolve only after the space has been found or
   * created.
   */
  public abstract OrdTarget resolve(OrdTarget base, OrdQuery query, BSpace space);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSpaceScheme.class);

}
