/*
 * Exposes host queries as static calls: thread dump, host id, model and product, environment
 * variables, the local address and the host name. Platform provider calls, environment lookups and
 * the IPv6 property read run inside doPrivileged, so they are checked against this class's
 * permissions. The IPAddressUtil calls are made directly.
 */
package com.tridium.sys;

import com.tridium.nre.platform.PlatformUtil;
import com.tridium.nre.util.IPAddressUtil;

import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * NreLib provides static host and platform queries,
 * run with privileges where needed.
 */
public class NreLib
{
  public static void dumpThreads()
  {
    AccessController.doPrivileged((PrivilegedAction<Void>) () ->
    {
      PlatformUtil.getPlatformProvider().dumpThreads();
      return null;
    });
  }

  public static String getHostId()
  {
    return AccessController.doPrivileged
      ((PrivilegedAction<String>) () -> PlatformUtil.getPlatformProvider().getHostId());
  }

  public static String getHostModel()
  {
    return AccessController.doPrivileged
      ((PrivilegedAction<String>) () -> PlatformUtil.getPlatformProvider().getHostModel());
  }

  public static String getHostProduct()
  {
    return AccessController.doPrivileged
      ((PrivilegedAction<String>) () -> PlatformUtil.getPlatformProvider().getHostProduct());
  }

  /**
   * Per System.getenv, the result is null when the variable is not defined.
   */
  public static String getenv(String name)
  {
    return AccessController.doPrivileged
      ((PrivilegedAction<String>) () -> System.getenv(name));
  }

  public static InetAddress getLocalHost()
  {
    // Boolean.getBoolean is true only if the niagara.ipv6Enabled system property equals "true",
    // ignoring case. A missing property or any other value gives false.
    boolean isIPv6 = AccessController.doPrivileged
      ((PrivilegedAction<Boolean>) () -> Boolean.getBoolean("niagara.ipv6Enabled"));
    return getLocalHost(isIPv6);
  }

  public static InetAddress getLocalHost(final boolean isIPv6)
  {
    return IPAddressUtil.getLocalHost(isIPv6);
  }

  public static String getHostName()
  {
    return IPAddressUtil.getHostName();
  }

  /**
   * The hint address is passed straight through to IPAddressUtil.
   */
  public static InetAddress getLocalHost(final InetAddress hintAddress)
  {
    return IPAddressUtil.getLocalHost(hintAddress);
  }
}
