package com.tridium.util.graph;

import javax.baja.sys.BajaRuntimeException;

/**
 * This exception is thrown when an invalid graph (with cyclic dependency) is
 * detected.
 *
 */
public class CyclicGraphException
    extends BajaRuntimeException
{

  /**
   * Not used; every instance carries the two vertices of the offending edge.
   */
  private CyclicGraphException()
  {
  }

  /**
   * Package-private so only the graph search creates it; parent is the vertex being visited, child
   * the one already on the stack.
   */
  CyclicGraphException(String msg, Object parent, Object child)
  {
    super(msg);
    this.parent = parent;
    this.child = child;
  }

  public Object getParent()
  {
    return parent;
  }

  public Object getChild()
  {
    return child;
  }

  private static final long serialVersionUID = -8246745029473371610L;
  private Object parent;
  private Object child;

}
