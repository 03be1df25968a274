/*
 * Keeps a registry of station service components, indexed both by each service type string they
 * declare and by the component itself, and drives their start and stop lifecycle. Services are
 * registered or unregistered one at a time; once startAllServices has set the running flag, later
 * registrations are started and unregistrations stopped on the spot. The data recovery service is
 * started before all others and stopped after them, and data recovery source services are handed
 * to it when enabled. Start and stop also complete per-service futures and send events to the
 * listener list. A static helper trims old finished jobs per job type, and a spy page lists the
 * registry.
 */
package com.tridium.sys.service;

import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.sys.Nre;
import com.tridium.sys.schema.Fw;
import com.tridium.sys.station.Station;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentFilter;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.BIDataRecoverySourceService;
import javax.baja.job.BIJobService;
import javax.baja.job.BJob;
import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BServiceContainer;

public class ServiceManager
{

  /**
   * Returns a new array of every distinct registered component; a service registered under several
   * types appears once, since byComp is keyed by the component.
   */
  public synchronized BComponent[] getAllServices()
  {
    return byComp.values().toArray(new BComponent[byComp.size()]);
  }

  public synchronized <S extends BComponent & BIService> S getService(String typeSpec)
    throws ServiceNotFoundException
  {
    // byKey holds, per type string, the components in registration order, so registering A then B
    // under the same type gives [A, B].
    BComponent [] match = byKey.get(typeSpec);
    if (match == null)
      throw new ServiceNotFoundException(typeSpec);
    else
    {
      // Only the first registered match is returned; unchecked cast, so a caller expecting the
      // wrong subtype fails later with a ClassCastException.
      return (S)match[0];
    }
  }

  public synchronized Optional<BIService> findService(String typeSpec)
  {
    BComponent[] match = byKey.get(typeSpec);
    if (match == null)
    {
      return Optional.empty();
    }
    else
    {
      // Same first-match rule as getService, but a missing type gives an empty Optional instead of
      // an exception.
      return Optional.of(((BIService) match[0]));
    }
  }

  public synchronized BComponent[] getServices(String typeSpec)
    throws ServiceNotFoundException
  {
    BComponent[] match = byKey.get(typeSpec);
    if (match == null)
    {
      throw new ServiceNotFoundException(typeSpec);
    }
    else
    {
      // The arrays in byKey are replaced on every change rather than edited, but the caller still
      // gets its own copy so writing into it cannot alter the registry.
      BComponent[] copy = new BComponent[match.length];
      System.arraycopy(match, 0, copy, 0, match.length);
      return copy;
    }
  }

  public synchronized void clearAllServices()
  {
    // Drops all registrations and their lifecycle futures without calling stopService, so no
    // service callbacks or events run here.
    byKey.clear();
    byComp.clear();
    startedByComp.clear();
    stoppedByComp.clear();
    servicesRunning = false;
  }

  public synchronized <S extends BComponent & BIService>
  void register(S service)
  {
    // Components outside the station's own component space are ignored, so they never become
    // lookup results.
    if (service.getComponentSpace() != Station.space) return;

    Type [] types = service.getServiceTypes();
    if (types == null) return;

    for (int i= 0; i<types.length; ++i)
    {
      Type     type    = types[i];
      String   typeSpec = type.toString();
      // A declared type the component does not actually implement is logged and skipped; the
      // component can still be registered under its other types.
      if (!type.getTypeClass().isInstance(service))
      {
        log.severe("Component "+service.getType()+" not instanceof " + typeSpec);
      }
      else
      {
        log.fine("Register: " + service + " {" + typeSpec + "}");

        // Appends by building a new array one longer than the old one, keeping earlier
        // registrations at the front so getService keeps returning the first.
        BComponent []  array = byKey.get(typeSpec);
        if (array == null)
        {
          array = new BComponent[] { service };
        }
        else
        {
          BComponent [] temp = new BComponent[array.length+1];
          System.arraycopy(array, 0, temp, 0, array.length);
          temp[array.length] = service;
          array = temp;
        }

        byKey.put(typeSpec, array);
        byComp.put(service, service);
        // Each registration stores fresh, incomplete started and stopped futures, which
        // defaultWhenServiceStarted and defaultWhenServiceStopped hand out.
        startedByComp.put(service, new CompletableFuture<>());
        stoppedByComp.put(service, new CompletableFuture<>());
      }
    }

    // initialize data recovery source service, if necessary
    if (dataRecoverySourcesInitialized && service instanceof BIDataRecoverySourceService)
    {
      try
      {
        // The lookup throws when no data recovery service exists; that case is ignored. This
        // branch only runs after initDataRecoverySourceServices has set the flag, so late
        // registrations get the same setup.
        BIDataRecoveryService cds = (BIDataRecoveryService)getService("baja:IDataRecoveryService");
        if (cds != null && cds.isEnabled())
          ((BIDataRecoverySourceService)service).initDataRecoverySource(cds);
      }
      catch (ServiceNotFoundException snfe)
      {
        // ignore
      }
      catch (Throwable t)
      {
        log.log(Level.SEVERE,
                "Error during initialization of data recovery source for service " + service, t);
      }
    }

    // automatically "start" service if services are running
    if (servicesRunning && (!migratingServiceContainer || Station.stationStarted))
      startService(service);
  }

  public synchronized <S extends BComponent & BIService>
  void unregister(S service)
  {
    // Stopping comes before the maps are cleared so the service is still registered when its stop
    // callbacks and the removal event run.
    if (service.getComponentSpace() != Station.space) return;

    // stop if running
    if (servicesRunning && (!migratingServiceContainer || Station.stationStarted))
      stopService(service);

    Type [] types = service.getServiceTypes();
    if (types == null) return;

    for(int i=0; i<types.length; ++i)
    {
      String typeSpec = types[i].toString();
      log.fine("Unregister: " + service + " {" + typeSpec + "}");

      // byComp and the futures are keyed by the component, so removing them on each loop pass is
      // harmless after the first.
      byComp.remove(service);
      startedByComp.remove(service);
      stoppedByComp.remove(service);

      BComponent []  old = byKey.get(typeSpec);
      if (old == null)
      {
        // Returns on the first type with no entry, so any later types of this service are not
        // looked at.
        return;
      }
      int len = old.length;
      if (len == 1 && service == old[0])
      {
        byKey.remove(typeSpec);
      }
      else
      {
        // Removes only the first identical entry. Example: [A, B, C] without B copies A, then C
        // shifted left by one, giving [A, C].
        for (int j = 0; j<len; ++j)
        {
          if (service == old[j])
          {
            BComponent [] replace = new BComponent[len-1];
            System.arraycopy(old, 0, replace, 0, j);
            System.arraycopy(old, j+1, replace, j, len-j-1);
            byKey.put(typeSpec, replace);
            break;
          }
        }
      }
    }
  }

  public synchronized <S extends BComponent & BIService>
  void startAllServices()
  {
    // Set first so that services registered while this method runs are started by register itself.
    servicesRunning = true;

    // start data recovery service
    if (!dataRecoveryRunning)
      startDataRecoveryService();

    // Tracks what has already been started here so the final pass does not start it a second time.
    List<BComponent> startedServices = new ArrayList<>();

    if(dataRecoveryService != null)
    {
      startedServices.add(((BComponent) dataRecoveryService));
    }

    // start service containers first
    try
    {
      // Containers whose parent check passes are not added to startedServices; they are started in
      // the final pass with the others.
      BComponent[] serviceContainers = getServices("baja:ServiceContainer");
      for (BComponent serviceContainer : serviceContainers)
      {
        try
        {
          ((BServiceContainer) serviceContainer).checkParentForRestrictedComponent(
            serviceContainer.getParent().asComponent(), null);
        }
        catch (Throwable t)
        {
          // the parent is illegal for this restricted component, so start it
          // while flagged as migrating
          try
          {
            startedServices.add(serviceContainer);
            // While this flag is set, register and unregister skip the automatic start and stop
            // unless the station has already started.
            migratingServiceContainer = true;
            S svcContainerTemp = (S)serviceContainer;
            startService(svcContainerTemp);
          }
          catch (Throwable t1)
          {
          }
          finally
          {
            migratingServiceContainer = false;
          }
        }
      }
    } // none registered
    catch (ServiceNotFoundException e) { }

    // Snapshot taken after the earlier steps, so it also includes anything registered meanwhile.
    BComponent[] services = getAllServices();

    for (int i=0; i<services.length; ++i)
    {
      if(!startedServices.contains(services[i]))
      {
        S svcTemp = ((S)services[i]);
        startService(svcTemp);
      }
    }
  }

  public <S extends BComponent & BIService>
  void stopAllServices()
  {
    BComponent[] services = null;

    // Only the flag change and snapshot are under the lock; each stopService call then runs
    // without holding the manager's monitor.
    synchronized (this)
    {
      // Cleared before stopping, so stopService fires no removal events during a full shutdown.
      servicesRunning = false;

      services = getAllServices();
    }

    for(int i=0; i<services.length; ++i)
    {
      if (services[i] == dataRecoveryService)// don't stop Data Recovery Service yet
        continue;

      // stop all other services first
      S service = ((S)services[i]);
      stopService(service);
    }

    // now stop data recovery service
    stopDataRecoveryService();
  }

  public synchronized <S extends BComponent & BIService>
  BIDataRecoveryService startDataRecoveryService()
  {
    // Set even when no data recovery service is found or it is disabled, so startAllServices does
    // not try again until stopDataRecoveryService clears it.
    dataRecoveryRunning = true;
    try
    {
      S service = (S)getService("baja:IDataRecoveryService");
      // A disabled service is not started here and no active data recovery service is kept; it may
      // still be started later with the others.
      if (!((BIDataRecoveryService)service).isEnabled())
      {
        dataRecoveryService = null;
        return dataRecoveryService;
      }
      startService(service);
      dataRecoveryService = (BIDataRecoveryService)service;
      return dataRecoveryService;
    }
    catch (ServiceNotFoundException snfe)
    {
      return null;
    }
  }

  public synchronized <S extends BComponent & BIService>
  void stopDataRecoveryService()
  {
    // Clears the flag first so the next startAllServices runs the data recovery start again.
    dataRecoveryRunning = false;

    if (dataRecoveryService != null)
    {
      S service = (S)dataRecoveryService;
      stopService(service);
      dataRecoveryService = null;
      dataRecoverySpace = null;
      dataRecoveryRecorder = null;
    }
  }

  public <S extends BComponent & BIService>
  void startService(S service)
  {
    // Service containers are exempt here because startAllServices checks them separately and may
    // start them anyway.
    if (!service.getType().is(BServiceContainer.TYPE) && service.getType().is(BIRestrictedComponent.TYPE))
    {
      try
      {
        ((BIRestrictedComponent)service).checkParentForRestrictedComponent(service.getParent().asComponent(), (Context)null);
      }
      catch (Throwable t)
      {
        log.log(Level.SEVERE, "Unable to start duplicate restricted service: " + service.toDisplayPathString(null) + ". This service will be removed.", t);
        //use the member variable so that when we call remove, stopService can ignore it
        illegalService = service;
        try
        {
          // Removing the component from its parent drops it from the station; illegalService makes
          // stopService skip it while that happens.
          service.getParent().asComponent().remove(service);
        }
        finally
        {
          illegalService = null;
        }
        return;
      }
    }

    // Placeholder used in the failure log if toString itself throws.
    String s = "???";
    try
    {
      s = service.toString();

      log.fine("Start Service: " + s);
      // Drives the component's lifecycle hook for start; stopService does the same for stop. Both
      // run before the service's own callback, and any throw skips serviceStarted and fails the
      // started future.
      service.fw(Fw.SERVICE_STARTED, null, null, null, null);
      service.serviceStarted();

      // The data recovery service gets its recorder set up here only after the full start has
      // begun and only if none is active yet; startDataRecoveryService assigns the field itself
      // afterwards.
      if (servicesRunning)
      {
        // save reference to data recovery service and component recorder
        if (service instanceof BIDataRecoveryService && (dataRecoveryService == null))
        {
          BIDataRecoveryService cds  = (BIDataRecoveryService)service;
          if (cds.isEnabled())
            initDataRecoveryComponentRecorder(cds);
        }

      }

      // A service that reports it completes its own started future is left to do so; otherwise the
      // manager completes it after a start with no errors.
      if (!service.completesStarted())
      {
        service.whenServiceStarted().complete(null);
      }
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Service start failed: " + s, e);
      if (!service.completesStarted())
      {
        // A failed start fails the started future with the same error, so anything waiting on it
        // sees the failure.
        service.whenServiceStarted().completeExceptionally(e);
      }
    }
    finally
    {
      try
      {
        // Event code 0 is logged as serviceAdded; no event is sent while services are not running.
        if (servicesRunning)
          fireServiceEvent(new BServiceEvent(0, service));
      }
      catch (Throwable t)
      {
        log.log(Level.SEVERE, "Could not notify ServiceListeners of serviceAdded event for service " + service, t);
      }
    }
  }

  public <S extends BComponent & BIService>
  void stopService(S service)
  {
    // Matches the component that startService is removing as a duplicate restricted service, so
    // its removal does not run stop callbacks.
    if(service == illegalService)//if we already know its a duplicated restricted component, then don't stop it
    {
      return;
    }
    String s = "???";
    try
    {
      s = service.toString();
      log.fine("Stop Service: " + s);
      service.fw(Fw.SERVICE_STOPPED, null, null, null, null);
      service.serviceStopped();

      // Stopping the active data recovery service clears its space and recorder too, so
      // getDataRecoveryComponentRecorder returns null afterwards.
      if (service == dataRecoveryService)
      {
        dataRecoveryService = null;
        dataRecoverySpace = null;
        dataRecoveryRecorder = null;
      }
      if (!service.completesStopped())
      {
        service.whenServiceStopped().complete(null);
      }
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Service stop failed: " + s, e);
      if (!service.completesStopped())
      {
        service.whenServiceStopped().completeExceptionally(e);
      }
    }
    finally
    {
      try
      {
        if (servicesRunning)
        {
          // Event code 1 is logged as serviceRemoved.
          fireServiceEvent(new BServiceEvent(1, service));
        }
      }
      catch (Throwable t)
      {
        log.log(Level.SEVERE, "Could not notify ServiceListeners of serviceRemoved event for service " + service, t);
      }
    }
  }

  public void initDataRecoverySourceServices(BIDataRecoveryService cds)
  {
    // Set before the loop so that services registered from now on are set up as sources in
    // register.
    dataRecoverySourcesInitialized = true;
    try
    {
      BComponent[] services = getAllServices();
      // Each source is set up in its own try, so one failure is logged and the rest still run.
      int len = (services != null ? services.length : 0);
      for (int i = 0; i < len; ++i)
      {
        try
        {
          if (services[i] instanceof BIDataRecoverySourceService)
            ((BIDataRecoverySourceService)services[i]).initDataRecoverySource(cds);
        }
        catch (Throwable t)
        {
          log.log(Level.SEVERE,
                  "Error during initialization of data recovery source for service " + services[i], t);
        }
      }
    }
    catch (ServiceNotFoundException snfe)
    {
      // ignore
    }
  }

//////////////////////////////////////////////////////////////////
// Job Service
//////////////////////////////////////////////////////////////////

  public static void houseKeeping(BIJobService service)
  {
    // configuration
    BComponent container = (BComponent)service;
    // Jobs are grouped by their exact type string, and each group is trimmed on its own to
    // jobMaxCountPerType.
    BJob[] jobs = service.getJobs();

    // sort jobs into buckets by type
    HashMap<String, Array<BJob>> byType = new HashMap<String, Array<BJob>>();
    for(int i=0; i<jobs.length; ++i)
    {
      BJob job = jobs[i];
      String key = job.getType().toString();
      Array<BJob> bucket = byType.get(key);
      // Creates the bucket on first sight of a type and adds it to the map within the same
      // statement.
      if (bucket == null) byType.put(key, bucket = new Array<BJob>(BJob.class));
      bucket.add(job);
    }

    // cleanup each bucket
    Iterator<Array<BJob>> it = byType.values().iterator();
    while(it.hasNext())
    {
      Array<BJob> bucket = it.next();
      cleanupJobs(container, bucket);
    }
  }

  /**
   * Each pass removes the single oldest eligible job from both the container and the bucket, until
   * the bucket fits the limit or nothing else qualifies. Example with the limit of 3 and five
   * jobs: at most two passes remove jobs.
   */
  static void cleanupJobs(BComponent container, Array<BJob> bucket)
  {
    while(true)
    {
      // if within threshold
      if (bucket.size() <= jobMaxCountPerType) return;

      // find oldest to consider for delete
      BJob oldest = null;
      for(int i=0; i<bucket.size(); ++i)
      {
        BJob job = bucket.get(i);
        BAbsTime end = job.getEndTime();

        // if not complete or end null, then ignore
        if (!job.getJobState().isComplete() || end.isNull()) continue;

        // if not at least min age to keep
        long age = Clock.millis() - end.getMillis();
        // jobMinAgeToKeep is 600000 ms, ten minutes, so a job that ended five minutes ago, age
        // 300000, is kept for now.
        if (age < jobMinAgeToKeep) continue;

        // current is oldest so far
        if (oldest == null || end.isBefore(oldest.getEndTime()))
          oldest = job;
      }

      // if we can't find anything to delete
      if (oldest == null) return;

      // delete it and try again
      container.remove(oldest);
      // Taking the job out of the bucket also lets the size check and the next search see the new
      // count.
      bucket.remove(oldest);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Data Recovery
  ////////////////////////////////////////////////////////////////

  private void initDataRecoveryComponentRecorder(BIDataRecoveryService cds)
  {
    dataRecoveryService = cds;
    BObject svc = (BObject)cds;
    // Takes the default recorder agent found on the service; a data recovery service without one
    // fails here with an exception that startService logs.
    BDataRecoveryComponentRecorder recorder = (BDataRecoveryComponentRecorder)svc.getAgents().filter(AgentFilter.is(BDataRecoveryComponentRecorder.TYPE)).getDefault().getInstance();
    recorder.setDataRecoveryService(cds);
    addDataRecoveryComponentRecorder(cds, recorder);
  }

  /**
   * Registers the component recorder of the given data recovery service.
   * This call will overwrite the component recorder if it were already set.
   *
   * @param cds is the BIDataRecoveryService attempting to set the recorder.
   * @param recorder is the BDataRecoveryComponentRecorder agent belonging
   * to the BIDataRecoveryService calling this routine
   */
  public void addDataRecoveryComponentRecorder(
      BIDataRecoveryService cds, BDataRecoveryComponentRecorder recorder)
  {
    // only set the data recovery service, if the one passed-in materializes
    // to be the one currently registered, otherwise ignore the call
    if (cds ==  dataRecoveryService)
    {
      // The recorder is tied to the service's own component space, and only requests for that
      // space get it back.
      dataRecoverySpace  = ((BComponent)cds).getComponentSpace();
      dataRecoveryRecorder = recorder;
    }
  }

  /**
   * Returns the BDataRecoveryComponentRecorder agent for the specified BComponentSpace
   * if the space was registered by the active BIDataRecoveryService, otherwise returns null.
   */
  public BDataRecoveryComponentRecorder getDataRecoveryComponentRecorder(BComponentSpace cs)
  {
    // Compared by identity; any other space, or none registered, gives null.
    if (cs == dataRecoverySpace)
      return dataRecoveryRecorder;
    else
      return null;
  }

  /**
   * Returns the active BIDataRecoveryService
   */
  public BIDataRecoveryService getActiveDataRecoveryService()
  {
    return dataRecoveryService;
  }

  ////////////////////////////////////////////////////////////////
  // Listener Management
  ////////////////////////////////////////////////////////////////

  public ServiceListener[] getServiceListeners()
  {
    // Copying under the listeners lock gives fireServiceEvent a snapshot, so listeners can add or
    // remove themselves during dispatch.
    ServiceListener[] r = null;
    synchronized(listeners)
    {
      r = new ServiceListener[listeners.size()];
      r = listeners.toArray(r);
    }
    return r;
  }

  public void addServiceListener(ServiceListener listener)
  {
    synchronized(listeners)
    {
      // Compared by identity, so the same listener object is only added once.
      for(int i=0; i<listeners.size(); ++i)
        if (listeners.get(i) == listener) return;
      listeners.add(listener);
    }
  }

  public void removeServiceListener(ServiceListener listener)
  {
    synchronized(listeners)
    {
      // Removes the first identical entry, the only one given the add check; an unknown listener
      // is ignored.
      for(int i=0; i<listeners.size(); ++i)
        if (listeners.get(i) == listener)
        {
          listeners.remove(i);
          break;
        }
    }
  }

  public void fireServiceEvent(BServiceEvent event)
  {
    log.fine("Firing service event " + event);

    // dispatch to listeners
    ServiceListener x[] = getServiceListeners();
    // A throwing listener is logged and skipped, so later listeners still receive the event.
    for(int i=0; i<x.length; ++i)
    {
      try
      {
        x[i].serviceEvent(event);
      }
      catch(Throwable e)
      {
        log.log(Level.SEVERE, "Error notifying ServiceListener '" + x[i] + "' of service event " + event, e);
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Service Lifecycle Futures
  ////////////////////////////////////////////////////////////////

  public CompletableFuture<Void> defaultWhenServiceStarted(BIService service)
  {
    // Only components registered here have a future; anything else throws
    // ServiceNotFoundException, which callers need not declare.
    if (service instanceof BComponent && startedByComp.containsKey(service)) return startedByComp.get(service);
    else throw new ServiceNotFoundException();
  }

  public CompletableFuture<Void> defaultWhenServiceStopped(BIService service)
  {
    if (service instanceof BComponent && stoppedByComp.containsKey(service)) return stoppedByComp.get(service);
    else throw new ServiceNotFoundException();
  }

  ////////////////////////////////////////////////////////////////
  // Spy
  ////////////////////////////////////////////////////////////////

  public void postInit()
  {
    Nre.spySysManagers.add("serviceManager", new Page());
  }

  /**
   * The spy page reads byKey and byComp straight from the enclosing manager, without its lock.
   */
  public class Page extends Spy
  {
    @Override
    public void write(SpyWriter out)
      throws Exception
    {
      if (byComp.size() == 0)
      {
        out.write("No services registered");
        return;
      }

      out.startTable(true);
      out.trTitle("Registered Services", 2);
      // One row per type string: the first component under the type heading, then one row with a
      // blank heading for each further one.
      Enumeration<String> e = byKey.keys();
      while (e.hasMoreElements())
      {
        String clsName = e.nextElement();
        BComponent[] s = byKey.get(clsName);
        out.w("<tr>").th(clsName).td(s[0].toPathString()).w("</tr>\n");

        for (int i = 1; i < s.length; ++i)
        {
          out.w("<tr>").td("&nbsp;").td(s[i].toPathString()).w("</tr>\n");
        }

      }
      out.endTable();
    }

  }


  /**
   * Kept per job type by cleanupJobs; only finished jobs past the minimum age are removed to reach
   * it.
   */
  public static int jobMaxCountPerType = 3;
  public static long jobMinAgeToKeep = 10*60*1000;

  final static Logger log = Logger.getLogger("sys.service");

  /**
   * Type string to components registered under it, first registered first; an empty type is
   * removed, never kept as an empty array.
   */
  private final Hashtable<String, BComponent []> byKey  = new Hashtable<>();
  /**
   * Used as a set of registered components, keyed by the component itself.
   */
  private final Hashtable<BComponent, BComponent> byComp = new Hashtable<>();
  private boolean servicesRunning = false;

  private BComponentSpace dataRecoverySpace = null;
  private BIDataRecoveryService  dataRecoveryService  = null;
  private BDataRecoveryComponentRecorder dataRecoveryRecorder = null;
  private boolean dataRecoveryRunning = false;
  private boolean dataRecoverySourcesInitialized = false;
  /**
   * volatile because startAllServices writes it while register and unregister read it.
   */
  private volatile boolean migratingServiceContainer = false;
  //a component that is already known to be related to a service but is not allowed to be started
  //(i.e., a duplicated restricted component that has been detected)
  private volatile BComponent illegalService = null;

  private final List<ServiceListener> listeners = new ArrayList<ServiceListener>();

  /**
   * Filled in register and emptied in unregister and clearAllServices; entries exist only for
   * registered components.
   */
  private final Map<BComponent, CompletableFuture<Void>> startedByComp = new HashMap<>();
  private final Map<BComponent, CompletableFuture<Void>> stoppedByComp = new HashMap<>();
}
