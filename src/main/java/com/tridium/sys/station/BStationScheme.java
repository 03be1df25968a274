/*
 * Defines the "station" ord scheme as one shared instance whose query has no body and resolves
 * directly to the space it is given. Parsing ignores the text after the scheme and always returns
 * the same query object. Resolution wraps the base target and space in a new target without
 * looking at the query. During normalization the query asks the list to shift it to the session
 * position.
 */
package com.tridium.sys.station;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BSpace;
import javax.baja.space.BSpaceScheme;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Space scheme for the station.
 *
 */
public class BStationScheme
  extends BSpaceScheme
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * Singleton instance of scheme.
   */
  public static final BStationScheme INSTANCE = new BStationScheme("station");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationScheme.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  private BStationScheme(String schemeId) 
  { 
    super(schemeId);  
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////
  
  public OrdQuery parse(String queryBody) { return QUERY; }
  
  public Type getSpaceType() { return BComponentSpace.TYPE; }
  
  /**
   * The query is ignored because every station query is identical, so the result depends only on
   * the base and the space.
   */
  public OrdTarget resolve(OrdTarget base, OrdQuery query, BSpace space)
  {    
    return new OrdTarget(base, space);
  }
  
////////////////////////////////////////////////////////////////
// StationQuery
////////////////////////////////////////////////////////////////

  static class StationQuery implements OrdQuery
  {
    public boolean isHost() { return false; }
    
    public boolean isSession() { return false; }
    
    public void normalize(OrdQueryList list, int index)
    {
      list.shiftToSession(index);
    }
    
    public String getScheme() { return "station"; }
    
    public String getBody() { return ""; }
  
    public String toString() { return "station:"; }
  }
  
  /**
   * This object is shared by every parse call; its empty body and fixed scheme make each station
   * query print as "station:".
   */
  static final StationQuery QUERY = new StationQuery();
 
////////////////////////////////////////////////////////////////
// Instance
////////////////////////////////////////////////////////////////


}
