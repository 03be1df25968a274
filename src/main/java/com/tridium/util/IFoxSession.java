package com.tridium.util;

/**
 * Provides the station name of a fox session.
 */
public interface IFoxSession
{

  public String getStationName();
}
