package javax.baja.util;

import com.tridium.util.DiagnosticLexicon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.naming.BOrd;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.LexiconInfo;
import javax.baja.sys.BModule;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Lexicon holds the localized text of one module for one locale. The
 * module's own text is the resource "lexicon/&lt;module&gt;.lexicon" in the
 * modules' resources; text for a locale overrides it from the file
 * "lexicon/&lt;locale&gt;/&lt;module&gt;.lexicon" under the home. Both are
 * key=value properties files.
 */
public class Lexicon
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /** The lexicon of the named module for the default language. */
  public static Lexicon make(String moduleName)
  {
    return make(moduleName, null);
  }

  /** The lexicon of the named module for the context's language. */
  public static Lexicon make(String moduleName, Context cx)
  {
    return make(Sys.loadModule(moduleName), cx);
  }

  /** The lexicon of the module declaring the given B-class. */
  public static Lexicon make(Class<?> cls)
  {
    return make(cls, null);
  }

  /** The lexicon of the module declaring the given B-class, for the context's language. */
  public static Lexicon make(Class<?> cls, Context cx)
  {
    try
    {
      // The class's public static TYPE field is read. A class without that field becomes an
      // IllegalArgumentException.
      return make(((Type)cls.getField("TYPE").get(null)).getModule(), cx);
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalArgumentException("Not a typed class: " + cls.getName(), e);
    }
  }

  /**
   * The lexicon of the module for the context's language (the system's
   * language when the context gives none). Lexicons are cached.
   */
  public static Lexicon make(BModule module, Context cx)
  {
    // A null or empty language falls back to the system language.
    String lang = cx == null ? null : cx.getLanguage();
    if (lang == null || lang.isEmpty()) lang = Sys.getLanguage();
    // Appending "__" and splitting with limit -1 always yields at least three parts. For example,
    // "en" becomes ["en","",""], and "en_US" becomes ["en","US","",""].
    String[] parts = (lang + "__").split("_", -1);
    // The key is built from the language text as given, so "en" and "en_US" are cached as separate
    // lexicons.
    String key = module.getModuleName() + "|" + lang;
    // Whether a DiagnosticLexicon is built is decided only when a key is first cached.
    return cache.computeIfAbsent(key, k -> DiagnosticLexicon.DIAGNOSTICS ?
      new DiagnosticLexicon(module, parts[0], parts[1], parts[2]) :
      new Lexicon(module, parts[0], parts[1], parts[2]));
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public Lexicon(BModule module, String lang, String country, String variant)
  {
    this.module = module;
    this.language = lang;
    // A null country or variant becomes empty, so neither the locale key nor the folder name ever
    // contains "null".
    this.country = country == null ? "" : country;
    this.variant = variant == null ? "" : variant;
    // For example, "en" with country "US" and no variant gives "en_US".
    String localeKey = lang;
    if (!this.country.isEmpty()) localeKey += "_" + this.country;
    if (!this.variant.isEmpty()) localeKey += "_" + this.variant;
    init(module, lang, localeKey);
  }

  /**
   * Load the module's text and the text of the locale.
   */
  protected void init(BModule module, String lang, String localeKey)
  {
    String name = module.getModuleName();
    Properties mod = new Properties();
    // A missing module resource leaves the module text empty instead of failing.
    try (InputStream in = Lexicon.class.getClassLoader().getResourceAsStream("lexicon/" + name + ".lexicon"))
    {
      if (in != null) mod.load(in);
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot read lexicon of " + name, e);
    }
    Properties loc = new Properties();
    // The language folder is read first and the full locale folder after it. For example,
    // "lexicon/en_US" overrides keys also found in "lexicon/en".
    loadFile(loc, new File(Sys.getNiagaraHome(), "lexicon/" + lang + "/" + name + ".lexicon"));
    // When the locale is just the language, the same file would only be read twice.
    if (!localeKey.equals(lang))
      loadFile(loc, new File(Sys.getNiagaraHome(), "lexicon/" + localeKey + "/" + name + ".lexicon"));
    // The fields are set only after both reads succeed, so a failed read never leaves them half
    // loaded.
    moduleProps = mod;
    languageProps = loc;
  }

  private static void loadFile(Properties props, File f)
  {
    // A missing locale file is not an error; the module text still applies.
    if (!f.isFile()) return;
    try (InputStream in = new FileInputStream(f))
    {
      props.load(in);
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot read lexicon " + f, e);
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** The module's own text. */
  public Properties getModuleProperties() { return moduleProps; }

  /** The text of this lexicon's locale, which overrides the module's. */
  public Properties getLanguageProperties() { return languageProps; }

  /**
   * The text for the key, or null if neither the locale nor the module has it.
   */
  public String get(String key)
  {
    String s = languageProps.getProperty(key);
    // Locale text wins over the module's text for the same key.
    return s != null ? s : moduleProps.getProperty(key);
  }

  /** The text for the key, or def if there is none. */
  public String get(String key, String def)
  {
    String s = get(key);
    return s != null ? s : def;
  }

  /** The text for the key, or the key itself if there is none. */
  public String getText(String key)
  {
    return get(key, key);
  }

  /** The text for the key with {0}, {1}, ... replaced by the arguments. */
  public String getText(String key, Object... args)
  {
    // MessageFormat treats a single quote as an escape, so text needs "''" for one quote. A
    // missing key is itself used as the pattern.
    return MessageFormat.format(getText(key), args);
  }

  /**
   * Drop this lexicon from the cache, so the next make reads its files again.
   */
  public void invalidateCache()
  {
    // Lexicon keeps Object's equals, so only the cache entries holding this instance are removed.
    cache.values().remove(this);
  }

  /**
   * The file store of the module's lexicon, or null if it cannot be resolved.
   */
  protected BIFileStore getFileStore(BModule module, RuntimeProfile profile)
  {
    BIFile f = resolve("module://" + module.getModuleName() + "/lexicon/" + module.getModuleName() + ".lexicon");
    return f == null ? null : f.getStore();
  }

  /**
   * The file under the home's lexicon folder that extends the lexicon
   * described, or null if there is none.
   */
  protected BIFile getExtendedFile(LexiconInfo info)
  {
    return resolve("file:!lexicon/" + info.getLanguage() + "/" + info.getModuleName() + ".lexicon");
  }

  private static BIFile resolve(String ord)
  {
    try
    {
      // Any runtime failure gives null, including the cast when the ord resolves to something that
      // is not a file.
      return (BIFile)BOrd.make(ord).get();
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  public String toString() { return module.getModuleName() + " lexicon (" + language + ")"; }

  /**
   * The keys are "module|language", as built in make.
   */
  private static final Map<String, Lexicon> cache = new ConcurrentHashMap<>();

  /** The module whose text this is. */
  public final BModule module;
  /** Language, country and variant of the locale; country and variant may be empty. */
  public final String language;
  public final String country;
  public final String variant;

  private Properties moduleProps = new Properties();
  private Properties languageProps = new Properties();
}
