package javax.baja.job;

import com.tridium.sys.service.ServiceManager;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BJobService runs the jobs submitted to it, keeping each as a child
 * so its state and log can be read, and drops the oldest finished jobs
 * of a type as new ones come in.
 */
public class BJobService
  extends BComponent
  implements BIService, BIJobService
{

////////////////////////////////////////////////////////////////
// BIJobService
////////////////////////////////////////////////////////////////

  /**
   * The jobs this service holds.
   */
  public BJob[] getJobs()
  {
    return getChildren(BJob.class);
  }

  /**
   * Add the job as a transient child (not saved with the station)
   * named after its type, start it and return its ord.
   */
  public synchronized BOrd submit(BJob job, Context cx)
  {
    // Housekeeping runs before the add, so it only sees the jobs already held.
    ServiceManager.houseKeeping(this);
    String base = job.getType().getTypeName();
    String name = base;
    // Names are made unique by a counter: a second job of type FooJob becomes FooJob1, then
    // FooJob2. Because submit is synchronized, two callers cannot take the same name.
    for (int i=1; getProperty(name) != null; ++i) name = base + i;
    // The job is added before it runs, so its state and log can be reached through the returned
    // ord from the start.
    add(name, job, Flags.TRANSIENT, cx);
    job.execute(cx);
    return job.getOrdInSession();
  }

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes() { return new Type[] { BIJobService.TYPE }; }

  public void serviceStarted() {}

  public void serviceStopped() {}

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobService.class);
}
