// Stand-in for the fox protocol's interface of spaces that proxy a remote station's space.
package com.tridium.fox.sys;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIFoxProxySpace is a space that stands for a space of the station at the other end of
 * a fox session.
 */
public interface BIFoxProxySpace
  extends BInterface
{
  /**
   * The session the space is reached through.
   */
  public BFoxSession getSession();

  /**
   * Called when the space is attached to the session.
   */
  public void init(BFoxSession session) throws Exception;

  /**
   * Called when the space is detached from the session.
   */
  public void cleanup(BFoxSession session) throws Exception;

  public static final Type TYPE = Sys.loadType(BIFoxProxySpace.class);
}
