package javax.baja.sys;

/**
 * BIComparable is implemented by objects with a natural order.
 */
public interface BIComparable
  extends BInterface
{
  /**
   * Return less than, equal to or greater than zero as this is
   * before, the same as or after the given object.
   */
  public int compareTo(Object obj);

  /**
   * The Type by which the system knows this interface.
   */
  public static final Type TYPE = Sys.loadType(BIComparable.class);
}
