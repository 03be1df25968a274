// Stand-in for the station driver's remote station as the fox layer sees it.
package com.tridium.fox.sys;

/**
 * NiagaraStation is a remote station of a NiagaraNetwork; a server connection from that
 * station has it as its connection target.
 */
public interface NiagaraStation
{
}
