// Stand-in for the fox protocol's circuit: a bidirectional byte stream between two channels.
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * FoxCircuit is a stream opened by a channel for a command.  Bytes written to its
 * output stream are sent to the peer in data frames; the input stream gives the bytes
 * the peer wrote, and ends when the peer closes the circuit.
 */
public class FoxCircuit
{
  FoxCircuit(FoxConnection connection, int id, String command)
  {
    this.connection = connection;
    this.id = id;
    this.command = command.intern();
  }

  /**
   * The command the circuit was opened for, interned.
   */
  public final String command;

  public InputStream getInputStream() { return in; }

  public OutputStream getOutputStream() { return out; }

  /**
   * Write a message into the stream.
   */
  public void writeMessage(FoxMessage msg)
    throws IOException
  {
    msg.write(new DataOutputStream(out));
  }

  /**
   * Read the next message from the stream.
   */
  public FoxMessage readMessage()
    throws IOException
  {
    FoxMessage msg = new FoxMessage();
    msg.read(new DataInputStream(in));
    return msg;
  }

  public void flush()
    throws IOException
  {
    out.flush();
  }

  /**
   * Send what is buffered and end the circuit: the peer's input stream ends.
   */
  public void close()
    throws IOException
  {
    if (closed) return;
    try { out.flush(); }
    finally
    {
      closed = true;
      connection.endCircuit(id);
    }
  }

  /**
   * Bytes received from the peer, or null when the peer ended the circuit.
   */
  void received(byte[] bytes)
  {
    queue.add(bytes == null ? END : bytes);
  }

  private final InputStream in = new InputStream()
  {
    public int read()
      throws IOException
    {
      byte[] b = new byte[1];
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len)
      throws IOException
    {
      if (len == 0) return 0;
      while (cur == null || pos == cur.length)
      {
        if (cur == END) return -1;
        try { cur = queue.take(); } catch (InterruptedException e) { throw new InterruptedIOException(); }
        pos = 0;
      }
      int n = Math.min(len, cur.length - pos);
      System.arraycopy(cur, pos, b, off, n);
      pos += n;
      return n;
    }

    private byte[] cur;
    private int pos;
  };

  private final OutputStream out = new BufferedOutputStream(new OutputStream()
  {
    public void write(int b) throws IOException { write(new byte[] { (byte)b }, 0, 1); }

    public void write(byte[] b, int off, int len)
      throws IOException
    {
      if (closed) throw new IOException("Circuit closed");
      if (len > 0) connection.sendData(id, b, off, len);
    }
  }, 8192);

  private static final byte[] END = new byte[0];
  private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
  private final FoxConnection connection;
  private final int id;
  private volatile boolean closed;
}
