package javax.baja.sys;

/**
 * A BStruct is a complex value composed of slots.
 *
 */
public class BStruct
  extends BComplex
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Return BStruct.class.
   */
  public Type getType() { return TYPE; }
  /**
   * Registers BStruct with Sys; subclasses override getType to report their own.
   */
  public static final Type TYPE = Sys.loadType(BStruct.class);

}
