package com.tridium.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import javax.baja.io.BajaIOException;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaException;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Localizable;
import javax.baja.xml.XException;

/**
 * Utility class full of useful stack tracing methods, and other utilities.
 */
public class ThrowableUtil
{
  /**
   * Convert the input Throwable into a RuntimeException.  If {@code ex} is
   * a RuntimeException, it is returned directly, otherwise it is wrapped
   * inside a BajaRuntimeException.
   */
  public static RuntimeException toRuntime(Throwable ex)
  {
    // Errors and checked exceptions are both wrapped, and an existing RuntimeException is never
    // wrapped again.
    return (ex instanceof RuntimeException) ? (RuntimeException)ex : new BajaRuntimeException(ex);
  }

  /**
   * Get the cause of an exception.  Several Baja exceptions may have
   * nested causes, this method takes care of unpacking them.
   */
  public static Throwable getCause(Throwable ex)
  {
    // Only these types are unpacked; for any other type null is returned, so dump and
    // toLocalizable stop there even if getCause() would return more.
    if (ex instanceof BajaException)                    return ex.getCause();
    if (ex instanceof BajaRuntimeException)             return ex.getCause();
    if (ex instanceof BajaIOException)                  return ex.getCause();
    if (ex instanceof XException)                       return ex.getCause();
    if (ex instanceof InvocationTargetException)        return ((InvocationTargetException) ex).getTargetException();
    if (ex instanceof ExceptionInInitializerError)      return ((ExceptionInInitializerError)ex).getException();
    return null;
  }

  /**
   * Gets the stack of the current thread.
   */
  public static String getStack()
  {
    // A fresh Exception captures the current call stack, with this method as the top frame.
    return dumpToString(new Exception());
  }

  /**
   * Dump an exception to a string.
   */
  public static String dumpToString(Throwable ex)
  {
    StringWriter out = new StringWriter();
    dump(out, ex, 0, DEFAULT_STACK_DEPTH);
    return out.toString();
  }

  /**
   * Dump an exception to a string.
   */
  public static String dumpToString(Throwable ex, int stackDepth)
  {
    StringWriter out = new StringWriter();
    dump(out, ex, 0, stackDepth);
    return out.toString();
  }

  /**
   * Dump a Throwable to a Writer.
   */
  public static void dump(Writer out, Throwable ex)
  {
    dump(out, ex, 0, DEFAULT_STACK_DEPTH);
  }

  /**
   * Dump an exception to a writer with a stack depth.
   */
  public static void dump(Writer out, Throwable ex, int stackDepth)
  {
    dump(out, ex, 0, stackDepth);
  }

  /**
   * Dump an exception to System.out.
   */
  public static void dump(Throwable ex)
  {
    dump(System.out, ex);
  }

  /**
   * Dump an exception to an OutputStream.
   */
  public static void dump(OutputStream out, Throwable ex)
  {
    try
    {
      // The writer is flushed but not closed, so the caller's stream stays open.
      Writer writer = new OutputStreamWriter(out);
      dump(writer, ex, 0, DEFAULT_STACK_DEPTH);
      writer.flush();
    }
    catch(IOException e) { e.printStackTrace(); }
  }

  /**
   * Dump an exception to an output writer given the indent
   * level and stack depth.
   */
  private static void dump(Writer out, Throwable ex, int indent, int depth)
  {
    try
    {
      if (ex == null) return;

      StringWriter sout = new StringWriter();
      PrintWriter pout = new PrintWriter(sout);
      ex.printStackTrace(pout);
      pout.flush();
      BufferedReader in = new BufferedReader(new StringReader(sout.toString()));

      String line;
      int i, j, len;
      char c;
      // depth limits the lines printed for each throwable in the chain, not the total; a chain of
      // three with depth 20 can print up to 60 lines.
      for(i=0; i<depth && (line = in.readLine()) != null; ++i)
      {
        // Each nested cause is indented two more spaces than its parent.
        out.write(TextUtil.getSpaces(indent*2));
        len = line.length();
        for(j=0; j<len; ++j)
        {
          c = line.charAt(j);
          // Tabs are replaced with three spaces so the output stays aligned under the added
          // indent.
          if (c == '\t') out.write("   ");
          else out.write(c);
        }
        out.write('\n');
      }

      // recurse down cause hierarchy
      Throwable cause = getCause(ex);
      if (cause != null)
        dump(out, cause, indent+1, depth);
    }
    catch(IOException e) { e.printStackTrace(); }
  }

  /**
   * Recurse the cause hierarchy of details looking for a Localizable.
   */
  public static Localizable toLocalizable(Throwable details)
  {
    if (details == null) return null;
    if (details instanceof Localizable)
      return (Localizable)details;

    return toLocalizable(getCause(details));
  }

  /**
   * Recurse the cause hierarchy of details looking for a SecurityException.
   */
  public static Optional<SecurityException> toSecurity(Throwable details)
  {
    if (details == null) return Optional.empty();
    if (details instanceof SecurityException) return Optional.of((SecurityException)details);

    // Unlike toLocalizable, this follows the standard getCause() chain rather than the custom
    // unpacking.
    return ThrowableUtil.toSecurity(details.getCause());
  }

  /**
   * 20 lines for each throwable in the chain.
   */
  static final int DEFAULT_STACK_DEPTH = 20;

}
