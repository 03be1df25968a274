package javax.baja.agent;

import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * AgentInfo describes an agent: a type that is registered to act
 * on behalf of other types.
 */
public interface AgentInfo
{
  /**
   * Get the id which identifies the agent within an AgentList.
   */
  public String getAgentId();

  /**
   * Get an instance of the agent.
   */
  public BObject getInstance();

  /**
   * Get the type of the agent.
   */
  public TypeInfo getAgentType();

  /**
   * Get the application name the agent belongs to, or null.
   */
  public String getAppName();

  /**
   * Get the types this agent is declared on.
   */
  public TypeInfo[] getAgentOn();

  /**
   * Get the display name of the agent.
   */
  public String getDisplayName(Context cx);

  /**
   * Get the icon of the agent.
   */
  public BIcon getIcon(Context cx);

  /**
   * Get the permissions required to use the agent.
   */
  public BPermissions getRequiredPermissions();
}
