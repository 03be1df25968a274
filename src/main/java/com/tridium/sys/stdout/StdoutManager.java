/*
 * Replaces both System.out and System.err with one stream that forwards every byte to the original
 * error stream. It also keeps the latest 8 KB in a circular buffer whose position wraps modulo its
 * length. getBuffer copies the buffer out oldest byte first, and the spy page prints that copy as
 * HTML-escaped text.
 */
package com.tridium.sys.stdout;

import java.io.PrintStream;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;

import org.owasp.encoder.Encode;

/**
 * StdoutManager replaces System.out and System.err.
 * It tees all output to System.err, and it keeps
 * a buffered history which is displayed as a system spy page.
 *
 */
public class StdoutManager
  extends PrintStream
{

  public StdoutManager()
  {
    // The original System.err is captured before redirecting, so output still reaches the console
    // instead of looping back into this stream.
    super(System.err);
    this.out = System.err;
    System.setOut(this);
    System.setErr(this);
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  public int x = 10;

  public final void flush() { out.flush(); }

  public final void write(int b)
  {
    out.write(b);
    synchronized(buffer)
    {
      buffer[pos] = (byte)(b&0xff);
      pos = (pos+1) % buffer.length;
    }
  }

  public final void write(byte[] b) { write(b, 0, b.length); }

  public final void write(byte[] b, int off, int len)
  {
    out.write(b, off, len);
    synchronized(buffer)
    {
      // Only the last buffer.length bytes can survive a write, so a longer write skips ahead; a
      // 10000-byte write into the 8192-byte buffer keeps bytes from offset 1808 on.
      if (len > buffer.length)
      {
        off += len - buffer.length;
        len = buffer.length;
      }
      final int n = Math.min(len, buffer.length-pos);
      if (n == len)
      {
        System.arraycopy(b, off, buffer, pos, n);
        pos = (pos + len) % buffer.length;
      }
      else
      {
        // The write splits at the end of the array: with pos 8000 and len 300, 192 bytes fill the
        // tail, 108 bytes go to the start, and pos becomes 108.
        final int r = len - n;
        System.arraycopy(b, off,   buffer, pos, n);
        System.arraycopy(b, off+n, buffer, 0,   r);
        pos = r;
      }
    }
  }

////////////////////////////////////////////////////////////////
// Direct Output
////////////////////////////////////////////////////////////////

  public void directPrintln(String msg) { out.println(msg); }

  public void directPrint(String msg) { out.print(msg); }

  public void directFlush() { out.flush(); }

  public void postInit() {}

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  public class SpyPage
    extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      if (Sys.getStation() != null) out.w("<b>Station</b> ").w(Sys.getStation().getStationName()).w(" | ");
      out.w("<b>Time</b> ").w(Clock.time());
      out.w("<hr>\n");
      out.w("<pre>\n");
      byte[] buf = getBuffer();
      StringBuffer sOut = new StringBuffer();
      // Zero bytes are skipped, which drops the unwritten part of a buffer that is not yet full.
      for(int i=0; i<buf.length; ++i)
        if(buf[i] != 0x00)
          sOut.append((char)buf[i]);
      Encode.forHtml(out, sOut.toString());
      out.w("</pre>\n");
    }
  }

  public byte[] getBuffer()
  {
    synchronized(buffer)
    {
      byte[] copy = new byte[buffer.length];
      System.arraycopy(buffer, pos, copy, 0, buffer.length-pos);
      System.arraycopy(buffer, 0, copy, buffer.length-pos, pos);
      return copy;
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private byte[] buffer = new byte[8*1024];  // 8kb
  private int pos;
  public final PrintStream out;

}
