package com.tridium.sys.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.sys.Sys;
import javax.baja.sys.TypeNotFoundException;

/**
 * AgentList provides a list of AgentInfo objects.
 */
public class NAgentList
  implements AgentList
{

////////////////////////////////////////////////////////////////
// Query
////////////////////////////////////////////////////////////////

  /**
   * Get number of elements in the list.
   */
  @Override
  public int size()
  {
    return list.size();
  }

  /**
   * Get the default agent by finding preferred agent and
   * skipping, agents explicitly marked not to be preferred.
   * @see NAgentInfo#DEFAULT_PREFERRED
   * @see NAgentInfo#DEFAULT_NOT_PREFERRED
   */
  @Override
  public AgentInfo getDefault()
  {
    // An empty list has no fallback, so it throws instead of returning null.
    if (list.size() == 0) { throw new NoSuchAgentException(); }

    AgentInfo secondChoiceAgent = null;
    // Scan order is list order: the first DEFAULT_PREFERRED NAgentInfo wins at once. Otherwise the
    // first agent not marked DEFAULT_NOT_PREFERRED is kept, and agents of other classes count as
    // eligible since they carry no preference.
    for (int i = 0; i < list.size(); i++)
    {
      AgentInfo agent = list.get(i);
      if(agent instanceof NAgentInfo)
      {
        NAgentInfo nagent = (NAgentInfo)agent;
        if(nagent.defaultPreferrence == NAgentInfo.DEFAULT_PREFERRED)
        {
          return nagent; //looks like we found a preferred type
        }
        else if(secondChoiceAgent == null &&
                nagent.defaultPreferrence != NAgentInfo.DEFAULT_NOT_PREFERRED)
        {
          secondChoiceAgent = nagent; // save the first valid agent
        }
      }
      else
      {
        if(secondChoiceAgent == null)
        {
          secondChoiceAgent = agent;
        }
      }
    }

    if(secondChoiceAgent!=null)
      return secondChoiceAgent;

    // third choice agent should be the first in the list
    return list.get(0);
  }

  @Override
  public AgentInfo get(int index)
  {
    return list.get(index);
  }

  /**
   * Get the agent with the specified Id.
   */
  @Override
  public AgentInfo get(String id)
  {
    // Without this guard a null id would reach equals and never match; returning null here keeps
    // the result explicit.
    if (id == null) return null;
    for (int i = 0; i < list.size(); i++)
    {
      AgentInfo info = list.get(i);
      if (info.getAgentId().equals(id))
      {
        return info;
      }
    }
    return null;
  }

  /**
   * Get a flat list of all elements.
   */
  @Override
  public AgentInfo[] list()
  {
    return list.toArray(new AgentInfo[list.size()]);
  }

  /**
   * Get the index of the specified id.
   * @param id the agent to get the index of.
   * @return the index of the agent, or -1 if it isn't found in the list.
   */
  @Override
  public int indexOf(String id)
  {
    for (int i = 0; i < list.size(); i++)
    {
      AgentInfo info = list.get(i);
      if (info.getAgentId().equals(id))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Get the index of the specific agent.
   * @param info the agent to get the index of.
   * @return the index of the agent, or -1 if it isn't found in the list.
   */
  @Override
  public int indexOf(AgentInfo info)
  {
    return indexOf(info.getAgentId());
  }

////////////////////////////////////////////////////////////////
// Standard
////////////////////////////////////////////////////////////////

  /**
   * Clone into a copy of this list.
   */
  @Override
  public Object clone()
  {
    NAgentList copy = new NAgentList();
    copy.list = new ArrayList<>(list);
    return copy;
  }

  @Override
  public AgentList filter(AgentFilter filter)
  {
    AgentList result = new NAgentList();
    int size = list.size();
    // Walking backwards while add() inserts at index 0 keeps the result in the same order as this
    // list. For A, B, C: C goes in, then B ahead of it, then A, giving A, B, C.
    for (int i = size - 1; i >= 0; i--)
    {
      AgentInfo info = list.get(i);
      if (filter.include(info)) { result.add(info); }
    }
    return result;
  }

  @Override
  public AgentList filter(Predicate<AgentInfo> predicate)
  {
    AgentList result = new NAgentList();
    int size = list.size();
    for (int i = size - 1; i >= 0; i--)
    {
      AgentInfo info = list.get(i);
      if (predicate.test(info)) { result.add(info); }
    }
    return result;
  }

////////////////////////////////////////////////////////////////
//  AdministerAgentList
////////////////////////////////////////////////////////////////

  @Override
  public void add(String typeSpec)
  {
    try
    {
      // A type spec that does not resolve is silently ignored, so callers cannot tell whether
      // anything was added.
      add(Sys.getRegistry().getType(typeSpec).getAgentInfo());
    }
    catch (TypeNotFoundException e)
    {
    }
  }

  @Override
  public void add(int index, String typeSpec)
  {
    try
    {
      add(index, Sys.getRegistry().getType(typeSpec).getAgentInfo());
    }
    catch (TypeNotFoundException e)
    {
    }
  }

  @Override
  public void add(AgentInfo info)
  {
    // Adding with no index puts the agent at the top, not the bottom.
    add(0, info);
  }

  @Override
  public void add(int index, AgentInfo info)
  {
    if (info == null) return;

    // Agents are matched by id, so the list never holds two entries with the same id; re-adding
    // one moves it.
    int curIndex = indexOf(info);
    if (curIndex >= 0)
    {
      list.remove(curIndex);
      // Removing an entry that sits ahead of the target shifts later positions down by one. Moving
      // from 1 to 3 in A, B, C, D gives A, C, D, B rather than overshooting the end.
      if (index > curIndex) --index;
    }
    list.add(index, info);
  }

  @Override
  public void remove(String id)
  {
    remove(indexOf(id));
  }

  @Override
  public void remove(AgentInfo info)
  {
    remove(indexOf(info));
  }

  @Override
  public void remove(int index)
  {
    // Out-of-range indexes, including -1 from indexOf on a missing id, make remove, toTop and
    // toBottom do nothing.
    if (index < 0 || index >= list.size()) return;
    list.remove(index);
  }

  @Override
  public void remove(AgentList list)
  {
    // The parameter hides the field, so size() and get() here read the argument list and each
    // entry is removed from this one by id.
    for(int i=0; i<list.size(); ++i)
      remove(list.get(i));
  }

  @Override
  public void toTop(String id)
  {
    toTop(indexOf(id));
  }

  @Override
  public void toTop(AgentInfo info)
  {
    toTop(indexOf(info));
  }

  @Override
  public void toTop(int index)
  {
    if (index < 0 || index >= list.size()) return;
    AgentInfo info = list.remove(index);
    list.add(0, info);
  }

  @Override
  public void toBottom(String id)
  {
    toBottom(indexOf(id));
  }

  @Override
  public void toBottom(AgentInfo info)
  {
    toBottom(indexOf(info));
  }

  @Override
  public void toBottom(int index)
  {
    if (index < 0 || index >= list.size()) return;
    AgentInfo info = list.remove(index);
    list.add(info);
  }

  @Override
  public void swap(int index1, int index2)
  {
    // Unlike the move methods, swap has no range check, so a bad index throws from the underlying
    // list.
    AgentInfo type1 = get(index1);
    AgentInfo type2 = get(index2);
    list.set(index1, type2);
    list.set(index2, type1);
  }

  /**
   * Convert to a semicolon delimited string of ids.  The string
   * does not have delimiters around individual ids.
   *
   * @return id1;id2;id3;...;idN
   */
  @Override
  public String toString()
  {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < list.size(); i++)
    {
      if (i > 0) s.append(';');
      s.append(get(i).getAgentId());
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  public void dump()
  {
    System.out.println("AgentList");
    for (int i = 0; i < list.size(); i++)
    {
      AgentInfo a = get(i);
      System.out.println("  [" + i + "] " + a.getAgentId() + " (" + a.getAppName() + ")");
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private List<AgentInfo> list = new ArrayList<>();

}
