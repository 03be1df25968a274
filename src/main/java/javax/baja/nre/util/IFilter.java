package javax.baja.nre.util;

/**
 * IFilter decides which objects pass.
 */
public interface IFilter
{
  /**
   * Return true if the object passes the filter.
   */
  boolean accept(Object obj);
}
