/*
 * Holds the shared JSON key names and schema version numbers used in Security Dashboard data. They
 * are grouped by the document each set belongs to: station schema, system schema, version
 * statuses, per-station data, lexicon format info, dashboard status and enablement. Several
 * constants share one string, such as "version" for three schemas and "ord" for both section and
 * station. A key is therefore unambiguous only within its own JSON object.
 */
package javax.baja.security.dashboard;

/**
 * Constants for the Security Dashboard, mostly JSON key Strings.
 */
public final class SecurityDashboardConstants
{

// Station Schema JSON Keys
  public static final String STATION_SCHEMA_VERSION = "version";
  /**
   * Each of the three schemas pairs a "version" key with its own int value, and all three are set
   * to 1 here. A reader must therefore know which schema it is parsing.
   */
  public static final int STATION_SCHEMA_VERSION_VALUE = 1;
  public static final String STATION_NAME = "stationName";
  public static final String TIMESTAMP = "timestamp";
  public static final String SECTIONS = "sections";
  public static final String SECTION_HEADER = "sectionHeader";
  public static final String SECTION_ORD = "ord";
  public static final String SECTION_SUBSECTIONS = "subsections";
  public static final String SUBSECTION_VERSION = "subsectionVersion";
  public static final String SUBSECTION_TYPE = "subsectionProviderType";
  public static final String SUBSECTION_ITEMS = "dashboardItems";

// System Schema JSON Keys
  public static final String SYSTEM_SCHEMA_VERSION = "version";
  public static final int SYSTEM_SCHEMA_VERSION_VALUE = 1;
  public static final String MISSING_STATION_COUNT = "missingStationCount";
  public static final String STATION_ARRAY = "stations";
  public static final String STATION_STATUS = "stationStatus";

// Version Statuses JSON Keys
  public static final String VERSION_STATUSES = "versionStatuses";
  public static final String REMOTE_OUT_OF_DATE = "remoteOutOfDate";
  public static final String SUPERVISOR_OUT_OF_DATE = "supervisorOutOfDate";
  public static final String SUPERVISOR_MISSING_TYPE = "supervisorMissingType";
  public static final String REFRESH_STATUS = "refreshStatus";
  public static final String REFRESH_IN_PROGRESS = "inProgress";
  public static final String REFRESH_SUCCESS = "success";
  public static final String REFRESH_FAILED = "failed";

// Station Dashboard Data JSON Keys
  public static final String STATION_ORD = "ord";
  public static final String STATION_DASHBOARD_DATA = "stationDashboardData";
  public static final String ITEM_STATUS = "status";
  public static final String ITEM_SUMMARY = "summary";
  public static final String ITEM_DESCRIPTION = "description";

// Lexicon Format Info JSON Keys
  public static final String LEXICON_KEY = "lexiconKey";
  /**
   * LexiconFormatInfo.toJSON writes LEXICON_KEY as module:key and adds LEXICON_ARGS only when
   * there are format arguments. Each argument object carries LEXICON_ARG_VALUE and, unless the
   * argument is a BString, LEXICON_ARG_TYPE.
   */
  public static final String LEXICON_ARGS = "arguments";
  public static final String LEXICON_ARG_TYPE = "type";
  public static final String LEXICON_ARG_VALUE = "value";

// Dashboard Status Station Schema Keys
  public static final String DASHBOARD_STATUS_VERSION = "version";
  public static final int DASHBOARD_STATUS_VERSION_VALUE = 1;
  public static final String SYSTEM_DASHBOARD_STATUS = "systemDashboardStatus";
  public static final String STATION_DASHBOARD_STATUS = "stationDashboardStatus";

// SecurityDashboard enable/disable station keys
  public static final String DASHBOARD_ENABLED = "enabled";
  public static final String DASHBOARD_DISABLED = "disabled";
  public static final String DASHBOARD_NOT_SUPPORTED = "notSupported";


  /**
   * The private constructor keeps this class a holder of constants that cannot be instantiated
   * from outside.
   */
  private SecurityDashboardConstants() {}
}
