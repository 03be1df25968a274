package javax.baja.nav;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BINavNode models a hierarchical tree structure used to represent the Baja naming namespace.
 */
public interface BINavNode extends BInterface 
{
  /**
   * Get the name of this node.
   */
  public String getNavName();

  /**
   * Get the display name for this object in the given
   * context.
   */
  public String getNavDisplayName(Context cx);

  /**
   * Get the description for this object in the given
   * context.
   */
  public String getNavDescription(Context cx);
  
  /**
   * Get parent nav node.
   */
  public BINavNode getNavParent();

  /**
  *  Does this NavNode have children.
  */
  public boolean hasNavChildren();
  
  /**
   * Get the child navigation node for the given name.
   */
  public BINavNode getNavChild(String name);

  /**
   * Get the child navigation node for the given name.
   * If not found then throw UnresolvedException.
   */
  public BINavNode resolveNavChild(String name);

  /**
   * Get an array of navigation children.
   */
  public BINavNode[] getNavChildren();

  /**
   * Get the ord for this nav node.
   */
  public BOrd getNavOrd();
  
  /**
   * Get the icon for this node.
   */
  public BIcon getNavIcon();
  
  /**
   * Recursively iterate nav descendants.  The Iterator is driven off the getNavChildren() method. 
   */
  public default Iterator<BINavNode> iterateNavDescendants()
  {
    BINavNode _this = this;
    if (_this.hasNavChildren()) return new NavDescendantsIterator(_this);
    else                        return Collections.emptyIterator();
  }
  
  public static final Type TYPE = Sys.loadType(BINavNode.class);
  
  /**
   * Yields all direct children first, in getNavChildren order, then each child's descendants in
   * turn; a child listed at position i is returned before any grandchild.
   */
  public static class NavDescendantsIterator implements Iterator<BINavNode>
  {
    public NavDescendantsIterator(BINavNode root)
    {
      // The children array is taken once here, so nodes added or removed later are not seen by
      // this iterator.
      if (root.hasNavChildren()) this.navChildren = root.getNavChildren();
      else                       this.navChildren = null;
    }
    
    public boolean hasNext()
    {
      if (navChildren == null) return false;
      if (childIndex < navChildren.length) return true;
      // Skips exhausted or empty child iterators until one has a next element or every child has
      // been tried; childIterator becomes null only when all are exhausted.
      while (childIterator != null && !childIterator.hasNext())
      {
        if (iteratorIndex < navChildren.length) 
        {
          // Each child recurses through its own iterateNavDescendants, so the walk depth follows
          // the tree depth.
          childIterator = navChildren[iteratorIndex].iterateNavDescendants();
          iteratorIndex++;
        }
        else childIterator = null;
      }
      return (childIterator != null);
    }
    
    public BINavNode next() throws NoSuchElementException 
    {
      if (navChildren == null) throw new NoSuchElementException();
      if (childIndex < navChildren.length)
      {
        childIndex++;
        // Example: with three children, calls one to three return them, and the fourth call moves
        // to descendant iteration.
        return navChildren[childIndex-1];
      }
      // Callers must invoke hasNext first, because only hasNext advances to the next child's
      // iterator.
      if (childIterator == null) throw new NoSuchElementException();
      return childIterator.next();
    }
    
    private final BINavNode[] navChildren;
    private int childIndex = 0;
    private int iteratorIndex = 0;
    /**
     * Starts as an empty iterator rather than null, so the first hasNext after the children enters
     * the loop; null here means fully exhausted.
     */
    private Iterator<BINavNode> childIterator = Collections.emptyIterator();
  }
  

}
