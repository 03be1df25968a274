/*
 * Callback interface for receiving BServiceEvent notices of services being added or removed.
 */
package com.tridium.sys.service;

public interface ServiceListener
{
  void serviceEvent(BServiceEvent cevent);
}
