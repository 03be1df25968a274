package com.tridium.session;

import java.security.Principal;

/**
 * SuperSessionPrincipal is a run-time security principal used to attach a {@link NiagaraSuperSession superSession}
 * to the current authenticated subject context.
 */
public class SuperSessionPrincipal implements Principal
{
  /**
   * Create a runtime principal for the given super session.
   * @param session the non-null session
   */
  public SuperSessionPrincipal(NiagaraSuperSession session)
  {
    // The session is not checked here, and getName will throw if it is null.
    this.session = session;
  }

  /**
   * @return the NiagaraSuperSession this Principal represents.
   */
  public NiagaraSuperSession getSuperSession()
  {
    return session;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName()
  {
    // The name is the super session id, so it changes if the id of the session does.
    return session.getId();
  }
  
  private NiagaraSuperSession session = null;

}
