package javax.baja.log;

import com.tridium.logging.BILoggingService;
import com.tridium.logging.LogSettings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.Sys;

/**
 * Log provides utility methods for writing log entries using  the standard
 * Java log methods. The supported severities are TRACE, MESSAGE, WARNING,
 * ERROR and NONE.
 *
 */
public final class Log
{
  /**
   * No logging level
   */
  public static final int NONE = 4;

  /**
   * Only logs error messages.
   */
  public static final int ERROR = 3;

  /**
   * Logs warning messages or above.
   */
  public static final int WARNING = 2;

  /**
   * Logs information messages or above.
   */
  public static final int MESSAGE = 1;

  /**
   * Log all messages and output additional trace information if necessary.
   */
  public static final int TRACE = 0;

  /**
   * Convert a severity integer to its string equivalent.
   */
  public static String severityToString(int severity)
  {
    // Only the five constants map to names; any other value throws rather than returning a guess.
    switch(severity)
    {
      case TRACE:   return "trace";
      case MESSAGE: return "message";
      case WARNING: return "warning";
      case ERROR:   return "error";
      case NONE:    return "none";
      default :
        throw new IllegalArgumentException();
    }
  }

  /**
   * Inverse of severityToString; matching is exact and case-sensitive, so "Trace" or null throws
   * IllegalArgumentException.
   */
  public static int severityFromString(String s)
  {
    if ("trace".equals(s)) return TRACE;
    if ("message".equals(s)) return MESSAGE;
    if ("warning".equals(s)) return WARNING;
    if ("error".equals(s)) return ERROR;
    if ("none".equals(s)) return NONE;

    throw new IllegalArgumentException();
  }

  /**
   * Return an array of the current loggers.
   */
  public static synchronized Log[] getLogs()
  {
    // Names are lowercased into a parallel array so the sort is case-insensitive and moves each
    // Log with its name.
    Log[] logArray = new Log[logs.size()];
    String[] names  = new String[logArray.length];
    Enumeration<Log> e = logs.elements();
    int i = 0;
    while(e.hasMoreElements())
    {
      logArray[i] = e.nextElement();
      names[i] = logArray[i].getLogName().toLowerCase();
      i++;
    }
    SortUtil.sort(names, logArray);
    return logArray;
  }

  /**
   * Determine if the log is already configured by examining the loggers.
   */
  public static synchronized boolean isLog( String logName )
  {
    return logs.containsKey( logName );
  }

  /**
   * Get the log with the given name, creating it if necessary.
   */
  public static synchronized Log getLog(String logName)
  {
    Log log = logs.get(logName);
    if (log != null) return log;

    // If we have a logger, the type is the same severity as the java logger. Otherwise
    // if the logger doesn't exist, then use root logger's severity.
    Logger logger = Logger.getLogger(logName);
    Level l = logger.getLevel();

    if (l == null)
    {
      Logger p = logger.getParent();
      while (p != null)
      {
        l = p.getLevel();
        if (l != null) break;
        p = p.getParent();
      }

      if (l == null)
      {
        l = Logger.getLogger("").getLevel();
      }
    }

    final int severity = levelToSeverity(l);
    // The constructor calls setLevel on a shared Logger, which a security manager may restrict, so
    // it runs privileged.
    log = AccessController.doPrivileged(new PrivilegedAction<Log>()
      {
        public Log run()
        {
          return new Log(logName, severity);
        }
      });
    // The Log is cached under its exact name, so later getLog calls return this instance without
    // rereading the logger level.
    logs.put(logName, log);
    return log;
  }

  /**
   * Remove a log and its settings.
   */
  public static synchronized void deleteLog(String logName)
  {
    Log log = logs.get(logName);
    if (log != null)
    {
      // turn off immediately
      log.delegate.setLevel(Level.OFF);

      // update log settings
      BILoggingService loggingService = getLoggingService();
      try
      {
        LogSettings settings = new LogSettings(loggingService.readLogSettings());
        settings.removeLogSettings(logName);
        loggingService.reload(settings.getRawProperties());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // Runs even when no Log was cached, so deleting an unknown name is harmless.
    logs.remove(logName);
  }

  /**
   * Thresholds run from OFF downward, so a level between two standard ones takes the lower
   * severity; for example CONFIG (700) and FINE (500) both give TRACE.
   */
  public static int levelToSeverity(Level l)
  {
    if (l == null) return NONE;
    int v = l.intValue();
    if (v >= Level.OFF.intValue()) return NONE;
    if (v >= Level.SEVERE.intValue()) return ERROR;
    if (v >= Level.WARNING.intValue()) return WARNING;
    if (v >= Level.INFO.intValue()) return MESSAGE;
    return TRACE;
  }

  private Log(String logName, int maxSeverity)
  {
    delegate = Logger.getLogger(logName);
    delegate.setLevel(severityToLevel(maxSeverity));
    this.logName = logName;
  }

  /**
   * Out-of-range severities fall through to Level.ALL, so an unknown value enables every record
   * instead of throwing.
   */
  private static Level severityToLevel(int maxSeverity)
  {
    switch(maxSeverity)
    {
      case Log.TRACE:   return Level.FINE;
      case Log.MESSAGE: return Level.INFO;
      case Log.WARNING: return Level.WARNING;
      case Log.ERROR:   return Level.SEVERE;
      case Log.NONE:    return Level.OFF;
    }

    return Level.ALL;
  }

  private static BILoggingService getLoggingService()
  {
    BILoggingService loggingService;
    if (Sys.getStation() != null)
    {
      loggingService = (BILoggingService) Sys.getService(BILoggingService.TYPE);
    }
    else
    {
      // running in workbench
      loggingService = (BILoggingService) BOrd.make("workbench:/tools/workbench:LoggerConfigurationTool").get();
    }

    return loggingService;
  }

  /**
   * Get the name for this log
   *
   */
  public String getLogName()
  {
    return logName;
  }

  /**
   * Determine if the specified logging level is loggable.
   */
  public boolean isLoggable( int severity )
  {
    return delegate.isLoggable(severityToLevel(severity));
  }

  /**
   * Determine if trace logging is currently on.
   */
  public boolean isTraceOn()
  {
    return delegate.isLoggable(Level.FINE);
  }

  /**
   * Get the severity
   */
  public int getSeverity()
  {
    Level l = delegate.getLevel();

    // check heirarchy
    Logger p = delegate;
    while(l == null && p != null)
    {
      p = p.getParent();
      l = p.getLevel();
    }

    return levelToSeverity(l);
  }

  public String getSeverityString()
  {
    return severityToString(getSeverity());
  }

  /**
   * Set the logging severity
   */
  public void setSeverity(int maxSeverity)
  {
    delegate.setLevel(severityToLevel(maxSeverity));

    // Turning a log off needs nothing more; any other level also reads the stored settings.
    if (delegate.getLevel().equals(Level.OFF))
    {
      return; // nothing to do
    }

    BILoggingService loggingService = getLoggingService();
    try
    {
      new LogSettings(loggingService.readLogSettings());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Log an error level message.
   */
  public void error( String msg )
  {
    delegate.severe( msg );
  }

  /**
   * Log an error.
   */
  public void error( String msg, Throwable ex )
  {
    delegate.log(Level.SEVERE, msg, ex);
  }

  /**
   * Log a warning message.
   */
  public void warning( String msg )
  {
    delegate.warning( msg );
  }

  /**
   * Log a warning event.
   */
  public void warning( String msg, Throwable ex )
  {
    delegate.log(Level.WARNING, msg, ex);
  }

  /**
   * Log an information message.
   */
  public void message( String msg )
  {
    delegate.info( msg );
  }

  /**
   * Log a message event.
   */
  public void message( String msg, Throwable ex )
  {
    delegate.log(Level.INFO, msg, ex);
  }

  /**
   * Log a trace level message.
   */
  public void trace( String msg )
  {
    delegate.fine( msg );
  }

  /**
   * Log a trace level event.
   */
  public void trace( String msg, Throwable ex )
  {
    delegate.log(Level.FINE, msg, ex);
  }

  public void trace(byte[] buf)
  {
    log(TRACE, "", null, buf);
  }

  public void trace(byte[] buf, int offset, int length)
  {
    log(TRACE, "", null, buf, offset, length);
  }

  public void trace(String msg, byte[] buf)
  {
    log(TRACE, msg, null, buf);
  }

  public void trace(String msg, byte[] buf, int offset, int length)
  {
    log(TRACE, msg, null, buf, offset, length);
  }

  /**
   * Log a message with a severity.
   */
  public void log( int severity, String msg, Throwable ex )
  {
    delegate.log(severityToLevel(severity), msg, ex);
  }

  /**
   * Log a message with a severity with a byte array attachment.
   */
  public void log( int severity, String msg, Throwable ex, byte[] buf)
  {
    log(severity, msg, ex, buf, 0, buf.length);
  }

  public void log( int severity, String msg, Throwable ex, byte[] buf, int offset, int length)
  {
    // A null message becomes empty, so a byte dump can still be appended to it.
    String m = msg == null ? "" : msg;

    // The hex dump is added only for a non-empty buffer; offset and length are handed to hexDump
    // unchecked.
    if (buf != null && buf.length > 0)
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw  = new PrintWriter(sw);
      ByteArrayUtil.hexDump(pw, buf, offset, length);
      m = m + '\n' + sw.toString();
    }

    delegate.log(severityToLevel(severity), m, ex);
  }

  private static Hashtable<String, Log> logs = new Hashtable<String, Log>();
  private static Properties props;
  private final Logger delegate;
  private final String logName;
}
