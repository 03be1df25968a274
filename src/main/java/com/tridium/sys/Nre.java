/*
 * Holds the runtime's static state (boot time, homes, command line and one instance of each system
 * manager) and boots it. main checks the command line and passes the station name to Station.boot.
 * init builds the managers in a fixed order and grants each module the permission groups its
 * declaration requests. It then runs the postInit steps, registers the spy pages and bootstraps
 * logging. The module, schema, registry and service managers are also created lazily by
 * synchronized getters, so init and any earlier caller get the same instance; the other manager
 * getters return null until init has assigned them.
 */
package com.tridium.sys;

import com.tridium.firewall.FirewallRulesPage;
import com.tridium.logging.LogSettings;
import com.tridium.nre.security.policy.NiagaraPolicy;
import com.tridium.nre.security.policy.NiagaraPolicyUtil;
import com.tridium.security.GrantAllPermissionGroupStore;
import com.tridium.security.NiagaraPermissionGroupFactory;
import com.tridium.security.SecuritySpyDir;
import com.tridium.sys.diagnostics.DiagnosticSpy;
import com.tridium.sys.engine.EngineManager;
import com.tridium.sys.engine.LeaseManager;
import com.tridium.sys.license.NLicenseManager;
import com.tridium.sys.module.DefaultModulesFileManager;
import com.tridium.sys.module.ManagedModuleFile;
import com.tridium.sys.module.ModuleManager;
import com.tridium.sys.net.NetworkInterfaceManager;
import com.tridium.sys.registry.NRegistry;
import com.tridium.sys.resource.ResourceManager;
import com.tridium.sys.schema.SchemaManager;
import com.tridium.sys.service.ServiceManager;
import com.tridium.sys.spy.LogSetupSpy;
import com.tridium.sys.spy.SysInfoSpy;
import com.tridium.sys.spy.SystemPropertiesSpy;
import com.tridium.sys.spy.UtilSpy;
import com.tridium.sys.station.Station;
import com.tridium.sys.station.StationManager;
import com.tridium.sys.stdout.StdoutManager;
import com.tridium.util.CommandLineArguments;

import java.io.File;
import java.util.UUID;
import java.util.logging.Logger;

import javax.baja.naming.BLocalHost;
import javax.baja.nav.BNavRoot;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.security.Auditor;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;

/**
 * Nre is the runtime environment: it holds the homes, the command
 * line and the managers, and its main boots them and starts a station.
 */
public final class Nre
{

////////////////////////////////////////////////////////////////
// Main
////////////////////////////////////////////////////////////////

  /**
   * Boot the runtime and start the station named by the first
   * parameter: {@code Nre <stationName>}.
   */
  public static void main(String[] argv)
    throws Exception
  {
    // Both fields are stored before the usage check, so they hold the given arguments even when
    // the usage text is printed and main returns.
    args = new CommandLineArguments(argv);
    commandLine = String.join(" ", argv);
    // Exactly one parameter is accepted: "Nre demo" boots station demo, while "Nre" or "Nre a b"
    // prints the usage and boots nothing.
    if (args.parameters.length != 1 || args.hasHelpOption())
    {
      System.out.println("usage: Nre <stationName>");
      return;
    }

    Station.boot(args.parameters[0]);
  }

  /**
   * Create the managers in boot order and run each post init.
   * Calling it again does nothing.
   */
  public static synchronized void init()
    throws Exception
  {
    // engineManager is assigned well into the sequence, so if an earlier step throws, it stays
    // null and a later call runs the whole sequence again from the top.
    if (engineManager != null) return;

    stdoutManager = new StdoutManager();
    platform = new BNullPlatform();
    platform.initPlatform();
    // Called for its side effect: the permission loop below reads the moduleManager field directly
    // to load each module, so the field must be assigned first.
    getModuleManager();
    NiagaraPermissionGroupFactory.init();
    // Installed before the loop because NiagaraPolicy.grantPermissionGroups calls the store with
    // no null check.
    NiagaraPolicy.setStore(new GrantAllPermissionGroupStore());
    // Each module file that declares permissions has its "permissions" element parsed as a MODULE
    // policy, and the groups are granted under the module file's canonical URL, the key
    // NiagaraPolicyUtil lookups use. An IOException from canonicalizing escapes init.
    for (ManagedModuleFile f : ((DefaultModulesFileManager)DefaultModulesFileManager.get().get()).init(false))
      if (f.hasNiagaraPermissions())
        NiagaraPolicy.grantPermissionGroups(NiagaraPolicyUtil.canonicalizeCodeSource(f.getFile().getPath()),
          NiagaraPermissionGroupFactory.parse(moduleManager.loadModule(f.getModuleName(), f.getRuntimeProfile()),
            f.getDeclaration().elem("permissions"), NiagaraPolicy.PolicyType.MODULE));
    getSchemaManager();
    getRegistryManager();
    licenseManager = new NLicenseManager();
    engineManager = new EngineManager();
    getServiceManager();
    leaseManager = new LeaseManager();
    resourceManager = new ResourceManager();
    stationManager = new StationManager();
    networkInterfaceManager = new NetworkInterfaceManager();

    // The postInit steps run only after every manager is constructed, so each can reach the others
    // through the getters; licenseManager and engineManager get no postInit call here.
    stdoutManager.postInit();
    schemaManager.postInit();
    registryManager.postInit();
    serviceManager.postInit();
    leaseManager.postInit();
    resourceManager.postInit();
    stationManager.postInit();
    networkInterfaceManager.postInit();

    BNavRoot.INSTANCE.addNavChild(BLocalHost.INSTANCE);
    Spy.ROOT.add("sysManagers", spySysManagers);
    spySysManagers.add("stdoutManager", stdoutManager.new SpyPage());
    Spy.ROOT.add("sysInfo", new SysInfoSpy());
    Spy.ROOT.add("systemProperties", new SystemPropertiesSpy());
    Spy.ROOT.add("util", new UtilSpy());
    Spy.ROOT.add("logSetup", new LogSetupSpy());
    Spy.ROOT.add("security", new SecuritySpyDir());
    Spy.ROOT.add("firewall", new FirewallRulesPage());
    DiagnosticSpy.postInit();

    LogSettings.bootstrap(niagaraUserHome);
  }

////////////////////////////////////////////////////////////////
// Managers
////////////////////////////////////////////////////////////////

  public static BIPlatform getPlatform() { return platform; }

  public static StdoutManager getStdoutManager() { return stdoutManager; }

  /**
   * Synchronized lazy creation makes an early caller and init share one instance.
   */
  public static synchronized ModuleManager getModuleManager()
  {
    if (moduleManager == null) moduleManager = new ModuleManager();
    return moduleManager;
  }

  public static synchronized SchemaManager getSchemaManager()
  {
    if (schemaManager == null) schemaManager = new SchemaManager();
    return schemaManager;
  }

  public static synchronized NRegistry getRegistryManager()
  {
    // The up-to-date check and rebuild happen only when the registry is first created; later calls
    // return the cached instance without checking.
    if (registryManager == null)
    {
      registryManager = new NRegistry();
      if (!registryManager.isRegistryUpToDate()) registryManager.rebuild();
    }
    return registryManager;
  }

  public static NLicenseManager getLicenseManager() { return licenseManager; }

  public static EngineManager getEngineManager() { return engineManager; }

  public static synchronized ServiceManager getServiceManager()
  {
    if (serviceManager == null) serviceManager = new ServiceManager();
    return serviceManager;
  }

  public static LeaseManager getLeaseManager() { return leaseManager; }

  public static ResourceManager getResourceManager() { return resourceManager; }

  public static StationManager getStationManager() { return stationManager; }

  public static NetworkInterfaceManager getNetworkInterfaceManager() { return networkInterfaceManager; }

////////////////////////////////////////////////////////////////
// Host
////////////////////////////////////////////////////////////////

  public static String getHostId() { return NreLib.getHostId(); }

  public static String getHostModel() { return NreLib.getHostModel(); }

  public static void dumpThreads() { NreLib.dumpThreads(); }

  /**
   * The runtime profiles this VM runs.
   */
  public static RuntimeProfile[] getSupportedProfiles() { return RuntimeProfile.values(); }

  /**
   * The loop compares each value of getSupportedProfiles, which lists every RuntimeProfile, so any
   * non-null profile gives true and null gives false.
   */
  public static boolean supportsProfile(RuntimeProfile profile)
  {
    for (RuntimeProfile p : getSupportedProfiles())
      if (p == profile) return true;
    return false;
  }

  /**
   * Report a condition the runtime cannot run with and exit the VM.
   */
  public static void fatal(String msg)
  {
    // The message is logged at SEVERE before the VM exits with status 1, so callers should not
    // expect this to return.
    log.severe("FATAL: " + msg);
    System.exit(1);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final Logger log = Logger.getLogger("sys");

  /**
   * Static initializers run in text order when the class initializes: bootTime and vmUuid are
   * fixed once per VM, and bootEnv must stay above the two home fields, which read it.
   */
  public static final long bootTime = System.currentTimeMillis();
  public static final String vmUuid = UUID.randomUUID().toString();
  public static final ThreadGroup mainThreadGroup = Thread.currentThread().getThreadGroup();
  public static final SpyDir spySysManagers = new SpyDir();
  public static final BootEnv bootEnv = new DefaultBootEnv();
  public static final File niagaraHome = bootEnv.getNiagaraHome();
  public static final File niagaraUserHome = bootEnv.getNiagaraUserHome();

  /**
   * Placeholders until main replaces them with the real arguments.
   */
  public static CommandLineArguments args = new CommandLineArguments(new String[0]);
  public static String commandLine = "";
  public static File protectedStationHome;
  public static Auditor auditor;

  private static BIPlatform platform;
  private static StdoutManager stdoutManager;
  private static ModuleManager moduleManager;
  private static SchemaManager schemaManager;
  private static NRegistry registryManager;
  private static NLicenseManager licenseManager;
  private static EngineManager engineManager;
  private static ServiceManager serviceManager;
  private static LeaseManager leaseManager;
  private static ResourceManager resourceManager;
  private static StationManager stationManager;
  private static NetworkInterfaceManager networkInterfaceManager;
}
