package javax.baja.sys;

/**
 * Localizable is implemented by objects, usually exceptions,
 * whose description is looked up in a lexicon.
 */
public interface Localizable
{
  /**
   * Get the description in the language of the context.
   */
  public String toString(Context cx);
}
