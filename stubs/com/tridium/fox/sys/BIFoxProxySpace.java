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

  public static final Type TYPE = Sys.loadType(BIFoxProxySpace.class);
}
