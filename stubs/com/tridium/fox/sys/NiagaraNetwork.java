// Stand-in for the station driver's network as the fox layer sees it.
package com.tridium.fox.sys;

/**
 * NiagaraNetwork is the network of remote stations this station talks to.
 */
public interface NiagaraNetwork
{
  /**
   * Get the station of the name, or null.
   */
  public NiagaraStation getStation(String name);
}
