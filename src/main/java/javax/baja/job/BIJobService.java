package javax.baja.job;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIJobService is the interface to a job service.
 */
public interface BIJobService
  extends BInterface
{
////////////////////////////////////////////////////////////////
//  Services
////////////////////////////////////////////////////////////////

  /**
   *  getJobs return a snapshot of outstanding jobs for this service.
   */
  BJob[] getJobs();

  /**
   *  submit the specified job and return its ord.
   */
  BOrd submit(BJob job, Context cx);

  /**
   * Registers this interface type with the type system.
   */
  public final static Type TYPE = Sys.loadType(BIJobService.class);

}
