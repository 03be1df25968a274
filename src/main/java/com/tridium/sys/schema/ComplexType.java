/*
 * Serves as the runtime type of a BComplex class. It takes the slot arrays and generated slot map
 * from an introspector, or shares them with another ComplexType, then builds a name table and a
 * snapshot of each slot's flags. Instance creation and name lookups go through the slot map. Both
 * constructors throw when two slots share a name.
 */
package com.tridium.sys.schema;

import java.util.Hashtable;

import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.TypeIntrospectionException;

/**
 * ComplexType implementation.  This implementation
 * supports both BStruct and BComponent complex
 * types.  These types are derived by reflectively
 * examining a class that derives from BComplex.
 * Slot lookups are delegated to the generated slot map.
 */
public class ComplexType
  extends NType
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public ComplexType(ComplexIntrospector introspector)
  {
    super(introspector);
    this.slotMap      = introspector.slotMap;
    this.slots        = introspector.slots;
    this.properties   = introspector.properties;
    this.actions      = introspector.actions;
    this.topics       = introspector.topics;

    // Capacity is twice the slot count plus three, e.g. 5 slots give 13.
    this.byName       = new Hashtable<>(slots.length*2+3);
    this.defaultFlags = new int[slots.length];

    for(int i=0; i<slots.length; ++i)
    {
      NSlot slot = slots[i];
      defaultFlags[i] = slot.flags;
      // Only unclaimed slots take this type as declaring type, so a slot already owned by another
      // type keeps its owner.
      if (slot.declaringType == null) slot.declaringType = this;
      // put returns the previous mapping, so a non-null result means the name was already present.
      if (byName.put(slot.name, slot) != null)
        throw new TypeIntrospectionException(typeClass, "Duplicate slots: " + slot.name);
    }
  }

  public ComplexType(ComplexType innerType)
  {
    super(innerType);
    // The arrays and slot map are shared with innerType by reference, not copied.
    this.slotMap      = innerType.slotMap;
    this.slots        = innerType.slots;
    this.properties   = innerType.properties;
    this.actions      = innerType.actions;
    this.topics       = innerType.topics;

    this.byName       = new Hashtable<>(slots.length*2+3);
    this.defaultFlags = new int[slots.length];

    for(int i=0; i<slots.length; ++i)
    {
      NSlot slot = slots[i];
      defaultFlags[i] = slot.flags;
      if (slot.declaringType == null) slot.declaringType = this;
      if (byName.put(slot.name, slot) != null)
        throw new TypeIntrospectionException(typeClass, "Duplicate slots: " + slot.name);
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public BObject getInstance()
  {
    try
    {
      return slotMap.newBComplexInstance();
    }
    catch(NoSuchMethodError nsme)
    {
      // A NoSuchMethodError raised from the generated slot map's instance creation is reported as
      // an UnsupportedOperationException.
      throw new UnsupportedOperationException("Default constructor not available for " + this);
    }
  }

////////////////////////////////////////////////////////////////
// Slot Mapping
////////////////////////////////////////////////////////////////

  public ComplexSlotMap newSlotMap()
  {
    return slotMap.newSlotMapInstance();
  }

  public Slot getSlot(String name)
  {
    return slotMap.getSlot(name);
  }

  public NSlot[] getFrozenSlots()
  {
    // A shallow clone stops callers from rearranging the type's array, though the NSlot objects
    // themselves are shared.
    return slots.clone();
  }

  public Property getProperty(String name)
  {
    Slot slot = slotMap.getSlot(name);
    // Yields null whenever the slot found by name is not a Property.
    return (slot instanceof Property) ? (Property)slot : null;
  }

  public NProperty[] getFrozenProperties()
  {
    return properties.clone();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  final ComplexSlotMap slotMap;         // slot map model
  protected NSlot[] slots;              // all slots
  NProperty[] properties;               // properties
  NAction[] actions;                    // actions
  NTopic[] topics;                      // topics
  protected Hashtable<String, Slot> byName; // table of slots by name
  BValue defaultInstance;               // default instance
  int[] defaultFlags;                   // default slot flags
}
