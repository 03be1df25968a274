package javax.baja.data;

import javax.baja.sys.Type;

/**
 * TypeMismatchException is thrown when a value is not of the type expected.
 */
public class TypeMismatchException
  extends RuntimeException
{
  /** The value of the actual type where the expected type was required. */
  public TypeMismatchException(Type expected, Type actual)
  {
    // A null actual type, as for a null value, prints as "null".
    super("Expected " + expected + ", not " + actual);
  }

  private static final long serialVersionUID = 1L;
}
