package javax.baja.sys;

import com.tridium.sys.Nre;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.Fw;
import com.tridium.sys.tag.ComponentRelations;
import com.tridium.sys.tag.ComponentTags;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Id;
import javax.baja.tag.Relations;
import javax.baja.tag.Tags;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.IFuture;

/**
 * BComponent is the complex that lives in a component space: it
 * has dynamic slots, a handle, actions and topics, links, a running
 * state and subscribers.  The state lives in its ComponentSlotMap.
 */
public class BComponent
  extends BComplex
  implements BIProtected, BINavNode, BISpaceNode, BIEntity, BIPropertyContainer
{

  public BComponent()
  {
  }

  private ComponentSlotMap map() { return (ComponentSlotMap)slotMap; }

////////////////////////////////////////////////////////////////
// Space
////////////////////////////////////////////////////////////////

  /**
   * Get the handle this component has in its space, or null.
   */
  public Object getHandle() { return map().getHandle(); }

  /**
   * Get the "h:" ord of the handle.
   */
  public BOrd getHandleOrd()
  {
    Object h = getHandle();
    // The handle's text follows "h:" directly.
    return h == null ? null : BOrd.make("h:" + h);
  }

  /**
   * Get the component space this component is mounted in, or null.
   */
  public BComponentSpace getComponentSpace() { return map().getSpace(); }

  public BSpace getSpace() { return getComponentSpace(); }

  /**
   * Is this component mounted in a component space.
   */
  public boolean isMounted() { return getComponentSpace() != null; }

  /**
   * Get the absolute slot path from the root of the space, or null
   * if not mounted.
   */
  public SlotPath getSlotPath() { return map().getSlotPath(); }

  /**
   * Get the slot ord of this component in its space.
   */
  public BOrd getOrdInSpace()
  {
    SlotPath path = getSlotPath();
    return path == null ? null : BOrd.make(path.toString());
  }

  /**
   * Get the ord of this component from its session, or null if unmounted.
   */
  public BOrd getOrdInSession()
  {
    BComponentSpace space = getComponentSpace();
    SlotPath path = getSlotPath();
    if (space == null || path == null) return null;
    // A space with no session ord gives the bare slot path.
    return space.getOrdInSession() == null ? BOrd.make(path.toString()) : BOrd.make(space.getOrdInSession(), path.toString());
  }

  /**
   * Get the slot path text, or the names up the parents when unmounted.
   */
  public String toPathString()
  {
    SlotPath path = getSlotPath();
    if (path != null) return path.getBody();
    StringBuilder s = new StringBuilder();
    // When unmounted, names are taken up to the first unnamed ancestor. For example, b under a
    // gives "/a/b"; with no names the result is "/".
    for (BComplex c = this; c != null && c.getName() != null; c = c.getParent())
      s.insert(0, c.getName()).insert(0, '/');
    return s.length() == 0 ? "/" : s.toString();
  }

  /**
   * Get the path of display names.
   */
  public String toDisplayPathString(Context cx)
  {
    StringBuilder s = new StringBuilder();
    for (BComplex c = this; c != null && c.getName() != null; c = c.getParent())
      s.insert(0, c.getDisplayName(cx)).insert(0, '/');
    return s.length() == 0 ? "/" : s.toString();
  }

  /**
   * Get the display name of the slot: its entry in the "displayNames"
   * name map when there is one, else the slot's default.
   */
  public String getDisplayName(Slot slot, Context cx)
  {
    BValue v = get("displayNames");
    // A "displayNames" value that is not a BNameMap, or that has no entry for the slot, falls back
    // to the default.
    if (v instanceof BNameMap)
    {
      BFormat f = ((BNameMap)v).get(slot.getName());
      if (f != null) return f.format(this, cx);
    }
    return super.getDisplayName(slot, cx);
  }

  public String toString(Context cx)
  {
    String name = getName();
    return name != null ? name : getType().toString();
  }

////////////////////////////////////////////////////////////////
// Dynamic slots
////////////////////////////////////////////////////////////////

  public Property add(String name, BValue value) { return add(name, value, 0, null, null); }

  public Property add(String name, BValue value, Context cx) { return add(name, value, 0, null, cx); }

  public Property add(String name, BValue value, int flags) { return add(name, value, flags, null, null); }

  public Property add(String name, BValue value, int flags, Context cx) { return add(name, value, flags, null, cx); }

  public Property add(String name, BValue value, int flags, BFacets facets) { return add(name, value, flags, facets, null); }

  /**
   * Add a dynamic property.  A name of null or ending in "?" is made
   * unique.  Return the new property.
   */
  public Property add(String name, BValue value, int flags, BFacets facets, Context cx)
  {
    // Null facets are stored as BFacets.NULL.
    return map().add(name, flags, value, (com.tridium.sys.schema.ComplexSlotMap)value.fw(Fw.SLOT_MAP),
      facets == null ? BFacets.NULL : facets, cx, null);
  }

  public BValue remove(Property prop) { return remove(prop, null); }

  /**
   * Remove a dynamic property and return its value.
   */
  public BValue remove(Property prop, Context cx) { return map().remove(prop, cx); }

  public BValue remove(String name) { return remove(name, null); }

  public BValue remove(String name, Context cx)
  {
    Property prop = getProperty(name);
    // An unknown or non-property name throws instead of returning null.
    if (prop == null) throw new NoSuchSlotException(getType() + "." + name);
    return remove(prop, cx);
  }

  /**
   * Remove the property holding the child value.
   */
  public BValue remove(BComplex child) { return remove(child.getPropertyInParent(), null); }

  /**
   * Remove every dynamic property.
   */
  public void removeAll() { removeAll(null); }

  public void removeAll(Context cx)
  {
    Property[] props = getDynamicPropertiesArray();
    // The array is taken once before any removal. The properties are removed from last to first.
    for (int i = props.length-1; i >= 0; --i) remove(props[i], cx);
  }

  public void rename(Property prop, String newName) { rename(prop, newName, null); }

  public void rename(Property prop, String newName, Context cx) { map().rename(prop, newName, cx); }

  public void reorder(Property[] props) { reorder(props, null); }

  public void reorder(Property[] props, Context cx) { map().reorder(props, cx); }

  public void reorderToTop(Property prop) { reorderToTop(prop, null); }

  public void reorderToTop(Property prop, Context cx) { map().reorderToTop(prop, cx); }

  public void setFacets(Slot slot, BFacets facets, Context cx) { map().setFacets(slot, facets, cx); }

////////////////////////////////////////////////////////////////
// Children
////////////////////////////////////////////////////////////////

  /**
   * Get the child components, in slot order.
   */
  public BComponent[] getChildComponents() { return getChildren(BComponent.class); }

  /**
   * Get the property values that are instances of the class, in slot order.
   */
  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> cls)
  {
    List<T> list = new ArrayList<>();
    SlotCursor<Property> c = getProperties();
    while (c.next(cls)) list.add((T)c.get());
    // The array is created with the runtime class, so the result really is a T[] and not an
    // Object[].
    return list.toArray((T[])Array.newInstance(cls, list.size()));
  }

  /**
   * Get the relations stored as properties of this component.
   */
  public BRelation[] getComponentRelations()
  {
    List<BRelation> list = new ArrayList<>();
    for (BRelation r : getChildren(BRelation.class))
      if (!(r instanceof BLink)) list.add(r);
    return list.toArray(new BRelation[list.size()]);
  }

  /**
   * Get the links stored on this component.
   */
  public BLink[] getLinks() { return getChildren(BLink.class); }

  /**
   * Get the links whose target is the slot.
   */
  public BLink[] getLinks(Slot slot)
  {
    List<BLink> list = new ArrayList<>();
    for (BLink link : getLinks())
      if (slot.getName().equals(link.getTargetSlotName())) list.add(link);
    return list.toArray(new BLink[list.size()]);
  }

  /**
   * Get the knobs of the links whose source is this component.
   */
  public Knob[] getKnobs() { return map().getKnobs(); }

  public Knob[] getKnobs(Slot slot) { return map().getKnobs(slot); }

  public RelationKnob[] getRelationKnobs() { return map().getRelationKnobs(); }

  public RelationKnob getRelationKnob(Id id) { return map().getRelationKnob(id.getQName()); }

  /**
   * Is the child legal under this component; true by default.
   */
  public boolean isChildLegal(BComponent child) { return true; }

  /**
   * Is the parent legal for this component; true by default.
   */
  public boolean isParentLegal(BComponent parent) { return true; }

  /**
   * Called before a dynamic property is added; throw to refuse.
   */
  public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx) {}

  /**
   * Called before a dynamic property is removed; throw to refuse.
   */
  public void checkRemove(Property prop, Context cx) {}

  /**
   * Called before a dynamic property is renamed; throw to refuse.
   */
  public void checkRename(Property prop, String newName, Context cx) {}

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Start this component and its descendants.
   */
  public void start() { map().start(); }

  /**
   * Stop this component and its descendants.
   */
  public void stop() { map().stop(); }

  public boolean isRunning() { return map().isRunning(); }

  public void started() throws Exception {}

  public void stopped() throws Exception {}

  public void descendantsStarted() throws Exception {}

  public void descendantsStopped() throws Exception {}

  public void stationStarted() throws Exception {}

  public void atSteadyState() throws Exception {}

  public void clockChanged(BRelTime shift) throws Exception {}

  public void changed(Property property, Context cx) {}

  public void added(Property property, Context cx) {}

  public void removed(Property property, BValue oldValue, Context cx) {}

  public void renamed(Property property, String oldName, Context cx) {}

  public void reordered(Context cx) {}

  public void subscribed() {}

  public void unsubscribed() {}

////////////////////////////////////////////////////////////////
// Actions and topics
////////////////////////////////////////////////////////////////

  public BValue invoke(Action action, BValue arg) { return invoke(action, arg, null); }

  /**
   * Invoke the action; an async action is posted and returns null.
   */
  public BValue invoke(Action action, BValue arg, Context cx) { return map().invoke(action, arg, cx); }

  /**
   * Queue the action on the engine thread.
   */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    Nre.getEngineManager().enqueue(this, action, arg, cx);
    // No future is returned; callers always get null.
    return null;
  }

  public void fire(Topic topic, BValue event) { fire(topic, event, null); }

  /**
   * Fire the topic to the links from it and the subscribers.
   */
  public void fire(Topic topic, BValue event, Context cx) { map().fire(topic, event, cx); }

////////////////////////////////////////////////////////////////
// Subscription
////////////////////////////////////////////////////////////////

  public boolean isSubscribed() { return map().isSubscribed(); }

  /**
   * Keep this component subscribed for a while.
   */
  public void lease() { lease(0); }

  /**
   * The default lease is 60000 ms, one minute.
   */
  public void lease(int depth) { lease(depth, 60000L); }

  public void lease(int depth, long millis) { Nre.getLeaseManager().lease(this, depth, millis); }

////////////////////////////////////////////////////////////////
// Security
////////////////////////////////////////////////////////////////

  public BCategoryMask getCategoryMask() { return map().getCategoryMask(); }

  public BCategoryMask getAppliedCategoryMask() { return map().getAppliedCategoryMask(); }

  public void setCategoryMask(BCategoryMask mask, Context cx) { map().setCategoryMask(mask, cx); }

  /**
   * Get the permissions the context's user has on this component.
   */
  public BPermissions getPermissions(Context cx)
  {
    // Without a context or a user, every permission is granted.
    if (cx == null || cx.getUser() == null) return BPermissions.all;
    return cx.getUser().getPermissions().getCategoryPermissions(getAppliedCategoryMask());
  }

  public boolean canRead(OrdTarget target) { return getPermissions(target.getContext()).hasOperatorRead(); }

  public boolean canWrite(OrdTarget target) { return getPermissions(target.getContext()).hasOperatorWrite(); }

  public boolean canInvoke(OrdTarget target) { return getPermissions(target.getContext()).hasOperatorInvoke(); }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  /**
   * Is this component shown as a nav child of its parent.
   */
  public boolean isNavChild() { return true; }

  public String getNavName() { return getName(); }

  public String getNavDisplayName(Context cx) { return getDisplayName(cx); }

  public String getNavDescription(Context cx) { return getType().getDisplayName(cx); }

  public BINavNode getNavParent()
  {
    BComplex p = getParent();
    // With a struct parent, the nearest component ancestor is the nav parent. With no parent, the
    // nav parent is the space, which is null when unmounted.
    if (p != null) return p.isComponent() ? (BComponent)p : p.getParentComponent();
    return getComponentSpace();
  }

  /**
   * This builds the full child list just to test whether it is empty.
   */
  public boolean hasNavChildren() { return getNavChildren().length > 0; }

  public BINavNode getNavChild(String name)
  {
    BValue v = get(name);
    // Only component children that are nav children resolve; any other value gives null.
    return (v instanceof BComponent && ((BComponent)v).isNavChild()) ? (BComponent)v : null;
  }

  public BINavNode resolveNavChild(String name) { return getNavChild(name); }

  public BINavNode[] getNavChildren()
  {
    List<BINavNode> list = new ArrayList<>();
    for (BComponent kid : getChildComponents())
      if (kid.isNavChild()) list.add(kid);
    return list.toArray(new BINavNode[list.size()]);
  }

  /**
   * Get the absolute ord of this component, or null if unmounted.
   */
  public BOrd getNavOrd()
  {
    BComponentSpace space = getComponentSpace();
    SlotPath path = getSlotPath();
    // The result is null when unmounted or when the space has no nav ord.
    if (space == null || path == null || space.getNavOrd() == null) return null;
    return BOrd.make(space.getNavOrd(), path.toString());
  }

  public BIcon getNavIcon() { return getIcon(); }

////////////////////////////////////////////////////////////////
// Tags
////////////////////////////////////////////////////////////////

  public Tags tags() { return new ComponentTags(this); }

  public Relations relations() { return new ComponentRelations(this); }

  public Optional<BOrd> getOrdToEntity() { return Optional.ofNullable(getNavOrd()); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponent.class);

}
