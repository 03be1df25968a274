/*
 * Holds one security dashboard entry as an immutable triple of summary text, description text and
 * status, and offers static factories that build it from lexicon keys, from ready
 * LexiconFormatInfo values, or from a mix of the two. Key-based factories turn each key into a
 * LexiconFormatInfo by pairing it with the given Type, then pass the results to the public
 * constructor. The makeInfo, makeOk, makeWarning and makeAlert variants only fix the status. The
 * item serializes to JSON for the web, and equals, hashCode and toString all cover the same three
 * fields.
 */
package javax.baja.security.dashboard;

import com.tridium.json.JSONObject;

import java.util.Objects;

import javax.baja.sys.Type;

/**
 * A single entry of a security dashboard. Each item is just a
 * collection of the arguments provided in creating an instance.
 * 
 * This class and the {@link SecurityDashboardItemBuilder builder} have a number of ways items can be
 * created, but the ordering of the args are consistent; status, summary, description in that order.
 * 
 * @see SecurityDashboardItemBuilder
 */
public class SecurityDashboardItem
{
  /**
   * Stored exactly as given with no null check, like the other two fields.
   */
  private final LexiconFormatInfo summary;
  private final LexiconFormatInfo description;
  /**
   * Severity of the entry; toJSON writes out only its tag, not the object itself.
   */
  private final BSecurityItemStatus status;
  
  /**
   * Parameters run summary, description, status, and every factory that has a status parameter
   * also takes it last.
   */
  public SecurityDashboardItem(LexiconFormatInfo summary, 
                               LexiconFormatInfo description, 
                               BSecurityItemStatus status) 
  {
    this.summary     = summary;
    this.description = description;
    this.status      = status;
  }
  
  public static SecurityDashboardItem make(LexiconFormatInfo summaryInfo, 
                                           LexiconFormatInfo descriptionInfo, 
                                           BSecurityItemStatus status)
  {
    return new SecurityDashboardItem(summaryInfo, descriptionInfo, status);
  }
  
  /**
   * Both keys are resolved against the same Type, so make(t, "s", "d", securityStatusAlert) yields
   * LexiconFormatInfo.make(t, "s") as the summary and LexiconFormatInfo.make(t, "d") as the
   * description.
   */
  public static SecurityDashboardItem make(Type type,
                                           String summaryKey,
                                           String descriptionKey,
                                           BSecurityItemStatus status)
  {
    return new SecurityDashboardItem(LexiconFormatInfo.make(type, summaryKey), 
                                     LexiconFormatInfo.make(type, descriptionKey), 
                                     status);
  }
  
  /**
   * Same as the four-argument key form with the status fixed to info; the OK, warning and alert
   * forms that follow differ only in the status constant they pass.
   */
  public static SecurityDashboardItem makeInfo(Type type,
                                               String summaryKey,
                                               String descriptionKey)
  {
    return make(type, summaryKey, descriptionKey, BSecurityItemStatus.securityStatusInfo);
  }
  
  public static SecurityDashboardItem makeOk(Type type,
                                             String summaryKey,
                                             String descriptionKey)
  {
    return make(type, summaryKey, descriptionKey, BSecurityItemStatus.securityStatusOK);
  }
  
  public static SecurityDashboardItem makeWarning(Type type,
                                                  String summaryKey,
                                                  String descriptionKey)
  {
    return make(type, summaryKey, descriptionKey, BSecurityItemStatus.securityStatusWarning);
  }
  
  public static SecurityDashboardItem makeAlert(Type type,
                                                String summaryKey,
                                                String descriptionKey)
  {
    return make(type, summaryKey, descriptionKey, BSecurityItemStatus.securityStatusAlert);
  }
  
  /**
   * Mixed form: the summary is used as passed, and only the description key is looked up through
   * the Type.
   */
  public static SecurityDashboardItem make(Type type,
                                           LexiconFormatInfo summaryInfo,
                                           String descriptionKey, 
                                           BSecurityItemStatus status)
  {
    return new SecurityDashboardItem(summaryInfo, LexiconFormatInfo.make(type, descriptionKey), status);
  }
  
  /**
   * These four pass their fixed status to the mixed make above, so any change to that make affects
   * all of them.
   */
  public static SecurityDashboardItem makeInfo(Type type,
                                               LexiconFormatInfo summaryInfo,
                                               String descriptionKey)
  {
    return make(type, summaryInfo, descriptionKey, BSecurityItemStatus.securityStatusInfo);
  }
  
  public static SecurityDashboardItem makeOk(Type type,
                                             LexiconFormatInfo summaryInfo,
                                             String descriptionKey)
  {
    return make(type, summaryInfo, descriptionKey, BSecurityItemStatus.securityStatusOK);
  }
  
  public static SecurityDashboardItem makeWarning(Type type, 
                                                  LexiconFormatInfo summaryInfo,
                                                  String descriptionKey)
  {
    return make(type, summaryInfo, descriptionKey, BSecurityItemStatus.securityStatusWarning);
  }
  
  public static SecurityDashboardItem makeAlert(Type type,
                                                LexiconFormatInfo summaryInfo,
                                                String descriptionKey)
  {
    return make(type, summaryInfo, descriptionKey, BSecurityItemStatus.securityStatusAlert);
  }
  
  /**
   * Mirror of the earlier mixed form: the summary key is resolved via the Type, and the
   * description is used as given.
   */
  public static SecurityDashboardItem make(Type type,
                                           String summaryKey,
                                           LexiconFormatInfo descriptionInfo, 
                                           BSecurityItemStatus status)
  {
    return new SecurityDashboardItem(LexiconFormatInfo.make(type, summaryKey), descriptionInfo, status);
  }
  
  public static SecurityDashboardItem makeInfo(Type type, 
                                               String summaryKey,
                                               LexiconFormatInfo descriptionInfo)
  {
    return make(type, summaryKey, descriptionInfo, BSecurityItemStatus.securityStatusInfo);
  }
  
  public static SecurityDashboardItem makeOk(Type type,
                                             String summaryKey,
                                             LexiconFormatInfo descriptionInfo)
  {
    return make(type, summaryKey, descriptionInfo, BSecurityItemStatus.securityStatusOK);
  }
  
  public static SecurityDashboardItem makeWarning(Type type,
                                                  String summaryKey,
                                                  LexiconFormatInfo descriptionInfo)
  {
    return make(type, summaryKey, descriptionInfo, BSecurityItemStatus.securityStatusWarning);
  }
  
  public static SecurityDashboardItem makeAlert(Type type,
                                                String summaryKey,
                                                LexiconFormatInfo descriptionInfo)
  {
    return make(type, summaryKey, descriptionInfo, BSecurityItemStatus.securityStatusAlert);
  }
  
  /**
   * With both infos ready no Type is needed, so these four call the constructor directly instead
   * of going through make.
   */
  public static SecurityDashboardItem makeInfo(LexiconFormatInfo summaryInfo,
                                               LexiconFormatInfo descriptionInfo)
  {
    return new SecurityDashboardItem(summaryInfo, descriptionInfo, BSecurityItemStatus.securityStatusInfo);
  }
  
  public static SecurityDashboardItem makeOk(LexiconFormatInfo summaryInfo,
                                             LexiconFormatInfo descriptionInfo)
  {
    return new SecurityDashboardItem(summaryInfo, descriptionInfo, BSecurityItemStatus.securityStatusOK);
  }
  
  public static SecurityDashboardItem makeWarning(LexiconFormatInfo summaryInfo,
                                                  LexiconFormatInfo descriptionInfo)
  {
    return new SecurityDashboardItem(summaryInfo, descriptionInfo, BSecurityItemStatus.securityStatusWarning);
  }
  
  public static SecurityDashboardItem makeAlert(LexiconFormatInfo summaryInfo,
                                                LexiconFormatInfo descriptionInfo)
  {
    return new SecurityDashboardItem(summaryInfo, descriptionInfo, BSecurityItemStatus.securityStatusAlert);
  }
  
  public LexiconFormatInfo getSummary()
  {
    return summary;
  }
  
  public LexiconFormatInfo getDescription()
  {
    return description;
  }
  
  public BSecurityItemStatus getStatus()
  {
    return status;
  }
  
  /**
   * Serialize this item to use in the web
   */
  public JSONObject toJSON()
  {
    // Produces the keys "status", "summary" and "description"; status is reduced to its tag string
    // while summary and description embed their own JSON, so a null field makes this throw
    // NullPointerException.
    JSONObject json = new JSONObject();
    json.put("status", status.getTag());
    json.put("summary", summary.toJSON());
    json.put("description", description.toJSON());
    return json;
  }
  
  @Override
  public boolean equals(Object o)
  {
    // Identity shortcut taken before any field comparison.
    if (this == o) return true;
    // Comparing getClass rather than using instanceof keeps a subclass instance from equaling a
    // base instance, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) return false;
    SecurityDashboardItem that = (SecurityDashboardItem)o;
    // Objects.equals lets a null field equal another null field instead of throwing.
    return Objects.equals(summary, that.summary) &&
           Objects.equals(description, that.description) &&
           Objects.equals(status, that.status);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same three fields that equals compares, so equal items always produce equal hash
    // codes.
    return Objects.hash(summary, description, status);
  }
  
  @Override
  public String toString()
  {
    // Multi-line text built from each field's own toString; a null field prints as "null".
    return "SecurityDashboardItem {\n" + 
           "  summary=" + summary + ",\n" +
           "  description=" + description + ",\n" +
           "  status=" + status + "\n}";
  }
}
