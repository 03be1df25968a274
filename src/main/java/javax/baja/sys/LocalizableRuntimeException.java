package javax.baja.sys;

import javax.baja.util.Lexicon;

/**
 * LocalizableRuntimeException is a BajaRuntimeException whose message is the text of
 * a lexicon key of a module, formatted with arguments.
 */
public class LocalizableRuntimeException
  extends BajaRuntimeException
  implements Localizable
{
  /** For the key in the lexicon of module. */
  public LocalizableRuntimeException(String module, String key)
  {
    this(module, key, null, null);
  }

  /** For the key in the lexicon of module, formatted with args. */
  public LocalizableRuntimeException(String module, String key, Object[] args)
  {
    this(module, key, args, null);
  }

  /** For the key in the lexicon of module, with a cause. */
  public LocalizableRuntimeException(String module, String key, Throwable cause)
  {
    this(module, key, null, cause);
  }

  /** For the key in the lexicon of module, formatted with args, with a cause. */
  public LocalizableRuntimeException(String module, String key, Object[] args, Throwable cause)
  {
    // As in the checked form, the key is passed up as the raw message and getMessage replaces it
    // with lexicon text.
    super(key, cause);
    this.module = module;
    this.key = key;
    // Null args become an empty array for the lexicon to format.
    this.args = args == null ? new Object[0] : args;
  }

  /** The text in the default language. */
  public String getMessage() { return toString(null); }

  /** The text in the language of the context; the key if the lexicon has none. */
  public String toString(Context cx)
  {
    try
    {
      return Lexicon.make(module, cx).getText(key, args);
    }
    catch (Exception e)
    {
      // A missing module, a missing key or a formatting error falls back to the key itself.
      return key;
    }
  }

  private final String module;
  private final String key;
  private final Object[] args;

  private static final long serialVersionUID = 1L;
}
