package javax.baja.spy;

/**
 * ISpyDir is implemented by spies which contain named child spies.
 */
public interface ISpyDir
{
  /**
   * List the names within this instance.
   */
  public String[] list();

  /**
   * Find a child instance by name.
   */
  public Spy find(String name);
  
  /**
   * The child spy may have been found via a path that includes
   * a text-based CSRF token which we don't want to add to a 
   * path in the next level down. By default we strip out 
   * everything from the CSRF token prefix onwards in the path segment
   * and then add back the token generated for this request. 
   * 
   * Certain custom implementations may want to avoid this logic 
   * by overriding this method to simply return the path segment unchanged.
   * @return a path segment that has one and only one CSRF token.
   */
  default String regenerateNameWithCsrfToken(String name)
  {
    // Everything from the first token prefix onward is dropped, so a segment that already carries
    // one or more tokens is cut back to its bare name.
    int idx = name.indexOf(SpyWriter.CSRF_TOKEN_PREFIX);
    if (idx >= 0)
      name = name.substring(0, idx);
    
    // Exactly one token is appended in every case, including when no prefix was found.
    name = SpyWriter.addCsrfToken(name);
    
    return name;
  }
}
