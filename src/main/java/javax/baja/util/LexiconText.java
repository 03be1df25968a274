package javax.baja.util;

import javax.baja.sys.Context;

/**
 * LexiconText refers to one text of a module's lexicon by module name and key.
 */
public final class LexiconText
{
  /** Make a reference to the key in the named module's lexicon. */
  public static LexiconText make(String module, String key)
  {
    // Instances are only made here; the constructor is private.
    return new LexiconText(module, key);
  }

  private LexiconText(String module, String key)
  {
    this.module = module;
    this.key = key;
  }

  /** The text in the context's language, or the key if there is none. */
  public String getText(Context cx)
  {
    // The lexicon is looked up on every call, so the context picks the language each time.
    return Lexicon.make(module, cx).getText(key);
  }

  /** The text with {0}, {1}, ... replaced by the arguments. */
  public String getText(Context cx, Object[] args)
  {
    return Lexicon.make(module, cx).getText(key, args);
  }

  /**
   * Gives the form "module:key".
   */
  public String toString() { return module + ":" + key; }

  /** The module name. */
  public final String module;
  /** The key within the module's lexicon. */
  public final String key;
}
