package javax.baja.agent;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Type;

/**
 * AgentFilter selects agents from an AgentList.
 */
public interface AgentFilter
{
  /**
   * Return true to keep the agent.
   */
  public boolean include(AgentInfo agent);

  /**
   * Make a filter keeping the agents whose type is the given type.
   */
  public static AgentFilter is(Type type)
  {
    // This delegates to the TypeInfo form, so both filters match alike.
    return is(type.getTypeInfo());
  }

  /**
   * Make a filter keeping the agents whose type is the given type.
   */
  public static AgentFilter is(TypeInfo type)
  {
    // The match follows TypeInfo.is on the agent's type and is evaluated on each call.
    return agent -> agent.getAgentType().is(type);
  }
}
