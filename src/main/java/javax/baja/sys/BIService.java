package javax.baja.sys;

import com.tridium.sys.Nre;

import java.util.concurrent.CompletableFuture;

/**
 * BIService is a component that the service manager registers under
 * its service types and starts and stops with the station.
 */
public interface BIService
  extends BInterface
{
  /**
   * Get the types this service is looked up by.
   */
  public Type[] getServiceTypes();

  /**
   * Called when the service is started.
   */
  public void serviceStarted() throws Exception;

  /**
   * Called when the service is stopped.
   */
  public void serviceStopped() throws Exception;

  /**
   * Get the future completed when the service has started.
   */
  public default CompletableFuture<Void> whenServiceStarted()
  {
    // The service manager supplies the default future. With completesStarted() false, the manager
    // completes it after serviceStarted() returns.
    return Nre.getServiceManager().defaultWhenServiceStarted(this);
  }

  /**
   * Get the future completed when the service has stopped.
   */
  public default CompletableFuture<Void> whenServiceStopped()
  {
    // The service manager supplies the default future. With completesStopped() false, the manager
    // completes it after serviceStopped() returns.
    return Nre.getServiceManager().defaultWhenServiceStopped(this);
  }

  /**
   * Does the service complete whenServiceStarted() itself; when false
   * the service manager completes it after serviceStarted().
   */
  public default boolean completesStarted() { return false; }

  /**
   * Does the service complete whenServiceStopped() itself; when false
   * the service manager completes it after serviceStopped().
   */
  public default boolean completesStopped() { return false; }

  /**
   * The Type by which the system knows this interface.
   */
  public static final Type TYPE = Sys.loadType(BIService.class);
}
