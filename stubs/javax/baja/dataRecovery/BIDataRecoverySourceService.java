// Stand-in for the data recovery module's interface of services that own
// a journaled source.
package javax.baja.dataRecovery;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataRecoverySourceService is a service told of the data recovery
 * service once it runs, so it can start journaling.
 */
public interface BIDataRecoverySourceService
  extends BInterface
{
  /** Start journaling through the service. */
  public void initDataRecoverySource(BIDataRecoveryService service);

  public static final Type TYPE = Sys.loadType(BIDataRecoverySourceService.class);
}
