package javax.baja.security.dashboard;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BIObject;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Type;

/**
 * This class serves to instantiate {@link SecurityDashboardItem} entries easily. The primary method
 * of using this class is to utilize the shorthand make____ methods; info, ok, warning, alert and
 * {@link #make(BSecurityItemStatus, String, String)}, depending on if the desired item
 * summary and description text needs to be configurable at time of use. This class is instantiated
 * with a {@link Type} or {@link BIObject} because that is where the lexicon is derived from.
 *
 * If extra work is needed to provide more information around the string interpolation, the
 * usage can allow for
 *
 * <pre>
 *   builder.makeInfo()
 *     .withSummary("summary", "foo")
 *     .withDescription("descrip", now, 20, "bar");
 * </pre>
 *
 * If the utilization of parameter interpolation isn't needed instead
 *
 * <pre>
 *   builder.makeInfo()
 *     .withSummary("summary")
 *     .withDescription("descrip");
 * </pre>
 *
 * Alternatively, this could just have been used directly where possible
 *
 * <pre>
 *   new SecurityDashboardItemBuilder(type).makeInfo("summary", "description");
 * </pre>
 *
 * @see SecurityDashboardItem
 */
public class SecurityDashboardItemBuilder
{
  /**
   * Source of the default lexicon module for every ItemBuild this builder creates.
   */
  private final Type type;

  /**
   * Set the type for which the lexicon entries are pulled from
   */
  public SecurityDashboardItemBuilder(Type type)
  {
    this.type = type;
  }

  /**
   * Use the type of the given object
   */
  public SecurityDashboardItemBuilder(BIObject object)
  {
    // Throws NullPointerException if object is null, because getType is called on it.
    this(object.getType());
  }

  /**
   * Build the full item
   */
  public SecurityDashboardItem make(BSecurityItemStatus status, String summary, String description)
  {
    // Both texts are treated as lexicon keys with no format arguments.
    return new ItemBuild(status).withSummary(summary).withDescription(description);
  }

  /**
   * Build an info status
   */
  public SecurityDashboardItem makeInfo(String summary, String description)
  {
    return make(BSecurityItemStatus.securityStatusInfo, summary, description);
  }

  /**
   * Build an ok status
   */
  public SecurityDashboardItem makeOk(String summary, String description)
  {
    return make(BSecurityItemStatus.securityStatusOK, summary, description);
  }

  /**
   * Build a warning status
   */
  public SecurityDashboardItem makeWarning(String summary, String description)
  {
    return make(BSecurityItemStatus.securityStatusWarning, summary, description);
  }

  /**
   * Build an alert status
   */
  public SecurityDashboardItem makeAlert(String summary, String description)
  {
    return make(BSecurityItemStatus.securityStatusAlert, summary, description);
  }

  /**
   * Begin building a SecurityDashboardItem to help with more extra work around parsing
   * actual summary and description text out.
   */
  public ItemBuild make(BSecurityItemStatus status)
  {
    // Returns an unfinished builder; the item exists only after withDescription is called.
    return new ItemBuild(status);
  }

  /**
   * Begin building a SecurityDashboardItem to help with more extra work around parsing
   * actual summary and description text out.
   */
  public ItemBuild makeInfo()
  {
    return new ItemBuild(BSecurityItemStatus.securityStatusInfo);
  }

  /**
   * Begin building a SecurityDashboardItem to help with more extra work around parsing
   * actual summary and description text out.
   */
  public ItemBuild makeOk()
  {
    return new ItemBuild(BSecurityItemStatus.securityStatusOK);
  }

  /**
   * Begin building a SecurityDashboardItem to help with more extra work around parsing
   * actual summary and description text out.
   */
  public ItemBuild makeWarning()
  {
    return new ItemBuild(BSecurityItemStatus.securityStatusWarning);
  }

  /**
   * Begin building a SecurityDashboardItem to help with more extra work around parsing
   * actual summary and description text out.
   */
  public ItemBuild makeAlert()
  {
    return new ItemBuild(BSecurityItemStatus.securityStatusAlert);
  }

  /**
   * Helper procedural class for making building out the item a little bit more
   * controllable in the case of having to parse out string substitutions.
   */
  public class ItemBuild
  {
    /**
     * Status is fixed when the builder is created; only the lexicon module and texts can change
     * afterwards.
     */
    private final BSecurityItemStatus status;
    private String lexModule;
    private LexiconFormatInfo summary;
    private LexiconFormatInfo description;

    private ItemBuild(BSecurityItemStatus status)
    {
      this.status = status;

      // Defaults to the module that owns the type, so keys resolve there unless fromLexiconModule
      // is called.
      fromLexiconModule(type.getModule().getModuleName());
    }

    /**
     * Modify the lexicon module to use for future lookups.
     */
    public ItemBuild fromLexiconModule(String lexModule)
    {
      // Applies only to later withSummary or withDescription calls that take a key; texts already
      // set keep their module.
      this.lexModule = lexModule;
      return this;
    }

    /**
     * Set the summary from a lexicon key and optional format arguments.
     */
    public ItemBuild withSummary(String summaryKey, Object... args)
    {
      // Varargs are never null here for a normal call, so an empty array means no interpolation
      // arguments.
      if (args.length == 0)
        this.summary = LexiconFormatInfo.make(lexModule, summaryKey);
      else
        this.summary = LexiconFormatInfo.make(lexModule, summaryKey, argsToSimples(args));

      return this;
    }

    /**
     * Set the summary.
     */
    public ItemBuild withSummary(LexiconFormatInfo summary)
    {
      this.summary = summary;
      return this;
    }

    /**
     * Create full SecurityDashboardItem.
     */
    public SecurityDashboardItem withDescription(String descriptionKey, Object... args)
    {
      // Call withSummary first: summary stays null otherwise, and the item then fails in toJSON.
      if (args.length == 0)
        this.description = LexiconFormatInfo.make(lexModule, descriptionKey);
      else
        this.description = LexiconFormatInfo.make(lexModule, descriptionKey, argsToSimples(args));

      // This ends the chain; the builder is not reset and could be reused, but its summary and
      // status carry over.
      return new SecurityDashboardItem(summary, description, status);
    }

    /**
     * Create full SecurityDashboardItem.
     */
    public SecurityDashboardItem withDescription(LexiconFormatInfo description)
    {
      // Any lexicon module set by fromLexiconModule is ignored here because the description is
      // already built.
      return new SecurityDashboardItem(summary, description, status);
    }
  }

  /**
   * Converts plain Java values to Baja simples for the format arguments. Example: ("x", 20, new
   * Date(0)) gives BString "x", BInteger 20 and BAbsTime at millis 0.
   */
  private static List<BSimple> argsToSimples(Object... args)
  {
    List<BSimple> simples = new ArrayList<>();
    for (Object o : args)
    {
      // BSimple is checked first so values that are already Baja simples pass through unchanged.
      if (o instanceof BSimple)
        simples.add((BSimple)o);
      else if        (o instanceof String)  { simples.add(BString.make((String)o)); }
      else if        (o instanceof Double)  { simples.add(BDouble.make((Double)o)); }
      else if        (o instanceof Integer) { simples.add(BInteger.make((Integer)o)); }
      else if        (o instanceof Long)    { simples.add(BLong.make((Long)o)); }
      else if        (o instanceof Boolean) { simples.add(BBoolean.make((Boolean)o)); }
      else if (o     instanceof Date)       { simples.add(BAbsTime.make(((Date)o).getTime())); }
      else                                  { simples.add(BString.make(String.valueOf(o))); }
    }
    return simples;
  }
}
