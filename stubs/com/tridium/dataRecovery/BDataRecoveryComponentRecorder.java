// Stand-in for the data recovery module's component recorder: the agent of
// the data recovery service that journals changes of persistent properties
// of the station's components and replays them at restore.
package com.tridium.dataRecovery;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.BIAgent;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.BIDataRecoverySource;
import javax.baja.dataRecovery.DataRecoveryServiceInFaultException;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataRecoveryComponentRecorder journals property changes through the
 * data recovery service and replays them into the service's space. It is
 * the agent of the data recovery service type that the service manager looks up.
 */
public class BDataRecoveryComponentRecorder
  extends BObject
  implements BIDataRecoverySource, BIAgent
{
  /** The service to journal through. */
  public void setDataRecoveryService(BIDataRecoveryService service)
  {
    this.service = service;
  }

  /**
   * A change is journaled when a service is set, the slot is a property
   * that is not transient, and the change is not a replay.
   */
  public boolean isEventCritical(int eventId, BComplex instance, Slot slot, int flags, Context cx)
  {
    return service != null && !replaying && slot.isProperty() && (flags & Flags.TRANSIENT) == 0;
  }

  /** Journal the event; a service in fault stops the journaling. */
  public void record(BDataRecoveryComponentEvent event, Context cx)
  {
    BIDataRecoveryService s = service;
    if (s == null) return;
    try
    {
      s.append(this, BString.make(event.toString(cx)), event.encode());
    }
    catch (DataRecoveryServiceInFaultException e)
    {
      service = null;
      LOG.log(Level.WARNING, "Data recovery service in fault, component changes are no longer journaled", e);
    }
    catch (Exception e)
    {
      LOG.log(Level.SEVERE, "Cannot journal " + event.toString(cx), e);
    }
  }

////////////////////////////////////////////////////////////////
// BIDataRecoverySource
////////////////////////////////////////////////////////////////

  public boolean dataRecoveryRestore(IDataRecoveryRecord record)
    throws Exception
  {
    BDataRecoveryComponentEvent event = BDataRecoveryComponentEvent.decode(record.getData());
    replaying = true;
    try
    {
      event.replay(((BComponent)service).getComponentSpace(), null);
    }
    finally
    {
      replaying = false;
    }
    ++restored;
    return true;
  }

  public void dataRecoveryRestoreComplete()
  {
    LOG.info("Replayed " + restored + " component changes");
    restored = 0;
  }

  public void dataRecoverySpy(SpyWriter out, Iterator<IDataRecoveryRecord> records)
    throws Exception
  {
    out.startProps("Journaled Component Changes");
    int n = 0;
    while (records.hasNext())
      out.prop(String.valueOf(++n), BDataRecoveryComponentEvent.decode(records.next().getData()));
    out.endProps();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryComponentRecorder.class);

  private static final Logger LOG = Logger.getLogger("dataRecovery");

  private volatile BIDataRecoveryService service;
  private volatile boolean replaying;
  private int restored;
}
