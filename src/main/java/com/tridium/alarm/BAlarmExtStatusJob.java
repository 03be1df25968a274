/*
 * Runs a background job that walks a vector of ord properties, resolves each ord relative to the
 * alarm service to an alarm source extension, and updates that extension's alarm-enable transition
 * bits. doRun starts a low-priority JobThread, which calls run and then reports success or failure
 * for the whole job. run reports progress every 20 entries and logs each extension that fails
 * without stopping the loop. Cancellation uses the shared canceled flag, which run checks before
 * starting, after each extension and at the end. Only the five-argument constructor sets the
 * service and ords that run needs.
 */
package com.tridium.alarm;

import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.naming.BOrd;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Job implementation for batch processes.
 *
 */
public class BAlarmExtStatusJob
  extends BJob
{
//////////////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAlarmExtStatusJob.class);
  
//////////////////////////////////////////////////////////////////////////
// Consts / Fields 
//////////////////////////////////////////////////////////////////////////

  /// how often to update the percentage complete info.
  private final static int BATCH_SIZE = 20; 
  
//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  public BAlarmExtStatusJob(BAlarmService alarmService, BVector extOrds, BAlarmTransitionBits bits, boolean enableExt)
  {
    this.alarmService = alarmService;
    this.extOrds = extOrds;
    this.enableExt = enableExt;
    this.bits = bits;
  }

  /**
   * Leaves alarmService null, so run rejects a job built this way with IllegalStateException.
   */
  public BAlarmExtStatusJob()
  {

  }

//////////////////////////////////////////////////////////////////////////
// Job Implementation
//////////////////////////////////////////////////////////////////////////

  /**
   * Runs the job in a background thread named after the job.
   */
  @Override public void doRun(Context cx)
  {
    thread = new JobThread(toPathString(), cx);
    thread.start();
  }

  /**
   * Run the job in our background job thread.
   */
  public void run(Context cx)
    throws Exception
  {
    if (alarmService == null)
      throw new IllegalStateException("Must submit thru AlarmService.enable/disableExtensions()");

    if (canceled) throw new JobCancelException();

    boolean success = true; 
    
    String enableText = enableExt ? "Enabling" : "Disabling";
    log().start(enableText + " Selected Alarm Extensions");

    // Walk through our list of extension ord's and enable them.
    // counters used for keeping track of job progress.
    int iteration = 0;
    int total = extOrds.getSlotCount();  // this is the total we'll be going over.
    // Clamping to 1 avoids dividing by zero in the progress step; with an empty vector the loop
    // body never runs anyway.
    if (total <= 0) total = 1;

    BOrd extOrd;
    BAlarmSourceExt ext;

    try(SlotCursor<Property> c = extOrds.getProperties())
    {
      while(c.next(BOrd.class))
      {
        // Progress is computed before the increment, so 50 ords report 0%, 40% and 80% at
        // iterations 0, 20 and 40; 100% never comes from this loop.
        if(iteration%BATCH_SIZE == 0) 
          progress((int)((((float)iteration)/total)*100));  
        iteration++;
        
        extOrd = (BOrd)c.get();
        // Reset for each entry so a failed resolve is not logged under the previous extension's
        // name.
        ext = null;
        try
        {  
          // Resolve the extension and update its alarm enable bits.
          ext = (BAlarmSourceExt)extOrd.resolve(alarmService).get();
          // Combines the extension's current enable bits with the requested bits, with enableExt
          // choosing between enabling and disabling them.
          ext.setAlarmEnable(BAlarmTransitionBits.make(ext.getAlarmEnable(),bits,enableExt));
        }
        catch(Exception ex)
        {
          log().failed("  Encountered Problem " + enableText + " " 
              + (ext != null ? ext.getName() : "an unknown alarm extension.  "), ex);
          // One failure marks the final log entry as failed, but the remaining extensions are
          // still processed.
          success = false; 
        }
      
        if (canceled) break;
      }
    }
    
    // Thrown after the cursor is closed; JobThread catches it and calls failed instead of success.
    if (canceled) throw new JobCancelException();
  
    if(success)
      log().success(enableText + " Selected Alarm Extensions Complete");
    else
      log().failed("Encountered Problems " + enableText + " Selected Alarm Extensions");
  }

  /**
   * Cancels the job, even if it is not yet running.
   */
  public void doCancel(Context cx)
  {
    // Set even when the job is not running, so a later run throws JobCancelException before doing
    // any work.
    canceled = true;
    if(getJobState().isRunning())
    {
      setJobState(BJobState.canceling);
      if(thread != null) thread.interrupt();
    }
  }

//////////////////////////////////////////////////////////////////////////
// Inner Class Thread
//////////////////////////////////////////////////////////////////////////

  class JobThread
    extends Thread
  {
    JobThread(String name, Context cx)
    {
      super(name);
      this.cx = cx;
      setPriority(MIN_PRIORITY);
    }

    @Override public void run()
    {
      try
      {
        BAlarmExtStatusJob.this.run(cx);
        // Reached only if run returns normally; any Throwable from run, including a cancel, goes
        // to failed instead.
        BAlarmExtStatusJob.this.success();
      }
      catch(Throwable e)
      {
        BAlarmExtStatusJob.this.failed(e);
      }
    }

    Context cx;
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  BAlarmService alarmService;
  BVector extOrds;
  BAlarmTransitionBits bits;
  boolean enableExt;

  boolean canceled = false;
  JobThread thread;
}
