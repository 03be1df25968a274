package javax.baja.spy;

/**
 * Spy is the abstract type wrapped by spy tags.
 */
public abstract class Spy 
{ 

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  /**
   * Nice display type for human readability (if needed).
   * 
   * @return Null if no title
   */
  public String getTitle() { return null; } 

  /**
   * Write the content of this spy to the writer.
   */
  public abstract void write(SpyWriter out) throws Exception;

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * Root of the tree.
   */
  public static final SpyDir ROOT = new SpyDir();

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  /**
   * Equality is by identity. 
   */
  public boolean equals(Object o) { return this == o; }

}
