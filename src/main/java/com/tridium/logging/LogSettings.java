package com.tridium.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;

/**
 * LogSettings provides a transform from JUL logging.properties file data model to a formatted
 * text file. This is used by the LogService implementation to parse logging.properties and write back out.
 *
 * This implementation only supports single usage. Multithreaded settings changes must be gracefully managed.
 *
 *
 */
public final class LogSettings
{
  /**
   * Bootstrap the JUL logging infrastructure.
   * This specifies the location on disk where logging properties are persisted.
   *
   * @param userHome the niagara_user_home
   */
  public static void bootstrap(File userHome)
  {
    final File loggingDir = new File(userHome, "logging");
    // The result of mkdirs is ignored. If the directory cannot be made, opening the file fails and
    // the catch below prints the error.
    loggingDir.mkdirs();

    localLogConfig = new File(loggingDir, "logging.properties");

    try
    {
      // if no config - build a default
      if (!localLogConfig.exists())
      {
        try (FileOutputStream out = new FileOutputStream(localLogConfig))
        {
          writeDefaultLogConfig(out);
        }
      }

      reload();
    }
    catch(Exception e)
    {
      // Failure is only printed, so startup goes on using the LogManager's current configuration.
      System.out.println("ERROR: Could not configure logging. ");
      e.printStackTrace();
    }
  }

  /**
   * Reload the java.util.logging.LogManager with the supplied properties.
   * This may require the properties to be persisted to disk.
   */
  public static void reload(Properties raw)
    throws Exception
  {
    try
    {
      // Privileged, so that file writes and LogManager reconfiguration succeed even when the
      // caller lacks those rights.
      AccessController.doPrivileged(new ReloadPropertiesPrivilegedAction(raw));
    }
    catch (PrivilegedActionException e)
    {
      // Unwraps the action's exception, so callers see the original failure.
      throw e.getException();
    }
  }

  private static class ReloadPropertiesPrivilegedAction
    implements PrivilegedExceptionAction<Void>
  {
    private final Properties raw;

    private ReloadPropertiesPrivilegedAction(Properties raw)
    {
      this.raw = raw;
    }

    public Void run()
      throws Exception
    {
      // grab the current handlers - so we can reattach them when the settings change.
      Map<String, List<Handler>> handlerMap = new HashMap<String, List<Handler>>();
      // readConfiguration resets the LogManager, which closes and drops handlers added in code;
      // they are saved here so they can be put back afterwards.
      Enumeration<String> loggers = LogManager.getLogManager().getLoggerNames();
      while (loggers.hasMoreElements())
      {
        String logName = loggers.nextElement();
        handlerMap.put(logName, Arrays.asList(Logger.getLogger(logName).getHandlers()));
      }

      // Works on a clone, so later changes to raw do not affect what is written.
      LogSettings settings = new LogSettings(raw);

      // store to disk
      try (FileOutputStream out = new FileOutputStream(localLogConfig))
      {
        settings.writeTo(out);
      }

      // activate
      reload();

      // reattach handlers
      for (Map.Entry<String, List<Handler>> entry : handlerMap.entrySet())
      {
        Logger logger = Logger.getLogger(entry.getKey());
        List<Handler> existingHandlers = Arrays.asList(logger.getHandlers());
        Set<Class<?>> handlerTypes = existingHandlers.stream().map(x -> x.getClass()).collect(Collectors.toSet());
        for (Handler handler : entry.getValue())
        {
          // Re-adds a saved handler only when the logger has no handler of that class, so classes
          // named in the file are not doubled.
          if (!handlerTypes.contains(handler.getClass())) logger.addHandler(handler);
        }
      }

      return null;
    }
  }

  /**
   * Find the File permissions associated with the PlatformExtension Services logging.properties file.
   * This file represents platform level settings that may specifically restrict JUL management.
   * @return BPermissions for logging config file.
   */
  public static BPermissions getPermissions(Context cx)
  {
    return AccessController.doPrivileged(new GetPermissionsPrivilegedAction(cx));
  }

  private static class GetPermissionsPrivilegedAction
    implements PrivilegedAction<BPermissions>
  {
    private final Context cx;

    private GetPermissionsPrivilegedAction(Context cx)
    {
      this.cx = cx;
    }

    public BPermissions run()
    {
      BFileSystem fs = BFileSystem.INSTANCE;
      FilePath path = fs.localFileToPath(localLogConfig);
      BIFile file = fs.findFile(path);
      // If the config file cannot be found, every permission check in BLoggingService fails.
      if (file == null) return BPermissions.none;
      return file.getPermissions(cx);
    }
  }

  private static void writeDefaultLogConfig(OutputStream stream)
  {
    PrintWriter out = new PrintWriter(stream);
    out.println("# Default Log Configuration - Auto-generated by baja logging framework");
    out.println("handlers = java.util.logging.ConsoleHandler");
    out.println(".level = INFO");
    out.println();
    out.println("# FINEST is equivalent to Niagara AX Trace level");
    out.println("java.util.logging.ConsoleHandler.level = FINEST");
    out.println("java.util.logging.ConsoleHandler.formatter = java.util.logging.SimpleFormatter");
    // DefaultFormat arguments are the standard SimpleFormatter ones: 1 date, 3 logger, 4 level, 5
    // message, 6 thrown.
    out.println("java.util.logging.SimpleFormatter.format = " + DefaultFormat);
    out.println();
    out.println("java.awt.level = SEVERE");
    out.println("sun.awt.level = SEVERE");
    out.println("web.jetty.level = SEVERE");
    out.println("java.util.prefs.level = SEVERE");
    out.flush();
  }

  /**
   * Reload the LogManager from disk.
   * This does not imply that any Configurer or Handler instances created before
   * the reset will be reset.
   */
  private static void reload()
    throws Exception
  {
    try
    {
      AccessController.doPrivileged(new ReloadPrivilegedAction());
    }
    catch (PrivilegedActionException e)
    {
      throw e.getException();
    }
  }

  private static class ReloadPrivilegedAction
    implements PrivilegedExceptionAction<Void>
  {
    public Void run()
      throws Exception
    {
      try (FileInputStream in = new FileInputStream(localLogConfig))
      {
        // Replaces the whole LogManager configuration with the file's contents; handlers attached
        // in code are closed.
        java.util.logging.LogManager.getLogManager().readConfiguration(in);
      }

      return null;
    }
  }

  public LogSettings()
  {
    logProps = new Properties();

    // read in the existing settings.
    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      // If the file cannot be read, the error is printed and the settings are left empty instead
      // of failing the call.
      try(FileInputStream fin = new FileInputStream(localLogConfig))
      {
        logProps.load(fin);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      return null;
    });
  }

  /**
   * Construct the settings wrapper around a supplied copy of raw properties.
   * @param settings Properties containing JUL settings.
   */
  public LogSettings(Properties settings)
  {
    logProps = (Properties)settings.clone();
  }

  /**
   * Access an independent copy of the properties used to initialize this instance.
   */
  public Properties getRawProperties()
  {
    return (Properties)logProps.clone();
  }

  /**
   * The format of the LogManager properties is:
   * {loggerName}.level = LEVEL
   * {loggerName}.handlers = class.name, class.name, ...
   * {loggerName}.handlers.prop = value
   *
   * To extract the loggerName,  we have to match 2 terms.
   * Note properties and logNames can contain many dots.
   */
  public List<String> getDeclaredLogs()
  {
    List<String> declared = new ArrayList<String>(logProps.size());

    for (String key : logProps.stringPropertyNames())
    {
      // Skips handler settings such as "java.util.logging.ConsoleHandler.level", which would
      // otherwise be taken for loggers.
      if (key.startsWith("java.util.logging.")) continue;

      if (!key.endsWith(".level")) continue;

      // Cuts only the final ".level" suffix. For example, "a.b.c.level" gives "a.b.c", and
      // ".level" gives "", the root logger.
      declared.add(key.substring(0, key.lastIndexOf('.')));
    }

    Collections.sort(declared);
    return declared;
  }

  /**
   * Blank loggers are inherently the root logger.
   *
   * @param logName logger name.
   * @return the assigned log level. May be null if unspecified.
   */
  public Level getLogLevel(String logName)
  {
    String level = logProps.getProperty(logName + ".level");
    // Level.parse throws IllegalArgumentException on unknown text.
    return level == null ? null : Level.parse(level);
  }

  /**
   * @param logName Specific loggers must be named. Root logger is "".
   */
  public void setLogLevel(String logName, Level level)
  {
    logProps.setProperty(logName + ".level", level.getName());
  }

  /**
   * Remove any overrides for the specified logger.
   */
  public void removeLogSettings(String logName)
  {
    final String levelName = logName + ".level";
    final String handlerName = logName + ".handlers";
    final String useParentsName = logName + ".useParentHandlers";

    // Iterates over a snapshot of the names, so removing entries during the loop is allowed.
    for (String prop : logProps.stringPropertyNames())
    {
      if (!prop.equals(levelName) && !prop.equals(handlerName) && !prop.equals(useParentsName))
      {
        continue;
      }
      logProps.remove(prop);
    }
  }

  /**
   * Output a formatted, predictable, text file of the current LogManager state to the supplied OutputStream.
   */
  public void writeTo(OutputStream out)
  {
    PrintWriter p = new PrintWriter(out);
    // Each writer removes the keys it prints from this copy; whatever is left at the end was not
    // written.
    Map<String, String> working = new HashMap<String, String>();

    for (String key : logProps.stringPropertyNames())
    {
      working.put(key, logProps.getProperty(key));
    }

    writeHeader(p);
    writeRootSettings(p, working);
    writeLogs(p, working);
    writeRemaining(p, working);

    // writeRemaining clears every leftover key, so this exception signals a writer that printed a
    // key without removing it.
    if (!working.isEmpty())
    {
      throw new IllegalStateException("not all properties written???");
    }

    p.flush();
  }

  private void writeHeader(PrintWriter p)
  {
    p.println("# Auto-generated by Niagara on " + BAbsTime.now());
  }

  /**
   * Output root handlers and default level.
   *
   * @param p PrintWriter.
   * @param props LogManager properties to format.
   */
  private void writeRootSettings(PrintWriter p, Map<String, String> props)
  {
    // handlers
    String handlers = props.remove("handlers");
    // Defaults are filled in here, so the written file always holds root handlers and a root
    // level.
    if (handlers == null) handlers = "java.util.logging.ConsoleHandler";

    // default level
    String level = props.remove(".level");
    if (level == null) level = "INFO";

    p.println("handlers = " + handlers);
    p.println(".level = " + level);
    p.println();
  }

  /**
   * Output the level, useParentHandlers and handlers of each declared logger.
   *
   * @param p PrintWriter.
   * @param props LogManager properties to format.
   */
  private void writeLogs(PrintWriter p, Map<String, String> props)
  {
    List<String> declared = getDeclaredLogs();
    for (String log : declared)
    {
      // The root level was already written by writeRootSettings.
      if (log.isEmpty()) continue;

      String level = props.remove(log + ".level");
      String useParent = props.remove(log + ".useParentHandlers");
      String handlers = props.remove(log + ".handlers");

      // Every declared log has a ".level" key by definition, so level is not null here.
      p.println(log + ".level = " + level);
      if (useParent != null) p.println(log + ".useParentHandlers = " + useParent);
      if (handlers != null) p.println(log + ".handlers = " + handlers);
    }
    p.println();
  }

  /**
   * Print any properties not written so far.
   *
   * @param p PrintWriter.
   * @param props Log properties.
   */
  private void writeRemaining(PrintWriter p, Map<String, String> props)
  {
    List<String> keys = new ArrayList<String>(props.keySet());
    Collections.sort(keys);
    for (String key : keys)
    {
      // Written in sorted key order, so the output file stays stable from one save to the next.
      // Backslashes are doubled, as the reload reads them as escapes.
      p.println(key + " = " + props.remove(key).replace("\\", "\\\\"));
    }
    p.println();
  }

  /**
   * Working copy of values.
   */
  private final Properties logProps;

  /**
   * Output looks like "INFO [13:05:09 01-Jan-24 UTC][logger] message", followed by any thrown text
   * and a newline.
   */
  private static final String DefaultFormat = "%4$s [%1$tH:%1$tM:%1$tS %1$td-%1$tb-%1$ty %1$tZ][%3$s] %5$s%6$s%n";

  // read from the file system in calls to bootstrap().
  private static File localLogConfig;
}
