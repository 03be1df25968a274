package javax.baja.job;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLong;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BJob is a long running task with a state, a progress, start and end
 * times and a log. Whoever runs a job calls execute; the subclass's
 * doRun does the work, typically on its own thread, and ends with success
 * or failed.
 */
public abstract class BJob
  extends BComponent
{

  public BJob()
  {
    // The field initializer for log has already run when this body runs, so the log exists here
    // and can be tied to this job.
    log.setJob(this);
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** The lifecycle state. */
  public static final Property jobState = newProperty(Flags.READONLY | Flags.TRANSIENT, BJobState.unknown, null);
  public BJobState getJobState() { return (BJobState)get(jobState); }
  public void setJobState(BJobState v) { set(jobState, v, null); }

  /** Progress in percent. */
  public static final Property progress = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getProgress() { return getInt(progress); }
  public void setProgress(int v) { setInt(progress, v, null); }

  /** When the job started, NULL before. */
  public static final Property startTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }
  public void setStartTime(BAbsTime v) { set(startTime, v, null); }

  /** When the job ended, NULL before. */
  public static final Property endTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }
  public void setEndTime(BAbsTime v) { set(endTime, v, null); }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /** Ask the job to stop. */
  public static final Action cancel = newAction(0, null);
  public void cancel() { invoke(cancel, null, null); }

  /** The log items from a sequence number on. */
  public static final Action readLogFrom = newAction(Flags.HIDDEN, BLong.make(0), null);
  public BJobLogSequence readLogFrom(BLong seq) { return (BJobLogSequence)invoke(readLogFrom, seq, null); }

  public BJobLogSequence doReadLogFrom(BLong seq, Context cx)
  {
    return log.getSequenceFrom(seq.getLong());
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /** Mark the job running and start its work. */
  public final void execute(Context cx)
  {
    // The start time is set before the state turns running, so anyone who sees running also finds
    // a start time.
    setStartTime(BAbsTime.make());
    setJobState(BJobState.running);
    // doRun runs on the caller's thread. BJobService.submit holds its lock during this call, so
    // doRun should hand long work to another thread and return.
    doRun(cx);
  }

  /** Start the work. */
  public abstract void doRun(Context cx);

  /** Stop the work. */
  public abstract void doCancel(Context cx);

  /** Record the progress, in percent. */
  public void progress(int percent)
  {
    // Out-of-range values are clamped rather than rejected: 150 gives 100 and -5 gives 0.
    setProgress(Math.max(0, Math.min(100, percent)));
  }

  /** End the job successfully. */
  public void success()
  {
    // Progress reaches 100 before the end state is set, so a finished successful job never shows
    // partial progress.
    setProgress(100);
    end(BJobState.success);
  }

  /** End the job with a failure; a cancel exception, or failing while canceling, ends it canceled. */
  public void failed(Throwable e)
  {
    // Any exception thrown after a cancel was requested counts as a cancel, not a failure.
    if (e instanceof JobCancelException || getJobState() == BJobState.canceling)
    {
      log.message("Canceled");
      end(BJobState.canceled);
    }
    else
    {
      log.failed("Failed", e);
      end(BJobState.failed);
    }
  }

  private void end(BJobState state)
  {
    // The end time is set before the state, so a completed state always comes with an end time.
    setEndTime(BAbsTime.make());
    setJobState(state);
  }

  /** The job's log. */
  public JobLog log() { return log; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJob.class);

  private final JobLog log = new JobLog();
}
