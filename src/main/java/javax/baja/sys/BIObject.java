package javax.baja.sys;

/**
 * BIObject is the base interface of every object that has a Type.
 */
public interface BIObject
{
  /**
   * Get the Type of this object.
   */
  public Type getType();

  /**
   * Get this object as a BObject.
   */
  public default BObject asObject()
  {
    // Throws ClassCastException for an implementor that is not a BObject.
    return (BObject)this;
  }

  /**
   * Cast this object to the given class.
   */
  public default <T> T as(Class<T> cls)
  {
    // Throws ClassCastException when this is not an instance of cls.
    return cls.cast(this);
  }
}
