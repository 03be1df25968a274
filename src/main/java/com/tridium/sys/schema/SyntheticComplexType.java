/*
 * A Type for synthetic complexes that creates instances by reflection and allows slots to be added
 * at run time. addProperty, addAction and addTopic each build a slot whose index is the current
 * slot count. If a same-named slot of the same kind is already in byName, they check compatibility
 * and update that slot in place. Otherwise they append to the properties, actions or topics array
 * together with defaultFlags and slots, and register the name.
 */
package com.tridium.sys.schema;

import com.tridium.util.ArrayUtil;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public class SyntheticComplexType
  extends ComplexType
{
  private final Class typeClass;

  public SyntheticComplexType(ComplexIntrospector intro, Class typeClass)
  {
    super(intro);
    this.typeClass = typeClass;
  }

  public BObject getInstance()
  {
    try
    {
      // This needs an accessible no-argument constructor. Any failure is wrapped in a
      // BajaRuntimeException.
      return (BObject)typeClass.newInstance();
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public boolean isTransient()
  {
    // Transience follows the owning module.
    return getModule().isTransient();
  }

  public void setTypeInfo(TypeInfo typeInfo)
  {
    this.typeInfo = typeInfo;
  }

  public Property addProperty(String name, Type type, int flags, BValue defaultValue, BFacets facets)
  {
    // prepare property
    NProperty p    = new NProperty(name, flags, defaultValue, facets, true);
    p.type         = type;
    p.typeClass    = type.getTypeClass();
    p.typeAccess   = Utils.getTypeAccess(typeClass);
    p.declaringType = this;
    // The index is taken before any append, so a new slot lands at exactly this position in slots.
    p.index        = slots.length;

    // add property to type
    if (byName.containsKey(name))
    {
      NSlot existingSlot = (NSlot)byName.get(name);
      if (!(existingSlot instanceof NProperty))
      {
        throw new DuplicateSlotException(p);
      }

      NProperty existingProp = (NProperty)existingSlot;
      if (existingProp.declaringType == this)
      {
        throw new DuplicateSlotException(p);
      }

      // confirm defaultValue is type-compatible with existing property
      if(!defaultValue.getType().is(existingProp.getType()))
      {
        throw new IllegalArgumentException("Default value must match property type: " + existingProp.getType());
      }

      // confirm type is the same as overridden property
      if(!p.getType().is(existingProp.getType()))
      {
        throw new IllegalArgumentException("Property type does not match overridden property's type: " + existingProp.getType());
      }

      // update the overridden property
      existingProp.flags = flags;
      existingProp.value = defaultValue;
      existingProp.facets = facets;
      existingProp.declaringType = this;
    }
    else
    {
      // The append path grows properties, defaultFlags and slots together, so slots and
      // defaultFlags stay aligned by index.
      properties = ArrayUtil.addOne(properties, p);
      defaultFlags = ArrayUtil.addOne(defaultFlags, flags);
      slots = ArrayUtil.addOne(slots, p);
      byName.put(name, p);
    }
    return p;
  }

  public Action addAction(String name, int flags, BValue parameterDefault, BFacets facets)
  {
    return addAction(name, flags, parameterDefault, facets, null);
  }

  public Action addAction(String name, int flags, BValue parameterDefault, BFacets facets, NSyntheticAction.SyntheticActionInvocationHandler handler)
  {
    // prepare action
    NSyntheticAction a   = new NSyntheticAction(flags, parameterDefault, facets, handler);
    a.declaringType      = this;
    a.index              = slots.length;
    a.name               = name;

    // add action to type
    if (byName.containsKey(name))
    {
      NSlot existingSlot = (NSlot)byName.get(name);
      if (!(existingSlot instanceof NAction))
      {
        throw new DuplicateSlotException(a);
      }

      // confirm parameter default is the same as overridden action
      NAction existingAction = (NAction)existingSlot;
      // Parameter defaults must both be null, or both be non-null with the new type compatible
      // with the existing one.
      if(((parameterDefault == null && existingAction.getParameterDefault() != null) ||
          (parameterDefault != null && existingAction.getParameterDefault() == null)) ||
         (parameterDefault != null && existingAction.getParameterDefault() != null &&
          !parameterDefault.getType().is(existingAction.getParameterDefault().getType())))
      {
        throw new DuplicateSlotException(a);
      }

      // update the overridden action
      existingAction.flags = flags;
      existingAction.parameterDefault = parameterDefault;
      existingAction.facets = facets;
      existingAction.declaringType = this;
    }

    // Both the override path and the new-name path reach this append. An overriding action is
    // therefore also added as a new slot, and byName then maps the name to it.
    actions = ArrayUtil.addOne(actions, a);
    defaultFlags = ArrayUtil.addOne(defaultFlags, flags);
    slots = ArrayUtil.addOne(slots, a);
    byName.put(name, a);
    return a;
  }

  public Topic addTopic(String name, int flags, Type eventType, BFacets facets)
  {
    // prepare topic
    NTopic t      = new NTopic(flags, facets);
    t.declaringType = this;
    t.eventClass  = eventType.getTypeClass();
    t.index       = slots.length;
    t.name        = name;

    // add topic to type
    if (byName.containsKey(name))
    {
      NSlot existingSlot = (NSlot)byName.get(name);
      if (!(existingSlot instanceof NTopic))
      {
        throw new DuplicateSlotException(t);
      }

      NTopic existingTopic = (NTopic)existingSlot;
      // The overriding topic's event type spec must equal the existing one exactly.
      if(!eventType.getTypeSpec().equals(existingTopic.getEventType().getTypeSpec()))
      {
        throw new DuplicateSlotException(t);
      }

      // update the overridden topic
      existingTopic.flags = flags;
      existingTopic.eventClass = eventType.getTypeClass();
      existingTopic.eventType = eventType;
      existingTopic.facets = facets;
      existingTopic.declaringType = this;
    }

    // As with actions, an overriding topic is appended as a new slot, and byName is repointed to
    // it.
    topics = ArrayUtil.addOne(topics, t);
    defaultFlags = ArrayUtil.addOne(defaultFlags, flags);
    slots = ArrayUtil.addOne(slots, t);
    byName.put(name, t);
    return t;
  }
}
