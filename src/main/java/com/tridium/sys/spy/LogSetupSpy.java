/*
 * Renders a table of every logger registered with the logging service, with one link per level,
 * and turns clicks on those links into changes to the stored log settings. Each link is a command,
 * optionally followed by a dash and a logger name, plus a CSRF token. find strips the token,
 * splits the command from the name and routes to change or removeConfiguredLog. These record the
 * request in logToLevel, removedLogs or the root fields, then call saveChanges, which writes
 * everything into settings and reloads the service. write must have run on the same instance
 * first, because it fills in settings, logs and loggingService, which those handlers use.
 */
package com.tridium.sys.spy;

import com.tridium.logging.BILoggingService;
import com.tridium.logging.LogSettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.baja.naming.BOrd;
import javax.baja.spy.ISpyDir;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;

import org.owasp.encoder.Encode;

public class LogSetupSpy extends Spy implements ISpyDir {

  /**
   * Parsed copy of the service's current settings; write replaces it on every render, and
   * saveChanges edits it.
   */
  private LogSettings settings;
  /**
   * Requested levels keyed by logger name. Entries build up across clicks on this instance and are
   * reapplied by every save; only removeConfiguredLog takes entries out.
   */
  private Map<String, Object> logToLevel = new HashMap<>();
  private BILoggingService loggingService;
  /**
   * Loggers whose explicit level is to be dropped on the next save; saveChanges empties this set
   * when it finishes.
   */
  private Set<String> removedLogs = new HashSet<>();
  /**
   * Registered logger names from the last write, sorted in place. Commands without a logger name
   * apply to every name in this list.
   */
  private List<String>  logs;

  /**
   * Name used for the root row; a link such as "WARNING-.level" sets root_sev instead of a named
   * logger.
   */
  private final String ROOT = ".level";
  /**
   * Once set, this stays true, so every later save on this instance writes root_sev again.
   */
  private Boolean rootChange = false;
  private Level root_sev = null;
/*---------------------------------------------------------------------------*/
/* empty array of child spy names */
/*---------------------------------------------------------------------------*/
  private static final String[] childSpyName = new String[0];
  public String[] list()
  {
    return childSpyName;
  }

  @Override
  public Spy find(String logpath) {
    // write's error path passes the bare name "ErrorPage", which has no token to strip; it has no
    // dash, so it falls through to the default message page.
    String namePart = logpath;
    
    //a csrf token is added for the cmds we take action on the page for an operator to change the level of
    //a log record.
    if(!logpath.equals("ErrorPage")) {
      namePart = SpyWriter.getNameWithoutCsrfToken(logpath);
    }
    
    String cmd = namePart;
    String log = null;
    
    
    // If a dash is contained in 'cmd' then the sub-string before the dash will be the command
    // and the sub-string after the dash must be rest of the log path. 
    // e.g. /logSetup/WARNING-db.test.b.c.
    Spy spyPage = null;
    // Example: "WARNING-db.test.b.c" has its first dash at index 7, giving cmd "WARNING" and log
    // "db.test.b.c"; later dashes stay in the logger name. With no dash, or a dash at index 0, cmd
    // is the whole string and log stays null, which means apply to every logger.
    int dash = namePart.indexOf('-');
    if (dash > 0)
    {
      cmd = namePart.substring(0, dash);
      log = namePart.substring(dash + 1);
    }
    
    // Any unrecognized command produces a message page instead of a change.
    switch(cmd)
    {
      case "OFF":
        spyPage = change(log, Level.OFF);
        break;
      case "SEVERE":
        spyPage = change(log, Level.SEVERE);
        break;
      case "WARNING":
        spyPage = change(log, Level.WARNING);
        break;
      case "INFO":
        spyPage = change(log, Level.INFO);
        break;
      case "CONFIG":
        spyPage = change(log, Level.CONFIG);
        break;
      case "FINE":
        spyPage = change(log, Level.FINE);
        break;
      case "FINER":
        spyPage = change(log, Level.FINER);
        break;
      case "FINEST":
        spyPage = change(log, Level.FINEST);
        break;
      case "ALL":
        spyPage = change(log, Level.ALL);
        break;
      case "DEFAULT":
        // DEFAULT removes the explicit level, so the logger falls back to its inherited level.
        spyPage = removeConfiguredLog(log);
        break;
      default:
        spyPage = new DefaultSpy("Desired Log Page Could Not Be Found !! ");
        break;
    }
      
    return spyPage;
  }

  @Override
  public void write(SpyWriter out) {
    
    try
    {
      // Inside a station the logging service comes from the service registry; otherwise it is
      // resolved from the workbench logger configuration tool ord.
      if(Sys.getStation() != null)
      {
        loggingService = (BILoggingService)Sys.getService(BILoggingService.TYPE);
      }
      else
      {
        loggingService  =
          (BILoggingService)BOrd.make("workbench:/tools/workbench:LoggerConfigurationTool").get();
      }
      
      // Settings are reread on every render, so the table always shows what was last saved.
      settings = new LogSettings(loggingService.readLogSettings());
      logs = loggingService.getRegisteredLoggers();
      
      List<String> declared = settings.getDeclaredLogs();
      // The sort changes the list that change and removeConfiguredLog later iterate.
      Collections.sort(logs, String.CASE_INSENSITIVE_ORDER);
      Iterator<String> reg_log_itr = logs.iterator();
      
      out.startTable( true );
      // Twelve columns: name, current level, then ten command links.
      out.trTitle("Log Configuration", 12);
      out.w("<tr>");
      // Header links carry no logger name, so each applies its command to every registered logger.
      out.thTitle("Log").thTitle("Level")
          .thTitle("<a color='black' href='spy:/logSetup/" + 
                    cmdToHref("OFF", null) + "'>" + "OFF" + "</a>")
         .thTitle("<a color='black' href='spy:/logSetup/" + 
                    cmdToHref("SEVERE", null) + "'>" + "SEVERE" + "</a>")
         .thTitle("<a color='black' href='spy:/logSetup/" + 
                    cmdToHref("WARNING", null) + "'>" + "WARNING" + "</a>")
         .thTitle("<a color='black' href='spy:/logSetup/" + 
                    cmdToHref("INFO", null) + "'>" + "INFO" + "</a>")
         .thTitle("<a color='black' href='spy:/logSetup/" + 
                    cmdToHref("CONFIG", null) + "'>" + "CONFIG" + "</a>")
         .thTitle("<a color='black' href='spy:/logSetup/" + 
                    cmdToHref("FINE", null) + "'>" + "FINE" + "</a>")
         .thTitle("<a color='black' href='spy:/logSetup/" + 
                    cmdToHref("FINER", null) + "'>" + "FINER" + "</a>")
         .thTitle("<a color='black' href='spy:/logSetup/" + 
                    cmdToHref("FINEST", null) + "'>" + "FINEST" + "</a>")
         .thTitle("<a color='black' href='spy:/logSetup/" + 
                    cmdToHref("ALL", null) + "'>" + "ALL" + "</a>")
         .thTitle("<a color='black' href='spy:/logSetup/" + 
                    cmdToHref("DEFAULT", null) + "'>" + "DEFAULT" + "</a>")
      .w("</tr>");
      
      Level sev;
      // The first declared entry supplies the root level. If no log is declared, get throws, and
      // the catch below shows the error page instead of the table.
      sev = settings.getLogLevel(declared.get(0));
      writeLogRow(ROOT, out, sev);
      String logName;
      
      while(reg_log_itr.hasNext())
      {
        logName = reg_log_itr.next();
        // Blank or null logger names get no row.
        if(logName == null || logName.trim().equals("")) 
        {
          continue;
        }
        sev = null;
        // Loggers without an explicit entry get a null level, which the row renders as DEFAULT.
        if(declared.contains(logName))
        {
         sev = settings.getLogLevel(logName);
        }
        writeLogRow(logName, out, sev);
      }
      out.endTable();
    }
    catch (Exception e)
    {
      // Any failure while building the table replaces it with the error message page.
      try
      {
        find("ErrorPage").write(out);
      } catch (Exception e1)
      {
        e1.printStackTrace();
      }
    }
  }
  
  private void writeLogRow(String logName, SpyWriter out, Level sev)
  {
    // The current level is shown as a plain [X]; every other level becomes a link that sets it for
    // this logger.
    String off = sev == Level.OFF ? "[X]" : "[<a href='spy:/logSetup/" + cmdToHref("OFF", logName) + "'>_</a>]";
    String severe = sev == Level.SEVERE ? "[X]" : "[<a href='spy:/logSetup/" + cmdToHref("SEVERE", logName) + "'>_</a>]";
    String warning = sev == Level.WARNING ? "[X]" : "[<a href='spy:/logSetup/" + cmdToHref("WARNING", logName) + "'>_</a>]";
    String info = sev == Level.INFO ? "[X]" : "[<a href='spy:/logSetup/" + cmdToHref("INFO", logName) + "'>_</a>]";
    String config = sev == Level.CONFIG ? "[X]" : "[<a href='spy:/logSetup/" + cmdToHref("CONFIG", logName) + "'>_</a>]";
    String fine = sev == Level.FINE ? "[X]" : "[<a href='spy:/logSetup/" + cmdToHref("FINE", logName) + "'>_</a>]";
    String finer = sev == Level.FINER ? "[X]" : "[<a href='spy:/logSetup/" + cmdToHref("FINER", logName) + "'>_</a>]";
    String finest = sev == Level.FINEST ? "[X]" : "[<a href='spy:/logSetup/" + cmdToHref("FINEST", logName) + "'>_</a>]";
    String all = sev == Level.ALL ? "[X]" : "[<a href='spy:/logSetup/" + cmdToHref("ALL", logName) + "'>_</a>]";
    // A null level means no explicit setting, so the DEFAULT column is the marked one.
    String remove = sev == null ? "[X]" : "[<a href='spy:/logSetup/" + cmdToHref("DEFAULT", logName) + "'>_</a>]";
    
    out.w("<tr>");
    // The link strings above were built with ".level" before this rename, so root links still
    // target the root. The root cannot be reset to default.
    if(logName.equals(ROOT))
    {
      logName = "DEFAULT";
      remove = "Not Applicable";
    }
    out.w("<td align='left' nowrap='true'>").w(logName).w("</td>");
    if(sev == null)
    {
      out.w("<td align='left' nowrap='true'>").w("DEFAULT").w("</td>");
    }
    else
    {
      out.w("<td align='left' nowrap='true'>").w(sev).w("</td>");
    }
    out.w("<td align='center' nowrap='true'>").w(off).w("</td>");
    out.w("<td align='center' nowrap='true'>").w(severe).w("</td>");
    out.w("<td align='center' nowrap='true'>").w(warning).w("</td>");
    out.w("<td align='center' nowrap='true'>").w(info).w("</td>");
    out.w("<td align='center' nowrap='true'>").w(config).w("</td>");
    out.w("<td align='center' nowrap='true'>").w(fine).w("</td>");
    out.w("<td align='center' nowrap='true'>").w(finer).w("</td>");
    out.w("<td align='center' nowrap='true'>").w(finest).w("</td>");
    out.w("<td align='center' nowrap='true'>").w(all).w("</td>");
    out.w("<td align='center' nowrap='true'>").w(remove).w("</td>");
    out.w("</tr>\n");
  }

  /** Add a csrf token to an href command.
   *  @param cmd href command
   *  @param logName logName to append to cmd
   */
  public String cmdToHref(String cmd, String logName)
  {
    // Example: ("INFO", null) tokenizes "INFO", which applies to all loggers; ("INFO", "a.b")
    // tokenizes "INFO-a.b".
    if (logName == null)
    {
      return SpyWriter.addCsrfToken(cmd);
    }
    else
    {
      return SpyWriter.addCsrfToken(cmd + '-' + logName);
    }
  }
  /**
   * Result page for a change: it prints the escaped message, then the full table through the
   * inherited write, which reloads the service and settings for this new instance.
   */
  private static class MessageLogSetupSpy extends LogSetupSpy
  {
    String message;

    public MessageLogSetupSpy(String message)
    {
      this.message = message;
    }

    public void write(SpyWriter out)
    {
      out.write("<br><b>");
      out.write(Encode.forHtml(message));
      out.write("</b><br><br>");
      super.write(out);
    }
  }
  
  public void saveChanges()
  {
    for(String removedLog : removedLogs)
    {
      // Colons and equals signs in logger names are escaped with a backslash, as in Java
      // properties keys; for example, "a:b" becomes "a\:b".
      if(removedLog.contains(":") || removedLog.contains("="))
      {
        settings.removeLogSettings(removedLog.replace(":", "\\:").replace("=", "\\="));
      }
      else
      {
        settings.removeLogSettings(removedLog);
      }
    }
    
    // Every accumulated level is applied again, not just the newest request.
    Iterator<Map.Entry<String, Object>> itr = logToLevel.entrySet().iterator();   
    while(itr.hasNext())
    {
      Map.Entry<String, Object> entry = itr.next();
      if((entry.getKey().contains(":") || entry.getKey().contains("=")))
      {
        // The stored values are Level objects, so parsing their string form returns the same level
        // name.
        settings.setLogLevel(entry.getKey().replace(":", "\\:").replace("=", "\\="), Level.parse(entry.getValue().toString()));
      }
      else
      {
        settings.setLogLevel(entry.getKey(), Level.parse(entry.getValue().toString()));
      }
    }
    if(rootChange)
    {
      // The root level is stored under the empty name.
      settings.setLogLevel("", root_sev);
    }
    try
    {
      // A reload failure is only printed, and removedLogs is still cleared afterwards.
      loggingService.reload(settings.getRawProperties());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    removedLogs.clear();
  }

  private Spy removeConfiguredLog(String log)
  {
    if(log != null)
    {
      // Removing the entry from logToLevel first stops this save from setting the level again.
      logToLevel.remove(log);
      removedLogs.add(log);
      saveChanges();
      return new MessageLogSetupSpy("The Log " + log + " has been set to default Log level");
    }
    // With no name, every logger from the last render is reset; the root level is left unchanged.
    for(int i = 0; i < logs.size(); i++)
    {
      logToLevel.remove(logs.get(i));
      removedLogs.add(logs.get(i));
    }
    saveChanges();
    return new MessageLogSetupSpy("All the Logs have been set to default");
  }

  public Spy change(String log, Level severity)
  {
    if(log != null)
    {
      if(log.equals(ROOT))
      {
        root_sev = severity;
        rootChange = true;
        saveChanges();
        return new MessageLogSetupSpy("Changed Default log to level '" + severity + "'.");
      }
      logToLevel.put(log, severity);
      saveChanges();
      return new MessageLogSetupSpy("Changed " + log+ " log to level '" + severity + "'.");
    }
    // With no name, every registered logger from the last render gets this level; the root is not
    // included.
    for(int i =0; i < logs.size(); i++)
    {
      logToLevel.put(logs.get(i), severity);
    }
    saveChanges();
    return new MessageLogSetupSpy("All logs changed to level '" + severity + "'.");
  }


  /**
   * Message-only page used for unknown commands and errors; unlike MessageLogSetupSpy, it does not
   * render the table.
   */
  private static class DefaultSpy extends LogSetupSpy
  {
    String message;

    public DefaultSpy(String message)
    {
      this.message = message;
    }

    public void write(SpyWriter out)
    {
      out.write("<br><b>");
      out.write(message);
      out.write("</b><br><br>");
    }
  }
}
