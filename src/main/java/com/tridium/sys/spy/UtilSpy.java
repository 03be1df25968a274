/*
 * Spy directory with three pages: a forced garbage collection report, a native thread dump
 * request, and JVM thread, class-loading and memory-pool figures from JMX. The two action pages
 * are reached only through names that carry a CSRF token. write adds the token when it builds
 * their links, and find checks it and refuses the bare names. The JMX page is found by its plain
 * name.
 */
package com.tridium.sys.spy;

import com.tridium.sys.Nre;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.List;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

/**
 * Spy directory of utility actions and JMX info.
 * 
 */
public class UtilSpy
  extends SpyDir
{
  /**
   * Entries are registered under plain names; find maps a tokenized name back to one of these.
   */
  public UtilSpy()
  {
    add("gc", new GC());
    add("forceThreadDump", new ForceThreadDump());
    add("JMX Info", new JmxInfo());
  }
  
  public Spy find(String name)
  {
    //add a csrf token to links that we take action on the page
    if(SpyWriter.verifyNameAndCsrfToken(name, "gc"))
    {
      return super.find("gc");
    }
    else if(SpyWriter.verifyNameAndCsrfToken(name, "forceThreadDump"))
    {
      return super.find("forceThreadDump");
    }
    else
    {
      // Bare action names return null, so a link without a token cannot run a collection or a
      // thread dump.
      if("gc".equals(name) || "forceThreadDump".equals(name)) return null;
      return super.find(name);
    }
  }
  
  public void write(SpyWriter out)
    throws Exception
  {
    out.w("<ul>");
    String[] list = list();
    for(int i=0; i<list.length; ++i)
    {
      String name = list[i];
      
      //add a csrf token to links that we take action on the page
      if(name.equals("gc") || name.equals("forceThreadDump"))
      {
        // The token is added only to the link target; the bare name in list[i] remains the
        // fallback title.
        name = SpyWriter.addCsrfToken(name);
      }
      
      // For action entries, this call goes through find's token check, because the bare names
      // return null.
      String title = find(name).getTitle();
      if (title == null) title = list[i];
      out.w("<li>").a(name, title).w("</li>\n");
    }
    out.w("</ul>");
    out.println("<hr>");
  }
  
////////////////////////////////////////////////////////////////
// GC
////////////////////////////////////////////////////////////////

  static class GC
    extends Spy
  {
    public void write(SpyWriter out)
      throws Exception
    {
      // Figures are in kilobytes. Freed is used-before minus used-after; for example, 150000kb
      // used before and 120000kb after gives 30000kb. The result is negative if usage grew.
      long totalMemBefore = Runtime.getRuntime().totalMemory() / 1024;
      long freeMemBefore = Runtime.getRuntime().freeMemory() / 1024;
      // System.gc only requests a collection, so the report can show nothing freed.
      System.gc();
      long totalMemAfter = Runtime.getRuntime().totalMemory() / 1024;
      long freeMemAfter = Runtime.getRuntime().freeMemory() / 1024;
      out.startProps("Force Garbage Collection");
      out.trTitle("Before GC", 2);
      out.prop("totalMemory", totalMemBefore + "kb");
      out.prop("freeMemory", freeMemBefore  + "kb");
      out.prop("usedMemory", (totalMemBefore - freeMemBefore) + "kb");
      out.trTitle("After GC", 2);
      out.prop("totalMemory", totalMemAfter + "kb");
      out.prop("freeMemory", freeMemAfter  + "kb");
      out.prop("usedMemory", (totalMemAfter - freeMemAfter) + "kb");
      out.trTitle("Freed", 2);
      out.prop("freed", ((totalMemBefore - freeMemBefore) - (totalMemAfter - freeMemAfter)) + "kb");

      out.endProps();
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Force Thread Dump 
  ////////////////////////////////////////////////////////////////

    static class ForceThreadDump
      extends Spy
    {
      public void write(SpyWriter out)
        throws Exception
      {
        // The dump is produced natively, and its output is not captured here, which is why only a
        // notice is printed.
        Nre.dumpThreads();

        out.println("The thread dump has been performed.  Access to the dump");
        out.println("cannot be provided via the spy utility since it is done");
        out.println("by native code.  Try using the Platform Manager.");
      }
    }

////////////////////////////////////////////////////////////////
// JmxInfo
////////////////////////////////////////////////////////////////

    static class JmxInfo
      extends Spy
    {
      /**
       * Values are in kilobytes. An undefined size reported as −1 prints as 0, because −1 / 1024
       * truncates to 0.
       */
      private void row(SpyWriter out, String type, MemoryUsage usage)
      {
          out.w("<tr>");
          out.w("<td align='left' nowrap='true'>").w(type).w("</td>");
          out.w("<td align='right' nowrap='true'>").w(usage.getInit() / 1024).w("</td>");
          out.w("<td align='right' nowrap='true'>").w(usage.getUsed() / 1024).w("</td>");
          out.w("<td align='right' nowrap='true'>").w(usage.getCommitted() / 1024).w("</td>");
          out.w("<td align='right' nowrap='true'>").w(usage.getMax() / 1024).w("</td>");
          out.w("</tr>\n");
      }
      
      public void write(SpyWriter out)
        throws Exception
      {
        out.startProps("JMX Thread Info");
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        out.prop("peak thread count", threadBean.getPeakThreadCount());
        out.prop("current thread count", threadBean.getThreadCount());
        // Long counts are converted to strings; int counts are passed to prop directly.
        out.prop("total started thread count", Long.toString(threadBean.getTotalStartedThreadCount()));
        out.endProps();

        out.startProps("JMX Class Loading Info");
        ClassLoadingMXBean classLoadingBean = ManagementFactory.getClassLoadingMXBean();
        out.prop("loaded class count", classLoadingBean.getLoadedClassCount());
        out.prop("total loaded class count", Long.toString(classLoadingBean.getTotalLoadedClassCount()));
        out.prop("unloaded class count", Long.toString(classLoadingBean.getUnloadedClassCount()));
        out.endProps();

        List<MemoryPoolMXBean> poolList = ManagementFactory.getMemoryPoolMXBeans();
        for(MemoryPoolMXBean pool : poolList)
        {
          // A failure on one memory pool is ignored, so the remaining pools still print their
          // tables.
          try
          {
            MemoryUsage currentUsage = pool.getUsage();
            MemoryUsage peakUsage= pool.getPeakUsage();

            // Each memory pool gets its own table, with rows for current and peak usage.
            out.startTable(true);
            out.trTitle(pool.getName()+" (KB)", 5);

            out.w("<tr>");
            out.thTitle("Type");
            out.thTitle("init");
            out.thTitle("used");
            out.thTitle("committed");
            out.thTitle("max");
            out.w("</tr>");

            row(out, "current", currentUsage);
            row(out, "peak", peakUsage);
            
            out.endTable();
          }
          catch(Exception e)
          {
          }
          
        }

      }
    }
}
