package com.tridium.nre.util;

import java.net.InetAddress;
import java.net.InterfaceAddress;

/**
 * InterfaceNetworkSettings is one address of a local network interface.
 */
public class InterfaceNetworkSettings
{
  /**
   * Make the settings of an interface address.
   */
  public InterfaceNetworkSettings(InterfaceAddress interfaceAddress)
  {
    // Both getters read this one InterfaceAddress, so the address and its prefix always belong
    // together.
    this.interfaceAddress = interfaceAddress;
  }

  /**
   * The address.
   */
  public InetAddress getInetAddress()
  {
    return interfaceAddress.getAddress();
  }

  /**
   * The address with its network prefix length and broadcast address.
   */
  public InterfaceAddress getInterfaceAddress()
  {
    return interfaceAddress;
  }

  private final InterfaceAddress interfaceAddress;
}
