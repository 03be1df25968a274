package javax.baja.sys;

/**
 * InterfaceTypeException is thrown when an instance of an interface type is requested.
 */
public class InterfaceTypeException
  extends TypeException
{
  /** With the type name as message. */
  public InterfaceTypeException(String msg) { super(msg); }

  /**
   * A fixed value keeps serialized instances readable while the fields stay unchanged.
   */
  private static final long serialVersionUID = 1L;
}
