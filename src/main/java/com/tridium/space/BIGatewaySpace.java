package com.tridium.space;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Container for gateway space implementations.
 */
public interface BIGatewaySpace extends BInterface
{
  /**
   * Get backlink to gateway.
   */
  public BGateway getGateway();

  /**
   * BIGatewaySpace is the type fwStarted requires of the space returned by makeGatewaySpace.
   */
  public static final Type TYPE = Sys.loadType(BIGatewaySpace.class);
}
