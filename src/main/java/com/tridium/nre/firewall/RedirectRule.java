package com.tridium.nre.firewall;

/**
 * Forwards traffic of one protocol arriving at a public port of an adapter to a local port.
 */
public class RedirectRule
  extends FirewallRule
{
  /**
   * Constructor.
   *
   * @param adapter the network adapter, or null for all
   */
  public RedirectRule(int publicServerPort, int localServerPort, IpProtocol ipProtocol, String adapter)
  {
    // Values are kept as given, without any port range or protocol check;
    // FirewallProcessor.validateRule does the checking.
    this.publicServerPort = publicServerPort;
    this.localServerPort = localServerPort;
    this.ipProtocol = ipProtocol;
    this.adapter = adapter;
  }

  @Override
  public RuleType getRuleType() { return RuleType.REDIRECT_RULE; }

  /** Get the public port. */
  public int getPublicServerPort() { return publicServerPort; }
  /** Get the local port traffic goes to. */
  public int getLocalServerPort() { return localServerPort; }
  /** Get the protocol. */
  public IpProtocol getIpProtocol() { return ipProtocol; }
  /** Get the adapter, or null for all. */
  public String getAdapter() { return adapter; }

  private final int publicServerPort;
  private final int localServerPort;
  private final IpProtocol ipProtocol;
  /**
   * A null adapter means the rule applies to all adapters.
   */
  private final String adapter;
}
