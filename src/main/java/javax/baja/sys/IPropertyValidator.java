package javax.baja.sys;

/**
 * IPropertyValidator adjusts and checks values about to be set on
 * the properties of a complex.
 */
public interface IPropertyValidator
{
  /**
   * Check a batch of pending values; throw to refuse them.
   */
  public void validateSet(Validatable validatable, Context context);

  /**
   * Check a pending value; throw to refuse it.
   */
  public void validateSet(BComplex instance, Property property, BValue newValue, Context context);

  /**
   * Adjust a pending value before it is checked and set.
   */
  public default BValue adjustPendingSetValue(BComplex instance, Property property, BValue value, Context context)
  {
    // By default the value passes through unchanged.
    return value;
  }

  /**
   * Adjust a batch of pending values before they are checked and set.
   */
  public default BValue[] adjustPendingSetValues(BComplex instance, Property[] properties, BValue[] values, Context context)
  {
    // By default the same array is returned, not a copy, so callers see the array they passed.
    return values;
  }
}
