package javax.baja.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker runs the work of its todo (typically a Queue) on its own thread,
 * one item at a time; a failing item is logged and the next one runs.
 */
public class Worker
  implements Runnable
{
  /** Where a worker gets its work. */
  public interface ITodo
  {
    /** The next work, waiting up to timeout milliseconds; null if none came. */
    public Runnable todo(long timeout)
      throws InterruptedException;
  }

  public Worker(ITodo todo)
  {
    this.todo = todo;
  }

  /** Where this worker gets its work. */
  public ITodo getTodo() { return todo; }

  /** Start the thread, with the given name. */
  public synchronized void start(String name)
  {
    // Calling start while a thread is running does nothing.
    if (thread != null) return;
    thread = new Thread(this, name);
    // The thread is a daemon, so it does not keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
  }

  /** Stop the thread once its current work is done. */
  public synchronized void stop()
  {
    if (thread == null) return;
    // Clearing thread ends the loop even if the current work swallows the interrupt. A later start
    // makes a new thread while the old one finishes its item.
    thread.interrupt();
    thread = null;
  }

  public void run()
  {
    Thread me = Thread.currentThread();
    while (true)
    {
      // The loop exits as soon as this thread is no longer the worker's thread.
      synchronized (this) { if (thread != me) return; }
      try
      {
        // With a 1 second timeout the loop rechecks stop at least once a second while idle.
        Runnable r = todo.todo(1000);
        if (r != null) r.run();
      }
      catch (InterruptedException e)
      {
        return;
      }
      catch (Throwable e)
      {
        // Every Throwable, including Errors, is logged, and the loop goes on with the next item.
        LOG.log(Level.SEVERE, "Worker " + me.getName() + " work failed", e);
      }
    }
  }

  private static final Logger LOG = Logger.getLogger("sys.worker");

  private final ITodo todo;
  private Thread thread;
}
