package javax.baja.tag;

/**
 * A Taggable object can have Tags assigned to it.
 *
 */
public interface Taggable {

  /**
   * The Tags for this Taggable object.
   */
  public Tags tags();

}
