package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * StationSessionScheme is the base class for station based sessions.
 *
 */
public abstract class BStationSessionScheme extends BOrdScheme
{

///////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////

  protected BStationSessionScheme(String schemeId)
  {
    // The id is lowercased by BOrdScheme, so subclasses may pass it in any case.
    super(schemeId);
  }

///////////////////////////////////////////////////////////////
// Accessors
///////////////////////////////////////////////////////////////

  /**
   * Get the default connection port to this host.
   */
  public abstract int getDefaultPort();

///////////////////////////////////////////////////////////////
// Baja
///////////////////////////////////////////////////////////////

  /**
   * Get BStationSessionScheme.TYPE.
   */
  public Type getType() { return TYPE; }
  
  /**
   * Type for BStationSessionScheme
   */
  public static final Type TYPE = Sys.loadType(BStationSessionScheme.class);

}
