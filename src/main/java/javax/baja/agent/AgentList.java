package javax.baja.agent;

import java.util.function.Predicate;

/**
 * AgentList is an ordered list of agents, the default agent first.
 */
public interface AgentList
{
  /**
   * Get the number of agents.
   */
  public int size();

  /**
   * Get the default agent or throw NoSuchAgentException if empty.
   */
  public AgentInfo getDefault();

  /**
   * Get the agent at the index.
   */
  public AgentInfo get(int index);

  /**
   * Get the agent with the given id or null.
   */
  public AgentInfo get(String id);

  /**
   * Get the agents as an array.
   */
  public AgentInfo[] list();

  /**
   * Get the index of the agent with the id, or -1.
   */
  public int indexOf(String id);

  /**
   * Get the index of the agent, or -1.
   */
  public int indexOf(AgentInfo info);

  /**
   * Get a copy of the list.
   */
  public Object clone();

  /**
   * Get a new list with the agents the filter includes.
   */
  public AgentList filter(AgentFilter filter);

  /**
   * Get a new list with the agents the predicate accepts.
   */
  public AgentList filter(Predicate<AgentInfo> predicate);

  /**
   * Add the agent of the given type spec.
   */
  public void add(String typeSpec);

  /**
   * Add the agent of the given type spec at the index.
   */
  public void add(int index, String typeSpec);

  /**
   * Add the agent at the top.
   */
  public void add(AgentInfo info);

  /**
   * Add the agent at the index; an agent already listed moves there.
   */
  public void add(int index, AgentInfo info);

  /**
   * Remove the agent with the id.
   */
  public void remove(String id);

  /**
   * Remove the agent.
   */
  public void remove(AgentInfo info);

  /**
   * Remove the agent at the index.
   */
  public void remove(int index);

  /**
   * Remove the agents of the other list.
   */
  public void remove(AgentList list);

  /**
   * Move the agent with the id to the top.
   */
  public void toTop(String id);

  /**
   * Move the agent to the top.
   */
  public void toTop(AgentInfo info);

  /**
   * Move the agent at the index to the top.
   */
  public void toTop(int index);

  /**
   * Move the agent with the id to the bottom.
   */
  public void toBottom(String id);

  /**
   * Move the agent to the bottom.
   */
  public void toBottom(AgentInfo info);

  /**
   * Move the agent at the index to the bottom.
   */
  public void toBottom(int index);

  /**
   * Swap the agents at the two indexes.
   */
  public void swap(int index1, int index2);
}
