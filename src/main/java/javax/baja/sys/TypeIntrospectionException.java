package javax.baja.sys;

/**
 * TypeIntrospectionException is thrown when a class does not follow the rules of its kind of type.
 */
public class TypeIntrospectionException
  extends TypeException
{
  /** For the class and what is wrong with it. */
  public TypeIntrospectionException(Class<?> cls, String msg) { super(cls.getName() + ": " + msg); }

  /**
   * A fixed serial version keeps serialized instances readable after recompiling.
   */
  private static final long serialVersionUID = 1L;
}
