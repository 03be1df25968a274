/*
 * Watches a marker file in the platform temp directory and, when its last-modified time changes,
 * clears and recomputes the local host values cached by IPAddressUtil. postInit computes those
 * values once and registers a spy summary page, while checkNetworkInterfaces is polled and
 * compares the file's timestamp with a static value first read when the class loads. The summary
 * page reports the hostname, the default addresses and each Java network interface. Its
 * CSRF-checked "refresh" child forces the same clear-and-recompute on demand. The static timestamp
 * is written by the poller and shown on the summary page.
 */
package com.tridium.sys.net;

import com.tridium.nre.platform.PlatformUtil;
import com.tridium.nre.util.IPAddressUtil;
import com.tridium.nre.util.InterfaceNetworkSettings;
import com.tridium.sys.Nre;

import java.io.File;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

public class NetworkInterfaceManager
{
  /**
   * Resolves the local host addresses and registers the spy page.
   */
  public void postInit()
  {
    // Results are discarded; the no-argument and null-hint forms are each called so both local
    // host values are computed, matching the two recompute calls in the refresh paths.
    IPAddressUtil.getLocalHost();
    IPAddressUtil.getLocalHost(null);

    Nre.spySysManagers.add("networkInterfaceManager", new SummaryPage());
  }

  /**
   * Checks for a network interface event and responds to it if needed.
   *
   * @return true if the local network interfaces were refreshed.
   */
  public boolean checkNetworkInterfaces()
  {
    boolean interfaceRefreshed = false;
    try
    {
      try
      {
        // Reading the file timestamp and rebuilding the cache run under doPrivileged with this
        // class's own permissions. A checked exception from the lambda arrives wrapped in
        // PrivilegedActionException and is unwrapped below.
        interfaceRefreshed = AccessController.doPrivileged(
          (PrivilegedExceptionAction<Boolean>)() ->
          {
            boolean tempInterfacesRefreshed = false;
            // File.lastModified returns 0 when the file is missing or unreadable, so 0 stands for
            // "no event file".
            long tempNetworkInterfaceEventLastModified = NETWORK_INTERFACE_EVENT_FILE.lastModified();
            if (tempNetworkInterfaceEventLastModified != networkInterfaceEventLastModified)
            {
              // Refreshes unless the change is from a real time to 0, that is, the file
              // disappeared. Example: stored 1000, now 0 gives no refresh, and 0 is stored; the
              // file then reappears at 2000, and since the stored value is 0 this refreshes.
              if (networkInterfaceEventLastModified == 0
                  || tempNetworkInterfaceEventLastModified != 0)
              {
                log.info("Network interface event encountered, refreshing local network interfaces...");

                IPAddressUtil.clearLocalHostCache();

                // recalculate local host
                IPAddressUtil.getLocalHost();
                IPAddressUtil.getLocalHost(null);

                tempInterfacesRefreshed = true;
                log.info("Network interface refresh complete");
              }

              // Stored even when no refresh ran, so a vanished file is not treated as a change
              // again on the next poll.
              networkInterfaceEventLastModified = tempNetworkInterfaceEventLastModified;
            }
            return tempInterfacesRefreshed;
          });
      }
      catch (PrivilegedActionException e)
      {
        // Rethrows the lambda's own exception so the outer catch logs it. This method never
        // propagates a failure; it returns false instead.
        throw e.getException();
      }
    }
    catch (Throwable t)
    {
      log.log(Level.SEVERE, "Error occurred checking for network interface changes", t);
    }
    // False when the timestamp was unchanged, when the file merely disappeared, or when an error
    // was logged.
    return interfaceRefreshed;
  }

  public class SummaryPage extends SpyDir
  {
    /**
     * Only a name carrying a valid CSRF token for "refresh" opens the refresh page, so a refresh
     * cannot be triggered without the token that write adds to the link; other names go to the
     * normal SpyDir lookup.
     */
    public Spy find(String name)
    {
      if (SpyWriter.verifyNameAndCsrfToken(name, "refresh"))
      {
        return new RefreshInterfacesPage();
      }
      else
      {
        return super.find(name);
      }
    }

    public void write(SpyWriter out) throws Exception
    {
      out.startProps("Network Interface Manager");
      out.prop("Hostname", IPAddressUtil.getHostName());
      // System property read under privilege; Boolean.getBoolean is false when the property is
      // absent.
      out.prop("Niagara IPv6 Enabled", AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> Boolean.getBoolean("niagara.ipv6Enabled")));
      out.prop("Default IPv4 Address", IPAddressUtil.getLocalHost(false));
      out.prop("Default IPv6 Address", IPAddressUtil.getLocalHost(true));
      out.prop("Default Address Without Hint", IPAddressUtil.getLocalHost());
      out.prop("Default Address With null Hint", IPAddressUtil.getLocalHost(null));
      // Passes the default IPv4 and IPv6 addresses back in as hints to show which local host is
      // picked for each family.
      out.prop("Local host with IPv4 Hint", IPAddressUtil.getLocalHost(IPAddressUtil.getLocalHost(false)));
      out.prop("Local host with IPv6 Hint", IPAddressUtil.getLocalHost(IPAddressUtil.getLocalHost(true)));
      // Shows the epoch when the stored timestamp is 0, meaning the event file was absent at the
      // last check.
      out.prop("Last Network Interface Event", new Date(networkInterfaceEventLastModified));
      // The href carries the CSRF token that find checks before returning the refresh page.
      out.prop("<a href='" + out.href(SpyWriter.addCsrfToken("refresh")) + "'>Refresh Network Interfaces", "");
      out.endProps();

      out.startTable(true);
      out.trTitle("Niagara Network Interfaces", 2);
      InterfaceNetworkSettings[] knownInterfaceNetworkSettings = IPAddressUtil.getLocalHostInterfaces();
      for (InterfaceNetworkSettings interfaceNetworkSettings : knownInterfaceNetworkSettings)
      {
        out.tr("Address", interfaceNetworkSettings.getInetAddress() + "/" + interfaceNetworkSettings.getInterfaceAddress().getNetworkPrefixLength());
      }
      out.endTable();
      out.w("<br>");
      // Interfaces are enumerated twice: this pass prints only interfaces with addresses, and the
      // second prints only those without, so addressed interfaces are listed first.
      Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
      while (networkInterfaces.hasMoreElements())
      {
        NetworkInterface currentInterface = networkInterfaces.nextElement();
        if (currentInterface.getInterfaceAddresses().isEmpty())
        {
          continue;
        }
        out.startTable(true);
        out.trTitle("Java Network Interface \"" + currentInterface.getName() + "\" (Addressed)", 2);
        out.tr("Display Name", currentInterface.getDisplayName());
        out.tr("Index", Integer.valueOf(currentInterface.getIndex()));
        // The hardware address is shown as uppercase hex.
        out.tr("Hardware Address", TextUtil.toUpperCase(ByteArrayUtil.toHexString(currentInterface.getHardwareAddress())));
        out.tr("MTU", Integer.valueOf(currentInterface.getMTU()));
        for (InterfaceAddress interfaceAddress : currentInterface.getInterfaceAddresses())
        {
          out.tr("Address", interfaceAddress.getAddress() + "/" + interfaceAddress.getNetworkPrefixLength());
        }
        out.endTable();
      }

      out.w("<br>");
      // A fresh enumeration is needed because the first one is exhausted.
      networkInterfaces = NetworkInterface.getNetworkInterfaces();
      while (networkInterfaces.hasMoreElements())
      {
        NetworkInterface currentInterface = networkInterfaces.nextElement();
        if (!currentInterface.getInterfaceAddresses().isEmpty())
        {
          continue;
        }
        out.startTable(true);
        out.trTitle("Java Network Interface \"" + currentInterface.getName() + "\" (No Address)", 2);
        out.tr("Display Name", currentInterface.getDisplayName());
        out.tr("Index", Integer.valueOf(currentInterface.getIndex()));
        out.tr("Hardware Address", TextUtil.toUpperCase(ByteArrayUtil.toHexString(currentInterface.getHardwareAddress())));
        out.tr("MTU", Integer.valueOf(currentInterface.getMTU()));
        out.endTable();
      }
    }

    /**
     * Runs the same clear-and-recompute as checkNetworkInterfaces, but on every render and without
     * updating the stored event timestamp.
     */
    public class RefreshInterfacesPage extends Spy
    {
      public void write(SpyWriter out) throws Exception
      {
        log.info("Manual network interface refresh request encountered, refreshing local network interfaces...");
        IPAddressUtil.clearLocalHostCache();
        // recalculate local host
        IPAddressUtil.getLocalHost();
        IPAddressUtil.getLocalHost(null);
        log.info("Network interface refresh complete");
        out.w("Network interfaces refreshed");
      }
    }
  }

  /**
   * Path of the event marker file, built under privilege because it reads the platform temp
   * directory. It must be declared before the timestamp field below, which reads it during static
   * initialisation.
   */
  private static File NETWORK_INTERFACE_EVENT_FILE = AccessController.doPrivileged(
    (PrivilegedAction<File>) () ->
      new File(PlatformUtil.getPlatformProvider().getTempDirPath() + File.separatorChar + "niagara_network_interface_event"));
  /**
   * Read at class load so that an event file already present does not trigger a refresh on the
   * first poll. Only checkNetworkInterfaces updates it.
   */
  private static long networkInterfaceEventLastModified = NETWORK_INTERFACE_EVENT_FILE.lastModified();

  static Logger log = Logger.getLogger("sys.net");
}
