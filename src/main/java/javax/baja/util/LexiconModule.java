package javax.baja.util;

import javax.baja.sys.Context;

/**
 * LexiconModule is a handle on one module's lexicons which picks the
 * lexicon of the language of each call's context.
 */
public final class LexiconModule
{
  /** The handle on the named module's lexicons. */
  public static LexiconModule make(String moduleName)
  {
    return new LexiconModule(moduleName);
  }

  private LexiconModule(String moduleName)
  {
    // The name is not checked here; the module is loaded only on the first lookup.
    this.moduleName = moduleName;
  }

  /** The lexicon for the context's language. */
  public Lexicon getLexicon(Context cx)
  {
    // No lexicon is held here. Each call goes through Lexicon.make and its cache, so contexts in
    // different languages get different lexicons.
    return Lexicon.make(moduleName, cx);
  }

  /** The text for the key, or null if there is none. */
  public String get(String key, Context cx)
  {
    // A missing key gives null here, where getText would give the key itself.
    return getLexicon(cx).get(key);
  }

  /** The text for the key with {0}, {1}, ... replaced by the arguments. */
  public String getText(String key, Context cx, Object... args)
  {
    return getLexicon(cx).getText(key, args);
  }

  private final String moduleName;
}
