package javax.baja.naming;

import com.tridium.util.BSessionInfo;

import javax.baja.nav.BNavContainer;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BSession implements a container/folder based representation
 * of a {@link BISession}.  This can be sub-classed to provide
 * a "session entry point" into a foreign container.  It provides
 * basically straight pass through with NavContainer.
 *
 */
public abstract class BSession
  extends BNavContainer
  implements BISession
{

///////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////

  protected BSession(String name, LexiconText lexText)
  {
    // Both constructors pass straight to BNavContainer; the session itself adds no state.
    super(name, lexText);
  }

  protected BSession(String name)
  {
    super(name);
  }

///////////////////////////////////////////////////////////////
// BISession
///////////////////////////////////////////////////////////////

  /**
   * Default implemenation returns null always (aka not a session).
   */
  public Context getSessionContext() { return null; }

  /**
   * Default implemenation returns null always (aka not a session).
   */
  public BSessionInfo getSessionInfo() { return null; }
  
///////////////////////////////////////////////////////////////
// Baja
///////////////////////////////////////////////////////////////

  /**
   * Get BSession.TYPE.
   */
  public Type getType() { return TYPE; }
  
  /**
   * Type for BSession
   */
  public static final Type TYPE = Sys.loadType(BSession.class);

}
