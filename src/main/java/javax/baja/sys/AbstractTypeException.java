package javax.baja.sys;

/**
 * AbstractTypeException is thrown when an instance of an abstract type is requested.
 */
public class AbstractTypeException
  extends TypeException
{
  /** With the type name as message. */
  public AbstractTypeException(String msg) { super(msg); }

  /**
   * A fixed id keeps serialized instances readable across recompiles of this class.
   */
  private static final long serialVersionUID = 1L;
}
