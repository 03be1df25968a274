/*
 * Walks a component and its descendant components depth-first, returning the root first and then
 * each child component before that child's own children. next() drives the walk: it holds the
 * cursor over the current parent's properties in current, pushes that cursor on nodeStack when it
 * steps into a child, and pops it when a level runs out, keeping currentDepth in step. Descent
 * stops at the depth limit or at any component matching a leaf type, though such components are
 * still returned. get() reads the position the last next() reached.
 */
package com.tridium.util;

import java.util.Stack;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * This is a SlotCursor implementation which iterates over all
 * the descendants of a component to a specified depth.
 *
 */
public class ComponentTreeCursor implements SlotCursor<Slot>
{
  public static final int ALL = Integer.MAX_VALUE;

  public ComponentTreeCursor(BComponent root, Context context)
  {
    this(root, ALL, context);
  }

  /**
   * depth counts levels below the root: 0 returns only the root, 1 adds its direct child
   * components, 2 adds grandchildren.
   */
  public ComponentTreeCursor(BComponent root, int depth, Context context)
  {
    this.root  = root;
    this.depth = depth;
    this.context=context;
  }
  
  public ComponentTreeCursor(BComponent root, Type leafType, Context context)
  {
    this(root, new Type[]{leafType}, context);
  }
  
  /**
   * Components matching any leaf type by Type.is are returned but never entered; depth is
   * unlimited.
   */
  public ComponentTreeCursor(BComponent root, Type[] leafTypes, Context context)
  {
    this.root = root;
    this.depth = ALL;
    this.leafTypes = leafTypes;
    this.context = context;
  }
  
  @Override
  public void close()
  {
    closed = true;
  }
  
  @Override
  public Context getContext()
  {
    return context;
  }

  public BComponent root()
  {
    return root;
  }

  /**
   * Also reopens a closed cursor, so the next next() yields the root again.
   */
  public void reset()
  {
    init = true;
    atRoot = false;
    current = null;
    currentDepth = 0;
    nodeStack = null;
    closed = false;
  }

  public BObject target()
  {
    return current.target();
  }

  public boolean isLeafType(Type type)
  {
    if (leafTypes == null)
    {
      return false;
    }
    
    for(int i = 0; i < leafTypes.length; i++)
    {
      if (type.is(leafTypes[i]))
      {
        return true;
      }
    }
    return false;
  }

  public boolean isLeafType(BObject o)
  {
    if (leafTypes == null)
    {
      return false;
    }

    return isLeafType(o.getType());
  }
  

  @SuppressWarnings({"unchecked"})
  public boolean next()
  {
    if (root == null || closed)
    {
      return false;
    }
    // The first call yields the root itself.
    if (init)
    {
      atRoot = true;
      init = false;
      return true;
    }
    if (atRoot && depth == 0)
    {
      // root only mode
      return false;
    }
    // nextComponent() skips non-component properties, so a root without child components ends the
    // walk here.
    if (atRoot)
    {
      atRoot = false;
      current = root.getProperties();
      return current.nextComponent();
    }

    // see if has a first child
    BComponent newRoot = null;
    SlotCursor<Property> newRootChildren = null;
    boolean hasChildren = false;

    // Example with depth 2: a direct child of the root has currentDepth 0, and 0 + 1 < 2, so it is
    // entered; a grandchild has currentDepth 1, 1 + 1 < 2 fails, so it is not.
    boolean goInto = currentDepth + 1 < depth && !isLeafType(current.get());
    if (goInto)
    {
      newRoot = (BComponent)current.get();
      newRootChildren = newRoot.getProperties();
      // The child cursor is already on its first component, so returning true yields it without
      // another advance.
      if (newRootChildren.nextComponent()) hasChildren = true;
    }

    // we at new root
    if (hasChildren)
    {
      // here we know we already have nextComponent
      currentDepth++;
      if (nodeStack == null) nodeStack = new Stack<SlotCursor<Property>>();
      nodeStack.push(current);
      current = newRootChildren;
      return true;
    }

    // otherwise do a flat iteration of current down stack node
    while (!current.nextComponent())
    {
      // Each pop resumes the parent level just after the entered component; an empty stack means
      // the tree is finished.
      if (nodeStack == null || nodeStack.empty()) return false;
      current = nodeStack.pop();
      currentDepth--;
    }
    return true;
  }

  public boolean nextObject()
  {
    return nextComponent();
  }

  public boolean nextComponent()
  {
    return next();
  }
  
  /**
   * Skips entries, the root included, that are not instances of cls.
   */
  public boolean next(Class<?> cls)
  {
    while (next()) 
    {
      BObject o = get();
      if (cls.isInstance(o))
        return true;
    }
    return false;
  }

  public Slot slot()
  {
    return current.slot();
  }

  public Property property()
  {
    return current.property();
  }

  public int getTypeAccess()
  {
    return current.getTypeAccess();
  }

  public BValue get()
  {
    if (closed)
    {
      throw new CursorException("cursor was closed");
    }
    return atRoot ? root : current.get();
  }

  public boolean getBoolean()
  {
    // Every value yielded is a component, so primitive getters always throw.
    throw new ClassCastException();
  }

  public int getInt()
  {
    throw new ClassCastException();
  }

  public long getLong()
  {
    throw new ClassCastException();
  }

  public float getFloat()
  {
    throw new ClassCastException();
  }

  public double getDouble()
  {
    throw new ClassCastException();
  }

  public String getString()
  {
    throw new ClassCastException();
  }

  public Action action()
  {
    throw new CursorException("not action");
  }

  public Topic topic()
  {
    throw new CursorException("not topic");
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private boolean init = true;
  private boolean atRoot = false;
  private BComponent root;
  private int depth;
  private Type[] leafTypes; 
  private SlotCursor<Property> current;
  private int currentDepth = 0;
  private Stack<SlotCursor<Property>> nodeStack;
  private Context context;
  /**
   * volatile so a close() on another thread is seen by next() and get().
   */
  private volatile boolean closed;
}
