package javax.baja.job;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSimpleJob provides a simple, single threaded abstract
 * implemention of a job.  It executes the abstract run method
 * in a thread, and handles the lifecycle state changes.
 */
public abstract class BSimpleJob
  extends BJob
{
//////////////////////////////////////////////////////////////////////////
// Abstract
//////////////////////////////////////////////////////////////////////////

  /**
   * Run the job's work.  Subclasses should run their job's main work in this callback.
   * If this callback exits cleanly this job is executed successfully; else this job
   * fails with whatever exception is thrown.  If the job is canceled while running,
   * the job's run thread is interrupted to notify it that it should halt immediately.
   */
  public abstract void run(Context cx)
    throws Exception;

//////////////////////////////////////////////////////////////////////////
// Execution
//////////////////////////////////////////////////////////////////////////

  /**
   * Start the job's run thread.
   */
  public void doRun(Context cx)
  {
    // The thread is named after the job's path so it can be told apart; a new thread is created on
    // every run.
    thread = new JobThread(toPathString(), cx);
    thread.start();
  }

  /**
   * If this job is running, mark it canceling and interrupt its thread.
   */
  public void doCancel(Context cx)
  {
    // Cancel has no effect unless the job is running, so a pending or finished job keeps its
    // state.
    if (getJobState().isRunning())
    {
      setJobState(BJobState.canceling);
      // The thread is null if doRun was never called on this instance.
      if (thread != null) { thread.interrupt(); }
    }
  }

  class JobThread extends Thread
  {
    JobThread(String name, Context cx)
    {
      super(name);
      this.cx = cx;
    }

    public void run()
    {
      try
      {
        // Any Throwable, including an Error or an interrupt-triggered exception after cancel,
        // reports the job failed; only a normal return counts as success.
        BSimpleJob.this.run(cx);
        success();
      }
      catch(Throwable e)
      {
        failed(e);
      }
    }

    Context cx;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BSimpleJob.class);

  JobThread thread;
}
