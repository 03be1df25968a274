/*
 * Abstract base for singleton objects; it adds only a protected constructor and its own registered
 * type.
 */
package javax.baja.sys;

/**
 * Base class for singleton objects.
 *
 */
public abstract class BSingleton
  extends BObject
{

  protected BSingleton()
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Return BSingleton.class.
   */
  public Type getType() { return TYPE; }
  /**
   * Loaded once at class initialization, and getType returns it.
   */
  public static final Type TYPE = Sys.loadType(BSingleton.class);

}
