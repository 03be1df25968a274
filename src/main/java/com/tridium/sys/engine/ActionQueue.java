package com.tridium.sys.engine;

import com.tridium.sys.schema.NSlot;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;

/**
  * ActionQueue is a FIFO of component/action invocations
  * which ignores an action already queued on the same
  * component.
  */
public final class ActionQueue
{

  public int size() { return map.size(); }

  public int peak() { return peak; }

  /**
   * A second enqueue of the same component and action before reset is dropped, and the first
   * argument is kept.
   */
  public void enqueue(BComponent comp, Action action, BValue arg)
  {
    // init
    temp.init(comp, action, arg);

    // check for duplicate
    if (map.get(temp) != null) return;

    // put in map
    Entry entry = temp;
    // A fresh entry replaces temp because the queued entry is now a map key and a linked-list
    // node, and reusing it would change a key inside the map.
    temp = new Entry();
    // The map only answers whether an entry is present, so the stored value is just this queue.
    map.put(entry, this);

    // append to queue
    if (tail == null)
    {
      tail = entry;
      head = entry;
    }
    else
    {
      tail.next = entry;
      tail = entry;
    }

    // keep peak
    if (map.size() > peak) peak = map.size();
  }

  /**
   * Reset the queue and return front of queue.
   */
  public Entry reset()
  {
    // The caller walks the returned chain through next, so the entries stay linked after the map
    // and the ends are cleared.
    Entry result = head;
    map.clear();
    tail = null;
    head = null;
    return result;
  }

  /**
   * Iteration follows hash order, not the order in which entries were enqueued.
   */
  public Iterator<Entry> iterator() { return map.keySet().iterator(); }

  public static final class Entry
  {
    public void init(BComponent component, Action action, BValue arg)
    {
      this.component = component;
      this.action = action;
      this.arg = arg;
      // The hash mixes identity and slot index, while equality checks only component and action
      // identity, so the argument never makes two entries differ.
      this.hashCode = component.hashCode() ^ ((NSlot)action).index;
    }

    public final int hashCode() { return hashCode; }

    public final boolean equals(Object obj)
    {
      if (obj==null) return false;
      if (this==obj) return true;
      if (obj instanceof Entry)
      {
        Entry entry = (Entry)obj;
        return this.component == entry.component &&
               this.action == entry.action;
      }
      return false;
    }

    public BComponent component;
    public Action action;
    public BValue arg;
    public int hashCode;
    public Entry next;
  }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  private Entry temp = new Entry();                   // temp queue entry
  private Map<Entry, ActionQueue> map = new HashMap<>(); // map is entry-->this queue
  private Entry head;                                 // linked list
  private Entry tail;
  private int peak;                                   // most actions enqueued

}
