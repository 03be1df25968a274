// Stand-in for the data recovery module's source interface: what writes
// records to the journal and replays them.
package javax.baja.dataRecovery;

import java.util.Iterator;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataRecoverySource journals its changes through the data recovery
 * service and replays them at restore.
 */
public interface BIDataRecoverySource
  extends BInterface
{
  /** Replay one journaled record; true if it was applied. */
  public boolean dataRecoveryRestore(IDataRecoveryRecord record)
    throws Exception;

  /** Called once every record has been replayed. */
  public void dataRecoveryRestoreComplete();

  /** Write a spy page summarizing the journaled records. */
  public void dataRecoverySpy(SpyWriter out, Iterator<IDataRecoveryRecord> records)
    throws Exception;

  public static final Type TYPE = Sys.loadType(BIDataRecoverySource.class);
}
