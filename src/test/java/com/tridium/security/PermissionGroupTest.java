/*
 * Parses a permissions document for a loaded module and checks the JDK permissions each resulting
 * group implies. The document has a station section with four requests and a module section with
 * one. Parsing for the station policy keeps only the network and system-property groups. The
 * network group, a required request, grants client connections to one host and port, and the
 * optional system-property group grants reads of the listed properties. implies tests a group by
 * asking whether any of its implied permissions implies a given one.
 */
package com.tridium.security;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.NiagaraPolicy;
import com.tridium.sys.Nre;
import com.tridium.sys.module.NModule;

import java.net.SocketPermission;
import java.security.Permission;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.Set;
import java.util.stream.Collectors;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.xml.XParser;

import org.junit.jupiter.api.Test;

/**
 * J25: a module's permission-group requests, parsed for the station,
 * become the JDK permissions they grant; unknown groups and groups that
 * need a signed module are left out.
 */
public class PermissionGroupTest
{
  /**
   * Only the station section is read for the STATION policy type, so UI in the module section does
   * not appear. In the properties value, user.dir follows a comma and space and is still granted.
   */
  static final String XML =
    "<permissions>\n" +
    " <niagara-permission-groups type=\"station\">\n" +
    "  <req-permission><name>NETWORK_COMMUNICATION</name><purposeKey>fetch</purposeKey>\n" +
    "   <parameters><parameter name=\"hosts\" value=\"api.example.org\"/><parameter name=\"ports\" value=\"443\"/>\n" +
    "    <parameter name=\"type\" value=\"client\"/></parameters></req-permission>\n" +
    "  <opt-permission><name>system_properties</name><purposeKey>props</purposeKey>\n" +
    "   <parameters><parameter name=\"properties\" value=\"niagara.home, user.dir\"/><parameter name=\"actions\" value=\"read\"/></parameters></opt-permission>\n" +
    "  <req-permission><name>HSM_SIGNING</name><purposeKey>sign</purposeKey></req-permission>\n" +
    "  <req-permission><name>NO_SUCH_GROUP</name><purposeKey>x</purposeKey></req-permission>\n" +
    " </niagara-permission-groups>\n" +
    " <niagara-permission-groups type=\"module\">\n" +
    "  <req-permission><name>UI</name><purposeKey>ui</purposeKey></req-permission>\n" +
    " </niagara-permission-groups>\n" +
    "</permissions>";

  @Test
  public void groupsToPermissions() throws Exception
  {
    NModule module = Nre.getModuleManager().loadModule("baja", RuntimeProfile.rt);
    // init precedes parse, which turns the parsed XML element into groups for this module.
    NiagaraPermissionGroupFactory.init();
    Set<NiagaraPermissionGroup> groups =
      NiagaraPermissionGroupFactory.parse(module, XParser.make(XML).parse(), NiagaraPolicy.PolicyType.STATION);
    // toMap throws on a duplicate type, so this also checks that each type appears once.
    Map<String, NiagaraPermissionGroup> byType = groups.stream().collect(Collectors.toMap(g -> g.getType(), g -> g));
    assertEquals(Set.of(NetworkCommunicationPermissionGroup.TYPE, SystemPropertyPermissionGroup.TYPE), byType.keySet());

    NiagaraPermissionGroup net = byType.get(NetworkCommunicationPermissionGroup.TYPE);
    // REQUIRED comes from the req-permission element; the opt-permission group below has no flags.
    assertTrue(net.getFlags().contains(NiagaraPermissionGroup.Flags.REQUIRED));
    assertTrue(implies(net, new SocketPermission("api.example.org:443", "connect")));
    // type client grants connect but not accept, and only to the listed host and port.
    assertFalse(implies(net, new SocketPermission("api.example.org:443", "accept")));
    assertFalse(implies(net, new SocketPermission("other.example.org:443", "connect")));

    NiagaraPermissionGroup props = byType.get(SystemPropertyPermissionGroup.TYPE);
    assertTrue(props.getFlags().isEmpty());
    assertTrue(implies(props, new PropertyPermission("user.dir", "read")));
    assertFalse(implies(props, new PropertyPermission("user.dir", "write")));
    // java.home is outside the listed properties, so it is refused even for read.
    assertFalse(implies(props, new PropertyPermission("java.home", "read")));
  }

  static boolean implies(NiagaraPermissionGroup group, Permission p)
  {
    // A group grants p if any one of its implied permissions does.
    return group.getImpliedPermissions().stream().anyMatch(g -> g.implies(p));
  }
}
