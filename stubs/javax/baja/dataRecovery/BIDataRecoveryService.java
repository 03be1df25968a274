// Stand-in for the data recovery module's service interface: the journal
// service that sources append records to and that replays them at start.
package javax.baja.dataRecovery;

import javax.baja.sys.BInterface;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataRecoveryService keeps a journal of records from data recovery
 * sources, so that what they wrote since their last save can be replayed.
 */
public interface BIDataRecoveryService
  extends BInterface
{
  /** True if the service journals. */
  public boolean isEnabled();

  /** Journal a new record of the source under the key. */
  public void append(BIDataRecoverySource source, BSimple key, byte[] data)
    throws DataRecoveryServiceInFaultException;

  /** Journal a change to the source's record under the key. */
  public void update(BIDataRecoverySource source, BSimple key, byte[] data)
    throws DataRecoveryServiceInFaultException;

  public static final Type TYPE = Sys.loadType(BIDataRecoveryService.class);
}
