package javax.baja.sys;

import com.tridium.sys.schema.ComplexSlotMap;
import com.tridium.sys.schema.ComplexType;
import com.tridium.sys.schema.Fw;
import com.tridium.sys.schema.NAction;
import com.tridium.sys.schema.NProperty;
import com.tridium.sys.schema.NTopic;
import com.tridium.util.CategoryValidator;

/**
 * BComplex is the base class of values made of slots.  The values
 * and slot state live in the slot map generated for the type; this
 * class delegates to it.
 */
public abstract class BComplex
  extends BValue
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Create the slot map of this instance and fill in the defaults.
   */
  protected BComplex()
  {
    // getType() is virtual and runs before the subclass constructors. An override must return its
    // TYPE constant without using subclass fields, which are not yet set.
    ComplexType type = (ComplexType)getType();
    slotMap = type.newSlotMap();
    slotMap.init(type, this);
  }

  ComplexSlotMap getSlotMap() { return slotMap; }

  /**
   * Routine Fw.SLOT_MAP returns the slot map.
   */
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    // This gives the slot map to any holder of a BValue through fw. Other codes fall through to
    // the superclass.
    if (x == Fw.SLOT_MAP) return slotMap;
    return super.fw(x, a, b, c, d);
  }

////////////////////////////////////////////////////////////////
// Parent
////////////////////////////////////////////////////////////////

  /**
   * Get the name of this value in its parent, or null if unparented.
   */
  public String getName() { return slotMap.getName(); }

  /**
   * Get the display name of this value in its parent, or null if unparented.
   */
  public String getDisplayName(Context cx) { return slotMap.getDisplayName(cx); }

  /**
   * Get the parent, or null if unparented.
   */
  public BComplex getParent() { return slotMap.getParent(); }

  /**
   * Get the property of the parent holding this value.
   */
  public Property getPropertyInParent() { return slotMap.getPropertyInParent(); }

  /**
   * Get the nearest ancestor that is a component.
   */
  public BComponent getParentComponent()
  {
    // Struct ancestors are skipped. The result is null when no ancestor is a component.
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p.isComponent()) return (BComponent)p;
    return null;
  }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public Slot getSlot(String name) { return slotMap.getSlot(name); }

  public Property getProperty(String name)
  {
    Slot s = slotMap.getSlot(name);
    // A name of a slot that is not a property gives null, the same as an unknown name.
    return (s != null && s.isProperty()) ? (Property)s : null;
  }

  public Action getAction(String name)
  {
    Slot s = slotMap.getSlot(name);
    return (s != null && s.isAction()) ? s.asAction() : null;
  }

  public int getSlotCount() { return slotMap.getSlotCount(); }

  public int getPropertyCount() { return slotMap.getPropertyCount(); }


  public Property[] getPropertiesArray() { return slotMap.getPropertiesArray(); }

  public Property[] getFrozenPropertiesArray() { return slotMap.getFrozenPropertiesArray(); }

  public Property[] getDynamicPropertiesArray() { return slotMap.getDynamicPropertiesArray(); }



  public SlotCursor<Slot> getSlots() { return slotMap.getSlots(); }

  public SlotCursor<Property> getProperties() { return slotMap.getProperties(); }



  /**
   * Load slots kept outside memory; nothing to load by default.
   */
  public void loadSlots() { slotMap.loadSlots(); }

////////////////////////////////////////////////////////////////
// Slot metadata
////////////////////////////////////////////////////////////////

  public int getFlags(Slot slot) { return slotMap.getFlags(slot); }

  public void setFlags(Slot slot, int flags) { setFlags(slot, flags, null); }

  public void setFlags(Slot slot, int flags, Context cx) { slotMap.setFlags(slot, flags, cx); }

  /**
   * Get the facets of the slot.
   */
  public BFacets getSlotFacets(Slot slot)
  {
    // Callers always get BFacets.NULL, never null.
    BFacets f = slot.getFacets();
    return f == null ? BFacets.NULL : f;
  }

  /**
   * Get the display name of the slot.
   */
  public String getDisplayName(Slot slot, Context cx) { return slot.getDefaultDisplayName(cx); }

////////////////////////////////////////////////////////////////
// Get
////////////////////////////////////////////////////////////////

  public BValue get(String name) { return slotMap.get(name); }

  public BValue get(Property prop) { return slotMap.get(prop); }

  public boolean getBoolean(Property prop) { return slotMap.getBoolean(prop); }

  public int getInt(Property prop) { return slotMap.getInt(prop); }

  public long getLong(Property prop) { return slotMap.getLong(prop); }

  public float getFloat(Property prop) { return slotMap.getFloat(prop); }

  public double getDouble(Property prop) { return slotMap.getDouble(prop); }

  public String getString(Property prop) { return slotMap.getString(prop); }

////////////////////////////////////////////////////////////////
// Set
////////////////////////////////////////////////////////////////

  public void set(String name, BValue value) { set(name, value, null); }

  public void set(String name, BValue value, Context cx)
  {
    Property prop = getProperty(name);
    // An unknown name, or the name of an action or topic, throws rather than being ignored.
    if (prop == null) throw new NoSuchSlotException(getType() + "." + name);
    set(prop, value, cx);
  }

  public void set(Property prop, BValue value) { set(prop, value, null); }

  /**
   * Set a property value.
   */
  public void set(Property prop, BValue value, Context cx)
  {
    // Null is refused here, before the slot map is called.
    if (value == null) throw new NullPointerException("value");
    BValue old = slotMap.get(prop);
    // The slot maps of the old and new values go with them. With no old value, null is passed for
    // both.
    slotMap.set(prop, old, old == null ? null : (ComplexSlotMap)old.fw(Fw.SLOT_MAP), value, (ComplexSlotMap)value.fw(Fw.SLOT_MAP), cx);
  }

  /**
   * Set several properties together, with one validation of the batch.
   */
  public void set(Property[] props, BValue[] values, Context cx) { slotMap.set(props, values, cx); }

  public void setBoolean(Property prop, boolean v, Context cx) { slotMap.setBoolean(prop, v, cx); }

  public void setInt(Property prop, int v, Context cx) { slotMap.setInt(prop, v, cx); }

  public void setLong(Property prop, long v, Context cx) { slotMap.setLong(prop, v, cx); }

  public void setFloat(Property prop, float v, Context cx) { slotMap.setFloat(prop, v, cx); }

  public void setDouble(Property prop, double v, Context cx) { slotMap.setDouble(prop, v, cx); }

  public void setString(Property prop, String v) { setString(prop, v, null); }
  public void setString(Property prop, String v, Context cx) { slotMap.setString(prop, v, cx); }

  /**
   * Get the validator that adjusts and checks property sets.
   */
  public IPropertyValidator getPropertyValidator(Property prop, Context cx) { return CategoryValidator.INSTANCE; }

  public IPropertyValidator getPropertyValidator(Property[] props, Context cx) { return CategoryValidator.INSTANCE; }

////////////////////////////////////////////////////////////////
// Copy
////////////////////////////////////////////////////////////////

  public BValue newCopy() { return newCopy(false); }

  public BValue newCopy(boolean exact)
  {
    CopyHints hints = new CopyHints();
    // newCopy() is not exact, so defaultOnClone is set. Only newCopy(true) clears it.
    hints.defaultOnClone = !exact;
    return newCopy(hints);
  }

  public BValue newCopy(CopyHints hints)
  {
    return slotMap.newCopy(hints, copySerialNum());
  }

  /**
   * Copy the property values of x into this instance.
   */
  public void copyFrom(BComplex x) { copyFrom(x, null); }

  public void copyFrom(BComplex x, Context cx) { slotMap.copyFrom(x.slotMap, cx); }

  /**
   * Equivalent when of the same class with equivalent slot values.
   */
  public boolean equivalent(Object obj)
  {
    if (obj == this) return true;
    // Only the exact same class counts, so a subclass instance is never equivalent.
    if (obj == null || obj.getClass() != getClass()) return false;
    return slotMap.equivalent(((BComplex)obj).slotMap);
  }

////////////////////////////////////////////////////////////////
// Slot declarations
////////////////////////////////////////////////////////////////

  /**
   * Declare a frozen property with its default value.
   */
  public static Property newProperty(int flags, BValue def, BFacets facets) { return new NProperty(flags, def, facets == null ? BFacets.NULL : facets); }
  /**
   * The primitive overloads wrap the default in its simple and then declare as usual.
   */
  public static Property newProperty(int flags, boolean def, BFacets facets) { return newProperty(flags, BBoolean.make(def), facets); }
  public static Property newProperty(int flags, int def, BFacets facets) { return newProperty(flags, BInteger.make(def), facets); }
  public static Property newProperty(int flags, long def, BFacets facets) { return newProperty(flags, BLong.make(def), facets); }
  public static Property newProperty(int flags, float def, BFacets facets) { return newProperty(flags, BFloat.make(def), facets); }
  public static Property newProperty(int flags, double def, BFacets facets) { return newProperty(flags, BDouble.make(def), facets); }
  public static Property newProperty(int flags, String def, BFacets facets) { return newProperty(flags, BString.make(def), facets); }

  /**
   * Declare a frozen action, optionally taking a parameter of the default's type.
   */
  public static Action newAction(int flags, BValue paramDefault, BFacets facets) { return new NAction(flags, paramDefault, facets == null ? BFacets.NULL : facets); }
  public static Action newAction(int flags, BFacets facets) { return newAction(flags, null, facets); }

  /**
   * Declare a frozen topic.
   */
  public static Topic newTopic(int flags, BFacets facets) { return new NTopic(flags, facets == null ? BFacets.NULL : facets); }

////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  public String toString(Context cx)
  {
    String name = getName();
    // An unparented value shows its type instead of a name.
    return name != null ? name : getType().toString();
  }

  /**
   * Get a string naming the type, name and path for debugging.
   */
  public String toDebugString()
  {
    // The names are prefixed up to the first unnamed ancestor. For example, b under a under an
    // unnamed root gives "a/b/" followed by the type.
    StringBuilder s = new StringBuilder().append(getType());
    for (BComplex c = this; c != null; c = c.getParent())
    {
      String n = c.getName();
      if (n == null) break;
      s.insert(0, '/').insert(0, n);
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComplex.class);

  final ComplexSlotMap slotMap;
}
