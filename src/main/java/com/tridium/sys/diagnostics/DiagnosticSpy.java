/*
 * Builds the diagnostics spy pages under the system managers spy directory, from timing statistics
 * kept by DiagnosticUtil. SummaryPage is the root. Its write lists every instrumented function by
 * descending total time and links to per-function KeySpy and per-key DetailSpy pages. Its find
 * turns dotted child names made by encodeChildPage ("page.function.key") back into those pages.
 * Reset, ignore, resetAll and pause names carry a CSRF token checked with verifyNameAndCsrfToken;
 * the resulting ResetSpy or pause ActionSpy performs its action when written. Raw times are
 * divided by CONVERT_TO_MILLIS to get milliseconds, and percentages are taken against
 * DiagnosticUtil.getDiagnosticDuration().
 */
package com.tridium.sys.diagnostics;

import com.tridium.nre.diagnostics.DiagnosticStats;
import com.tridium.nre.diagnostics.DiagnosticUtil;
import com.tridium.sys.Nre;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;

/**
 * Spy page for diagnostic information
 *
 */
public class DiagnosticSpy
{
  public static void postInit()
  {
    // Delegates so that registration happens through the same path whether called directly or at
    // post-init.
    initSpy();
  }
  
  public static void initSpy()
  {
    // Registers the root page under the name "diagnosticManager"; the child pages are not
    // registered but created on demand by SummaryPage.find.
    Nre.spySysManagers.add("diagnosticManager", new SummaryPage());
  }
  
  public static class SummaryPage extends SpyDir
  {
    public SummaryPage()
    {
      // The anonymous subclass writes the title and Return link, then pauses collection, so every
      // render of this child pauses diagnostics.
      add("pause", new ActionSpy("Pause Diagnostics") { public void write(SpyWriter out) { super.write(out); DiagnosticUtil.pause(); } } );
    }
    
    /**
     * Resolves a child name such as "keys.foo" or "details.foo.bar": the first dot-separated
     * segment selects the page, the second and third are SlotPath-unescaped into function name and
     * key.
     */
    public Spy find(String name)
    {
      String spyPage = null;
      String functionName = null;
      String key = null;
      
      String[] split = TextUtil.split(name, '.');
      
      if (split.length > 0)
        spyPage = split[0];
      if (split.length > 1)
        functionName = SlotPath.unescape(split[1]);
      if (split.length > 2)
        key = SlotPath.unescape(split[2]);
      
      // Checked before any stats lookup, so reset-all works even with no stats; a ResetSpy with
      // null function and null keyStat calls DiagnosticUtil.reset().
      if ((spyPage != null) && SpyWriter.verifyNameAndCsrfToken(spyPage, "resetAll"))
        return new ResetSpy("Reset All", null, null);
      
      // When no stats exist for the function, the keys, details, reset and ignore branches are all
      // skipped and lookup falls through to the registered children.
      DiagnosticStats stats = DiagnosticUtil.getAllStats().get(functionName);
      
      if ((spyPage != null) && spyPage.equals("keys") && (stats != null))
        return new KeySpy(stats);
      
      DiagnosticStats.KeyStat keyStat = null;
      
      if (stats != null)
      {
        // keyStat stays null when the function keeps no key usage or the key is absent; reset or
        // ignore then applies to the whole function.
        if (stats.getKeyUsage() != null)
          keyStat = stats.getKeyUsage().get(key);
        
        if ((spyPage != null) && spyPage.equals("details") && (keyStat != null))
          return new DetailSpy(keyStat);
        
        if ((spyPage != null) && (SpyWriter.verifyNameAndCsrfToken(spyPage, "reset") || SpyWriter.verifyNameAndCsrfToken(spyPage, "ignore")))
        {
          // Re-checked to pick the action, since the branch condition accepts either token-bearing
          // name. The title is built from both names, e.g. "reset foo bar".
          boolean ignore = SpyWriter.verifyNameAndCsrfToken(spyPage, "ignore");
          String  resetOrIgnore = ignore ? "ignore" : "reset";
          return new ResetSpy(resetOrIgnore + " " + functionName + " " + key, functionName, keyStat, ignore);
        }
      }
      
      // Only the token-bearing name reaches the registered pause child; the bare name "pause" is
      // refused below so the action cannot run without a valid token.
      if (SpyWriter.verifyNameAndCsrfToken(name, "pause"))
        return super.find("pause");
      
      if ("pause".equals(name))
        return null;
      
      return super.find(name);
    }
    
    public void write(SpyWriter out) throws Exception
    {
      long duration = DiagnosticUtil.getDiagnosticDuration();
      long accumulatedDuration = 0;
      
      Map<String, DiagnosticStats> allStats = DiagnosticUtil.getAllStats();

      // Percentages below still divide by duration even when nothing was collected.
      boolean inUse = (allStats.size() != 0);

      if(!inUse)
      {
        out.w("<b>No Diagnostic Information Collected</b>");
      }
      else
      {

        out.startTable(true);

        out.w("<tr>");
        out.thTitle("Function").thTitle("Total Time").thTitle("avg per call (ms)").thTitle("Runtime %").thTitle("Count");

        if(DiagnosticStats.MAX_KEY_USAGES > 0)
        {
          out.thTitle("Highest Key Count").thTitle("Highest Key");
        }
        out.w("</tr>");

        // Entries come sorted by descending total time, so the costliest function is listed first.
        for(Map.Entry<String, DiagnosticStats> anAllStatsEntry : entriesForDiagStatSortedByValues(allStats))
        {
          long highestCount = 0;
          String highestKey = null;

          String key = anAllStatsEntry.getKey();
          DiagnosticStats stats = allStats.get(key);

          // Finds the non-ignored key with the most calls; on a tie the first one seen wins, and
          // highestKey stays null when every key is ignored or there are none.
          if(stats.getKeyUsage() != null)
          {
            Object[] values = stats.getKeyUsage().values().toArray();

            for (Object value : values)
            {
              DiagnosticStats.KeyStat keyStat = (DiagnosticStats.KeyStat)value;

              if((keyStat.getIgnore()))
              {
                continue;
              }

              long count = keyStat.getCallCount();

              if(count > highestCount)
              {
                highestCount = count;
                highestKey = keyStat.getKey();
              }
            }
          }


          // Total time in milliseconds divided by the number of calls, e.g. 5,000,000 raw units
          // over 4 calls gives 5.0 / 4 = 1.25 ms.
          double averageTimePerCall = (stats.getTotalTime() / CONVERT_TO_MILLIS) / stats.getFunctionCalls();

          // Truncated to whole milliseconds before the percentage, e.g. 2,500,000 raw units gives
          // 2 ms, which is 0.2% of a 1000 ms duration.
          long totalReadMs = (long)(stats.getTotalTime() / CONVERT_TO_MILLIS);
          double percentOfDiagnosis = ((totalReadMs * 100.0) / duration);
          // Sum of the truncated per-function times, reported as the summary Runtime %.
          accumulatedDuration += totalReadMs;

          String highestKeyDisplay = "none";

          if((highestKey != null) && (highestKey.length() > 0))
          {
            highestKeyDisplay = highestKey;
          }

          out.w("<tr>");
          out.w("<td align='left' nowrap='true'>").w(key).w("</td>");
          out.w("<td align='left' nowrap='true'>").w(BRelTime.make(totalReadMs)).w("</td>");
          out.w("<td align='left' nowrap='true'>").w(toDisplayString(averageTimePerCall)).w("</td>");
          out.w("<td align='left' nowrap='true'>").w(toDisplayString(percentOfDiagnosis)).w("</td>");
          // The call count links to the keys page for this function, named "keys.<escaped
          // function>".
          out.w("<td align='left' nowrap='true'>").w("<a href='" + encodeChildPage("keys", stats.getFunctionName(), null) + "'>" + stats.getFunctionCalls() + "</a>").w("</td>");

          // These two cells appear only for functions that keep key usage, matching the header
          // added when MAX_KEY_USAGES is positive.
          if((stats.getKeyUsage() != null) && (DiagnosticStats.MAX_KEY_USAGES > 0))
          {
            if(highestCount > 0)
            {
              // Links straight to the details page of the busiest key.
              out.w("<td align='left' nowrap='true'>").w("<a href='" + encodeChildPage("details", stats.getFunctionName(), highestKey) + "'>" + highestCount + "</a>").w("</td>");
            }
            else
            {
              out.w("<td align='left' nowrap='true'>").w(highestCount).w("</td>");
            }
            out.w("<td align='left' nowrap='true'>").w(highestKeyDisplay).w("</td>");
          }

          out.w("</tr>\n");
        }

        out.endTable();
      }

      double accumulatedPercentOfDiagnosis = ((accumulatedDuration * 100.0) / duration);

      String state = "Running";

      // Paused takes precedence over Available; Running is shown only when stats exist and no stop
      // time is set.
      if(DiagnosticUtil.getDiagnosticStop() != 0)
      {
        state = "Paused";
      }
      else if(!inUse)
      {
        state = "Available";
      }

      out.startProps("Diagnostics Summary");
      out.prop("State", state);
      out.prop("Start Time", BAbsTime.make(DiagnosticUtil.getDiagnosticStart()).toString(SHOW_MILLIS));

      if(DiagnosticUtil.getDiagnosticStop() != 0)
      {
        out.prop("Stop Time", BAbsTime.make(DiagnosticUtil.getDiagnosticStop()).toString(SHOW_MILLIS));
      }
      out.prop("Runtime Duration", BRelTime.make(duration));
      out.prop("Runtime %", toDisplayString(accumulatedPercentOfDiagnosis));
      out.prop("Keys   Limit", DiagnosticStats.MAX_KEY_USAGES);
      out.prop("Stacks Limit", DiagnosticStats.MAX_TIMED_STACKS);
      String mode = "runnable";
      if(DiagnosticStats.INCLUDE_WAIT_TIME)
      {
        mode = "runnable and wait time";
      }
      out.prop("Mode",  mode);

      // The link name carries a CSRF token that find verifies against "resetAll".
      out.prop("", "<a href='" + out.href(SpyWriter.addCsrfToken("resetAll")) + "'>Reset Diagnostics</a>");
      // The pause link is offered only while diagnostics are still running.
      if(DiagnosticUtil.getDiagnosticStop() == 0)
      {
        out.prop("", "<a href='" + out.href(SpyWriter.addCsrfToken("pause")) + "'>Pause Diagnostics</a>");
      }
      out.endProps();
    }

    /**
     * Override this function so that we still pass the postfix after manipulating the base name
     */
    public String regenerateNameWithCsrfToken(String invalidName)
    {
      String name = invalidName;
      String postFix = "";

      // Only the first dot splits the name, e.g. "reset<oldtoken>.foo.bar" regenerates the token
      // on "reset<oldtoken>" and re-appends ".foo.bar".
      int idx = invalidName.indexOf('.');

      if(idx >= 0)
      {
        name = invalidName.substring(0, idx);
        postFix = invalidName.substring(idx);
      }
      return super.regenerateNameWithCsrfToken(name) + postFix;
    }
  }

  /**
   * Per-function page listing its keys by descending total time, with Details, Reset and Ignore
   * links for each key plus function-wide totals.
   */
  public static class KeySpy extends SpyDir
  {
    private DiagnosticStats stats;

    public KeySpy(DiagnosticStats stats)
    {
      this.stats = stats;
    }

    public void write(SpyWriter out)
    {
      // Counts only keys not marked ignored; shown as Unique Keys.
      long keyCount = 0;

      long duration = DiagnosticUtil.getDiagnosticDuration();

      if(stats.getKeyUsage() != null)
      {
        out.w("<h4>Keys for " + stats.getFunctionName() + "</h4>");

        out.startTable(true);
        out.w("<tr>").thTitle("Key").thTitle("Total Time (ms)").thTitle("avg per call (ms)").thTitle("Count");
        out.thTitle("Runtime %").thTitle("").thTitle("").thTitle("").w("</tr>");

        List<Map.Entry<String, DiagnosticStats.KeyStat>> sortedStats = entriesForKeyStatSortedByValues(stats.getKeyUsage());

        for(Map.Entry<String, DiagnosticStats.KeyStat> entry : sortedStats)
        {
          DiagnosticStats.KeyStat keyStat = entry.getValue();

          if(keyStat.getIgnore())
          {
            continue;
          }

          keyCount++;

          double averageTimePerCall = (keyStat.getTotalTime() / CONVERT_TO_MILLIS) / keyStat.getCallCount();
          // Kept fractional here, unlike the truncated whole milliseconds on the summary page.
          double totalReadMs = keyStat.getTotalTime() / CONVERT_TO_MILLIS;
          double percentOfVMInRead = ((totalReadMs * 100.0) / duration);

          out.w("<tr>");
          out.w("<td align='left' nowrap='true'>").w(toDisplayString(keyStat.getKey())).w("</td>");
          out.w("<td align='left' nowrap='true'>").w(toDisplayString(totalReadMs)).w("</td>");
          out.w("<td align='left' nowrap='true'>").w(toDisplayString(averageTimePerCall)).w("</td>");
          out.w("<td align='left' nowrap='true'>").w(keyStat.getCallCount()).w("</td>");
          out.w("<td align='left' nowrap='true'>").w(toDisplayString(percentOfVMInRead)).w("</td>");
          // Links start with "../" because this page sits one level below SummaryPage, whose find
          // resolves them.
          out.w("<td align='left' nowrap='true'>").w("<a href='../" + encodeChildPage("details", keyStat.getFunctionName(), keyStat.getKey()) + "'>Details</a>").w("</td>");
          // The page segment is "reset" with a CSRF token appended, followed by escaped function
          // and key.
          out.w("<td align='left' nowrap='true'>").w("<a href='../" + encodeChildPage(SpyWriter.addCsrfToken("reset"), keyStat.getFunctionName(), keyStat.getKey()) + "'>Reset</a>").w("</td>");
          out.w("<td align='left' nowrap='true'>").w("<a href='../" + encodeChildPage(SpyWriter.addCsrfToken("ignore"), keyStat.getFunctionName(), keyStat.getKey()) + "'>Ignore</a>").w("</td>");
          out.w("</tr>\n");
        }
        out.endTable();
      }
      else
      {
        // Without key usage only a heading is written; the function totals below still appear.
        out.w("<h4>Details for " + stats.getFunctionName() + "</h4>");

      }
      double averageTimePerCall = ((stats.getTotalTime() / CONVERT_TO_MILLIS) / stats.getFunctionCalls());
      long totalReadMs = (long)(stats.getTotalTime() / CONVERT_TO_MILLIS);
      double percentOfDiagnosis = ((totalReadMs * 100.0) / duration);

      out.startProps();
      out.prop("Function", stats.getFunctionName());
      out.prop("Total Time", BRelTime.make(totalReadMs));
      out.prop("avg per call (ms)", toDisplayString(averageTimePerCall));
      out.prop("Runtime %", toDisplayString(percentOfDiagnosis));
      
      if(stats.getKeyUsage() != null)
      {
        out.prop("Unique Keys", "" + keyCount);
      }
      
      // Allow reset all keys here too:
      out.prop("", "<a href='../" + encodeChildPage(SpyWriter.addCsrfToken("reset"), stats.getFunctionName(), null) + "'>Reset All</a>");
      // No key segment is encoded, so find finds no KeyStat and the ResetSpy ignores the whole
      // function.
      out.prop("", "<a href='../" + encodeChildPage(SpyWriter.addCsrfToken("ignore"), stats.getFunctionName(), null) + "'>Ignore All</a>");
      out.endProps();
    }

    public String getTitle() { return "Keys"; }
  }

  /**
   * Per-key page showing totals and the recorded stack traces of recent timed calls.
   */
  public static class DetailSpy extends SpyDir
  {
    private DiagnosticStats.KeyStat keyStat;

    public DetailSpy(DiagnosticStats.KeyStat keyStat) { this.keyStat = keyStat; }

    public void write(SpyWriter out)
    {
      out.startProps();
      int recentStacksCount = 0;

      out.prop("Function", "" + keyStat.getFunctionName());
      out.prop("Key", "" + keyStat.getKey());
      Object[] array = null;

      if(keyStat.getStacks() != null)
      {
        array = keyStat.getStacks().values().toArray();
        // recentStacksCount stays 0 when the key keeps no stacks, which also skips the trace loop.
        recentStacksCount = array.length;
      }

      out.prop("Recent Stack Traces Count", "" + recentStacksCount);

      long duration = DiagnosticUtil.getDiagnosticDuration();

      double averageTimePerCall = (keyStat.getTotalTime() / CONVERT_TO_MILLIS) / keyStat.getCallCount();
      long totalReadMs = (long)(keyStat.getTotalTime() / CONVERT_TO_MILLIS);
      double percentOfDiagnosis = ((totalReadMs * 100.0) / duration);

      out.prop("averageTime/call", toDisplayString(averageTimePerCall) + " ms");
      out.prop("total calls", "" + keyStat.getCallCount());
      out.prop("total runtime for call", BRelTime.make(totalReadMs));
      out.prop("Runtime %", toDisplayString(percentOfDiagnosis) + " %");

      // The Reset link is shown only when more than one recent stack is recorded; Ignore is always
      // shown.
      if(recentStacksCount > 1)
        out.prop("", "<a href='../" + encodeChildPage(SpyWriter.addCsrfToken("reset"), keyStat.getFunctionName(), keyStat.getKey()) + "'>Reset</a>");
      
      out.prop("", "<a href='../" + encodeChildPage(SpyWriter.addCsrfToken("ignore"), keyStat.getFunctionName(), keyStat.getKey()) + "'>Ignore</a>");
      out.endProps();

      out.startProps();
      // Walks the stacks array from its last element to its first; the null check guards the case
      // with no stacks.
      for (int j = recentStacksCount - 1; j >= 0; j--)
      {
        if(array == null)
        {
          break;
        }

        DiagnosticStats.TimedStackTrace timedStack = (DiagnosticStats.TimedStackTrace)array[j];

        out.prop("Duration", "" + (timedStack.getTimePerCall() / CONVERT_TO_MILLIS) + " ms");
        out.prop("Time", BAbsTime.make(timedStack.getCurrentTimeMillis()).toString(SHOW_MILLIS));

        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        // The captured Throwable is printed into a string only to obtain its frames as text.
        timedStack.getStack().printStackTrace(printWriter);

        String[] lines = TextUtil.split(result.toString(), '\n');

        // The first four printed lines are skipped, leaving the frames from the fifth line on.
        for(int i=4; i < lines.length; i++)
        {
          out.prop("", lines[i]);
        }
      }
      out.endProps();
    }
  }

  /**
   * Simple page that shows a titled property block with a link back to the parent page.
   */
  public static class ActionSpy extends SpyDir
  {
    private String title;

    public ActionSpy(String title) { this.title = title; }
    public void write(SpyWriter out)
    {
      out.startProps(title);
      out.prop("", "<a href='..'>Return</a>");
      out.endProps();
    }
    public String getTitle() { return title; }
  }
  
  /**
   * Performs a reset or ignore when written, so each render of the page repeats the action.
   */
  public static class ResetSpy extends ActionSpy
  {
    private boolean       ignore;
    private String        functionName;
    private DiagnosticStats.KeyStat keyStat;
    
    public ResetSpy(String title, String functionName, DiagnosticStats.KeyStat keyStat)
    {
      this(title, functionName, keyStat, false);
    }
    
    public ResetSpy(String title, String functionName, DiagnosticStats.KeyStat keyStat, boolean ignore)
    {
      super(title);
      this.keyStat = keyStat;
      this.functionName = functionName;
      this.ignore = ignore;
    }

    public void write(SpyWriter out)
    {
      // Both null means reset everything; only keyStat null means the whole function; otherwise
      // the single key of keyStat.
      if(this.keyStat == null && this.functionName == null)
      {
        DiagnosticUtil.reset();
      }
      else if(this.keyStat == null)
      {
        if (ignore)
          DiagnosticUtil.ignoreFunction(functionName);
        else
          DiagnosticUtil.resetFunction(functionName);
      }
      else
      {
        if (ignore)
          DiagnosticUtil.ignoreKey(keyStat.getFunctionName(), keyStat.getKey());
        else
          DiagnosticUtil.resetKey(keyStat.getFunctionName(), keyStat.getKey());
      }
      
      // Written after the action so the Return link appears once the action has run.
      super.write(out);
    }
  }

  private static class TotalTimeCompare implements Comparator<Map.Entry<String, DiagnosticStats>>
  {
    public int compare(Map.Entry<String, DiagnosticStats> o1, Map.Entry<String, DiagnosticStats> o2)
    {
      DiagnosticStats stat1 = o1.getValue();
      DiagnosticStats stat2 = o2.getValue();

      // Arguments are swapped to sort by descending total time.
      return Double.compare(stat2.getTotalTime(), stat1.getTotalTime());
    }
  }

  private static class CountCompare implements Comparator<Map.Entry<String, DiagnosticStats.KeyStat>>
  {
    public int compare(Map.Entry<String, DiagnosticStats.KeyStat> o1, Map.Entry<String, DiagnosticStats.KeyStat> o2)
    {
      DiagnosticStats.KeyStat keyStat1 = o1.getValue();
      DiagnosticStats.KeyStat keyStat2 = o2.getValue();

      // Despite the class name, keys are ordered by descending total time, not call count.
      return Double.compare(keyStat2.getTotalTime(), keyStat1.getTotalTime());
    }
  }

  static List<Map.Entry<String, DiagnosticStats.KeyStat>> entriesForKeyStatSortedByValues(Map<String, DiagnosticStats.KeyStat> map)
  {
    // Sorts a copy of the entries; the map itself is not reordered.
    List<Map.Entry<String,DiagnosticStats.KeyStat>> sortedEntries = new ArrayList<Map.Entry<String, DiagnosticStats.KeyStat>>(map.entrySet());

    Collections.sort(sortedEntries, new CountCompare());

    return sortedEntries;
  }

  static List<Map.Entry<String, DiagnosticStats>> entriesForDiagStatSortedByValues(Map<String, DiagnosticStats> map)
  {
    // Sorts a copy of the entries; the map itself is not reordered.
    List<Map.Entry<String,DiagnosticStats>> sortedEntries = new ArrayList<Map.Entry<String, DiagnosticStats>>(map.entrySet());

    Collections.sort(sortedEntries, new TotalTimeCompare());

    return sortedEntries;
  }

  static String toDisplayString(String value)
  {
    if(value == null)
       {  return null; }

    // Values longer than 87 characters are cut to 87 and end with "...", e.g. a 100-character key
    // shows 87 characters plus the dots.
    if(value.length() > 87)
    { return value.substring(0,87) + "..."; }
    
    return value;
  }

  static String toDisplayString(double value)
  {
    // Below 1 the value shows three decimals, e.g. 0.25 becomes "0.250"; at 1 or more it shows one
    // decimal, e.g. 12.345 becomes "12.3" and 1234.5 becomes "1234.5".
    DecimalFormat format = new DecimalFormat("0.000");

    if(value >= 1)
    {
      format = new DecimalFormat("##.0");
    }

    return format.format(value);
  }

  /**
   * Builds names such as "details.foo.bar"; each part is SlotPath-escaped so that find's split on
   * '.' and unescape recover it, and null parts are omitted.
   */
  static String encodeChildPage(String child, String functionName, String key)
  {
    StringBuilder b = new StringBuilder();

    b.append(child);

    if(functionName != null)
      b.append(".").append(SlotPath.escape(functionName));

    if(key != null)
      b.append(".").append(SlotPath.escape(key));

    return b.toString();
  }

  /**
   * Facets used to format absolute times with milliseconds.
   */
  static BFacets SHOW_MILLIS = BFacets.make("showMilliseconds", true);
  /**
   * Divisor that turns the raw stats times into milliseconds, e.g. 3,000,000 becomes 3.0 ms.
   */
  static double  CONVERT_TO_MILLIS = 1000000.0;
}
