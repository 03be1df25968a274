package com.tridium.util;

import java.util.Objects;
import java.util.function.Consumer;

import javax.baja.job.BJob;
import javax.baja.job.BJobLogSequence;
import javax.baja.job.JobLogItem;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLong;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;

/**
 * Used to subscribe to the job's status and gather log messages.
 */
public class JobProgressMonitor
{
  /**
   * The job is not resolved here; waitAndReadLog resolves jobOrd against base on every call.
   */
  public JobProgressMonitor(BOrd jobOrd, BComponent base, Consumer<JobLogItem> jobLogItemConsumer)
  {
    this.jobOrd = jobOrd;
    this.base = base;
    this.jobLogItemConsumer = jobLogItemConsumer;
  }

  /**
   * Locate the Job from {@code jobOrd} relative to
   * {@code base} and return it, after waiting for it to
   * complete. The job's log items are passed to the consumer
   * while waiting.
   *
   * @return when complete, the Job instance
   */
  public BJob waitAndReadLog() throws InterruptedException
  {
    // we just need to create a valid instance for the
    // Subscriber.unsubscribeAll() call below; it does nothing
    Subscriber subscribeMonitor = Subscriber.make(event -> {
    });

    try
    {
      BComponentSpace space = base.getComponentSpace();
      if (space == null)
      {
        // A component outside any component space cannot be synced, so the job ord cannot be
        // resolved against it.
        throw new IllegalStateException();
      }

      // make sure the space is in sync before resolving the job
      space.sync();

      // The ord is made session-relative and resolved from base; a target that is not a BJob fails
      // the cast with a ClassCastException.
      BJob job = (BJob) jobOrd.relativizeToSession().get(base);

      subscribeMonitor.subscribe(job);

      int jobLogCheckTime = 0;
      // Starts at -1 so the first read asks for items from sequence number 0.
      long lastJobLogSequenceNumber = -1;

      while (!job.getJobState().isComplete())
      {
        //since we are returning the job to the block, and this class does not know what kind
        //of component it returns, we will play nice and wait until it is either
        //done or failed to return it. Waiting 20 millis between each check is to prevent hogging the cpu

        Thread.sleep(JOB_CHECK_SLEEP_TIME);

        // At 20 ms per pass the log is read about every 1000 ms, i.e. every 50 passes.
        jobLogCheckTime += JOB_CHECK_SLEEP_TIME;

        // throttle reading the sequence
        if (jobLogCheckTime >= JOB_LOG_CHECK_TIME)
        {
          lastJobLogSequenceNumber = readJobLog(job, lastJobLogSequenceNumber);

          // reset counter
          jobLogCheckTime = 0;
        }
      }
      // read one last time
      readJobLog(job, lastJobLogSequenceNumber);
      return job;
    }
    catch (InterruptedException | RuntimeException e)
    {
      // Interruption and runtime failures pass through unwrapped; only checked exceptions from
      // readJobLog get wrapped.
      throw e;
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
    finally
    {
      // Runs on every exit, including interruption and failed resolution.
      subscribeMonitor.unsubscribeAll();
    }
  }

  private long readJobLog(BJob job, long lastJobLogSequenceNumber)
    throws Exception
  {
    // read in the log items after the last one seen
    BJobLogSequence logSequence = job.readLogFrom(BLong.make(lastJobLogSequenceNumber + 1));
    // Keeps the highest number seen, so an empty read leaves the next read starting at the same
    // point.
    if (logSequence.getLastSequenceNumber() > lastJobLogSequenceNumber)
    {
      lastJobLogSequenceNumber = logSequence.getLastSequenceNumber();
    }

    for (JobLogItem item : logSequence.getLogItems())
    {
      jobLogItemConsumer.accept(item);
    }
    return lastJobLogSequenceNumber;
  }

  public static Consumer<JobLogItem> makeJobLogItemMessageConsumer(Consumer<String> messageConsumer, Context cx)
  {
    return logItem ->
    {
      messageConsumer.accept(logItem.getMessage(cx));
      String details = Objects.toString(logItem.getDetails(cx), "");
      if (!details.isEmpty())
      {
        messageConsumer.accept(details);
      }
    };
  }

  private final BOrd jobOrd;
  private final BComponent base;
  private final Consumer<JobLogItem> jobLogItemConsumer;

  private final static int JOB_CHECK_SLEEP_TIME = 20;
  private final static int JOB_LOG_CHECK_TIME = 1000;
}
