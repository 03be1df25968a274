/*
 * Describes one agent, built on an NTypeInfo. Identity, instance, display name, icon and target
 * types all come from that type info. The object holds only the required permissions, an optional
 * app name and a default preference. read and write move those three values through the registry
 * database stream in a fixed order, and NAgentList.getDefault reads the preference to choose a
 * default agent.
 */
package com.tridium.sys.registry;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.baja.agent.AgentInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * Default implementation for {@link AgentInfo}.
 */
public class NAgentInfo
  implements AgentInfo
{

  /**
   * Leaves the preference at NO_PREFERRENCE, the permissions at none and appName null until read
   * fills them.
   */
  public NAgentInfo(NTypeInfo typeInfo)
  {
    this.typeInfo = typeInfo;
  }

  /**
   * The preference is expected to be NO_PREFERRENCE, DEFAULT_PREFERRED or DEFAULT_NOT_PREFERRED,
   * since NAgentList.getDefault compares it only against those values.
   */
  public NAgentInfo(NTypeInfo typeInfo, int defaultPreferrence)
  {
    this.typeInfo = typeInfo;
    this.defaultPreferrence = defaultPreferrence;
  }

////////////////////////////////////////////////////////////////
// AgentInfo
////////////////////////////////////////////////////////////////

  public final TypeInfo getTypeInfo()
  {
    return typeInfo;
  }

  @Override
  public final String getAgentId()
  {
    // NAgentList matches agents by comparing this id with equals, so two agent infos on the same
    // type count as one entry.
    return typeInfo.toString();
  }

  @Override
  public final BObject getInstance()
  {
    return typeInfo.getInstance();
  }

  @Override
  public final TypeInfo getAgentType()
  {
    return typeInfo;
  }

  @Override
  public final String getAppName()
  {
    return appName;
  }

  @Override
  public TypeInfo[] getAgentOn()
  {
    return typeInfo.agentOn;
  }

  @Override
  public final String getDisplayName(Context cx)
  {
    return typeInfo.getDisplayName(cx);
  }

  @Override
  public final BIcon getIcon(Context cx)
  {
    return typeInfo.getIcon(cx);
  }

  @Override
  public final BPermissions getRequiredPermissions()
  {
    return permissions;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  @Override
  public final String toString()
  {
    return "AgentInfo for " + typeInfo;
  }

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////

  void read(RegistryDatabase db, DataInputStream in)
    throws Exception
  {
    // Must read in the same order write uses: an int permission mask, a short preference, a
    // presence flag, then the app name only if the flag is set.
    permissions = BPermissions.make(in.readInt());
    defaultPreferrence = in.readShort();
    // When the flag is false, appName keeps its current value, which is null for a newly built
    // object.
    if (in.readBoolean()) appName = in.readUTF();
  }

  void write(RegistryDatabase db, DataOutputStream out)
    throws Exception
  {
    out.writeInt(permissions.getMask());
    out.writeShort(defaultPreferrence);
    // The presence flag exists because writeUTF cannot take null, and it tells read whether a
    // string follows.
    out.writeBoolean(appName != null);
    if (appName != null) out.writeUTF(appName);
  }

////////////////////////////////////////////////////////////////
// AgentHelper
////////////////////////////////////////////////////////////////

  public static boolean isAdmin(AgentInfo agent)
  {
    // mask of the admin-level permission bits
    int req = 112;
    // True when the required mask shares at least one bit with req.
    return (agent.getRequiredPermissions().getMask() & req) != 0;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  final NTypeInfo typeInfo;
  /**
   * Starts as none, so an agent that is never read needs no permissions.
   */
  BPermissions permissions = BPermissions.none;
  String appName;
  int defaultPreferrence = NO_PREFERRENCE;

  /**
   * No specific preferrence wrt if {@link AgentInfo} should
   * be the default choice or not
   */
  public static final int NO_PREFERRENCE = 0;

  /**
   * Preferred to be the default {@link AgentInfo} used
   * from an {@link AgentList}
   */
  public static final int DEFAULT_PREFERRED = 1;

  /**
   * Specifically not preferred as the default {@link AgentInfo}
   * used from an {@link AgentList}
   */
  public static final int DEFAULT_NOT_PREFERRED = 2;

}
