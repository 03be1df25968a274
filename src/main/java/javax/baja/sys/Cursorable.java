package javax.baja.sys;

/**
 * Cursorable is implemented by sets of elements that supply a Cursor.
 */
public interface Cursorable<T>
{
  /**
   * Get a new cursor over the elements; the caller closes it.
   */
  public Cursor<T> cursor();
}
