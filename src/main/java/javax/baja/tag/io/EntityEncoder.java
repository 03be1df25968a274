package javax.baja.tag.io;

import java.io.IOException;

import javax.baja.tag.Entity;

/**
 * An entity encoder is responsible for writing {@link Entity} objects to some
 * storage medium.
 *
 */
public interface EntityEncoder
  extends AutoCloseable
{

  /**
   * Encode {@code e} without any formatting.
   */
  default void encode(Entity e)  throws IOException{ encode(e, null); }
  
  /**
   * Encode the given entity. The optional {@code format} parameter
   * can be used to specify how the data should be written.
   *
   * @param e the entity being encoded
   * @param format the optional set of formatting details
   * @throws IOException if an error occurs while encoding the entity
   */
  public void encode(Entity e, String format) throws IOException;

}
