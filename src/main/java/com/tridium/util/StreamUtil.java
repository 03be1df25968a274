package com.tridium.util;

import com.tridium.nre.ConsumerWithException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods for dealing with streams.
 * <p>
 * Bridges the gap between streaming APIs that produce output and APIs that consume
 * inputs.  This helps in moving data between two APIs without needing an
 * intermediate buffer.
 *
 * @see #pipeAsync(ConsumerWithException)
 */
public final class StreamUtil
{
  private StreamUtil()
  {

  }

  /**
   * Create an input stream that is populated asynchronously by {@code outputStreamWriter}.
   * Calling this method will call {@code outputStreamWriter.accept} on a new thread.
   * <p>
   * This method is defined as:
   * <pre>{@code  public static <E extends Exception> InputStream pipeAsync(ConsumerWithException<? super OutputStream, E> outputStreamWriter)
   *           throws IOException
   * {
   *     return pipeAsync(outputStreamWriter, DEFAULT_PIPE_ASYNC_BUFFER_SIZE);
   * }}</pre>
   *
   * @param outputStreamWriter A ConsumerWithException that takes an OutputStream.
   * This Consumer will execute on a new thread, and output will be redirected to
   * the returned InputStream.
   * @return An InputStream that contains the results from {@code outputStreamWriter}.
   * @throws IOException if an I/O error occurs while preparing the returned InputStream.
   */
  public static <E extends Exception> InputStream pipeAsync(
    ConsumerWithException<? super OutputStream, E> outputStreamWriter)
    throws IOException
  {
    return pipeAsync(outputStreamWriter, DEFAULT_PIPE_ASYNC_BUFFER_SIZE);
  }

  /**
   * Create an input stream that is populated asynchronously by {@code outputStreamWriter}.
   * This method does not terminate until the output stream is closed or is producing results.
   * <p>
   * Calling this method will call {@code outputStreamWriter.accept} on a new thread for every
   * call.  The created InputStream should be closed when the caller is done with the operation.
   *
   * @param outputStreamWriter A ConsumerWithException that takes an OutputStream.
   * This Consumer will execute on a new thread, and output will be redirected to
   * the returned InputStream.   The output stream is closed after the Consumer completes.
   * @param pipeBufferSize The size of the buffer for communicating between the
   * generating thread and the returned InputStream.  This size can have a huge performance
   * impact if it is either way too small or way too big.
   * @return An InputStream that contains the results from {@code outputStreamWriter}.
   * @throws IOException if an I/O error occurs while preparing the returned InputStream.
   */
  public static <E extends Exception> InputStream pipeAsync(
    ConsumerWithException<? super OutputStream, E> outputStreamWriter,
    int pipeBufferSize)
    throws IOException
  {
    // Zero or a negative size is rejected here, before any thread is started or pipe is created.
    if (pipeBufferSize < 1)
    {
      throw new IllegalArgumentException("Buffer size cannot be less than 1");
    }
    RethrowingPipedInputStream in = new RethrowingPipedInputStream(pipeBufferSize);
    BlockUntilFirstWritePipedOutputStream out = new BlockUntilFirstWritePipedOutputStream(in);
    // The writer runs on its own thread so the caller can read while output is produced; a writer
    // that blocks forever also leaves the caller blocked in blockUntilFirstWrite.
    Thread thread = new Thread(() ->
    {
      try
      {
        try
        {
          // Any Throwable, including Errors, is caught so it reaches the reader instead of dying
          // silently with this thread.
          outputStreamWriter.accept(out);
        }
        catch (Throwable e)
        {
          // Store the throwable so it can be re-thrown on the input stream reader.
          in.setThrowable(e);
          // Storing the throwable alone is not enough: a reader blocked in read() wakes only when
          // a byte arrives or the pipe closes, and this byte also releases blockUntilFirstWrite.
          try
          {
            // write some data to wake the input stream.
            out.write(0);
          }
          catch (IOException pipeClosed)
          {
            // ignore this exception, most likely caused by the input stream
            // being closed early, such as if an exception was thrown parsing
            // the input stream.
          }
          // Logged as well as forwarded, because the reader may never call read() again and would
          // then never see the failure.
          LOG.log(Level.SEVERE, "Error writing to output stream", e);
        }
      }
      finally
      {
        // This runs even when the writer threw, so the reader always reaches end of stream or the
        // stored error rather than waiting for more data.
        try
        {
          // close the output stream -- this is necessary even if the consumer
          // called close() because this will return the PipeInputStream to the
          // caller
          out.close();
        }
        catch (IOException e)
        {
          LOG.log(Level.SEVERE, "Error closing output stream", e);
        }
      }

    }, "StreamUtil.pipeAsyncThread");
    // The thread starts only after both pipe ends are connected, so the writer's first write
    // always has a destination.
    thread.start();

    // Wait for the thread to write some data to the pipe before
    // returning--this guarantees that the InputStream will be populated and
    // will have a verifiable length.
    out.blockUntilFirstWrite();

    // By this point at least one byte has been written or the output end has been closed.
    return in;
  }

  /**
   * Read an entire {@link InputStream} to a single string.
   *
   * @param in The input stream to read.
   * @return A string containing the contents of {@code in}.
   */
  public static String readFully(InputStream in)
    throws IOException
  {
    // The "\A" delimiter matches only at the start of input, so a single next() returns everything
    // up to end of stream.
    Scanner s = new Scanner(in).useDelimiter("\\A");
    String results;
    try
    {
      // Empty input has no token, so next() throws; an empty stream surfaces as an IOException
      // rather than an empty string.
      results = s.next();
    }
    catch (NoSuchElementException e)
    {
      throw new IOException(e);
    }

    // This check is important, because Scanner will swallow IOExceptions
    // from the underlying input stream.
    if (s.ioException() != null)
    {
      throw s.ioException();
    }

    return results;
  }

  /**
   * The buffer size used by the one-argument pipeAsync.
   */
  private static final int DEFAULT_PIPE_ASYNC_BUFFER_SIZE = 1024;

  private static final Logger LOG = Logger.getLogger(StreamUtil.class.getName());

  /**
   * Utility class to wrap a PipedOutputStream and let pipeAsync wait
   * until something is actually written to the stream.  Without
   * this class, the input stream may be prematurely closed before it ever
   * has anything written to it, since the input stream cannot wait for
   * input indefinitely.
   */
  private static final class BlockUntilFirstWritePipedOutputStream extends PipedOutputStream
  {
    private BlockUntilFirstWritePipedOutputStream(PipedInputStream in)
      throws IOException
    {
      super(in);
    }

    /**
     * Interruption is converted to an IOException; the interrupt flag is not restored.
     */
    private void blockUntilFirstWrite() throws IOException
    {
      synchronized (monitor)
      {
        while (waitingForFirstWrite)
        {
          try
          {
            monitor.wait();
          }
          catch (InterruptedException e)
          {
            throw new IOException(e);
          }
        }
      }
    }

    private void releaseBlock()
    {
      synchronized (monitor)
      {
        if (waitingForFirstWrite)
        {
          waitingForFirstWrite = false;
          // notify() is enough because only the pipeAsync caller waits on this monitor.
          monitor.notify();
        }
      }
    }

    @Override
    public void write(int b) throws IOException
    {
      super.write(b);
      releaseBlock();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
      // Holding the monitor keeps the check and the one-byte write atomic, so only one writer
      // performs the first write.
      synchronized (monitor)
      {
        // If any data in 'b' is valid, let the input stream know that it can
        // start reading the first byte.
        if (waitingForFirstWrite && len > 0)
        {
          // Only one byte is written under the lock, so the caller is released as soon as possible
          // even when a large write then blocks on a full pipe.
          super.write(b, off, 1);
          releaseBlock();
          off += 1;
          len -= 1;
        }
      }

      // if there is data left to write, go ahead and do it outside the
      // synchronized block (to don't hog the lock while performing (potentially)
      // slow writes).
      if (len > 0)
      {
        super.write(b, off, len);
      }
    }

    @Override
    public void close() throws IOException
    {
      try
      {
        // Closing releases the block even when close fails and even when nothing was ever written,
        // which makes empty output return an empty stream.
        super.close();
      }
      finally
      {
        // ensure block is released if closing without any writes.
        releaseBlock();
      }
    }

    private boolean waitingForFirstWrite = true;

    private final Object monitor = new Object();
  }

  /**
   * Utility class to wrap a PipedInputStream and rethrow any exception thrown
   * from a connected PipedOutputStream.
   */
  private static final class RethrowingPipedInputStream extends PipedInputStream
  {
    private Throwable throwable;

    private RethrowingPipedInputStream(int bufferSize)
    {
      super(bufferSize);
    }

    public void setThrowable(Throwable throwable)
    {
      this.throwable = throwable;
    }

    /**
     * Only the no-argument read() checks the stored throwable; an Error is rethrown as is, and any
     * other Exception is wrapped in an IOException.
     */
    @Override
    public synchronized int read()
      throws IOException
    {
      if (throwable instanceof Error)
      {
        throw (Error) throwable;
      }
      else if (throwable instanceof Exception)
      {
        throw new IOException(throwable);
      }

      return super.read();
    }
  }

}
