/*
 * Keeps the per-instance slot state of a component on top of the frozen values held by
 * ComplexSlotMap: a table of dynamic properties, instance flags for frozen slots, link and
 * relation knobs, subscribers, the mounted space, handle, category mask and running state. add,
 * remove, rename, reorder, setFlags, setFacets and setCategoryMask share one sequence: validate,
 * hand off to a Transaction context if there is one, check admin write, change the tables under
 * the instance lock, then run framework and component callbacks, component events, nav events and
 * audits. Parenting a non-simple value mounts it in this space and starts it when running, and
 * unparenting stops and unmounts it. While init runs, the initializing flag suppresses events,
 * change callbacks, mounting and recorders.
 */
package com.tridium.sys.schema;

import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.sys.Nre;
import com.tridium.sys.engine.ComponentKnobs;
import com.tridium.sys.engine.EngineManager;
import com.tridium.sys.engine.EngineUtil;
import com.tridium.sys.engine.NKnob;
import com.tridium.sys.engine.NRelationKnob;
import com.tridium.sys.engine.SlotKnobs;
import com.tridium.sys.service.ServiceManager;
import com.tridium.sys.transfer.TransferListener;
import com.tridium.util.CategoryValidator;
import com.tridium.util.EscUtil;
import com.tridium.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.security.BPermissions;
import javax.baja.space.BComponentSpace;
import javax.baja.space.TrapCallbacks;
import javax.baja.sync.Transaction;
import javax.baja.sys.Action;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BAction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelation;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.CopyHints;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.Flags;
import javax.baja.sys.IllegalNameException;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Topic;
import javax.baja.sys.TypeSubscriber;
import javax.baja.user.BUser;

/**
 * Base of the slot maps of BComponent types: adds dynamic slots,
 * per instance flags, the handle and space, knobs, subscribers and
 * the running state to the values of ComplexSlotMap.
 */
public abstract class ComponentSlotMap
  extends ComplexSlotMap
{

  public ComponentSlotMap()
  {
  }

  /**
   * Fill in the defaults without firing callbacks.
   */
  public void init(ComplexType type, BComplex instance)
  {
    dynamic = new DynamicTable(type.slots.length);
    // The type's default flags are cloned so that changing the flags of one instance never touches
    // the type's shared array or any other instance.
    frozenFlags = type.defaultFlags.clone();
    // initializing makes parent, modified, batchModified, fireEvent and recorder skip their work
    // while defaults are filled in; the finally block clears it even if super.init throws.
    initializing = true;
    try { super.init(type, instance); }
    finally { initializing = false; }
  }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public Slot getSlot(String name)
  {
    // Frozen slots are looked up first, so a dynamic slot can never hide a frozen one; checkAdd
    // and rename also reject any name already in use.
    Slot s = super.getSlot(name);
    return s != null ? s : dynamic.get(name);
  }

  public int getSlotCount() { return getType().slots.length + dynamic.count; }

  /**
   * Frozen slots come first in declaration order, then dynamic slots in table order;
   * getPropertiesArray uses the same layout.
   */
  public Slot[] getSlotsArray()
  {
    NSlot[] frozen = getType().slots;
    Slot[] a = new Slot[frozen.length + dynamic.count];
    System.arraycopy(frozen, 0, a, 0, frozen.length);
    dynamic.copyInto(a, frozen.length);
    return a;
  }

  /**
   * Every dynamic slot is added as an NProperty or one of its subclasses, so the whole dynamic
   * count is added to the frozen property count.
   */
  public int getPropertyCount() { return getType().properties.length + dynamic.count; }

  public Property[] getPropertiesArray()
  {
    NProperty[] frozen = getType().properties;
    Property[] a = new Property[frozen.length + dynamic.count];
    System.arraycopy(frozen, 0, a, 0, frozen.length);
    dynamic.copyInto(a, frozen.length);
    return a;
  }

  /**
   * The clone keeps callers from altering the array shared by every instance of the type.
   */
  public Property[] getFrozenPropertiesArray() { return getType().properties.clone(); }

  public Property[] getDynamicPropertiesArray()
  {
    Property[] a = new Property[dynamic.count];
    dynamic.copyInto(a, 0);
    return a;
  }

  public Action[] getActionsArray()
  {
    // Frozen actions come first, then the dynamic slots that report themselves as actions, in
    // table order; getTopicsArray builds its result the same way.
    List<Action> list = new ArrayList<>(Arrays.asList(getType().actions));
    for (int i=0; i<dynamic.count; ++i)
      if (dynamic.slots[i].isAction()) list.add(dynamic.slots[i].asAction());
    return list.toArray(new Action[list.size()]);
  }

  public Topic[] getTopicsArray()
  {
    List<Topic> list = new ArrayList<>(Arrays.asList(getType().topics));
    for (int i=0; i<dynamic.count; ++i)
      if (dynamic.slots[i].isTopic()) list.add(dynamic.slots[i].asTopic());
    return list.toArray(new Topic[list.size()]);
  }

  public SlotCursor<Slot> getSlots() { return new SlotsCursor(instance, getType().slots, dynamic); }
  public SlotCursor<Property> getProperties() { return new PropertyCursor(instance, getType().properties, dynamic); }
  public SlotCursor<Action> getActions() { return new ActionCursor(instance, getType().actions, dynamic); }
  public SlotCursor<Topic> getTopics() { return new TopicCursor(instance, getType().topics, dynamic); }

  /**
   * Frozen NSlot objects are shared by all instances of a type, so their flags for this instance
   * live in frozenFlags at the slot's index; dynamic slots belong to one instance and carry their
   * flags on the slot itself.
   */
  public int getFlags(Slot slot)
  {
    NSlot s = (NSlot)slot;
    return s.isFrozen ? frozenFlags[s.index] : s.flags;
  }

  /**
   * Set the flags of a slot of this instance.
   */
  public void setFlags(Slot slot, int flags, Context cx)
  {
    NSlot s = checkSlot(slot);
    // Equal flags return at once, with no transaction call, permission check or event.
    if (getFlags(s) == flags) return;
    // With a Transaction context the change is passed to the transaction and nothing is checked or
    // applied here.
    if (cx instanceof Transaction) { ((Transaction)cx).setFlags(component(), s, flags, cx); return; }
    checkAdmin(cx);
    // The same split as getFlags: frozen flags go into this instance's array, dynamic flags onto
    // the slot.
    if (s.isFrozen) frozenFlags[s.index] = flags;
    else s.flags = flags;
    fireEvent(BComponentEvent.FLAGS_CHANGED, s, null, cx);
  }

  /**
   * Set the facets of a dynamic slot.
   */
  public void setFacets(Slot slot, BFacets facets, Context cx)
  {
    NSlot s = checkSlot(slot);
    // Frozen slots take their facets from the type, so only dynamic slots may change them.
    if (s.isFrozen) throw new IllegalArgumentException("Cannot set facets of frozen slot: " + s.name);
    if (cx instanceof Transaction) { ((Transaction)cx).setFacets(component(), s, facets, cx); return; }
    checkAdmin(cx);
    // A null argument is stored as BFacets.NULL so readers never see null facets.
    s.facets = facets == null ? BFacets.NULL : facets;
    fireEvent(BComponentEvent.FACETS_CHANGED, s, null, cx);
  }

////////////////////////////////////////////////////////////////
// Dynamic slots
////////////////////////////////////////////////////////////////

  /**
   * Check that the value can be added under the name and return
   * the name to use: a null name or one ending in "?" is made unique.
   */
  public String checkAdd(String name, int flags, BValue value, BFacets facets, Context cx)
  {
    if (name == null || name.endsWith("?"))
    {
      // The base is the value's type name when no name is given, or the name without its trailing
      // "?"; a bare "?" gives an empty base, which becomes "x".
      String base = name == null ? value.getType().getTypeName() : name.substring(0, name.length()-1);
      if (base.length() == 0) base = "x";
      // Only the first character is lowercased, so a base of "Foo" becomes "foo".
      base = Character.toLowerCase(base.charAt(0)) + base.substring(1);
      // The predicate checks both frozen and dynamic slots, so the generated name clashes with
      // neither.
      name = ObjectUtil.generateUniqueSlotName(base, n -> getSlot(n) != null);
    }
    // Generated names are checked as well as given ones.
    if (!EscUtil.slot.isValid(name))
      throw new IllegalNameException("baja", "IllegalName", new Object[] { name });
    Slot dup = getSlot(name);
    if (dup != null) throw new DuplicateSlotException(dup);
    ObjectUtil.checkForLegalChild(component(), value, cx);
    // The component's own checkAdd hook can veto the add by throwing.
    component().checkAdd(name, value, flags, facets, cx);
    return name;
  }

  public Property add(String name, int flags, BValue value, ComplexSlotMap valueMap,
                      BFacets facets, Context cx, TransferListener listener)
  {
    // From here on the checked name is used, since it may differ from the one passed in.
    name = checkAdd(name, flags, value, facets, cx);
    if (cx instanceof Transaction)
    {
      ((Transaction)cx).add(component(), name, value, flags, facets, cx);
      // Under a transaction no property exists yet, so callers must allow a null result.
      return null;
    }
    checkAdmin(cx);

    NProperty prop;
    // The property class follows the value: a BAction or BTopic value gets the action or topic
    // wrapper, anything else a plain NProperty.
    if (value instanceof BAction) prop = new NActionProperty(name, flags, (BAction)value, facets);
    else if (value instanceof BTopic) prop = new NTopicProperty(name, flags, (BTopic)value, facets);
    else prop = new NProperty(name, flags, value, facets);
    prop.declaringType = getType();

    // The instance lock is the one rename, reorder and the knob methods hold while they touch
    // these tables.
    synchronized(instance)
    {
      dynamic.put(prop);
      if (!value.isSimple())
      {
        // The property is put before parenting; if parenting throws it is taken out again so the
        // table never keeps a half-added slot, and the exception goes on to the caller.
        try { parent(prop, valueMap, cx, listener, null, null); }
        catch (RuntimeException e) { dynamic.remove(prop); throw e; }
      }
    }

    // Callbacks run outside the lock; a failing added callback is only logged, so events, nav and
    // audit still follow.
    component().fw(Fw.ADDED, prop, cx, null, null);
    try { component().added(prop, cx); }
    catch (Throwable e) { log("added", e); }
    fireEvent(BComponentEvent.PROPERTY_ADDED, prop, value, cx);
    // Only component values appear in the nav tree, so only they raise a nav event.
    if (value.isComponent()) navEvent(NavEvent.makeAdded(component(), name, cx));
    auditChange(prop, "Added", null, value, cx);
    return prop;
  }

  public BValue remove(Property property, Context cx)
  {
    NProperty prop = (NProperty)checkSlot(property);
    // Frozen slots are part of the type and cannot be removed from one instance.
    if (prop.isFrozen) throw new IllegalArgumentException("Cannot remove frozen slot: " + prop.name);
    component().checkRemove(prop, cx);
    if (cx instanceof Transaction)
    {
      ((Transaction)cx).remove(component(), prop, cx);
      return null;
    }
    checkAdmin(cx);

    BValue old = prop.value;
    // facet returns true unless the context explicitly sets niagaraRemoveLinks to false, so by
    // default links fed by the removed component are removed too.
    if (old.isComponent() && facet(cx, "niagaraRemoveLinks")) removeLinksFrom(old.asComponent(), cx);
    // Link or relation values are deactivated before they are unparented.
    if (old instanceof BLink) EngineUtil.deactivate((BLink)old);
    else if (old instanceof BRelation) EngineUtil.deactivate((BRelation)old);

    synchronized(instance)
    {
      // For component values unparent also stops and unmounts the whole subtree.
      if (!old.isSimple()) unparent(prop, (ComplexSlotMap)old.fw(Fw.SLOT_MAP), cx);
      dynamic.remove(prop);
    }

    component().fw(Fw.REMOVED, prop, old, cx, null);
    try { component().removed(prop, old, cx); }
    catch (Throwable e) { log("removed", e); }
    fireEvent(BComponentEvent.PROPERTY_REMOVED, prop, old, cx);
    if (old.isComponent()) navEvent(NavEvent.makeRemoved(component(), prop.name, cx));
    auditChange(prop, "Removed", old, null, cx);
    // Under a transaction null is returned instead of the old value.
    return old;
  }

  public void rename(Property property, String newName, Context cx)
  {
    NProperty prop = (NProperty)checkSlot(property);
    if (prop.isFrozen) throw new IllegalArgumentException("Cannot rename frozen slot: " + prop.name);
    // Renaming to the current name returns before any validity, duplicate or permission check.
    if (prop.name.equals(newName)) return;
    if (!EscUtil.slot.isValid(newName))
      throw new IllegalNameException("baja", "IllegalName", new Object[] { newName });
    Slot dup = getSlot(newName);
    if (dup != null) throw new DuplicateSlotException(dup);
    component().checkRename(prop, newName, cx);
    if (cx instanceof Transaction) { ((Transaction)cx).rename(component(), prop, newName, cx); return; }
    checkAdmin(cx);

    String oldName = prop.name;
    synchronized(instance)
    {
      // The order is captured before removal; the property is removed and put back under its new
      // name, and reorder then restores the captured order so the property keeps its place.
      NProperty[] order = new NProperty[dynamic.count];
      dynamic.copyInto(order, 0);
      dynamic.remove(prop);
      prop.name = newName;
      // The display name is cleared so the old name's display name is not kept.
      prop.displayName = null;
      dynamic.put(prop);
      dynamic.reorder(order);
    }

    component().fw(Fw.RENAMED, prop, oldName, cx, null);
    try { component().renamed(prop, oldName, cx); }
    catch (Throwable e) { log("renamed", e); }
    fireEvent(BComponentEvent.PROPERTY_RENAMED, prop, null, cx);
    if (prop.value.isComponent())
    {
      // The nav tree sees a rename as a removal of the old name and an addition of the new one.
      navEvent(NavEvent.makeRemoved(component(), oldName, cx));
      navEvent(NavEvent.makeAdded(component(), newName, cx));
    }
    auditChange(prop, "Renamed", oldName, newName, cx);
  }

  /**
   * Reorder the dynamic properties; frozen ones in the array are skipped.
   */
  public void reorder(Property[] props, Context cx)
  {
    List<NProperty> order = new ArrayList<>();
    for (Property p : props)
      if (p.isDynamic()) order.add((NProperty)checkSlot(p));
    // The list must hold as many dynamic properties as the table: with three dynamic properties
    // and only two listed, the call throws.
    if (order.size() != dynamic.count)
      throw new IllegalArgumentException("Reorder must list every dynamic property");
    NProperty[] a = order.toArray(new NProperty[order.size()]);
    if (cx instanceof Transaction) { ((Transaction)cx).reorder(component(), a, cx); return; }
    checkAdmin(cx);

    synchronized(instance) { dynamic.reorder(a); }

    component().fw(Fw.REORDERED, cx, null, null, null);
    try { component().reordered(cx); }
    catch (Throwable e) { log("reordered", e); }
    fireEvent(BComponentEvent.PROPERTIES_REORDERED, null, null, cx);
    // The nav event carries only the names of the dynamic properties, in their new order.
    String[] names = new String[a.length];
    for (int i=0; i<a.length; ++i) names[i] = a[i].name;
    navEvent(NavEvent.makeReordered(component(), names, cx));
  }

  public void reorderToTop(Property prop, Context cx) { reorderTo(prop, true, cx); }

  public void reorderToBottom(Property prop, Context cx) { reorderTo(prop, false, cx); }

  private void reorderTo(Property prop, boolean top, Context cx)
  {
    // Example: with dynamic properties a, b, c, reorderToTop(c) passes c, a, b to reorder and
    // reorderToBottom(a) passes b, c, a.
    List<Property> order = new ArrayList<>(Arrays.asList(getDynamicPropertiesArray()));
    // A frozen property is not in the dynamic list, so removal fails and the call throws.
    if (!order.remove(checkSlot(prop))) throw new IllegalArgumentException("Not dynamic: " + prop.getName());
    if (top) order.add(0, prop); else order.add(prop);
    reorder(order.toArray(new Property[order.size()]), cx);
  }

////////////////////////////////////////////////////////////////
// Parenting and mounting
////////////////////////////////////////////////////////////////

  void parent(NProperty property, ComplexSlotMap newValueMap, Context context, TransferListener listener,
              BDataRecoveryComponentRecorder recorder, com.tridium.dataRecovery.BDataRecoveryComponentEvent event)
  {
    // The parent link is set first; during init nothing further happens, so defaults are not
    // mounted or started one by one.
    super.parent(property, newValueMap, context, listener, recorder, event);
    if (initializing) return;
    if (newValueMap instanceof ComponentSlotMap && space != null)
      ((ComponentSlotMap)newValueMap).mount(space, context, listener);
    // A value added while running is started at once unless the context turns niagaraAutoStart
    // off.
    if (running) startValue(newValueMap.instance, context);
  }

  void unparent(NProperty property, ComplexSlotMap map, Context context)
  {
    // The reverse of parent: the child component is stopped, then unmounted, and only then
    // unlinked by the superclass.
    if (map instanceof ComponentSlotMap)
    {
      ComponentSlotMap kid = (ComponentSlotMap)map;
      if (kid.running) kid.stop();
      if (kid.space != null) kid.unmount(context);
    }
    super.unparent(property, map, context);
  }

  /**
   * Mount this component and its descendants in the space.
   */
  public void mount(BComponentSpace space, Context cx, TransferListener listener)
  {
    // Moving to another space first unmounts this subtree from the old one; mount(null) thus
    // unmounts the whole subtree.
    if (this.space != null && this.space != space) unmount(cx);
    this.space = space;
    if (space != null)
    {
      space.fw(Fw.MOUNT, component(), cx, null, null);
      ServiceManager sm = Nre.getServiceManager();
      // Components that implement BIService are registered with the service manager on mount and
      // unregistered on unmount.
      if (sm != null && instance instanceof BIService) registerService(sm);
    }
    // Children are mounted after their parent, top-down, with the same space.
    for (BComponent kid : component().getChildComponents())
      ((ComponentSlotMap)kid.fw(Fw.SLOT_MAP)).mount(space, cx, listener);
  }

  /**
   * Unmount this component and its descendants from their space.
   */
  public void unmount(Context cx)
  {
    // Children are unmounted first, so the subtree leaves the space bottom-up.
    for (BComponent kid : component().getChildComponents())
      ((ComponentSlotMap)kid.fw(Fw.SLOT_MAP)).unmount(cx);
    // space is volatile, so one read is kept for the check and the calls that follow.
    BComponentSpace s = space;
    if (s == null) return;
    ServiceManager sm = Nre.getServiceManager();
    if (sm != null && instance instanceof BIService) unregisterService(sm);
    s.fw(Fw.UNMOUNT, component(), cx, null, null);
    space = null;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void registerService(ServiceManager sm) { sm.register((BComponent & BIService)instance); }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void unregisterService(ServiceManager sm) { sm.unregister((BComponent & BIService)instance); }

  public BComponentSpace getSpace() { return space; }

  public TrapCallbacks getSpaceTrap() { return space == null ? null : space.getTrapCallbacks(); }

  public Object getHandle() { return handle; }

  public void setHandle(Object handle) { this.handle = handle; }

  public boolean isBrokerPropsLoaded() { return brokerPropsLoaded; }

  public void setBrokerPropsLoaded(boolean loaded) { this.brokerPropsLoaded = loaded; }

  public boolean isPendingMove() { return pendingMove; }

  public void setPendingMove(boolean pm) { this.pendingMove = pm; }

  /**
   * The absolute slot path from the root of the space, or null when unmounted.
   */
  public SlotPath getSlotPath()
  {
    // An unmounted component has no path.
    if (space == null) return null;
    List<String> names = new ArrayList<>();
    // The walk follows parent slot maps up to the root, putting each property name in front, so a
    // component held as net under drivers under the root gets the names drivers, net.
    for (ComplexSlotMap m = this; m.parent != null; m = m.parent)
      names.add(0, m.propertyInParent.name);
    return new SlotPath("slot", names.toArray(new String[names.size()]));
  }

////////////////////////////////////////////////////////////////
// Change
////////////////////////////////////////////////////////////////

  void modified(NProperty prop, Context cx, BDataRecoveryComponentRecorder recorder)
  {
    // Nothing runs during init; otherwise framework and component callbacks run first, then linked
    // knobs get the new value when running, then subscribers get the event.
    if (initializing) return;
    component().fw(Fw.CHANGED, prop, cx, null, null);
    try { component().changed(prop, cx); }
    catch (Throwable e) { log("changed", e); }
    if (running) propagate(prop, get(prop));
    fireEvent(BComponentEvent.PROPERTY_CHANGED, prop, get(prop), cx);
  }

  void batchModified(Property[] properties, Context cx)
  {
    // Only the framework hears about a batch; no per-property events are fired here.
    if (!initializing) component().fw(Fw.BATCH_CHANGED, properties, cx, null, null);
  }

  BDataRecoveryComponentRecorder findRecoveryData(int eventId, Slot slot, Context cx)
  {
    // Without a slot there are no flags, so 0 is passed and the critical-event check is skipped.
    return slot == null ? recorder(eventId, null, 0, cx) : recorder(eventId, slot, getFlags(slot), cx);
  }

  BDataRecoveryComponentRecorder findRecoveryData(int eventId, Slot slot, int flags, Context cx)
  {
    return recorder(eventId, slot, flags, cx);
  }

  private BDataRecoveryComponentRecorder recorder(int eventId, Slot slot, int flags, Context cx)
  {
    ServiceManager sm = Nre.getServiceManager();
    // No recorder is used when unmounted, without a service manager or during init.
    if (space == null || sm == null || initializing) return null;
    BDataRecoveryComponentRecorder r = sm.getDataRecoveryComponentRecorder(space);
    // For a slot event the recorder is returned only when it calls the event critical for this
    // slot and its flags.
    if (r != null && slot != null && !r.isEventCritical(eventId, instance, slot, flags, cx)) r = null;
    return r;
  }

////////////////////////////////////////////////////////////////
// Copy
////////////////////////////////////////////////////////////////

  /**
   * Copy the frozen values, then the dynamic slots, flags, category
   * mask and, when swizzling, the handle.
   */
  public BComplex newCopy(CopyHints hints, int serialNum)
  {
    // The superclass makes the copy with its frozen values; the copy's map then gets a cloned
    // flags array and the same category mask object.
    BComplex copy = super.newCopy(hints, serialNum);
    ComponentSlotMap map = (ComponentSlotMap)copy.fw(Fw.SLOT_MAP);
    map.frozenFlags = frozenFlags.clone();
    map.categoryMask = categoryMask;
    // With swizzling a handle of 42 copied with serial 7 becomes 42~7.
    if (hints.swizzleHandles && handle != null) map.handle = swizzle(handle.toString(), serialNum);
    boolean hasUser = hints.cx != null && hints.cx.getUser() != null;
    for (int i=0; i<dynamic.count; ++i)
    {
      NProperty p = dynamic.slots[i];
      // Slots flagged default-on-clone are left out when the hints ask for it.
      if (Flags.isDefaultOnClone(instance, p) && hints.defaultOnClone) continue;
      // With a user context, child components the user cannot operator-read are left out of the
      // copy.
      if (hasUser && p.value.isComponent() && !p.value.asComponent().getPermissions(hints.cx).hasOperatorRead()) continue;
      BValue v = newCopy(p.value, hints, serialNum);
      // Each dynamic slot is copied through the normal add path, in table order, so the copy gets
      // the same names, flags and facets.
      map.add(p.name, p.flags, v, (ComplexSlotMap)v.fw(Fw.SLOT_MAP), p.facets, Context.copying, null);
    }
    return copy;
  }

  /**
   * Mark a handle ord as belonging to the copy made with serialNum.
   */
  public static BOrd swizzle(BOrd ord, int serialNum)
  {
    String s = ord.toString();
    // Only handle ords starting with h: are changed; others come back as they are.
    if (!s.startsWith("h:")) return ord;
    return BOrd.make("h:" + swizzle(s.substring(2).trim(), serialNum));
  }

  static String swizzle(String handle, int serialNum)
  {
    // The old mark is stripped first, so copying a 42~3 handle with serial 5 gives 42~5, not
    // 42~3~5.
    return unswizzle(handle) + SWIZZLE + serialNum;
  }

  /**
   * Strip the copy mark from a swizzled handle.
   */
  public static String unswizzle(Object handle)
  {
    // Everything from the first tilde on is dropped: 42~7 gives 42, and a handle without a tilde
    // is returned whole.
    String s = String.valueOf(handle);
    int i = s.indexOf(SWIZZLE);
    return i < 0 ? s : s.substring(0, i);
  }

  static final char SWIZZLE = '~';

////////////////////////////////////////////////////////////////
// Actions and topics
////////////////////////////////////////////////////////////////

  public BValue invoke(Action action, BValue arg, Context cx)
  {
    return invoke(action, arg, cx, false);
  }

  /**
   * Invoke the action; unless direct, an async action is posted
   * and returns null.
   */
  public BValue invoke(Action action, BValue arg, Context cx, boolean direct)
  {
    NSlot slot = checkSlot(action);
    // Operator actions need operator invoke, others admin invoke; a null context or one without a
    // user skips the check.
    if (cx != null && cx.getUser() != null)
      cx.getUser().check(component(), Flags.isOperator(instance, slot) ? BPermissions.operatorInvoke : BPermissions.adminInvoke);
    // Async actions are posted and return null unless the caller asks for a direct call.
    if (!direct && (getFlags(slot) & Flags.ASYNC) != 0)
    {
      component().post(action, arg, cx);
      return null;
    }
    // A missing argument is replaced by the action's default when it takes a parameter.
    if (arg == null && action.getParameterType() != null) arg = action.getParameterDefault();

    BValue result;
    try
    {
      // Frozen actions dispatch through the type by slot index; dynamic ones call the BAction held
      // in the property.
      if (slot.isFrozen) result = invoke(slot.index, component(), arg, cx);
      else result = ((BAction)((NProperty)slot).value).invoke(arg, cx);
    }
    catch (RuntimeException | Error e)
    {
      // Runtime exceptions and errors pass through unchanged; any other throwable is wrapped in
      // ActionInvokeException.
      throw e;
    }
    catch (Throwable e)
    {
      throw new ActionInvokeException(action.toString(), e);
    }
    // The remaining steps run only after a successful call, and linked knobs get the argument, not
    // the result.
    component().fw(Fw.INVOKED, action, arg, cx, null);
    if (running) propagate(slot, arg);
    fireEvent(BComponentEvent.ACTION_INVOKED, slot, arg, cx);
    return result;
  }

  public void fire(Topic topic, BValue event, Context cx)
  {
    // Firing does no permission check; linked knobs get the event only while running.
    NSlot slot = checkSlot(topic);
    component().fw(Fw.FIRED, topic, event, cx, null);
    if (running) propagate(slot, event);
    fireEvent(BComponentEvent.TOPIC_FIRED, slot, event, cx);
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Start this component, activate its links and start its child
   * components.
   */
  public void start()
  {
    // Calls on a running component do nothing; running is set before links and children start, so
    // values parented meanwhile are started too.
    if (running) return;
    running = true;
    EngineUtil.started(component());
    activateLinks();
    // Own links are active before children start, and descendantsStarted runs after the whole
    // subtree is running.
    for (BComponent kid : component().getChildComponents()) kid.start();
    EngineUtil.descendantsStarted(component());
    fireEvent(BComponentEvent.COMPONENT_STARTED, null, null, null);
  }

  /**
   * Stop the child components, deactivate the links and stop.
   */
  public void stop()
  {
    // Stopping mirrors start: children stop first, then own links and relations are deactivated,
    // and running is cleared last.
    if (!running) return;
    for (BComponent kid : component().getChildComponents()) kid.stop();
    EngineUtil.descendantsStopped(component());
    SlotCursor<Property> c = getProperties();
    // The cursor yields properties holding relations; links take the link form of deactivation and
    // all other relations the relation form.
    while (c.next(BRelation.class))
    {
      BObject v = c.get();
      if (v instanceof BLink) EngineUtil.deactivate((BLink)v);
      else EngineUtil.deactivate((BRelation)v);
    }
    running = false;
    EngineUtil.stopped(component());
    fireEvent(BComponentEvent.COMPONENT_STOPPED, null, null, null);
  }

  public boolean isRunning() { return running; }

  private void activateLinks()
  {
    SlotCursor<Property> c = getProperties();
    while (c.next(BRelation.class))
    {
      BObject v = c.get();
      if (v instanceof BLink) EngineUtil.activate((BLink)v);
      else EngineUtil.activate((BRelation)v);
    }
  }

  /**
   * Start a value added or set while running, unless the context
   * turns auto start off.
   */
  private void startValue(BValue value, Context cx)
  {
    if (!facet(cx, "niagaraAutoStart")) return;
    // Components are started, links and relations activated; other values need nothing.
    if (value.isComponent()) value.asComponent().start();
    else if (value instanceof BLink) EngineUtil.activate((BLink)value);
    else if (value instanceof BRelation) EngineUtil.activate((BRelation)value);
  }

  private static boolean facet(Context cx, String name)
  {
    // The answer is true when there is no context, no facets, no entry, or an entry that is not a
    // BBoolean, so only an explicit false turns the option off.
    if (cx == null || cx.getFacets() == null) return true;
    BObject f = cx.getFacets().get(name);
    return !(f instanceof BBoolean) || ((BBoolean)f).getBoolean();
  }

  /**
   * Remove the links that carry values out of the removed component.
   */
  private void removeLinksFrom(BComponent source, Context cx)
  {
    // Each knob of the removed component is a link it feeds; links on itself or in frozen slots
    // stay, and a failed removal is logged so the rest are still tried.
    for (NKnob knob : ((ComponentSlotMap)source.fw(Fw.SLOT_MAP)).getKnobs())
    {
      BLink link = knob.getLink();
      if (link == null || !(link.getParent() instanceof BComponent)) continue;
      BComponent target = (BComponent)link.getParent();
      if (target == source || link.getPropertyInParent().isFrozen()) continue;
      try { target.remove(link.getPropertyInParent(), cx); }
      catch (Exception e) { log("remove link", e); }
    }
  }

////////////////////////////////////////////////////////////////
// Knobs
////////////////////////////////////////////////////////////////

  /**
   * Add the knob of a link whose source is the slot.
   */
  public void addKnob(Slot slot, NKnob knob)
  {
    // Knob tables are changed only under the instance lock.
    synchronized(instance)
    {
      SlotKnobs k = knobs(checkSlot(slot), true);
      k.add(knob);
    }
  }

  public void removeKnob(Slot slot, NKnob knob)
  {
    synchronized(instance)
    {
      SlotKnobs k = knobs(checkSlot(slot), false);
      if (k != null) k.remove(knob);
    }
  }

  private SlotKnobs knobs(NSlot slot, boolean create)
  {
    // Dynamic slots keep their own knob list, created on first use.
    if (!slot.isFrozen)
    {
      if (slot.knobs == null && create) slot.knobs = new SlotKnobs(component(), slot);
      return slot.knobs;
    }
    // Frozen slots share one array indexed by slot index, allocated on the first add; lookups with
    // create false never allocate and may return null.
    if (frozenKnobs == null)
    {
      if (!create) return null;
      frozenKnobs = new SlotKnobs[getType().slots.length];
    }
    if (frozenKnobs[slot.index] == null && create) frozenKnobs[slot.index] = new SlotKnobs(component(), slot);
    return frozenKnobs[slot.index];
  }

  private void propagate(NSlot slot, BValue value)
  {
    SlotKnobs k = knobs(slot, false);
    // Nothing is propagated when no link uses the slot.
    if (k != null && k.size > 0) k.propagate(value);
  }

  public int getKnobCount() { return getKnobs().length; }

  /**
   * Knobs of frozen slots come first, then those of dynamic slots in table order.
   */
  public NKnob[] getKnobs()
  {
    List<NKnob> list = new ArrayList<>();
    synchronized(instance)
    {
      if (frozenKnobs != null)
        for (SlotKnobs k : frozenKnobs) if (k != null) k.appendTo(list);
      for (int i=0; i<dynamic.count; ++i)
        if (dynamic.slots[i].knobs != null) dynamic.slots[i].knobs.appendTo(list);
    }
    return list.toArray(new NKnob[list.size()]);
  }

  public NKnob[] getKnobs(Slot slot)
  {
    synchronized(instance)
    {
      SlotKnobs k = knobs((NSlot)slot, false);
      // An empty array stands for no knobs, so callers never get null.
      return k == null ? new NKnob[0] : k.list();
    }
  }

  /**
   * Add the knob of a relation whose endpoint is this component.
   */
  public void addRelationKnob(NRelationKnob knob)
  {
    synchronized(instance)
    {
      // The relation knob table is created on first use.
      if (relationKnobs == null) relationKnobs = new ComponentKnobs(component());
      relationKnobs.add(knob);
    }
  }

  public void removeRelationKnob(NRelationKnob knob)
  {
    synchronized(instance)
    {
      if (relationKnobs != null) relationKnobs.remove(knob);
    }
  }

  public int getRelationKnobCount() { return relationKnobs == null ? 0 : relationKnobs.size; }

  public NRelationKnob[] getRelationKnobs()
  {
    synchronized(instance)
    {
      return relationKnobs == null ? new NRelationKnob[0] : relationKnobs.list();
    }
  }

  public NRelationKnob getRelationKnob(String id)
  {
    synchronized(instance)
    {
      return relationKnobs == null ? null : relationKnobs.get(id);
    }
  }

////////////////////////////////////////////////////////////////
// Subscription
////////////////////////////////////////////////////////////////

  /**
   * Add a subscriber; the first one makes the component subscribed.
   */
  public void subscribe(Subscriber s)
  {
    boolean first;
    // Subscribers use this map's own lock, not the instance lock used for slots and knobs.
    synchronized(this)
    {
      // Adding the same subscriber object twice has no effect.
      for (Subscriber x : subscribers) if (x == s) return;
      // The array is replaced, never changed in place, so fireEvent can read it without a lock.
      Subscriber[] a = Arrays.copyOf(subscribers, subscribers.length+1);
      a[subscribers.length] = s;
      // Only the first subscriber of a component that is not permanently subscribed changes its
      // state; the callback runs outside the lock.
      first = subscribers.length == 0 && !permanentlySubscribed;
      subscribers = a;
    }
    if (first) subscribedChanged(true);
  }

  /**
   * Remove a subscriber; the last one makes the component unsubscribed.
   */
  public void unsubscribe(Subscriber s)
  {
    boolean last;
    synchronized(this)
    {
      List<Subscriber> list = new ArrayList<>(Arrays.asList(subscribers));
      // A subscriber that is not registered leaves everything unchanged.
      if (!list.remove(s)) return;
      subscribers = list.toArray(new Subscriber[list.size()]);
      // The callback fires only when the last subscriber leaves and the component is not
      // permanently subscribed.
      last = subscribers.length == 0 && !permanentlySubscribed;
    }
    if (last) subscribedChanged(false);
  }

  private void subscribedChanged(boolean subscribed)
  {
    // Failures of the framework or component callback are logged, not thrown.
    try
    {
      component().fw(subscribed ? Fw.SUBSCRIBED : Fw.UNSUBSCRIBED, null, null, null, null);
      if (subscribed) component().subscribed(); else component().unsubscribed();
    }
    catch (Throwable e) { log(subscribed ? "subscribed" : "unsubscribed", e); }
  }

  public boolean isSubscribed() { return subscribers.length > 0 || permanentlySubscribed; }

  public Subscriber[] getSubscribers() { return subscribers.clone(); }

  public boolean isPermanentlySubscribed() { return permanentlySubscribed; }

  public void setPermanentlySubscribed(boolean subscribed)
  {
    // The callback runs only if the overall state flips: with one subscriber, setting the
    // permanent flag changes nothing, while clearing it with no subscribers unsubscribes.
    boolean was = isSubscribed();
    permanentlySubscribed = subscribed;
    if (was != isSubscribed()) subscribedChanged(subscribed);
  }

  /**
   * Deliver an event to the subscribers and the space's type
   * subscribers that take it.
   */
  void fireEvent(int id, Slot slot, BValue value, Context cx)
  {
    // Nothing fires during init; the volatile array is read once so a concurrent change cannot
    // alter it mid-loop.
    if (initializing) return;
    Subscriber[] subs = subscribers;
    TypeSubscriber[] types = space == null ? null : (TypeSubscriber[])space.fw(Fw.ENSURE_LOADED, component(), null, null, null);
    // No event object is made when nobody is listening.
    if (subs.length == 0 && (types == null || types.length == 0)) return;
    BComponentEvent event = new BComponentEvent(id, component(), slot, value, cx);
    for (Subscriber s : subs)
    {
      // Each subscriber filters by event id, and a failing one is logged so the others still get
      // the event.
      try { if (s.doesHandleEvent(id)) s.event(event); }
      catch (Throwable e) { log("event", e); }
    }
    if (types != null)
      for (TypeSubscriber t : types)
      {
        // Type subscribers of the space filter with their mask.
        try { if (t.getMask().includes(id)) t.event(event); }
        catch (Throwable e) { log("event", e); }
      }
  }

////////////////////////////////////////////////////////////////
// Categories
////////////////////////////////////////////////////////////////

  public BCategoryMask getCategoryMask() { return categoryMask; }

  /**
   * The own mask, or when null the mask applied to the parent.
   */
  public BCategoryMask getAppliedCategoryMask()
  {
    // A null mask inherits: the walk goes up parent components until one has its own mask, and the
    // root yields NULL.
    if (!categoryMask.isNull()) return categoryMask;
    BComponent p = component().getParentComponent();
    return p == null ? BCategoryMask.NULL : p.getAppliedCategoryMask();
  }

  public void setCategoryMask(BCategoryMask mask, Context cx)
  {
    // A null mask is stored as NULL, meaning inherit from the parent.
    if (mask == null) mask = BCategoryMask.NULL;
    if (cx instanceof Transaction) { ((Transaction)cx).setCategoryMask(component(), mask, cx); return; }
    checkAdmin(cx);
    // The validator may adjust the mask; only a mask that still differs is stored and announced.
    mask = CategoryValidator.adjustPendingCategoryMask(component(), mask, cx);
    if (mask.equals(categoryMask)) return;
    categoryMask = mask;
    fireEvent(BComponentEvent.RECATEGORIZED, null, null, cx);
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  private BComponent component() { return (BComponent)instance; }

  /**
   * The slot as an NSlot, checking that it belongs to this component.
   */
  private NSlot checkSlot(Slot slot)
  {
    // The slot must be the very object this component holds under that name; a same-named slot of
    // another component fails.
    if (slot == null || getSlot(slot.getName()) != slot)
      throw new NoSuchSlotException(getType() + "." + (slot == null ? null : slot.getName()));
    return (NSlot)slot;
  }

  private void checkAdmin(Context cx)
  {
    // Changes need admin write only for contexts with a user.
    if (cx != null && cx.getUser() != null) cx.getUser().check(component(), BPermissions.adminWrite);
  }

  private void auditChange(NProperty prop, String op, Object oldValue, Object newValue, Context cx)
  {
    // Only changes made with a user are audited, and never for no-audit slots.
    if (cx == null || cx.getUser() == null || Flags.isNoAudit(component(), prop)) return;
    BUser user = cx.getUser();
    // BValue old and new values become audit strings; the names passed by rename go in as they
    // are.
    audit(getSlotPath(), user, op, prop.name,
      oldValue instanceof BValue ? toAuditString(component(), prop, (BValue)oldValue, cx) : (String)oldValue,
      newValue instanceof BValue ? toAuditString(component(), prop, (BValue)newValue, cx) : (String)newValue);
  }

  /**
   * Tell the nav tree about a change of this mounted component's children.
   */
  private void navEvent(NavEvent event)
  {
    // Only components with a nav ord send nav events.
    if (component().getNavOrd() != null) BNavRoot.INSTANCE.fireNavEvent(event);
  }

  private static void log(String what, Throwable e)
  {
    // Callback failures are logged as severe and not rethrown.
    EngineManager.log.log(Level.SEVERE, "Component callback failed: " + what, e);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  DynamicTable dynamic;
  /**
   * Flags of frozen slots for this instance, indexed by slot index.
   */
  int[] frozenFlags;
  /**
   * Knob lists of frozen slots, indexed by slot index; null until a frozen slot gets its first
   * knob.
   */
  SlotKnobs[] frozenKnobs;
  ComponentKnobs relationKnobs;
  /**
   * Replaced as a whole on each change, never edited in place.
   */
  volatile Subscriber[] subscribers = new Subscriber[0];
  volatile BComponentSpace space;
  volatile boolean running;
  /**
   * True only while init fills in defaults.
   */
  boolean initializing;
  boolean permanentlySubscribed;
  boolean brokerPropsLoaded;
  boolean pendingMove;
  Object handle;
  /**
   * NULL means the mask is inherited from the parent.
   */
  BCategoryMask categoryMask = BCategoryMask.NULL;
}
