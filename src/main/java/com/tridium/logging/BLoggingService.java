package com.tridium.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.agent.AgentList;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.security.dashboard.BISecurityDashboardProvider;
import javax.baja.security.dashboard.LexiconFormatInfo;
import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BNameList;
import javax.baja.util.BNameMap;

/**
 * BLoggingService surfaces the platform logging file in the station database.
 *
 *
 */
/*
This is a named station service that exposes the platform logging properties to user interface.
Takes mostly standard logging.properties and allows administration using Niagara property system.
Wraps the LogSettings interface and exposes a set of persistent station properties
*/
public final class BLoggingService
    extends BComponent
    implements BILoggingService, BIService, BIRestrictedComponent, BISecurityDashboardProvider
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "enableRemoteLogging"

  /**
   * Slot for the {@code enableRemoteLogging} property.
   * @see #getEnableRemoteLogging
   * @see #setEnableRemoteLogging
   */
  public static final Property enableRemoteLogging = newProperty(0, false, null);

  /**
   * Get the {@code enableRemoteLogging} property.
   * @see #enableRemoteLogging
   */
  public boolean getEnableRemoteLogging() { return getBoolean(enableRemoteLogging); }

  /**
   * Set the {@code enableRemoteLogging} property.
   * @see #enableRemoteLogging
   */
  public void setEnableRemoteLogging(boolean v) { setBoolean(enableRemoteLogging, v, null); }

  //endregion Property "enableRemoteLogging"

  //region Action "readSettings"

  /**
   * Slot for the {@code readSettings} action.
   * @see #readSettings()
   */
  public static final Action readSettings = newAction(4, null);

  /**
   * Invoke the {@code readSettings} action.
   * @see #readSettings
   */
  public BNameMap readSettings() { return (BNameMap)invoke(readSettings, null, null); }

  //endregion Action "readSettings"

  //region Action "reloadSettings"

  /**
   * Slot for the {@code reloadSettings} action.
   * @see #reloadSettings(BNameMap settings)
   */
  public static final Action reloadSettings = newAction(4, BNameMap.DEFAULT, null);

  /**
   * Invoke the {@code reloadSettings} action.
   * @see #reloadSettings
   */
  public void reloadSettings(BNameMap settings) { invoke(reloadSettings, settings, null); }

  //endregion Action "reloadSettings"

  //region Action "loadKnownLogs"

  /**
   * Slot for the {@code loadKnownLogs} action.
   * @see #loadKnownLogs()
   */
  public static final Action loadKnownLogs = newAction(4, null);

  /**
   * Invoke the {@code loadKnownLogs} action.
   * @see #loadKnownLogs
   */
  public BNameList loadKnownLogs() { return (BNameList)invoke(loadKnownLogs, null, null); }

  //endregion Action "loadKnownLogs"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLoggingService.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    private static final BIcon Icon = BIcon.std("log.png");

    @Override
    public Properties readLogSettings()
    {
        // Goes through the readSettings action, so the caller's admin read permission check in
        // doReadSettings applies.
        return toProperties(readSettings());
    }

    /**
     * Create a map of the raw logging properties to BFormats without changing their meaning.
     * This includes properties in addition to just log-levels to allow full configuration.
     */
    public BNameMap doReadSettings(Context cx)
    throws Exception
    {

        // Permission comes from the logging.properties file, not from this component. A missing
        // file yields none, so the read is refused.
        if (!LogSettings.getPermissions(cx).hasAdminRead())
        {
            throw new PermissionException();
        }

        Properties raw = new LogSettings().getRawProperties();
        return toMap(raw);
    }

    @Override
    public void reload(Properties settings)
    throws Exception
    {
        // Runs through the reloadSettings action so that doReloadSettings checks admin write
        // permission before anything is written.
        reloadSettings(toMap(settings));
    }

    public void doReloadSettings(BNameMap map, Context cx)
    throws Exception
    {
        if (!LogSettings.getPermissions(cx).hasAdminWrite())
        {
            throw new PermissionException();
        }

        // Writes the properties to disk and reconfigures the LogManager; see LogSettings.reload.
        LogSettings.reload(toProperties(map));
    }

    @Override public BPermissions getPermissions(Context cx)
    {
        // A null context or null user gets the component's normal permissions, as does a super
        // user; every other user gets BPermissions.DEFAULT.
        return (cx == null || cx.getUser() == null || cx.getUser().getPermissions().isSuperUser()) ?
            super.getPermissions(cx) : BPermissions.DEFAULT;
    }

    /**
     * Each property value is wrapped unchanged in a BFormat. Key order is not kept, since a
     * HashMap is used.
     */
    private static BNameMap toMap(Properties raw)
    {
        HashMap<String, BFormat> map = new HashMap<String, BFormat>();
        for (String key : raw.stringPropertyNames())
        {
            map.put(key, BFormat.make(raw.getProperty(key)));
        }

        return BNameMap.make(map);
    }

    private static Properties toProperties(BNameMap map)
    {
        Properties raw = new Properties();

        for (String key : map.list())
        {
            // getFormat returns the original text, so toMap followed by toProperties gives back
            // the same strings.
            raw.setProperty(key, map.get(key).getFormat());
        }

        return raw;
    }

    /**
     * Return a List of the known loggers formatted for easy filtering.
     * This is the starting point for the station logging UI
     */
    @Override
    public List<String> getRegisteredLoggers()
    {
        List<String> logs = new ArrayList<>(32);
        for (String log : loadKnownLogs().getNames())
        {
            // Reverses the SlotPath escaping applied in doLoadKnownLogs.
            logs.add(SlotPath.unescape(log));
        }
        return logs;
    }

    /**
     * The LogManager can track various categories of Loggers, like java, applications, modules, sun, etc.
     * This helper creates a single collection. We escape them to allow filtering.
     *
     * @return a list of the escaped logger names in the JVM.
     */
    public BNameList doLoadKnownLogs()
    {
        List<String> logs = new ArrayList<>();
        for (String log : LogManager.getLoggingMXBean().getLoggerNames())
        {
            // Skips the root logger, whose name is the empty string.
            if (log != null && log.isEmpty()) continue;
            // Names are escaped because logger names may hold characters not allowed in a
            // BNameList entry.
            logs.add(SlotPath.escape(log));
        }
        return BNameList.make(logs.toArray(new String[logs.size()]));
    }

    /**
     * Builds a map (loggerName, logLevel) by parsing logging.properties file.
     *
     * @param cx Context.
     * @return Map of (logName, logLevel).
     */
    public Map<String, String> getLevels(Context cx)
    {
        Properties props = readLogSettings();
        Map<String, String> levels = new HashMap<>();
        for(String prop:props.stringPropertyNames())
        {
            // Takes keys ending in ".level". For example, "a.b.level" gives logger "a.b", and
            // ".level" gives the root logger "".
            Matcher m = LOG_LEVEL_PATTERN.matcher(prop);
            if(m.find())
            {
                // The level text is kept exactly as written in the properties, with no parsing or
                // case normalising.
                levels.put(m.group(1), props.getProperty(prop));
            }
        }
        return levels;
    }

    @Override
    public Type[] getServiceTypes() { return new Type[] { BLoggingService.TYPE, BILoggingService.TYPE }; }

    @Override
    public void serviceStarted() {}

    @Override
    public void serviceStopped() {}

    @Override
    public AgentList getAgents(Context cx)
    {
        AgentList agents = super.getAgents(cx);
        // Makes the logger configuration view the default view of this service.
        agents.toTop("workbench:LoggerConfiguration");
        return agents;
    }

  @Override
  public void spy(final SpyWriter out)
      throws Exception
  {
    super.spy(out);
    out.startProps();

    out.trTitle("RegisteredLoggers", 2);
    List<String> registeredLoggers = getRegisteredLoggers();
    // The list is a fresh ArrayList, so sorting it in place does not touch any shared state.
    registeredLoggers.sort(String.CASE_INSENSITIVE_ORDER);
    for(String s : registeredLoggers)
    {
      boolean isLog = Log.isLog(s);
      String maxSeverity = "";
      Logger thisLogger = Logger.getLogger(s);
      // Niagara logging level is  determined by the max severity of the handler(s)
      if(isLog)
      {
        Log nLog = Log.getLog(s);
        maxSeverity = nLog.getSeverityString();
      }
      Level level = thisLogger.getLevel();
      boolean inherited = false;
      // Climbs the parent chain to the first logger with an explicit level; the output then names
      // that ancestor instead of the logger itself.
      while(level == null && thisLogger != null)
      {
        inherited = true;
        thisLogger = thisLogger.getParent();
        level = thisLogger.getLevel();
      }

      String thisLoggerName = thisLogger.getName();
      // The root logger's name is empty, so it is shown as "default".
      if(thisLoggerName.isEmpty()) thisLoggerName = "default";
      StringBuilder value = new StringBuilder();
      // Inherited levels show as " ancestor.level=X", and levels set directly show as " level=X".
      value.append(inherited ? ' ' + thisLoggerName + '.' : " ")
          .append("level=").append(level);
      if(isLog)
      {
        value.append(", (Log) ").append(maxSeverity);
      }
      out.prop(s, value);
    }

    out.endProps();
  }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //region: BISecurityDashboardProvider
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The log levels that are considered risky for production stations.
     */
    private static final Set<String> RISKY_LEVELS = createRiskLevelSet();

    /**
     * Helper to create the log levels that are considered risky.
     */
    private static Set<String> createRiskLevelSet()
    {
        Set<String> riskSet = new HashSet<String>();
        riskSet.add("FINE");
        riskSet.add("FINER");
        riskSet.add("FINEST");
        riskSet.add("ALL");
        // Matching is exact and case sensitive against the level text taken from the properties,
        // so "fine" in lower case is not flagged.
        return Collections.unmodifiableSet(riskSet);
    }

    /**
     * Blacklist
     * Filters the logs that are not needed by niagara
     */
    private static final Set<String> BLACK_LIST = createBlackList();

    /**
     * Helper to create the blacklist set
     */
    private static Set<String> createBlackList()
    {
        // Keys are logger names produced by getLevels. The console handler's level key ends in
        // ".level" too, yet it is a handler setting, not a logger.
        Set<String> blackList = new HashSet<String>();
        blackList.add("java.util.logging.ConsoleHandler");
        return Collections.unmodifiableSet(blackList);
    }

    private static final Pattern LOG_LEVEL_PATTERN = Pattern.compile("(.*)\\.level$");

    @Override
    public LexiconFormatInfo getSecurityDashboardSectionHeader(Context cx)
    {
        return LexiconFormatInfo.make(TYPE, "securityDashboard.loggingService.sectionHeader");
    }

    @Override
    public BOrd getSecurityDashboardSectionHyperlinkOrd()
    {
        return getNavOrd().relativizeToSession();
    }

    @Override
    public int getSecurityDashboardItemsVersion()
    {
        // Reported as the version of the item set returned by getSecurityDashboardItems.
        return 1;
    }

    @Override
    public List<SecurityDashboardItem> getSecurityDashboardItems(Context cx)
    {
        // Passing null is harmless here: getLevels ignores its argument, and readLogSettings runs
        // through the action with its own permission check.
        Map<String, String> levels = getLevels(null);
        StringJoiner riskyLogs = new StringJoiner(", ");
        for(Map.Entry<String, String> entry: levels.entrySet())
        {
            if(RISKY_LEVELS.contains(entry.getValue()) && !BLACK_LIST.contains(entry.getKey()))
            {
                riskyLogs.add(entry.getKey());
            }
        }
        // With no risky loggers the result is one OK item; otherwise it is one warning listing
        // them comma separated.
        if(riskyLogs.length() == 0)
        {
            return Collections.singletonList(
                SecurityDashboardItem.makeOk(TYPE, "securityDashboard.logLevel.allOk.summary", "securityDashboard.logLevel.description"));
        }
        return Collections.singletonList(SecurityDashboardItem.makeWarning(TYPE,
            LexiconFormatInfo.make(TYPE,"securityDashboard.logLevel.warning.summary", riskyLogs.toString()),
             "securityDashboard.logLevel.description"));
    }

    @Override
    public BIcon getIcon()
    {
        return Icon;
    }
    //endregion
}
