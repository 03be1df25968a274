package com.tridium.nre.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * IPAddressUtil finds the addresses of this host. Results are cached until
 * clearLocalHostCache is called, e.g. after the network interfaces change.
 */
public final class IPAddressUtil
{
  private IPAddressUtil()
  {
  }

  /**
   * The local host address, IPv6 when the system property niagara.ipv6Enabled is true.
   */
  public static InetAddress getLocalHost()
  {
    return getLocalHost(Boolean.getBoolean("niagara.ipv6Enabled"));
  }

  /**
   * The first IPv6 or IPv4 address of an interface that is up and not loopback,
   * preferring addresses that are not link-local; the loopback address if there is none.
   */
  public static synchronized InetAddress getLocalHost(boolean ipv6)
  {
    InetAddress found = cache.get(ipv6);
    // Cached per address family until clearLocalHostCache, and the loopback fallback is cached
    // too.
    if (found != null) return found;
    for (InterfaceNetworkSettings s : getLocalHostInterfaces())
    {
      InetAddress a = s.getInetAddress();
      // The first non-link-local match wins. A link-local one is held only until any later match
      // replaces it, so if all matches are link-local the last one is kept.
      if ((a instanceof Inet6Address) == ipv6 && (found == null || found.isLinkLocalAddress())) found = a;
    }
    // With no usable interface of that family, the loopback address is returned.
    if (found == null) found = InetAddress.getLoopbackAddress();
    cache.put(ipv6, found);
    return found;
  }

  /**
   * The local address on the same network as hint, which a host at hint can reach; the
   * default local host of hint's family when no interface shares its network, or the
   * default local host when hint is null.
   */
  public static InetAddress getLocalHost(InetAddress hint)
  {
    // A null hint uses the family chosen by niagara.ipv6Enabled.
    if (hint == null) return getLocalHost();
    byte[] h = hint.getAddress();
    for (InterfaceNetworkSettings s : getLocalHostInterfaces())
    {
      byte[] a = s.getInetAddress().getAddress();
      int bits = s.getInterfaceAddress().getNetworkPrefixLength();
      // Skip the other family: IPv4 addresses are 4 bytes and IPv6 addresses are 16.
      if (a.length != h.length) continue;
      int i = 0;
      while (i < bits && ((a[i / 8] ^ h[i / 8]) & (0x80 >> (i % 8))) == 0) ++i;
      if (i == bits) return s.getInetAddress();
    }
    // No interface shares the hint's network, so fall back to the default address of the hint's
    // family.
    return getLocalHost(hint instanceof Inet6Address);
  }

  /**
   * The name of this host, or "localhost" if it cannot be found.
   */
  public static String getHostName()
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e)
    {
      return "localhost";
    }
  }

  /**
   * The addresses of the interfaces that are up and not loopback.
   */
  public static synchronized InterfaceNetworkSettings[] getLocalHostInterfaces()
  {
    if (interfaces == null)
    {
      ArrayList<InterfaceNetworkSettings> list = new ArrayList<>();
      try
      {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
        {
          // Interfaces that are down or loopback are never listed.
          if (!ni.isUp() || ni.isLoopback()) continue;
          for (InterfaceAddress a : ni.getInterfaceAddresses()) list.add(new InterfaceNetworkSettings(a));
        }
      }
      catch (SocketException e)
      {
        // no interfaces can be read: only the loopback address is known
      }
      // After a SocketException the list is empty or partial, and that result is cached like any
      // other.
      interfaces = list.toArray(new InterfaceNetworkSettings[0]);
    }
    // Callers get a copy, so they cannot change the cached array.
    return interfaces.clone();
  }

  /**
   * Forget the cached addresses, so the next calls look them up again.
   */
  public static synchronized void clearLocalHostCache()
  {
    cache.clear();
    // Both caches are cleared together; getLocalHost results come from the interface list.
    interfaces = null;
  }

  private static final HashMap<Boolean, InetAddress> cache = new HashMap<>();
  private static InterfaceNetworkSettings[] interfaces;
}
