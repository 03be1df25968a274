/*
 * Wraps the standard lexicon so that loading and key lookups are reported through DiagnosticUtil,
 * and returned texts can carry a prefix and suffix taken from system properties. Each get and
 * property-table call first checks whether the module's file stores or its default extended
 * lexicon file have newer timestamps, but only when module dev mode is on. If they do, the cache
 * is cleared and the lexicon reloaded. Timestamps live in one static map shared by all instances,
 * keyed by the store or file string.
 */
package com.tridium.util;

import com.tridium.nre.diagnostics.DiagnosticUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.naming.BModuleScheme;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.LexiconInfo;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

/**
 * localisation override
 */
public class DiagnosticLexicon
       extends Lexicon
{

  private String diagnosticKey;

  public DiagnosticLexicon(BModule module, String lang, String country, String variant)
  {
    super(module, lang, country, variant);
  }

  @Override
  protected void init(BModule module, String lang, String localKey)
  {
    // The tag is the module name joined to the locale key by an underscore, and it prefixes every
    // key in the used and missing events.
    diagnosticKey = module.getModuleName() + '_' + localKey;
    DiagnosticUtil.diagnose("lexicon.Make",
                            diagnosticKey,
                            () -> DiagnosticLexicon.super.init(module, lang, localKey));
  }

  @Override
  public Properties getModuleProperties()
  {
    checkForChanges();
    return getModifiedProperties(super.getModuleProperties());
  }

  @Override
  public Properties getLanguageProperties()
  {
    checkForChanges();
    return getModifiedProperties(super.getLanguageProperties());
  }

  private Properties getModifiedProperties(Properties oldProps)
  {
    // Keys are snapshotted and each value goes through the same decoration as get, producing a new
    // table rather than altering the parent's.
    Object[] keys = oldProps.keySet().toArray();
    Properties props = new Properties();
    for (Object key : keys)
    {
      String result = oldProps.getProperty(key.toString());
      result = getModifiedResult(key.toString(), result);
      props.setProperty(key.toString(), result);
    }
    return props;
  }

  private void checkForChanges()
  {
    if (!BModuleScheme.isModuleDevEnabled())
    {
      return;
    }

    boolean reinit = false;
    for (RuntimeProfile profile : module.getRuntimeProfiles())
    {
      BIFileStore store = getFileStore(module, profile);
      if (store != null)
      {
        long modified = store.getLastModified().getMillis();
        Long lastModified = lastModifiedMap.get(store.toString());
        // The first sighting of a store only records its time; a reload happens only when a later
        // check sees a newer one.
        if (lastModified == null)
        {
          lastModifiedMap.put(store.toString(), modified);
        }
        else if (modified > lastModified)
        {
          lastModifiedMap.put(store.toString(), modified);
          reinit = true;
        }
      }
    }

    String localeKey = DiagnosticLexicon.getLocaleKey(this);

    BIFile extendedFile = getExtendedFile(module, localeKey);
    if (extendedFile != null)
    {
      long modified = extendedFile.getLastModified().getMillis();
      // The Extended suffix keeps this entry apart from a file store entry with the same string.
      String extendedKey = extendedFile.toString() + "Extended";
      Long lastModified = lastModifiedMap.get(extendedKey);
      if (lastModified == null || modified > lastModified)
      {
        if (lastModified != null)
        {
          reinit = true;
        }
        lastModifiedMap.put(extendedKey, modified);
      }
    }

    if (reinit)
    {
      invalidateCache();
      // Reloads through the parent's init directly, so the reload is not wrapped in the
      // lexicon.Make diagnostic.
      super.init(module, language, localeKey);
    }
  }

  private BIFile getExtendedFile(BModule module, String localeKey)
  {
    for (LexiconInfo aLexRegistry : Sys.getRegistry().getLexicons(module.getModuleName(), localeKey))
    {
      if (aLexRegistry.isDefault())
      {
        return getExtendedFile(aLexRegistry);
      }
    }
    return null;
  }

  @Override
  public String get(String key)
  {
    checkForChanges();
    long start = DiagnosticUtil.nanoTime();
    String result = super.get(key);
    if (result == null)
    {
      // Events are keyed as diagnosticKey, three underscores, then the lookup key.
      DiagnosticUtil.complete(start, "lexicon.key.missing", diagnosticKey + "___" + key);
    }
    else
    {
      DiagnosticUtil.complete(start, "lexicon.key.used", diagnosticKey + "___" + key);
    }

    result = getModifiedResult(key, result);
    return result;
  }

  private String getModifiedResult(String key, String result)
  {
    if (canModify(key, result))
    {
      if (PREFIX != null)
      {
        result = PREFIX + result;
      }
      if (SUFFIX != null)
      {
        result += SUFFIX;
      }
      // Placeholders are replaced after the prefix and suffix are joined, so a suffix such as
      // (lexiconModule) reads (baja) for module baja.
      if (PREFIX != null || SUFFIX != null)
      {
        result = TextUtil.replace(result, "lexiconKey", key);
        result = TextUtil.replace(result, "lexiconModule", module.getModuleName());
        result = TextUtil.replace(result, "lexiconLang", language);
      }
    }
    return result;
  }

  protected boolean canModify(String key, String text)
  {
    // With onlyMissing set, found texts are never changed; a missing text is changed only when
    // addMissing or onlyMissing is set.
    if (text != null && ONLY_MISSING)
    {
      return false;
    }
    if (text == null && !ADD_MISSING && !ONLY_MISSING)
    {
      return false;
    }
    if (key.contains(".font") ||
        key.contains(".accelerator") ||
        key.endsWith(".icon") ||
        key.equals("date.displayOrder") ||
        key.contains("weekday.firstDayOfWeek") ||
        key.contains("ip.adapter.none") ||
        key.startsWith("asn.") ||
        key.startsWith("whoHas.") ||
        key.contains(".color") ||
        key.contains(".cellheight") ||
        key.contains("pageSize."))
    {
      return false;
    }
    if (text != null &&
        (text.contains("module://") || text.contains("/module/") || text.startsWith("#")))
    {
      return false;
    }

    // Numeric texts stay as they are: 12.5 parses and returns false, while Save fails to parse and
    // returns true. A null text reaching here makes parseDouble throw, which the catch also turns
    // into true.
    try
    {
      Double.parseDouble(text);
      return false;
    }
    catch (Exception e)
    {
      return true;
    }
  }

  public static String getLocaleKey(Lexicon lex)
  {
    // Joins language, country and variant with underscores, skipping empty parts: en, US and empty
    // give en_US, while en, empty and x give en_x.
    String localeKey = lex.language;
    if (!lex.country.isEmpty())
    {
      localeKey += "_" + lex.country;
    }
    if (!lex.variant.isEmpty())
    {
      localeKey += "_" + lex.variant;
    }
    return localeKey;
  }

  private static final Map<String, Long> lastModifiedMap = new ConcurrentHashMap<>();

  /**
   * Flags and affixes are read once at class load, inside a privileged block so the property reads
   * do not depend on the caller's permissions.
   */
  public static final boolean DIAGNOSTICS =
    AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> Boolean.getBoolean("niagara.lexicon.diagnostics"));
  private static final String PREFIX =
    AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("niagara.lexicon.diagnostics.prefix"));
  private static final String SUFFIX =
    AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("niagara.lexicon.diagnostics.suffix"));
  private static final boolean ADD_MISSING =
    AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> Boolean.getBoolean("niagara.lexicon.diagnostics.addMissing"));
  private static final boolean ONLY_MISSING =
    AccessController.doPrivileged((PrivilegedAction<Boolean>)() ->Boolean.getBoolean("niagara.lexicon.diagnostics.onlyMissing"));
}
