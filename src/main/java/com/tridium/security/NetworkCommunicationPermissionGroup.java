/*
 * Defines a moderate-risk permission group whose socket permissions are built from the module's
 * "hosts", "ports" and "type" parameters. It can also add proxy-selector, network-information and
 * Bouncy Castle key-export permissions. The constructor checks the parameters, maps the type to
 * socket actions, and stores the cross product of hosts and ports as NiagaraSocketPermissions in a
 * per-instance set. copy runs the same constructor again over the stored parameters.
 * getParameterInfo describes the six accepted parameters.
 */
package com.tridium.security;

import com.tridium.nre.security.NiagaraSocketPermission;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.ParsingException;

import java.net.NetPermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bouncycastle.crypto.CryptoServicesPermission;

public final class NetworkCommunicationPermissionGroup extends BasePermissionGroup
{
  /**
   * Prototype for factory registration only; it takes no parameters and grants nothing.
   */
  private NetworkCommunicationPermissionGroup()
  {
    super(RiskLevel.MODERATE, EnumSet.noneOf(Flags.class), RISK_KEY);
    permissions = new HashSet<>();
  }

  protected NetworkCommunicationPermissionGroup(String purposeKey, EnumSet<Flags> flags, Map<String,String> parameters)
    throws ParsingException
  {

    // The parameters map is passed to the base class before it is read here; the default type
    // below is written through the base class's parameters field, not this argument.
    super(RiskLevel.MODERATE, flags, purposeKey, parameters, RISK_KEY);
    // Process the parameters
    // Get the hosts and ports
    String hosts = parameters.get(HOSTS_XML);
    if (hosts == null)
    {
      // Hosts and ports are mandatory; a missing one fails the whole group, which the factory then
      // leaves out.
      throw new ParsingException("Missing parameter <" + HOSTS_XML + "> for <" + TYPE + "> permission group");
    }
    Set<String> hostList = new HashSet<>();
    // Hosts are split on commas only, and the set drops duplicates, so "a,a" yields one host.
    Collections.addAll(hostList, hosts.split(","));

    String ports = parameters.get(PORTS_XML);
    if (ports == null)
    {
      throw new ParsingException("Missing parameter <" + PORTS_XML + "> for <" + TYPE + "> permission group");
    }
    Set<String> portList = new HashSet<>();
    // Ports are trimmed later, when each permission is built, so "80, 443" works.
    Collections.addAll(portList, ports.split(","));

    // Determine the allowed action of the permission
    String actions, actionType;

    // Default the type to "all" when it is not set, and record it in the parameters.
    actionType = parameters.get(TYPE_XML);
    if(actionType == null)
    {
      actionType = "all";
      // Storing the default keeps it in the parameters that copy passes back into this
      // constructor.
      this.parameters.put("type", "all");
    }

    // The match ignores case, so "Server" is accepted; any other value fails the group.
    switch (actionType.toLowerCase())
    {
      case "all":
        actions = "accept, connect, listen, resolve";
        break;
      case "client":
        actions = "connect, listen";
        break;
      case "server":
        actions = "accept, listen";
        break;
      default:
        throw new ParsingException("Invalid value for NetworkCommunication parameter 'type'. Accepted value are " +
          "'client', 'server', or 'all'");
    }

    //convert host/port info to permissions
    permissions = new HashSet<>();
    // Every host is paired with every port: hosts "a,b" and ports "80,443" give four permissions,
    // for "a:80", "a:443", "b:80" and "b:443", each with the same actions.
    for (String host : hostList)
    {
      // add all the host port permissions
      permissions.addAll(portList.stream()
        .map(port -> new NiagaraSocketPermission(host + ":" + port.trim(), actions))
        .collect(Collectors.toList()));
    }

    // proxy selection
    String proxy = parameters.get(PROXY_XML);
    // The proxy permission is added only for the exact, case-sensitive value "get".
    if( (proxy != null) && (proxy.equals("get")) )
    {
      permissions.add(new NetPermission("getProxySelector"));
    }

    // Attempt to add the CryptoServices permission. This permission is available for FIPS, otherwise able to throw
    // a NoClassDefFound or ClassNotFound exception.
    String sslsockets = parameters.get(SSLSOCKETS_XML);
    // Here "true" is case-sensitive, whereas the network-information flag below ignores case.
    if(sslsockets != null && sslsockets.equals("true"))
    {
      try
      {
        permissions.add(new CryptoServicesPermission("exportPrivateKey"));
      }
      catch (Throwable t)
      {
        // only provide a warning if the security initializer is FIPS since it would be expected when not in FIPS.
        if(SecurityInitializer.getInstance().isFips())
        {
          logger.warning("Could not initialize CryptoServicesPermission.");
        }
      }
    }

    // network information permission
    String netInfo = parameters.get(NETWORK_INFORMATION_XML);
    // Grants NetPermission "getNetworkInformation" for values such as "true" or "TRUE".
    if ((netInfo != null) && (netInfo.equalsIgnoreCase("true")))
    {
      permissions.add(new NetPermission("getNetworkInformation"));
    }
  }

  @Override
  public String getType()
  {
    return TYPE;
  }

  @Override
  public Set<Permission> getImpliedPermissions()
  {
    return permissions;
  }

  @Override
  protected NiagaraPermissionGroup copy()
  {
    try
    {
      // Runs the constructor again so the permission set is rebuilt from the same parameters, with
      // the module name put in front of the purpose key.
      return new NetworkCommunicationPermissionGroup(requestingModuleName + ":" + purposeKey, getFlags(), parameters);
    }
    catch (ParsingException e)
    {
      // If the parameters no longer parse, copy returns null instead of throwing.
      return null;
    }
  }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    return parameterInfoList;
  }

  protected final static NetworkCommunicationPermissionGroup DUMMY = new NetworkCommunicationPermissionGroup();

  public static final String TYPE = "NETWORK_COMMUNICATION";

  private final static String HOSTS_XML = "hosts";
  private final static String PORTS_XML = "ports";
  private final static String TYPE_XML = "type";
  private final static String PROXY_XML = "proxySelector";
  private final static String NETWORK_INFORMATION_XML = "getNetworkInformation";
  private final static String SSLSOCKETS_XML = "SSLSockets";

  private final static String HOST_KEY = "permissions.networkCommunication.host";
  private final static String PORTS_KEY = "permissions.networkCommunication.ports";
  private final static String TYPE_KEY = "permissions.networkCommunication.type";
  private final static String PROXY_KEY = "permissions.networkCommunication.proxy";
  private final static String SSLSOCKETS_KEY = "permissions.networkCommunication.sslsockets";
  private final static String RISK_KEY = "permissions.networkCommunication.riskDescription";
  private final static String NETWORK_INFORMATION_KEY = "permissions.networkCommunication.getNetworkInformation";

  /**
   * Holds one entry per accepted parameter name, filled once in the static block and shared by all
   * instances.
   */
  private final static List<ParameterInfo> parameterInfoList = new ArrayList<>();

  /**
   * Built per instance from its parameters, unlike the static sets of the fixed groups.
   */
  private final Set<Permission> permissions;

  private static Logger logger = Logger.getLogger("security.niagaraPolicy.permissions");

  static
  {
    // The order of these entries is the order that getParameterInfo reports.
    parameterInfoList.add(new ParameterInfo(HOSTS_XML, HOST_KEY, "Host"));
    parameterInfoList.add(new ParameterInfo(PORTS_XML, PORTS_KEY, "Ports"));
    parameterInfoList.add(new ParameterInfo(TYPE_XML, TYPE_KEY, "Type"));
    parameterInfoList.add(new ParameterInfo(PROXY_XML, PROXY_KEY, "Proxy Selector"));
    parameterInfoList.add(new ParameterInfo(NETWORK_INFORMATION_XML, NETWORK_INFORMATION_KEY, "Get Network Information"));
    parameterInfoList.add(new ParameterInfo(SSLSOCKETS_XML, SSLSOCKETS_KEY, "SSL Sockets"));
  }
}
