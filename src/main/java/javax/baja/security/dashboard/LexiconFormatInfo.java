package javax.baja.security.dashboard;

import static javax.baja.security.dashboard.SecurityDashboardConstants.LEXICON_ARGS;
import static javax.baja.security.dashboard.SecurityDashboardConstants.LEXICON_ARG_TYPE;
import static javax.baja.security.dashboard.SecurityDashboardConstants.LEXICON_ARG_VALUE;
import static javax.baja.security.dashboard.SecurityDashboardConstants.LEXICON_KEY;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Type;

/**
 * LexiconFormatInfo holds information to be able to produce a formatted message from
 * a lexicon. This class can be used in the SecurityDashboard which stores strings as
 * json objects and lexicon text as the text is not available on other stations, thus
 * the data used to formatted the text.
 */
public class LexiconFormatInfo
{
  protected LexiconFormatInfo(String moduleName, String key)
  {
    this.moduleName = moduleName;
    this.key = key;
  }

  /**
   * Factory method to create a LexiconFormatInfo without any format arguments.
   */
  public static LexiconFormatInfo make(String moduleName, String key)
  {
    return new LexiconFormatInfo(moduleName, key);
  }

  /**
   * Factory method to create a LexiconFormatInfo with format arguments.
   */
  public static LexiconFormatInfo make(String moduleName, String key, List<? extends BSimple> formatArgs)
  {
    return new LexiconFormatInfoWithArgs(moduleName, key, formatArgs);
  }

  /**
   * Factory method to create a LexiconFormatInfo with zero or more format arguments.
   */
  public static LexiconFormatInfo make(String moduleName, String key, BSimple... formatArgs)
  {
    // A null or empty varargs array yields the plain class, so a with-arguments instance never
    // holds an empty list.
    return formatArgs == null || formatArgs.length <= 0 ? make(moduleName, key) : make(moduleName, key, Arrays.asList(formatArgs));
  }

  /**
   * Factory method to create a LexiconFormatInfo without any format arguments.
   */
  public static LexiconFormatInfo make(Type type, String key)
  {
    return new LexiconFormatInfo(type.getModule().getModuleName(), key);
  }

  /**
   * Factory method to create a LexiconFormatInfo with format arguments.
   */
  public static LexiconFormatInfo make(Type type, String key, List<? extends BSimple> formatArgs)
  {
    return new LexiconFormatInfoWithArgs(type.getModule().getModuleName(), key, formatArgs);
  }

  /**
   * Factory method to create a LexiconFormatInfo with zero or more format arguments.
   */
  public static LexiconFormatInfo make(Type type, String key, BSimple... formatArgs)
  {
    // Same rule as the module-name overload: no arguments means the plain class.
    return formatArgs == null || formatArgs.length <= 0 ? make(type, key) : make(type, key, Arrays.asList(formatArgs));
  }

  /**
   * Factory method to create a LexiconFormatInfo with one boolean format argument.
   */
  public static LexiconFormatInfo make(Type type, String key, boolean formatArg)
  {
    return make(type, key, BBoolean.make(formatArg));
  }

  /**
   * Factory method to create a LexiconFormatInfo with one double format argument.
   */
  public static LexiconFormatInfo make(Type type, String key, double formatArg)
  {
    return make(type, key, BDouble.make(formatArg));
  }

  /**
   * Factory method to create a LexiconFormatInfo with one float format argument.
   */
  public static LexiconFormatInfo make(Type type, String key, float formatArg)
  {
    return make(type, key, BFloat.make(formatArg));
  }

  /**
   * Factory method to create a LexiconFormatInfo with one int format argument.
   */
  public static LexiconFormatInfo make(Type type, String key, int formatArg)
  {
    return make(type, key, BInteger.make(formatArg));
  }

  /**
   * Factory method to create a LexiconFormatInfo with one long format argument.
   */
  public static LexiconFormatInfo make(Type type, String key, long formatArg)
  {
    return make(type, key, BLong.make(formatArg));
  }

  /**
   * Factory method to create a LexiconFormatInfo with one String format argument.
   */
  public static LexiconFormatInfo make(Type type, String key, String formatArg)
  {
    return make(type, key, BString.make(formatArg));
  }

  /**
   * Get the module name that can be used when fetching the lexicon.
   */
  public String getModuleName()
  {
    return moduleName;
  }

  /**
   * Get the key that can be used when fetching the lexicon.
   */
  public String getKey()
  {
    return key;
  }

  /**
   * Get the arguments that may be used when formatting the lexicon.
   */
  public List<? extends BSimple> getFormatArgs()
  {
    // The base class never has arguments; only the private subclass overrides this.
    return Collections.emptyList();
  }

  /**
   * Create a {@link JSONObject} that represents this object.
   */
  public JSONObject toJSON()
  {
    JSONObject json = new JSONObject();
    // Module and key are joined as module:key, for example a module "web" with key "title" gives
    // "web:title".
    json.put(LEXICON_KEY, moduleName + ':' + key);
    List<? extends BSimple> formatArgs = getFormatArgs();
    // The arguments entry is left out when there are no arguments, so readers must treat it as
    // optional.
    if (!formatArgs.isEmpty())
    {
      json.put(LEXICON_ARGS, formatArgsToJSON(formatArgs));
    }

    return json;
  }

  private static JSONArray formatArgsToJSON(List<? extends BSimple> formatArgs)
  {
    JSONArray jsonArray = new JSONArray();
    for (BSimple arg : formatArgs)
    {
      JSONObject jsonArg = new JSONObject();
      // Strings carry no type entry; every other argument records its Type so the reader can
      // decode the value.
      if (!(arg instanceof BString))
      {
        jsonArg.put(LEXICON_ARG_TYPE, arg.getType());
      }

      String value = "";
      try
      {
        // If encoding fails the argument is written as an empty string instead of aborting the
        // whole JSON.
        value = arg.encodeToString();
      }
      catch (IOException ignore) { /* ignore */ }

      jsonArg.put(LEXICON_ARG_VALUE, value);
      jsonArray.put(jsonArg);
    }

    return jsonArray;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    // Comparing classes keeps a plain instance from ever equalling one with arguments that has the
    // same module and key.
    if (o == null || getClass() != o.getClass())
      return false;

    LexiconFormatInfo that = (LexiconFormatInfo)o;
    return Objects.equals(moduleName, that.moduleName) && Objects.equals(key, that.key);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(moduleName, key);
  }

  @Override
  public String toString()
  {
    return "LexiconFormatInfo{" +
      "moduleName='" + moduleName + '\'' +
      ", key='" + key + '\'' +
      '}';
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected final String moduleName;
  protected final String key;

////////////////////////////////////////////////////////////////
// Inner Class
////////////////////////////////////////////////////////////////

  private static final class LexiconFormatInfoWithArgs extends LexiconFormatInfo
  {
    protected LexiconFormatInfoWithArgs(String moduleName, String key, List<? extends BSimple> formatArgs)
    {
      super(moduleName, key);
      // The view is read-only, but it still reflects later changes to the list the caller passed
      // in.
      this.formatArgs = Collections.unmodifiableList(formatArgs);
    }

    @Override
    public List<? extends BSimple> getFormatArgs()
    {
      return formatArgs;
    }

    @Override
    public boolean equals(Object o)
    {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      if (!super.equals(o))
        return false;

      LexiconFormatInfo.LexiconFormatInfoWithArgs that = (LexiconFormatInfo.LexiconFormatInfoWithArgs)o;
      if (formatArgs.size() != that.formatArgs.size())
        return false;

      for (int i = 0; i < formatArgs.size(); i++)
      {
        // Arguments are compared with equivalent rather than equals, matching the BSimple notion
        // of equal value.
        if (!formatArgs.get(i).equivalent(that.formatArgs.get(i)))
          return false;
      }

      return true;
    }

    @Override
    public int hashCode()
    {
      // The hash uses the list's own hashCode while equality uses equivalent, so equal objects get
      // equal hashes only if those two agree for the argument types.
      return Objects.hash(super.hashCode(), formatArgs);
    }

    @Override
    public String toString()
    {
      return "LexiconFormatInfoWithArgs{" +
        "moduleName='" + moduleName + '\'' +
        ", key='" + key + '\'' +
        ", formatArgs=" + formatArgs +
        '}';
    }

    private final List<? extends BSimple> formatArgs;
  }
}
