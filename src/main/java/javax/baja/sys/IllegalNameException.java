package javax.baja.sys;

/**
 * IllegalNameException is thrown for a name that breaks the naming rules.
 */
public class IllegalNameException
  extends LocalizableRuntimeException
{
  /** For the key in the lexicon of module, formatted with args. */
  public IllegalNameException(String module, String key, Object[] args) { super(module, key, args); }

  /**
   * A fixed value keeps serialized instances readable while the fields stay unchanged.
   */
  private static final long serialVersionUID = 1L;
}
