/*
 * Keeps a named, ordered set of child nav nodes in two collections that change together: a map
 * keyed by nav name for lookup and a list for the order children are returned in. Adding, removing
 * and reordering update both, set or clear the parent link on children that are themselves
 * BNavContainer, and report each change as a NavEvent sent through the BNavRoot singleton. Display
 * name and description come from optional lexicon text, falling back to the plain name. A static
 * filter trims a node array to the nodes the context's user is permitted to see.
 */
package javax.baja.nav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * BNavContainer is a very simple implementation of BINavContainer.
 */
public abstract class BNavContainer 
  extends BObject
  implements BINavNode, BINavContainer
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavContainer.class);

  protected BNavContainer(String name, LexiconText lexText)
  { 
    this.name = name; 
    this.lexText = lexText;
  }
  
  /**
   * Without lexicon text, getNavDisplayName returns the name and getNavDescription returns null
   * until setLexiconText supplies one.
   */
  protected BNavContainer(String name)
  { 
    this.name = name; 
  }
  
  public LexiconText getLexiconText() 
  {
    return lexText; 
  }
  
  public void setLexiconText(LexiconText lexText)
  {
    this.lexText = lexText; 
  }

////////////////////////////////////////////////////////////////
// BINavNode
////////////////////////////////////////////////////////////////

  @Override
  public String getNavName() { return name; }

  @Override
  public String getNavDisplayName(Context context) 
  {
    if (lexText != null) return lexText.getText(context);
    return getNavName();
  } 
  
  @Override
  public String getNavDescription(Context context) 
  { 
    // The description lives in the same lexicon module under the text's key plus ".description";
    // for key nav.root that is nav.root.description.
    if (lexText != null) return Lexicon.make(lexText.module, context).get(lexText.key +".description", null);
    return null;
  }
  
  @Override
  public BINavNode getNavParent() { return parent; }
  
  @Override
  public boolean hasNavChildren() { return !byName.isEmpty(); }

  @Override
  public BINavNode getNavChild(String name)
  {
    return byName.get(name);
  }
  
  @Override
  public BINavNode resolveNavChild(String name)
  {
    BINavNode node = getNavChild(name);
    if (node == null) throw new UnresolvedException(name);
    return node;
  }

  @Override
  public BINavNode[] getNavChildren()
  {
    // Returns a new array in list order, so changing its entries does not change this container's
    // children.
    return byOrder.toArray(new BINavNode[byOrder.size()]);
  }

  @Override
  public BIcon getNavIcon()
  {
    return this.getIcon();
  }
  
////////////////////////////////////////////////////////////////
// BINavContainer
////////////////////////////////////////////////////////////////

  @Override
  public void addNavChild(BINavNode child)
  {
    String name = child.getNavName();
    // Names must be unique because the map is keyed by name; a duplicate throws before either
    // collection is touched.
    if (byName.get(name) != null) throw new IllegalArgumentException("duplicate name " + name);
    byName.put(name, child);
    byOrder.add(child);
    // Only BNavContainer children get their parent field set here; other node types are left
    // unchanged.
    if (child instanceof BNavContainer)
    {
      BNavContainer container = (BNavContainer)child;
      container.parent = this;
    }
    // The event fires after both collections are updated, so a listener that reads the children
    // already sees the new one.
    fireNavEvent(NavEvent.makeAdded(this, name, null));
  }
  
  @Override
  public void removeNavChild(BINavNode child) 
  {
    String name = child.getNavName();
    // Identity check: the argument must be the very object stored under its name; a different node
    // with the same name throws and nothing is removed.
    if (byName.get(name) != child) throw new IllegalArgumentException("not child " + name);
    byName.remove(name);
    byOrder.remove(child);
    if (child instanceof BNavContainer)
    {
      BNavContainer container = (BNavContainer)child;
      container.parent = null;
    }
    fireNavEvent(NavEvent.makeRemoved(this, name, null));
  }
  
  /**
   * Empties both collections together without firing a NavEvent and without resetting the parent
   * field of removed BNavContainer children.
   */
  protected void clearNavChildren() 
  {
    byName.clear();
    byOrder.clear();
  }
  
  @Override
  public void reorderNavChildren(BINavNode[] children)
  {
    // All checks run before byOrder is replaced, so a rejected array leaves the existing order
    // untouched.
    if (children.length != byOrder.size())
      throw new IllegalArgumentException("children.length != getNavChildren().length");

    List<BINavNode> newList = new ArrayList<>(children.length);
    String[] newNames = new String[children.length];
    for(int i=0; i<children.length; i++)
    {
      BINavNode child = children[i];
      String name = child.getNavName();
      if (byName.get(name) != child)
        throw new IllegalStateException("children at " + i + " not in getNavChildren()");
      newList.add(child);
      newNames[i] = name;
    }
    // byName needs no update because every entry was checked to be an existing child under its own
    // name; only the order list is swapped.
    byOrder = newList;
    fireNavEvent(NavEvent.makeReordered(this, newNames, null));
  }
  
////////////////////////////////////////////////////////////////
// Fire
////////////////////////////////////////////////////////////////
  
  protected void fireNavEvent(NavEvent event)
  {
    // Every container forwards to the root singleton, so listeners registered there receive events
    // from any node in the tree.
    BNavRoot.INSTANCE.fireNavEvent(event);
  }
  
////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////
  
  @Override
  public String toString(Context cx) { return name; }
  
  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
    super.spy(out);

    out.startProps();
    out.trTitle("NavContainer", 2);
    out.prop("navName", getNavName());
    out.prop("navDisplayName", getNavDisplayName(null));
    out.prop("navOrd", getNavOrd());
    out.endProps();

    BINavNode[] kids = getNavChildren();
    // An empty container prints only the property block and no children table.
    if (kids == null || kids.length == 0) return;
    
    out.startTable(false);
    out.trTitle("Children", 1);
    for(int i=0; i<kids.length; i++)
    {
      BObject kid = (BObject) kids[i];
      if (kid == null)
      {
        out.tr("ERROR NULL");
        continue;
      }
    
      String navName = kids[i].getNavName();
      // The link target is the slot-path-escaped name while the link text shows the raw name.
      out.tr("<a href='"+ SlotPath.escape(navName) + "'>"+ navName +"</a> [" + kid.getType() + "] " + kid.toString());
    }
    out.endTable();
  }
  
  static public BINavNode[] filter(BINavNode[] nodes, Context cx)
  {
    // With no context or no user, no filtering happens and the same array instance is returned
    // rather than a copy.
    if (cx == null || cx.getUser() == null) return nodes;
    List<BINavNode> acc = new ArrayList<>(nodes.length);
    for(int i=0; i<nodes.length; ++i)
    {
      BINavNode node = nodes[i];
      if (!(node instanceof BIProtected))
      {
        acc.add(node);
        continue;
      }
      try
      {
        BPermissions p = ((BIProtected)node).getPermissions(cx);
        // A protected node is kept only when it returns permissions and has(1) holds for them;
        // null permissions drop it.
        if (p != null && p.has(1))
          acc.add(node);
      }
      catch(Exception e)
      {
        // A failure reading one node's permissions drops that node and filtering continues with
        // the rest.
        e.printStackTrace();
      }
    }
    return acc.toArray(new BINavNode[acc.size()]);
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  List<BINavNode> byOrder = new ArrayList<>();
  /**
   * byName and byOrder hold the same children; add and remove change both.
   */
  Map<String, BINavNode> byName = new HashMap<>();
  String name;
  LexiconText lexText;
  /**
   * Set by a parent's addNavChild and cleared by its removeNavChild; null for the root or a
   * detached container.
   */
  BINavNode parent;
}
