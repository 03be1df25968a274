/*
 * Holds and manages the property values of one complex instance whose slots are declared by its
 * type. Subclasses supply typed storage through the indexed g and s accessors, which this base
 * version rejects by throwing. init seeds each property from its type default. Getters read an
 * override first, then indexed storage for frozen properties, else the property's own value. Every
 * setter runs the same pipeline: no-change check, transaction routing, space trap, user write
 * checks, validation, data-recovery recording, a locked store, then modified notification and
 * audit. Nested complexes form a tree through parent and propertyInParent, which getComponentBase,
 * getSpace, getSpaceTrap and findRecoveryData walk upward.
 */
package com.tridium.sys.schema;

import com.tridium.dataRecovery.BDataRecoveryComponentEvent;
import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.sys.Nre;
import com.tridium.sys.engine.EngineUtil;
import com.tridium.sys.engine.NKnob;
import com.tridium.sys.engine.NRelationKnob;
import com.tridium.sys.transfer.TransferListener;
import com.tridium.util.PasswordUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.registry.TypeInfo;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.security.BIDeferOwnership;
import javax.baja.security.BIProtected;
import javax.baja.security.BPassword;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.security.PermissionException;
import javax.baja.space.BComponentSpace;
import javax.baja.space.TrapCallbacks;
import javax.baja.sync.Transaction;
import javax.baja.sys.Action;
import javax.baja.sys.AlreadyParentedException;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.BatchSetException;
import javax.baja.sys.Context;
import javax.baja.sys.CopyHints;
import javax.baja.sys.Flags;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Topic;
import javax.baja.sys.Validatable;
import javax.baja.user.BUser;
import javax.baja.util.BTypeSpec;

/**
 * Base of generated implementation of slot maps for
 * coded BComplex/BComponent types.
 */
public abstract class ComplexSlotMap
{

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public abstract BComplex newBComplexInstance() throws NoSuchMethodError;
  
  public abstract ComplexSlotMap newSlotMapInstance();
  
  /**
   * Get additional slots into memory. Does nothing in basic implementation.
   */
  public void loadSlots()
  {
  }

  /**
   * Binds this map to instance, then writes each declared property's type default into it under
   * Context.skipValidate, so setRequiresValidation returns false and no validator runs while the
   * instance is being built. Only slots that are properties are visited; actions and topics are
   * ignored. For a non-simple default, case 7 stores the result of newCopy(true) on the default
   * rather than the default object itself.
   */
  public void init(ComplexType type, BComplex instance)
  {
    this.instance = instance;

    Slot[] slots = type.slots;
    for(int i=0; i<slots.length; ++i)
    {
      if (slots[i].isProperty())
      {
        NProperty prop = (NProperty)slots[i];
        // typeAccess picks the storage kind: 0 boolean, 2 int, 3 long, 4 float, 5 double, 6
        // String, 7 any other BValue. Every switch in this class uses the same mapping, and any
        // other code throws IllegalStateException.
        switch(prop.typeAccess)
        {
          case 0:  instance.setBoolean(prop, ((BBoolean)prop.value).getBoolean(), Context.skipValidate);     break;
          case 2:  instance.setInt(prop, ((BInteger)prop.value).getInt(), Context.skipValidate);     break;
          case 3:  instance.setLong(prop, ((BLong)prop.value).getLong(), Context.skipValidate);     break;
          case 4:  instance.setFloat(prop, ((BFloat)prop.value).getFloat(), Context.skipValidate);     break;
          case 5:  instance.setDouble(prop, ((BDouble)prop.value).getDouble(), Context.skipValidate ); break;
          case 6:  instance.setString(prop, ((BString)prop.value).getString(), Context.skipValidate);     break;
          case 7:  instance.set(prop, prop.value.newCopy(true), Context.skipValidate);  break;
          
          default: throw new IllegalStateException();
        }
      }
    }
  }
  
  public final BComplex getInstance() { return instance; }
  
  /**
   * Derived from instance on each call, so it, and every method that calls it, can only be used
   * after init has assigned instance.
   */
  public final ComplexType getType() { return (ComplexType)instance.getType(); }

  /**
   * Get the slot name this struct maps to in the parent struct.
   * Returns null if this struct has not been mounted:
   * @see javax.baja.sys.BComplex#getName
   */
  public String getName()
  {
    // propertyInParent is non-null only between parent() and unparent(), so null here means no
    // parent currently holds this complex.
    if (propertyInParent == null) return null;
    return propertyInParent.getName();
  }

  /**
   * Get the display name of this struct in its parent.
   * Returns null if this struct has not been mounted:
   * @see javax.baja.sys.BComplex#getDisplayName
   */
  public String getDisplayName(Context c)
  {
    if (propertyInParent == null) return null;
    // The display name belongs to the parent's slot, so it is resolved by the parent instance
    // rather than by this struct.
    return parent.instance.getDisplayName(propertyInParent, c);
  }

  /**
   * Are two structs equal by value.
   */
  public boolean equivalent(ComplexSlotMap x)
  {
    // walk through all slots
    NSlot[] slots = getType().slots;
    // Compares slot by slot using this map's type for both sides, so x is expected to share the
    // same slot layout. Flags are compared first and differ even when values match. Floats and
    // doubles use BFloat.equals and BDouble.equals rather than ==, strings use equals, and complex
    // values recurse through their own equivalent.
    for(int i=0; i<slots.length; ++i)
    {
      NSlot slot = slots[i];

      // flags
      if (getFlags(slot) != x.getFlags(slot))
        return false;

      // props
      if (slot.isProperty())
      {
        NProperty prop = (NProperty)slot;

        switch(prop.typeAccess)
        {
          case 0:  if (gb(i) != x.gb(i)) return false; break;
          case 2:  if (gi(i) != x.gi(i)) return false; break;
          case 3:  if (gj(i) != x.gj(i)) return false; break;
          case 4:  if (!BFloat.equals(gf(i), x.gf(i))) return false; break;
          case 5:  if (!BDouble.equals(gd(i), x.gd(i))) return false; break;
          case 6:  if (!gs(i).equals(x.gs(i))) return false; break;
          case 7:  if (!g(i).equivalent(x.g(i))) return false; break;

          default: throw new IllegalStateException();
        }
      }
    }

    // Reached only when every slot matched in flags and, for properties, in value.
    return true;
  }

  /**
   * Copies one property value on behalf of newCopy(hints, serialNum). A complex is copied through
   * its own slot map, so the same hints and serial number apply all the way down the tree. An ord
   * is rewritten by ComponentSlotMap.swizzle when hints.swizzleHandles is set. Any other value
   * uses its own newCopy(hints).
   */
  public static BValue newCopy(BValue v, CopyHints hints, int serialNum)
  {
    if (v instanceof BComplex)
    {
      // Same lookup that getSlotMap uses; the cast expects every BComplex to answer with a
      // ComplexSlotMap.
      ComplexSlotMap slotMap = (ComplexSlotMap)v.fw(Fw.SLOT_MAP, null, null, null, null);
      return slotMap.newCopy(hints, serialNum);
    }

    if (hints.swizzleHandles && (v instanceof BOrd))
      return ComponentSlotMap.swizzle((BOrd)v, serialNum);

    return v.newCopy(hints);
  }

  /**
   * Builds a new instance with newBComplexInstance and copies property values into it under
   * Context.copying, which setRequiresValidation treats as no validation. Properties are skipped,
   * and stay as the new instance made them, in three cases: flagged defaultOnClone while
   * hints.defaultOnClone is set; flagged defaultOnClone and readonly while hints.defaultStatus is
   * set; or a password while the hints name a user. A NoSuchMethodError from newBComplexInstance
   * becomes UnsupportedOperationException.
   */
  public BComplex newCopy(CopyHints hints, int serialNum)
  {
    try
    {
      BComplex copy = newBComplexInstance();

      Context cx = Context.copying;
    
      boolean defaultOnClone = hints.defaultOnClone;
      boolean defaultStatus = hints.defaultStatus;
      // A user counts as known if the hints context carries a BUser or a username facet. This is
      // the same test setRequiresValidation uses to force validation.
      boolean hasUser = (hints.cx != null) && 
          ((hints.cx.getUser() != null)
          || ((hints.cx.getFacets() != null) && (hints.cx.getFacets().gets("username",null) != null)));
    
      // walk through all actual properties
      NProperty[] props = getType().properties;
      for(int i=0; i<props.length; ++i)
      {
        NProperty prop = props[i];
    
        boolean flaggedDefaultOnClone = Flags.isDefaultOnClone(instance, prop);
        
        // Example: a property flagged defaultOnClone and readonly, with hints.defaultOnClone false
        // but hints.defaultStatus true, passes the second test and is not copied.
        if ((flaggedDefaultOnClone && defaultOnClone)
            || (flaggedDefaultOnClone && Flags.isReadonly(instance, prop) && defaultStatus)
            || (hasUser && prop.getType().equals(BPassword.TYPE)))
        {
          continue;  // don't bother copying since it'll be default anyways
        }
        
        switch(prop.typeAccess)
        {
          case 0:  copy.setBoolean(prop, gb(prop.index), cx); break;
          case 2:  copy.setInt(prop, gi(prop.index), cx); break;
          case 3:  copy.setLong(prop, gj(prop.index), cx); break;
          case 4:  copy.setFloat(prop, gf(prop.index), cx); break;
          case 5:  copy.setDouble(prop, gd(prop.index), cx); break;
          case 6:  copy.setString(prop, gs(prop.index), cx); break;
          case 7:    
            BValue obj = g(prop.index);
            // A component child is filtered by permission only when the hints carry a context;
            // without one every child is copied. A child the hint user cannot operator-read is
            // left out of the copy entirely, not replaced by a default.
            if (obj.isComponent() && hints.cx != null)
            {
              if (((BComponent)obj).getPermissions(hints.cx).hasOperatorRead()) 
              {
                BValue v = newCopy(obj, hints, serialNum);
                copy.set(prop, v, cx);
              }
            }
            else {
              BValue v = newCopy(obj, hints, serialNum);
              copy.set(prop, v, cx);
            }
            break;

          default: throw new IllegalStateException();
        }
      }

      return copy;
    }
    catch (NoSuchMethodError nsme)
    {
      throw new UnsupportedOperationException("Default constructor not available for " + this);
    }
  }

  /**
   * Copies x's property values into this instance through the normal typed setters, so validation,
   * trap, auditing and modified notifications apply according to context. Properties are paired by
   * position in the two property arrays, and each pair must share a declaring type or
   * IllegalStateException is thrown. The walk covers this map's properties unless the map classes
   * differ and x has fewer, in which case only x's count is walked. Example: 5 of mine against 3
   * in x visits indexes 0 to 2.
   */
  public void copyFrom(ComplexSlotMap x, Context context)
  {
    BComplex inst = instance;

    // setup my props and the props corresponding to x
    NProperty[] myProps = getType().properties;
    NProperty[] xProps = x.getType().properties;
    NProperty[] props = myProps;

    // if the classes differ and x has fewer props, only walk x's props
    if (getClass() != x.getClass() && xProps.length < props.length)
      props = xProps;

    for(int i=0; i<props.length; ++i)
    {
      NProperty myProp = myProps[i];
      NProperty xProp  = xProps[i];

      // Positional pairing holds only while both sides take the property from the same declaring
      // type; past that point the two arrays can list unrelated properties at the same position.
      if (myProp.declaringType != xProp.declaringType)
        throw new IllegalStateException("Unlike declaring types for property "+myProp.declaringType+" != "+xProp.declaringType);

      switch(myProp.typeAccess)
      {
        case 0:  inst.setBoolean(myProp, x.gb(xProp.index), context); break;
        case 2:  inst.setInt(myProp, x.gi(xProp.index), context); break;
        case 3:  inst.setLong(myProp, x.gj(xProp.index), context); break;
        case 4:  inst.setFloat(myProp, x.gf(xProp.index), context); break;
        case 5:  inst.setDouble(myProp, x.gd(xProp.index), context); break;
        case 6:  inst.setString(myProp, x.gs(xProp.index), context); break;
        case 7:
          BValue myValue = g(myProp.index);
          BValue xValue = x.g(xProp.index);
          // Same class and complex: the existing child is updated in place by recursion, keeping
          // its identity and its parent link. A simple value, or a class mismatch, replaces the
          // child with xValue.newCopy() through the normal set path.
          if (myValue.getClass() == xValue.getClass() && !myValue.isSimple())
            myValue.asComplex().copyFrom(xValue.asComplex(), context);
          else
            inst.set(myProp, xValue.newCopy(), context);
          break;

        default: throw new IllegalStateException();
      }
    }
  }

////////////////////////////////////////////////////////////////
// Slot Accessors
////////////////////////////////////////////////////////////////

  public int getSlotCount()
  {
    return getType().slots.length;
  }

  public Slot getSlot(String name)
  {
    return getType().byName.get(name);
  }

  /**
   * Returns a fresh array on each call, so callers may change it without touching the type's
   * shared slots array. The property, action and topic arrays below are handled the same way.
   */
  public Slot[] getSlotsArray()
  {
    Slot[] slots = getType().slots;
    Slot[] copy = new Slot[slots.length];
    System.arraycopy(slots, 0, copy, 0, copy.length);
    return copy;
  }

  public int getPropertyCount() { return getType().properties.length; }
  public Property[] getPropertiesArray()
  {
    Property[] props = getType().properties;
    Property[] copy = new Property[props.length];
    System.arraycopy(props, 0, copy, 0, copy.length);
    return copy;
  }

  /**
   * This map holds only type-declared properties, so the frozen list equals the full list and the
   * dynamic list is always empty.
   */
  public Property[] getFrozenPropertiesArray() { return getPropertiesArray(); }
  public Property[] getDynamicPropertiesArray() { return new Property[0]; }

  public Action[] getActionsArray()
  {
    Action[] actions = getType().actions;
    Action[] copy = new Action[actions.length];
    System.arraycopy(actions, 0, copy, 0, copy.length);
    return copy;
  }

  public Topic[] getTopicsArray()
  {
    Topic[] topics = getType().topics;
    Topic[] copy = new Topic[topics.length];
    System.arraycopy(topics, 0, copy, 0, copy.length);
    return copy;
  }

  /**
   * Cursors are given the type's own arrays without copying, plus instance for reading values.
   */
  public SlotCursor<Slot> getSlots()  { return new SlotsCursor(instance, getType().slots, null); }
  public SlotCursor<Property> getProperties() { return new PropertyCursor(instance, getType().properties, null); }
  public SlotCursor<Action> getActions() { return new ActionCursor(instance, getType().actions, null); }
  public SlotCursor<Topic> getTopics() { return new TopicCursor(instance, getType().topics, null); }

////////////////////////////////////////////////////////////////
// Get
////////////////////////////////////////////////////////////////

  /** @see javax.baja.sys.BComplex#get(String) */
  public final BValue get(String name)
  {
    // Returns null both for an unknown name and for a name that belongs to an action or topic
    // rather than a property.
    Slot slot = getSlot(name);
    Property prop = (slot instanceof Property) ? (Property)slot : null;
    if (prop == null) return null;
    return get(prop);
  }

  /** @see javax.baja.sys.BComplex#get(javax.baja.sys.Property) */
  public final BValue get(Property property)
  {
    // Resolution order: a subclass override from getOverride, then indexed storage for frozen
    // properties, then the value held on the property object itself for dynamic ones. An
    // UnhandledSlotException, thrown by the base indexed accessors when a subclass does not handle
    // the index, is reported as NoSuchSlotException naming this type.
    try
    {
      // The cast expects every Property passed in to be an NProperty.
      NProperty prop = (NProperty)property;
      
      BValue override = getOverride(prop);
      if (override != null)
        return override;
      
      BValue v;
      if (prop.isFrozen)
        v = g(prop.index);
      else
        v = prop.value;
      
      return v;
    }
    catch(UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), property);
    }
  }

  /** @see javax.baja.sys.BComplex#getBoolean(javax.baja.sys.Property) */
  public final boolean getBoolean(Property property)
  {
    // Same lookup order as get(Property), but unboxed. An override must be a BBoolean or a
    // ClassCastException follows. getInt, getLong, getFloat and getDouble follow this pattern with
    // their own boxed types.
    try
    {
      NProperty prop = (NProperty)property;

      BValue override = getOverride(prop);
      if (override != null)
        return ((BBoolean)override).getBoolean();
        
      if (prop.isFrozen)
        return gb(prop.index);
      else
        return ((BBoolean)prop.value).getBoolean();
    }
    catch(UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), property);
    }
  }

  /** @see javax.baja.sys.BComplex#getInt(javax.baja.sys.Property) */
  public final int getInt(Property property)
  {
    try
    {
      NProperty prop = (NProperty)property;

      BValue override = getOverride(prop);
      if (override != null)
        return ((BInteger)override).getInt();
        
      if (prop.isFrozen)
        return gi(prop.index);
      else
        return ((BInteger)prop.value).getInt();
    }
    catch(UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), property);
    }
  }

  /** @see javax.baja.sys.BComplex#getLong(javax.baja.sys.Property) */
  public final long getLong(Property property)
  {
    try
    {
      NProperty prop = (NProperty)property;

      BValue override = getOverride(prop);
      if (override != null)
        return ((BLong)override).getLong();
        
      if (prop.isFrozen)
        return gj(prop.index);
      else
        return ((BLong)prop.value).getLong();
    }
    catch(UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), property);
    }
  }

  /** @see javax.baja.sys.BComplex#getFloat(javax.baja.sys.Property) */
  public final float getFloat(Property property)
  {
    try
    {
      NProperty prop = (NProperty)property;

      BValue override = getOverride(prop);
      if (override != null)
        return ((BFloat)override).getFloat();
        
      if (prop.isFrozen)
        return gf(prop.index);
      else
        return ((BFloat)prop.value).getFloat();
    }
    catch(UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), property);
    }
  }

  /** @see javax.baja.sys.BComplex#getDouble(javax.baja.sys.Property) */
  public final double getDouble(Property property)
  {
    try
    {
      NProperty prop = (NProperty)property;

      BValue override = getOverride(prop);
      if (override != null)
        return ((BDouble)override).getDouble();
        
      if (prop.isFrozen)
        return gd(prop.index);
      else
        return ((BDouble)prop.value).getDouble();
    }
    catch(UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), property);
    }
  }

  /** @see javax.baja.sys.BComplex#getString(javax.baja.sys.Property) */
  public final String getString(Property property)
  {
    try
    {
      NProperty prop = (NProperty)property;

      BValue override = getOverride(prop);
      // Unlike the other typed getters, an override is turned into text with toString() rather
      // than cast to BString, so an override of any BValue type is accepted here.
      if (override != null)
        return override.toString();
        
      if (prop.isFrozen)
        return gs(prop.index);
      else
        return ((BString)prop.value).getString();
    }
    catch(UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), property);
    }
  }

  /**
   * Hook for subclasses to supply an override value for a property; null by default.
   */
  BValue getOverride(Property prop) 
  {
    return null;
  }
////////////////////////////////////////////////////////////////
// Set
////////////////////////////////////////////////////////////////

  /**
   * @see javax.baja.sys.BComplex#set(Property[], BValue[], Context).
   */
  public final void set(Property[] properties, BValue[] values, Context context)
  {
    // Sets several properties at once and keeps going past failures. Each failing property, its
    // value and its cause are collected, and after the loop one BatchSetException lists them all,
    // once the successful ones have been reported through batchModified. When the instance has a
    // validator for the whole batch, it adjusts and validates all values together, and
    // per-property validation is then switched off.
    if (properties.length != values.length)
    {
      throw new IllegalArgumentException("Cannot call batch set() with property and value arrays of different lengths");
    }

    // True means each setPropValue call runs its own validator. It is cleared when a batch
    // validator handled everything, or when the context does not require validation at all.
    boolean validateIndividualSet = true;
    if (setRequiresValidation(context))
    {
      IPropertyValidator validator = instance.getPropertyValidator(properties, context);
      if (validator != null)
      {
        validateIndividualSet = false;
        // The validator may replace values, so the array is reassigned before validateSet checks
        // the adjusted values. A throw from validateSet aborts the whole batch before anything is
        // stored.
        values = validator.adjustPendingSetValues(instance, properties, values, context);
        validator.validateSet(new Validatable(instance, properties, values), context);
      }
    }
    else
    {
      validateIndividualSet = false;
    }

    boolean isTx = context instanceof Transaction;
    Transaction proxyTx = null;

    // When the space traps sets, and the caller is neither committing nor already in a
    // transaction, a proxy transaction is opened so every individual set is queued into it and
    // committed once after the loop.
    TrapCallbacks trap = getSpaceTrap();
    if (trap != null && trap.isTrapEnabled() && trap.trapSets() &&
        context != Context.commit && !isTx)
    {
      context = proxyTx = getSpace().newTransaction(context);
    }

    // successfulProps stays null while everything succeeds, so the common path allocates nothing.
    // It is created on the first failure or skipped entry and backfilled with properties[0..i-1].
    // Example: with 4 entries and a failure at index 2 it starts as [p0, p1], and a success at
    // index 3 is appended.
    ArrayList<Property> successfulProps = null;
    ArrayList<Property> failedProps = null;
    ArrayList<BValue> failedValues = null;
    ArrayList<Throwable> failureCauses = null;

    for (int i = 0; i < properties.length; i++)
    {
      Property prop = properties[i];
      BValue val = values[i];
      // Entries where the property or the value is null are skipped without counting as failures.
      // They still force successfulProps into existence, so the skipped property is left out of
      // batchModified.
      if (prop != null && val != null)
      {
        try
        {
          setPropValue((NProperty)prop, val, context, validateIndividualSet);

          if (successfulProps != null)
          {
            successfulProps.add(prop);
          }
        }
        catch (Throwable t)
        {
          if (successfulProps == null)
          {
            successfulProps = new ArrayList<>(properties.length - 1);
            for (int j = 0; j < i; j++)
            {
              successfulProps.add(properties[j]);
            }
          }

          if (failedProps == null)
          {
            // Capacity covers the worst case, in which every remaining entry from i onward also
            // fails.
            int initialCapacity = properties.length - i;
            failedProps = new ArrayList<>(initialCapacity);
            failedValues = new ArrayList<>(initialCapacity);
            failureCauses = new ArrayList<>(initialCapacity);
          }
          failedProps.add(prop);
          failedValues.add(val);
          failureCauses.add(t);
        }
      }
      else if (successfulProps == null)
      {
        successfulProps = new ArrayList<>(properties.length - 1);
        for (int j = 0; j < i; j++)
        {
          successfulProps.add(properties[j]);
        }
      }
    }

    if (proxyTx != null)
    {
      try
      {
        // A checked exception from commit surfaces as a RuntimeException. In that case neither
        // batchModified nor the BatchSetException below is reached.
        proxyTx.commit();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    // Inside the caller's own transaction nothing is reported yet; batchModified runs only for
    // direct sets. If successfulProps was never built, every entry succeeded and the original
    // array is passed unchanged.
    if (! isTx)
    {
      if (successfulProps != null)
      {
        batchModified(successfulProps.toArray(new Property[successfulProps.size()]), context);
      }
      else
      {
        batchModified(properties, context);
      }
    }

    if (failedProps != null)
    {
      throw new BatchSetException(instance,
          failedProps.toArray(new Property[failedProps.size()]),
          failedValues.toArray(new BValue[failedValues.size()]),
          failureCauses.toArray(new Throwable[failureCauses.size()]));
    }
  }

  /** @see javax.baja.sys.BComplex#set(javax.baja.sys.Property, javax.baja.sys.BValue, javax.baja.sys.Context) */
  private void setPropValue(NProperty property, BValue value, Context context, boolean validate)
  {
    // Dispatches one batch entry to the matching typed private setter, unboxing simple values. A
    // value whose type does not match the property's typeAccess throws ClassCastException, which
    // the batch loop records as a failure. Complex values and dynamic properties go to the general
    // set, with the slot maps of both the old and the new value looked up first.
    if (property.isFrozen())
    {
      switch(property.typeAccess)
      {
        case 0:  setBoolean(property, ((BBoolean)value).getBoolean(), context, validate); break;
        case 2:  setInt(property, ((BInteger)value).getInt(), context, validate); break;
        case 3:  setLong(property, ((BLong)value).getLong(), context, validate); break;
        case 4:  setFloat(property, ((BFloat)value).getFloat(), context, validate); break;
        case 5:  setDouble(property, ((BDouble)value).getDouble(), context, validate); break;
        case 6:  setString(property, ((BString)value).getString(), context, validate); break;
        case 7:
          // The old value is read through get(), so an override counts as the current value here
          // too. A null old value gets no slot map.
          BValue oldValue = get(property);
          ComplexSlotMap oldMap = (oldValue == null) ? null : (ComplexSlotMap)oldValue.fw(Fw.SLOT_MAP, null,null,null,null);
          set(property,
              oldValue,
              oldMap,
              value,
              (ComplexSlotMap)value.fw(Fw.SLOT_MAP, null,null,null,null),
              context, validate);
          break;
        default: throw new IllegalStateException();
      }
    }
    else
    {
      BValue oldValue = get(property);
      ComplexSlotMap oldMap = (oldValue == null) ? null : (ComplexSlotMap)oldValue.fw(Fw.SLOT_MAP, null,null,null,null);
      set(property,
          oldValue,
          oldMap,
          value,
          (ComplexSlotMap)value.fw(Fw.SLOT_MAP, null,null,null,null),
          context, validate);
    }
  }

  /** @see javax.baja.sys.BComplex#set(Property, BValue, BValue, Context). */
  public final void set(Property property, BValue oldValue, ComplexSlotMap oldValueSlotMap,
                  BValue newValue, ComplexSlotMap newValueSlotMap, Context context)
  {
    set(property, oldValue, oldValueSlotMap, newValue, newValueSlotMap, context, true);
  }

  /**
   * General setter for any BValue, used for complex values and for dynamic properties. Its steps
   * run in a fixed order: password ownership, no-change exit, transaction routing, space trap,
   * user permission checks, validation, recovery, the locked swap with parent and unparent, then
   * modified, link or relation re-activation, nav event and audit.
   */
  private void set(Property property, BValue oldValue, ComplexSlotMap oldValueSlotMap,
                  BValue newValue, ComplexSlotMap newValueSlotMap, Context context, boolean validate)
  {
    // Rejects a dynamic Property object that is not the one this map returns for that name, before
    // any other work is done.
    checkForIllegalPropertyArgument(property);

    try
    {
      NProperty prop = (NProperty)property;

      boolean fireNavReplaced = false;

      // A new password is normalized against the old one, which is BPassword.DEFAULT when the old
      // value is missing or not a password. It is then stamped with this instance and property as
      // owner inside doPrivileged, so the ownership call runs with this code's privileges rather
      // than the caller's.
      if (newValue.getType().equals(BPassword.TYPE))
      {
        BPassword orig = (oldValue == null || !oldValue.getType().equals(BPassword.TYPE)) ?
            BPassword.DEFAULT : (BPassword)oldValue;
        BPassword password = PasswordUtil.toAcceptableForm((BPassword) newValue, orig);
        newValue = AccessController.doPrivileged(
            (PrivilegedAction<BPassword>)() ->
            PasswordUtil.assignPasswordOwner(password, instance, property));
      }
      else if (newValue instanceof BIDeferOwnership)
      {
        // A value that defers ownership has its child passwords assigned to this instance, also
        // privileged. The value itself is not replaced.
        BIDeferOwnership defer = (BIDeferOwnership)newValue;
        AccessController.doPrivileged(
            (PrivilegedAction<Object>) () ->
            {
              PasswordUtil.assignChildPasswordOwner(defer, instance);
              return null;
            });
      }

      // if no change then do nothing
      if (oldValue == newValue || (oldValue != null && oldValue.isSimple() && oldValue.equals(newValue)))
      {
        // but if the component value is mounted in a different space, remount it in ours
        if (newValue.isComponent())
        {
          ComponentSlotMap thisMap = (ComponentSlotMap)this;
          ComponentSlotMap valueMap = (ComponentSlotMap)newValueSlotMap;
          if (thisMap.getSpace() != valueMap.getSpace())
          {
            // use mount method to propagate space info down
            valueMap.mount(thisMap.getSpace(), context, null);
          }
        }

        // A simple value counts as unchanged when equals() matches; a complex value counts only
        // when the very same object is passed. Either way, nothing else runs: no validation,
        // events or audit.
        return;
      }

      // transaction check
      if (context instanceof Transaction)
      {
        // Inside a transaction the set is only queued against the owning component and its
        // property path. Nothing is stored now and no later step runs. setTransaction throws for a
        // struct that sits in no component.
        setTransaction(prop, newValue, (Transaction)context);
        return;
      }

      // space check
      TrapCallbacks trap = getSpaceTrap();
      if (trap != null && trap.isTrapEnabled() && trap.trapSets() &&
          context != Context.commit)
      {
        // With the space trapping sets, the value is validated before being handed to the trap. A
        // false return from setSpace ends this call without storing locally. Context.commit skips
        // the trap and goes on to the local store.
        if (validate) newValue = validate(prop, newValue, context);
        if (!setSpace(trap, prop, newValue, context)) return;
      }

      // security
      BUser user = null;
      ComponentBase base = null;
      String auditOldValueStr = null;
      boolean isLink = instance instanceof BLink;
      boolean isRelation = (!isLink && instance instanceof BRelation);

      // Permission checks run only when the context carries a user. base is null for a complex
      // that sits in no component; then the write check and the audit are skipped, but the
      // permission-map and link checks still apply.
      if (context != null && context.getUser() != null)
      {
        user = context.getUser();
        base = getComponentBase(prop, context);
        if (base != null)
        {
          // Write access is checked on the first property of the path, which is the slot on the
          // owning component. A protected old value additionally needs operator write or admin
          // write, depending on the property's operator flag.
          user.checkWrite(base.component, base.propertyPath[0]);
          if (oldValue instanceof BIProtected)
            user.check((BIProtected)oldValue, (Flags.isOperator(instance, prop)) ?
                BPermissions.operatorWrite : BPermissions.adminWrite);
          
          // The old value is turned into text before the change so the audit can show before and
          // after. It stays null when there is no base, and that null is what suppresses the audit
          // at the end.
          auditOldValueStr = toAuditString(base, oldValue, context);
        }

        // if setting permission then rights must be granted
        if (!user.getPermissions().isSuperUser() &&
            (property.getType().is(BPermissionsMap.TYPE)))
        {
          // A user without super-user rights may only flip permission bits they hold themselves;
          // checkEscalation enforces this.
          BPermissionsMap newMap = (BPermissionsMap)newValue;
          BPermissionsMap oldMap = (BPermissionsMap)oldValue;
          checkEscalation(user, oldMap, newMap);
        }
        
        // These checks apply only when the link sits directly under a running component; a stopped
        // parent or a non-component parent skips them. A source that is a BUser needs write access
        // rather than read access.
        if (isLink){
          BLink link = (BLink) instance;
          BComplex parentComplex = link.getParent(); 
          if (parentComplex instanceof BComponent){
            BComponent target = (BComponent)parentComplex;
            if (target.isRunning()){
              // if the source or target of the link is being changed, check
              // that the user may access the newly linked source or target slot
              if (property.equals(BLink.sourceOrd)){
                // The new ord is resolved relative to the link's parent component, and the result
                // is cast to BComponent.
                BComponent source = (BComponent) ((BOrd)newValue).get(target);
                if (source instanceof BUser){
                  user.checkWrite(source, source.getSlot(link.getSourceSlotName()));
                }else{
                  user.checkRead(source, source.getSlot(link.getSourceSlotName()));
                }
              }else if(property.equals(BLink.sourceSlotName)){
                BComponent source = (BComponent) link.getSourceOrd().get(target);
                if (source instanceof BUser){
                  // The text of newValue is the slot name being linked.
                  user.checkWrite(source, source.getSlot(newValue.toString(null)));
                }else{
                  user.checkRead(source, source.getSlot(newValue.toString(null)));
                }
              }else if(property.equals(BLink.targetSlotName)){
                user.checkWrite(target, target.getSlot(newValue.toString(null)));
              }
            }
          }
        }
      }

      // validation
      if (validate) newValue = validate(prop, newValue, context);

      // recovery
      boolean recordForComplex = false;
      // A recorder is found by walking the parents, and each level may drop it as not critical.
      // Null means this change is not recorded.
      BDataRecoveryComponentRecorder recorder = findRecoveryData(0, prop, context);
      BDataRecoveryComponentEvent event = null;
      if (recorder != null)
      {
        if (instance.isComponent())
        {
          // For a component the event is built now and recorded inside the locked block. For a
          // struct the event is built later by modified(), from the path to the nearest component.
          event =BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), prop, newValue);
        }
        else  // not a component; the change is recorded through the parent in modified()
        {
          recordForComplex = true;
        }
      }
      
      // Taken before the lock because it decides between parenting the new value and recording the
      // event directly.
      boolean isSimple = newValue.isSimple();
      // change it
      synchronized(instance)
      {
        // The store and the parent and unparent updates happen under the instance lock. If parent
        // throws, for example AlreadyParentedException because the new value already belongs
        // elsewhere, the old value is put back and the exception is rethrown.
        try
        {
          if (prop.isFrozen)
          {
            s(prop.index, newValue);
          }
          else
          {
            prop.value = newValue;
          }

          if (!isSimple)
          {
            // parent links the new value's map to this property and records the event, if there is
            // one. A simple value has no map to link, so its event is recorded directly.
            parent(prop, newValueSlotMap, context, null, recorder, event);
            if (newValue.isComponent()) fireNavReplaced = true;
          }
          else
          {
            if (event != null) recorder.record(event, context);
          }

          // unmount replaced component value
          if (oldValue != null && !oldValue.isSimple())
          {
            // The old complex value is detached only after the new one has been attached, so a
            // throw from parent leaves the old value still parented.
            unparent(prop, oldValueSlotMap, context);
            if (oldValue.isComponent()) fireNavReplaced = true;
          }
        }
        catch(RuntimeException t)
        {
          // roll back in case mount throws a runtime exception
          if (prop.isFrozen)
            s(prop.index, oldValue);
          else
            prop.value = oldValue;

          throw t;
        }
      }

      // fire
      if (recordForComplex)
        modified(prop, context, recorder);
      else
        modified(prop, context, null);
      
      // A link in a running component is deactivated and then activated again after one of its
      // properties changes. Links under a stopped or non-component parent are left alone.
      if (isLink){  // now re-activate link
        BLink link = (BLink) instance;
        BComplex parentComplex = link.getParent(); 
        if (parentComplex instanceof BComponent){
          BComponent parent = (BComponent)parentComplex;
          if (parent.isRunning()){
            EngineUtil.deactivate(link);
            EngineUtil.activate(link);
          }
        }
      }
      // Relations get the same deactivate and activate cycle, under the same conditions as links.
      if (isRelation){  // now re-activate relation
          BRelation relation = (BRelation) instance;
          BComplex parentComplex = relation.getParent(); 
          if (parentComplex instanceof BComponent){
            BComponent parent = (BComponent)parentComplex;
            if (parent.isRunning()){
              EngineUtil.deactivate(relation);
              EngineUtil.activate(relation);
            }
          }
        }

      // A nav replaced event fires only when a component value was attached or detached and the
      // instance has a nav ord.
      if (fireNavReplaced)
      {
        BComponent instance = this.instance.asComponent();
        BOrd ord = instance.getNavOrd();
        String name = prop.getName();
        if (ord != null)
          BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeReplaced(instance, name, null));
      }

      // Audit runs last, after the change has been stored and fired, and only when both a user and
      // an owning component were present.
      if (auditOldValueStr != null)
      {
        audit(base, user, "Changed", auditOldValueStr, toAuditString(base, newValue, context));
      }
    }
    catch(UnhandledSlotException e)
    {
      // An UnhandledSlotException from the indexed accessors at any step is reported as
      // NoSuchSlotException.
      throw new NoSuchSlotException(getType(), property);
    }
  }
  
 
  /**
   * See if the change to permissions being made is an attempt to acquire
   * permissions which the user doesn't possess.
   */
  private final void checkEscalation(BUser user, BPermissionsMap oldMap, BPermissionsMap newMap)
  {
    // Granting super-user status requires that the old map already had it.
    if (newMap.isSuperUser() && !oldMap.isSuperUser())
      throw new PermissionException("SuperUser required");
    
    // for all categories in BPermissionsMap
    for(int i=1; i<=newMap.size(); ++i)
    {
      // Categories are indexed from 1 to size(). XOR of the old and new masks gives the bits that
      // change in either direction, so removing a permission is checked the same way as granting
      // one. Example: old 0b0101 and new 0b0110 give changed 0b0011; a user holding only 0b0001
      // fails, because ~0b0001 & 0b0011 leaves 0b0010.
      int changed = oldMap.getPermissions(i).getMask() ^ newMap.getPermissions(i).getMask();
      
      // make sure bits we are changing are only those we also possess
      if ((~user.getPermissions().getPermissions(i).getMask() & changed) != 0)
        throw new PermissionException(user.getPermissions().getPermissions(i) + " < " + newMap.getPermissions(i));
    }
  }

  /** @see javax.baja.sys.BComplex#setBoolean(javax.baja.sys.Property, boolean, javax.baja.sys.Context) */
  public final void setBoolean(Property property, boolean newValue, Context context) {  setBoolean(property, newValue, context, true); }
  
  /**
   * Typed setter with the same order of steps as the general set, minus parenting, link handling
   * and password logic: no-change check, transaction, trap, write check, validation, recovery,
   * store, modified, audit. setInt, setLong, setFloat, setDouble and setString repeat this
   * sequence for their own types.
   */
  private void setBoolean(Property property, boolean newValue, Context context, boolean validate)
  {
    checkForIllegalPropertyArgument(property);
    try
    {
      NProperty prop = (NProperty) property;

      // if no change then do nothing
      boolean oldValue;
      // A dynamic property is read through getBoolean, so an override counts as the current value.
      if (prop.isFrozen)
        oldValue = gb(prop.index);
      else
        oldValue = getBoolean(prop);

      // Returning here skips validation, events and audit when a property is set to the value it
      // already has.
      if (oldValue == newValue) return;

      // transaction check
      if (context instanceof Transaction)
      {
        setTransaction(prop, BBoolean.make(newValue), (Transaction)context);
        return;
      }

      // space check
      TrapCallbacks trap = getSpaceTrap();
      if (trap != null && trap.isTrapEnabled() && trap.trapSets() &&
          context != Context.commit)
      {
        // The trap needs a boxed value. Validation may change it, so the primitive is updated to
        // match what the trap receives.
        BBoolean bv = BBoolean.make(newValue);
        if (validate)
        {
          bv = validate(prop, bv, context).as(BBoolean.class);
          newValue = bv.getBoolean();
        }
        if (!setSpace(trap, prop, bv, context)) return;
      }

      // security
      BUser user = null;
      ComponentBase base = null;
      String auditOldValueStr = null;
      if (context != null && context.getUser() != null)
      {
        user = context.getUser();
        base = getComponentBase(prop, context);
        if (base != null)
        {
          user.checkWrite(base.component, base.propertyPath[0]);
          
          auditOldValueStr = toAuditString(base, BBoolean.make(oldValue), context);
        }
        
      }

      // validation      
      if (validate && setRequiresValidation(context))
      {
        // This validation runs after the write check, so a user without write access fails before
        // any validator runs. The adjusted value replaces newValue and is what gets stored,
        // recorded and audited.
        IPropertyValidator validator = instance.getPropertyValidator(prop, context);
        if (validator != null)
        {
          BBoolean newBoxedVal = validator.adjustPendingSetValue(instance, prop, BBoolean.make(newValue), context).as(BBoolean.class);
          newValue = newBoxedVal.getBoolean();
          validator.validateSet(instance, prop, newBoxedVal, context);
        }
      }

    boolean recordForComplex = false;
    BDataRecoveryComponentRecorder recorder = findRecoveryData(0, prop, context);
      if (recorder != null)
    {
        if (instance.isComponent())
        {
          // A component records the change before the store; a struct leaves recording to
          // modified().
          recorder.record(BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), prop, BBoolean.make(newValue)),context);
      } 
        else  // not a component; the change is recorded through the parent in modified()
        {
          recordForComplex = true;
      }
    }

      // change it
      synchronized(instance)
      {
        // A frozen property writes indexed storage; a dynamic one replaces the boxed value held on
        // the property object.
        if (prop.isFrozen)
          sb(prop.index, newValue);
        else
          prop.value = BBoolean.make(newValue);
      }

      // fire
      if (recordForComplex)
        modified(prop, context, recorder);
      else
        modified(prop, context, null);
      
      if (auditOldValueStr != null)
      {
        audit(base, user, "Changed", auditOldValueStr,
            toAuditString(base, BBoolean.make(newValue), context));
      }
    }
    catch(UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), property);
    }
  }

  /** @see javax.baja.sys.BComplex#setInt(javax.baja.sys.Property, int, javax.baja.sys.Context) */
  public final void setInt(Property property, int newValue, Context context) {  setInt(property, newValue, context, true); }
  
  /**
   * Same steps as setBoolean, with int values and BInteger boxing.
   */
  private void setInt(Property property, int newValue, Context context, boolean validate)
  {
    checkForIllegalPropertyArgument(property);
    try
    {
      NProperty prop = (NProperty) property;

      // if no change then do nothing
      int oldValue;
      if (prop.isFrozen)
        oldValue = gi(prop.index);
      else
        oldValue = getInt(prop);

      if (oldValue == newValue) return;

      // transaction check
      if (context instanceof Transaction)
      {
        setTransaction(prop, BInteger.make(newValue), (Transaction)context);
        return;
      }

      // space check
      TrapCallbacks trap = getSpaceTrap();
      if (trap != null && trap.isTrapEnabled() && trap.trapSets() &&
          context != Context.commit)
      {
        BInteger iv = BInteger.make(newValue);
        if (validate)
        {
          iv = validate(prop, iv, context).as(BInteger.class);
          newValue = iv.getInt();
        }
        if (!setSpace(trap, prop, iv, context)) return;
      }

      // security
      BUser user = null;
      ComponentBase base = null;
      String auditOldValueStr = null;
      if (context != null && context.getUser() != null)
      {
        user = context.getUser();
        base = getComponentBase(prop, context);
        if (base != null)
        {
          user.checkWrite(base.component, base.propertyPath[0]);
          
          auditOldValueStr = toAuditString(base, BInteger.make(oldValue), context);
        }       
      }

      // validation      
      if (validate && setRequiresValidation(context))
      {
        IPropertyValidator validator = instance.getPropertyValidator(prop, context);
        if (validator != null)
        {
          BInteger newBoxedVal = validator.adjustPendingSetValue(instance, prop, BInteger.make(newValue), context).as(BInteger.class);
          newValue = newBoxedVal.getInt();
          validator.validateSet(instance, prop, newBoxedVal, context);
        }
      }

    boolean recordForComplex = false;
    BDataRecoveryComponentRecorder recorder = findRecoveryData(0, prop, context);
      if (recorder != null)
    {
        if (instance.isComponent())
        {
          recorder.record(BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), prop, BInteger.make(newValue)),context);
      } 
        else  // not a component; the change is recorded through the parent in modified()
        {
          recordForComplex = true;
      }
    }

      // change it
      synchronized(instance)
      {
        if (prop.isFrozen)
          si(prop.index, newValue);
        else
          prop.value = BInteger.make(newValue);
      }

      // fire
      if (recordForComplex)
        modified(prop, context, recorder);
      else
        modified(prop, context, null);
      
      if (auditOldValueStr != null)
      {
        audit(base, user, "Changed", auditOldValueStr,
            toAuditString(base, BInteger.make(newValue), context));
      }
    }
    catch(UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), property);
    }
  }

  /** @see javax.baja.sys.BComplex#setLong(javax.baja.sys.Property, long, javax.baja.sys.Context) */
  public final void setLong(Property property, long newValue, Context context) {  setLong(property, newValue, context, true); }
  
  /**
   * Same steps as setBoolean, with long values and BLong boxing.
   */
  private void setLong(Property property, long newValue, Context context, boolean validate)
  {
    checkForIllegalPropertyArgument(property);
    try
    {
      NProperty prop = (NProperty) property;

      // if no change then do nothing
      long oldValue;
      if (prop.isFrozen)
        oldValue = gj(prop.index);
      else
        oldValue = getLong(prop);

      if (oldValue == newValue) return;

      // transaction check
      if (context instanceof Transaction)
      {
        setTransaction(prop, BLong.make(newValue), (Transaction)context);
        return;
      }

      // space check
      TrapCallbacks trap = getSpaceTrap();
      if (trap != null && trap.isTrapEnabled() && trap.trapSets() &&
          context != Context.commit)
      {
        BLong lv = BLong.make(newValue);
        if (validate)
        {
          lv = validate(prop, lv, context).as(BLong.class);
          newValue = lv.getLong();
        }
        if (!setSpace(trap, prop, lv, context)) return;
      }

      // security
      BUser user = null;
      ComponentBase base = null;
      String auditOldValueStr = null;
      if (context != null && context.getUser() != null)
      {
        user = context.getUser();
        base = getComponentBase(prop, context);
        if (base != null)
        {
          user.checkWrite(base.component, base.propertyPath[0]);
          
          auditOldValueStr = toAuditString(base, BLong.make(oldValue), context);
        }
        
      }

      // validation      
      if (validate && setRequiresValidation(context))
      {
        IPropertyValidator validator = instance.getPropertyValidator(prop, context);
        if (validator != null)
        {
          BLong newBoxedVal = validator.adjustPendingSetValue(instance, prop, BLong.make(newValue), context).as(BLong.class);
          newValue = newBoxedVal.getLong();
          validator.validateSet(instance, prop, newBoxedVal, context);
        }
      }

    boolean recordForComplex = false;
    BDataRecoveryComponentRecorder recorder = findRecoveryData(0, prop, context);
      if (recorder != null)
    {
        if (instance.isComponent())
        {
          recorder.record(BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), prop, BLong.make(newValue)),context);
      } 
        else  // not a component; the change is recorded through the parent in modified()
        {
          recordForComplex = true;
      }
    }

      // change it
      synchronized(instance)
      {
        if (prop.isFrozen)
          sj(prop.index, newValue);
        else
          prop.value = BLong.make(newValue);
      }

      // fire
      if (recordForComplex)
        modified(prop, context, recorder);
      else
        modified(prop, context, null);
      
      if (auditOldValueStr != null)
      {
        audit(base, user, "Changed", auditOldValueStr,
            toAuditString(base, BLong.make(newValue), context));
      }
    }
    catch(UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), property);
    }
  }

  /** @see javax.baja.sys.BComplex#setFloat(javax.baja.sys.Property, float, javax.baja.sys.Context) */
  public final void setFloat(Property property, float newValue, Context context) {  setFloat(property, newValue, context, true); }
  
  private void setFloat(Property property, float newValue, Context context, boolean validate)
  {
    checkForIllegalPropertyArgument(property);
    try
    {
      NProperty prop = (NProperty) property;

      // if no change then do nothing
      float oldValue;
      if (prop.isFrozen)
        oldValue = gf(prop.index);
      else
        oldValue = getFloat(prop);

      // The no-change test uses BFloat.equals rather than ==, the same comparison equivalent()
      // uses.
      if (BFloat.equals(oldValue, newValue)) return;

      // transaction check
      if (context instanceof Transaction)
      {
        setTransaction(prop, BFloat.make(newValue), (Transaction)context);
        return;
      }

      // space check
      TrapCallbacks trap = getSpaceTrap();
      if (trap != null && trap.isTrapEnabled() && trap.trapSets() &&
          context != Context.commit)
      {
        BFloat fv = BFloat.make(newValue);
        if (validate)
        {
          fv = validate(prop, fv, context).as(BFloat.class);
          newValue = fv.getFloat();
        }
        if (!setSpace(trap, prop, fv, context)) return;
      }

      // security
      BUser user = null;
      ComponentBase base = null;
      String auditOldValueStr = null;
      if (context != null && context.getUser() != null)
      {
        user = context.getUser();
        base = getComponentBase(prop, context);
        if (base != null)
        {
          user.checkWrite(base.component, base.propertyPath[0]);
          
          auditOldValueStr = toAuditString(base, BFloat.make(oldValue), context);
        }
      }

      // validation      
      if (validate && setRequiresValidation(context))
      {
        IPropertyValidator validator = instance.getPropertyValidator(prop, context);
        if (validator != null)
        {
          BFloat newBoxedVal = validator.adjustPendingSetValue(instance, prop, BFloat.make(newValue), context).as(BFloat.class);
          newValue = newBoxedVal.getFloat();
          validator.validateSet(instance, prop, newBoxedVal, context);
        }
      }

    boolean recordForComplex = false;
    BDataRecoveryComponentRecorder recorder = findRecoveryData(0, prop, context);
      if (recorder != null)
    {
        if (instance.isComponent())
        {
          recorder.record(BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), prop, BFloat.make(newValue)),context);
      } 
        else  // not a component; the change is recorded through the parent in modified()
        {
          recordForComplex = true;
      }
    }

      // change it
      synchronized(instance)
      {
        if (prop.isFrozen)
          sf(prop.index, newValue);
        else
          prop.value = BFloat.make(newValue);
      }

      // fire
      if (recordForComplex)
        modified(prop, context, recorder);
      else
        modified(prop, context, null);
      
      if (auditOldValueStr != null)
      {
        audit(base, user, "Changed", auditOldValueStr,
            toAuditString(base, BFloat.make(newValue), context));
      }
    }
    catch(UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), property);
    }
  }

  /** @see javax.baja.sys.BComplex#setDouble(javax.baja.sys.Property, double, javax.baja.sys.Context) */
  public final void setDouble(Property property, double newValue, Context context) {  setDouble(property, newValue, context, true); }
  
  private void setDouble(Property property, double newValue, Context context, boolean validate)
  {
    checkForIllegalPropertyArgument(property);
    try
    {
      NProperty prop = (NProperty) property;

      // if no change then do nothing
      double oldValue;
      if (prop.isFrozen)
        oldValue = gd(prop.index);
      else
        oldValue = getDouble(prop);

      // As in setFloat, the no-change test uses BDouble.equals rather than ==.
      if (BDouble.equals(oldValue, newValue)) return;

      // transaction check
      if (context instanceof Transaction)
      {
        setTransaction(prop, BDouble.make(newValue), (Transaction)context);
        return;
      }

      // space check
      TrapCallbacks trap = getSpaceTrap();
      if (trap != null && trap.isTrapEnabled() && trap.trapSets() &&
          context != Context.commit)
      {
        BDouble dv = BDouble.make(newValue);
        if (validate)
        {
          dv = validate(prop, dv, context).as(BDouble.class);
          newValue = dv.getDouble();
        }
        if (!setSpace(trap, prop, dv, context)) return;
      }

      // security
      BUser user = null;
      ComponentBase base = null;
      String auditOldValueStr = null;
      if (context != null && context.getUser() != null)
      {
        user = context.getUser();
        base = getComponentBase(prop, context);
        if (base != null)
        {
          user.checkWrite(base.component, base.propertyPath[0]);
          
          auditOldValueStr = toAuditString(base, BDouble.make(oldValue), context);
        }
        
      }

      // validation      
      if (validate && setRequiresValidation(context))
      {
        IPropertyValidator validator = instance.getPropertyValidator(prop, context);
        if (validator != null)
        {
          BDouble newBoxedVal = validator.adjustPendingSetValue(instance, prop, BDouble.make(newValue), context).as(BDouble.class);
          newValue = newBoxedVal.getDouble();
          validator.validateSet(instance, prop, newBoxedVal, context);
        }
      }

    boolean recordForComplex = false;
    BDataRecoveryComponentRecorder recorder = findRecoveryData(0, prop, context);
      if (recorder != null)
    {
        if (instance.isComponent())
        {
          recorder.record(BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), prop, BDouble.make(newValue)),context);
      } 
        else  // not a component; the change is recorded through the parent in modified()
        {
          recordForComplex = true;
      }
    }

      // change it
      synchronized(instance)
      {
        if (prop.isFrozen)
          sd(prop.index, newValue);
        else
          prop.value = BDouble.make(newValue);
      }

      // fire
      if (recordForComplex)
        modified(prop, context, recorder);
      else
        modified(prop, context, null);
      
      if (auditOldValueStr != null)
      {
        audit(base, user, "Changed", auditOldValueStr,
            toAuditString(base, BDouble.make(newValue), context));
      }
    }
    catch(UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), property);
    }
  }

  /** @see javax.baja.sys.BComplex#setString(javax.baja.sys.Property, String, javax.baja.sys.Context) */
  public final void setString(Property property, String newValue, Context context) {  setString(property, newValue, context, true); }
  
  private void setString(Property property, String newValue, Context context, boolean validate)
  {
    checkForIllegalPropertyArgument(property);
    try
    {
      NProperty prop = (NProperty) property;

      // if no change then do nothing
      String oldValue;
      if (prop.isFrozen)
        oldValue = gs(prop.index);
      else
        oldValue = getString(prop);

      // equals is called on newValue, so newValue must be non-null. Strings are compared by
      // content.
      if (newValue.equals(oldValue)) return;

      // transaction check
      if (context instanceof Transaction)
      {
        setTransaction(prop, BString.make(newValue), (Transaction)context);
        return;
      }

      // space check
      TrapCallbacks trap = getSpaceTrap();
      if (trap != null && trap.isTrapEnabled() && trap.trapSets() &&
          context != Context.commit)
      {
        BString sv = BString.make(newValue);
        if (validate)
        {
          sv = validate(prop, sv, context).as(BString.class);
          newValue = sv.getString();
        }
        if (!setSpace(trap, prop, sv, context)) return;
      }

      // security
      BUser user = null;
      ComponentBase base = null;
      String auditOldValueStr = null;
      if (context != null && context.getUser() != null)
      {
        user = context.getUser();
        base = getComponentBase(prop, context);
        if (base != null)
        {
          user.checkWrite(base.component, base.propertyPath[0]);
          // The raw old string is audited directly instead of going through toAuditString, so slot
          // facets play no part in string audits. The new string at the end is audited the same
          // way.
          auditOldValueStr = oldValue;
        }
      }

      // validation      
      if (validate && setRequiresValidation(context))
      {
        IPropertyValidator validator = instance.getPropertyValidator(prop, context);
        if (validator != null)
        {
          BString newBoxedVal = validator.adjustPendingSetValue(instance, prop, BString.make(newValue), context).as(BString.class);
          newValue = newBoxedVal.getString();
          validator.validateSet(instance, prop, newBoxedVal, context);
        }
      }

    boolean recordForComplex = false;
    BDataRecoveryComponentRecorder recorder = findRecoveryData(0, prop, context);
      if (recorder != null)
    {
        if (instance.isComponent())
        {
          recorder.record(BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), prop, BString.make(newValue)),context);
      } 
        else  // not a component; the change is recorded through the parent in modified()
        {
          recordForComplex = true;
      }
    }

      // change it
      synchronized(instance)
      {
        if (prop.isFrozen)
          ss(prop.index, newValue);
        else
          prop.value = BString.make(newValue);
      }

      // fire
      if (recordForComplex)
        modified(prop, context, recorder);
      else
        modified(prop, context, null);
      
      if (auditOldValueStr != null)
      {
        audit(base, user, "Changed", auditOldValueStr, newValue);
      }
    }
    catch(UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), property);
    }
  }

  /**
   * Queues the set on the owning component, addressed by property path. A struct that sits in no
   * component cannot be set in a transaction, hence the exception.
   */
  final void setTransaction(NProperty prop, BValue value, Transaction tx)
  {
    ComponentBase b = getComponentBase(prop, tx);
    if (b == null)
      throw new IllegalStateException("Cannot call set() on unmounted struct using transaction: " + instance.toDebugString());
    tx.set(b.component, b.propertyPath, value, null);
  }

  /**
   * Returns the trap's answer, and callers stop when it is false. The base is used without a null
   * check.
   */
  final boolean setSpace(TrapCallbacks trap, NProperty prop, BValue value, Context context)
  {
    ComponentBase b = getComponentBase(prop, context);
    return trap.set(b.component, b.propertyPath, value, context);
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  /**
   * Get ComponentBase for the specified BComplex property.
   */
  public static ComponentBase getComponentBase(BComplex complex, Property prop)
  {
    // Convenience for callers that hold only the complex and not its slot map.
    return getSlotMap(complex).getComponentBase(prop);
  }

  /**
   * Return the container component and property path
   * to this sub-struct property.
   */
  final ComponentBase getComponentBase(Property prop)
  {
    // work backward to find component
    Property[] paths = new Property[32];
    // Fills paths from the end backwards, so after the walk the entries x+1 to 31 hold the path
    // from the component down to prop. The fixed size bounds the nesting to prop plus 31 parent
    // links. Example: prop c in a struct held as b by a struct held as a on a component gives
    // propertyPath [a, b, c].
    int x = paths.length-1;
    ComplexSlotMap p;
    paths[x--] = prop;
    for(p = this; !(p instanceof ComponentSlotMap); p = p.parent)
    {
      // A null link before any component map means this complex is not mounted under a component,
      // so there is no base.
      if (p == null) return null;
      paths[x--] = p.propertyInParent;
    }

    // build component base
    Property[] propPath = new Property[paths.length-x-1];
    System.arraycopy(paths, x+1, propPath, 0, propPath.length);

    ComponentBase base = new ComponentBase();
    base.component    = p.instance.asComponent();
    base.propertyPath = propPath;
    return base;
  }

  /**
   * Return the container component and property path
   * to this sub-struct property.
   */
  final ComponentBase getComponentBase(Property prop, Context cx)
  {
    ComponentBase base = getComponentBase(prop);
    // The context is kept so that audit can fall back to a slot path carried by the context.
    if (base != null) base.cx = cx;
    return base;
  }

  /**
   * ComponentBase allows us to get/set properties of this BComplex
   * if and only if the BComplex is contained within a BComponent.
   * If it is contained in a BComponent then the component field
   * references that component, and propertyPath is list of
   * the properties between the instance this is a slotmap for and
   * the containing component.  For example if a complex instance
   * foo is stored in component A as property bar then propertyPath
   * would be array [bar].
   */
  public static final class ComponentBase
  {
    public BComponent component;
    public Property[] propertyPath;
    /**
     * Set only by getComponentBase(Property, Context). audit reads it to find a target slot path
     * when the component has none.
     */
    Context cx;
  }

////////////////////////////////////////////////////////////////
// Recovery and Auditing
////////////////////////////////////////////////////////////////

  /**
   * Walk up the parents to find a data recovery recorder for this property.
   * Returns null if there is none or the event is not critical.
   */
  BDataRecoveryComponentRecorder findRecoveryData(int eventId, Slot slot, Context context)
  {
    // Recursion reaches the root first; each level then applies its own criticality test for the
    // slot it holds. A level that rejects the event drops the recorder for every level below it.
    // This base version never creates a recorder itself, so a non-null result comes from an
    // ancestor that overrides this method.
    BDataRecoveryComponentRecorder recorder = null;
    
    if (parent != null)
      recorder = parent.findRecoveryData(eventId, propertyInParent, context);
    
    // drop the recorder if this event is not critical
    if ((recorder != null) && (slot != null))
    {
      int flags = getFlags(slot);
      if (!recorder.isEventCritical(eventId, instance, slot, flags, context))
        recorder = null;
    }
    
    return recorder;
  }
  
  /**
   * Same walk, except the flags are passed in rather than read with getFlags, and each ancestor
   * supplies its own flags for the property it holds.
   */
  BDataRecoveryComponentRecorder findRecoveryData(int eventId, Slot slot, int flags, Context context)
  {
    BDataRecoveryComponentRecorder recorder = null;
    
    if (parent != null)
      recorder = parent.findRecoveryData(eventId, propertyInParent, parent.getFlags(propertyInParent), context);
    
    // drop the recorder if this event is not critical
    if ((recorder != null) && (slot != null))
    {
      if (!recorder.isEventCritical(eventId, instance, slot, flags, context))
        recorder = null;
    }    
    
    return recorder;
  }

  /**
   * Passes a change notification up the parent chain one level per call, replacing the property
   * with this map's slot in its parent each time. When a recorder is passed in, which happens for
   * a change inside a struct, the first call builds the recovery event: slot indexes along a
   * frozen path, and a slot: path from the nearest component for the rest. After recording, null
   * is passed upward so the event is recorded only once.
   */
  void modified(NProperty property, Context context, BDataRecoveryComponentRecorder recorder)
  {
    if (parent != null)
    {
      BDataRecoveryComponentRecorder myRecorder = recorder;
        
      // with a recorder, build the change event here using the path from the nearest component
      if (recorder != null)
      {
        int[] slotIndexes = null;
        
        boolean propFrozen = property.isFrozen();
        boolean parentPropFrozen = propertyInParent.isFrozen();
        // The fast path needs both the changed property and this struct's own slot in its parent
        // to be frozen. It then starts from the index pair [slot in parent, property].
        boolean allFrozen = propFrozen && parentPropFrozen;
        StringBuffer sb = null;
        
        // check if leaf property is frozen, if so we can use the fast frozen path
        if (allFrozen)
        {
          try
          {
            int idx1 = propertyInParent.index;
            int idx2 = property.index;
            slotIndexes = new int[] {idx1, idx2};
          } catch(Throwable t)
          {
            // If an index cannot be read, the code falls back to a name path that starts with this
            // struct's slot name.
            allFrozen = false;
            sb = new StringBuffer("slot:");
            sb.append(propertyInParent.getName());
          }
        } 
        else if (propFrozen)
        {
          allFrozen = false;
          
          try
          {
            int idx = property.index;
            slotIndexes = new int[] {idx};
          } catch(Throwable t)
          {
            propFrozen = false;
            allFrozen = false;
          }
          // With only the leaf frozen, its index is kept and the path down to this struct is
          // carried by name.
          sb = new StringBuffer("slot:");
          sb.append(propertyInParent.getName());
        }
        
        // now go through all the other complex slotmaps in the path and build the slot path and slot indexes
        ComplexSlotMap ancestor = parent;
        
        // Walks each ancestor struct up to the nearest component. Once allFrozen turns false it
        // stays false for the rest of the walk.
        while ((ancestor != null) && !(ancestor.instance instanceof BComponent))
        {
          // check frozen paths
          allFrozen = allFrozen && ancestor.propertyInParent.isFrozen();
          
          if (allFrozen)  // fast frozen path variation
          {
            try 
            {
              int idx = ancestor.propertyInParent.index;
              int currentSize = slotIndexes.length;
              int newSize = currentSize + 1;
              int[] temp = new int[newSize];
              System.arraycopy(slotIndexes, 0, temp, 1, currentSize);
              temp[0] = idx;
              // Indexes are prepended. Example: [2, 5] with an ancestor slot index of 1 becomes
              // [1, 2, 5].
              slotIndexes = temp;
            } 
            catch(Throwable t)
            {
              allFrozen = false;
            }
          }
          
          if (!allFrozen)
          {
            // build relative slot path as well
            if (sb == null)
            {
              sb = new StringBuffer("slot:");
              sb.append(ancestor.propertyInParent.getName());
            } 
            else  // prepend after the "slot:" scheme
            {
              StringBuffer sb2 = new StringBuffer(ancestor.propertyInParent.getName());
              sb2.append('/');
              // Names go in right after the five-character slot: prefix. Example: slot:b with an
              // ancestor slot named a becomes slot:a/b.
              sb.insert(5, sb2.toString());
            }
          }          
          ancestor = ancestor.parent;
        }
        
        // ancestor is null when the chain ends without reaching a component. Then nothing is
        // recorded and the recorder is passed further up.
        if (ancestor != null)
        {
          BComponent component = (BComponent)ancestor.instance;
          BOrd compOrd = component.getOrdInSpace();
          // The ord is the component's ord in its space, extended by the relative slot path when
          // one was built.
          BOrd fullBord = (sb != null) ? (BOrd.make(compOrd, sb.toString())) : compOrd;
          
          recorder.record(BDataRecoveryComponentEvent.makeChangeEvent(instance, fullBord, slotIndexes, 
                                                                      property, instance.get(property)), context);
          myRecorder = null;  // already recorded, so don't pass it further up
        }
      }
      
      // The parent receives its own property that holds this struct, so every ancestor hears that
      // its child slot changed.
      parent.modified(propertyInParent, context, myRecorder);
    }
    }

  /**
   * Called after a batch set with the properties that were set; does nothing here.
   */
  void batchModified(Property[] properties, Context c)
  {

  }

  /**
   * Formats the value with the facets of the first property on the component path. Any failure is
   * printed and its text returned as the audit string, so formatting cannot abort the set that
   * asked for it.
   */
  public static String toAuditString(ComponentBase base, BValue v, Context cx)
  {
    try
    {
      return ComplexSlotMap.toAuditString(base.component, base.propertyPath[0], v, cx);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
      return e.toString();
    }
  }

  public static String toAuditString(BComponent c, Slot slot, BValue v, Context cx)
  {
    try
    {
      // A null value gives null, which the setters treat as nothing to audit. When the slot has
      // facets that are not null, they are layered onto the context so the value is formatted with
      // them.
      if (v == null) return null;
      if (c != null && slot != null)
      {
        BFacets facets = c.getSlotFacets(slot);
        if (facets != null && !facets.isNull())
        {
          cx = new BasicContext(cx, facets);
        }
      }
      return (v.toString(cx));
    }
    catch(Throwable e)
    {
      e.printStackTrace();
      return e.toString();
    }
  }

  /**
   * Get the slot path from the context if specified.  Return null
   * if the context does not contain a slot path.
   */
  static SlotPath getSlotPathFromContext(Context cx)
  {
    try
    {
      // Reads two string facets. Without a body there is no path; the scheme is optional. Any
      // failure, such as a facet that is not a BString, gives null.
      BString slotPathScheme = (BString)cx.getFacet("auditTargetSlotPathScheme");
      BString slotPathBody = (BString)cx.getFacet("auditTargetSlotPathBody");
      if (slotPathBody == null) return null;
      if (slotPathScheme != null)
      {
        return new SlotPath(slotPathScheme.getString(), slotPathBody.getString());
      }
      else
      {
        return new SlotPath(slotPathBody.getString());
      }
    }
    catch(Throwable e)
    {
      return null;
    }
  }

  /**
   * Write an audit event out.
   *
   * @param oldValue pass null if new value added
   * @param value pass null if old value removed
   */
  public void audit(ComponentBase base, BUser user,
                    String op, String oldValue, String value)
  {
    // The target is the component's slot path or, failing that, one supplied on the base's
    // context; with no target there is no audit. A property flagged noaudit is skipped as well.
    BComponent c   = base.component;
    Property[] path = base.propertyPath;

    // get target path
    SlotPath targetPath = c.getSlotPath();

    // fall back to a slot path supplied in the context
    if (targetPath == null && base.cx != null)
    {
      targetPath = getSlotPathFromContext(base.cx);
    }

    if (targetPath == null) return;

    // if property has noaudit flag then don't audit it
    if (Flags.isNoAudit(c, path[0])) return;

    String slotName;
    if (path.length == 1)
    {
      slotName = path[0].getName();
    }
    else
    {
      StringBuffer s = new StringBuffer();
      // Joins the property path with '/', so [a, b, c] becomes a/b/c. The next line drops the
      // trailing slash added after the last name.
      for(int i=0; i<path.length; ++i) s.append(path[i].getName()).append('/');
      s.setLength(s.length()-1);
      slotName = s.toString();
    }

    audit(targetPath, user, op, slotName, oldValue, value);
  }

  /**
   * Slot-scheme targets are audited by body alone and other schemes by their full text. With no
   * auditor installed nothing is written. Failures are printed rather than thrown, so a change
   * that already happened is not reported as failed.
   */
  public void audit(SlotPath targetPath, BUser user,
                    String op, String slotName, String oldValue, String value)
  {
    try
    {
      Auditor auditor = Nre.auditor;
      if (auditor == null) return;
      if (targetPath == null) return;

      // create and audit event
      if (targetPath.getScheme().equals("slot"))
        auditor.audit(new AuditEvent(op, targetPath.getBody(), slotName, oldValue, value, user.getUsername()));
      else
        auditor.audit(new AuditEvent(op, targetPath.toString(), slotName, oldValue, value, user.getUsername()));
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }

////////////////////////////////////////////////////////////////
// Casting
////////////////////////////////////////////////////////////////

  public static ComplexSlotMap getSlotMap(BObject v)
  {
    // Both casts depend on fw(Fw.SLOT_MAP, ...) answering with the object's slot map.
    // getComponentSlotMap throws ClassCastException unless that map is a ComponentSlotMap.
    return (ComplexSlotMap)v.fw(Fw.SLOT_MAP, null,null,null,null);
  }

  public static ComponentSlotMap getComponentSlotMap(BObject v)
  {
    return (ComponentSlotMap)v.fw(Fw.SLOT_MAP, null,null,null,null);
  }

  /**
   * Does the given context require validation of property values being newly set? 
   */
  boolean setRequiresValidation(Context context)
  {
    // Decision order: commit, decoding, copying and skipValidate never validate. forceValidate, a
    // user, or a username facet always validate. Otherwise the space decides: proxy spaces and
    // spaces of the file BogSpace type validate, and an unmounted complex does not.
    if (context != null)
    {
      // short circuit, do not even check if space requires validation
      if (context == Context.commit ||
          context == Context.decoding ||
          context == Context.copying ||
          context == Context.skipValidate)
      {
        return false;
      }  
      
      // validate set if the force validate context is specified, a user is
      // set on the context, or if the username facet is set on the context
      if ((context == Context.forceValidate) ||
          (context.getUser() != null) ||
          (context.getFacets() != null && context.getFacets().gets("username",null) != null))
      {
        return true;
      }
    }
    
    // if the space requires validation then always validate sets
    BComponentSpace space = getSpace();
    
    if (space != null)
    {
      if (space.isProxyComponentSpace())
      {
        return true;
      }
      
      if (BOG_SPACE_TYPE_INFO == null)
      {
        // The type info is looked up on first need and kept in the static field for later calls.
        BOG_SPACE_TYPE_INFO = BTypeSpec.make("file", "BogSpace").getTypeInfo();
      }
  
      return space.getType().is(BOG_SPACE_TYPE_INFO);
    }
    
    return false;
  }
  
  /**
   * Single-property validation used by the general set and by the trap branches. The validator may
   * adjust the value, and the adjusted value is both validated and returned for storing.
   */
  BValue validate(Property property, BValue value, Context context)
  {
    if (setRequiresValidation(context))
    {
      IPropertyValidator validator = instance.getPropertyValidator(property, context);
      if (validator != null)
      {
        BValue val = validator.adjustPendingSetValue(instance, property, value, context);
        validator.validateSet(instance, property, val, context);
        return val;
      }
    }
    
    return value;
  }

  private void checkForIllegalPropertyArgument(Property prop)
  {
    // A dynamic property is matched by identity against this map's slot of the same name, so a
    // Property object taken from another instance is rejected even when its name matches. Frozen
    // properties and null are not checked.
    if (prop != null && prop.isDynamic() && prop != getSlot(prop.getName()))
    {
      StringBuilder sb = new StringBuilder();
      BComplex comp = instance;
      for (; comp != null && !comp.isComponent(); comp = comp.getParent())
      {
        Property p = comp.getPropertyInParent();
        if (p == null)
          break;
        // Inserting at the front while walking upward builds the path root-first. The component's
        // slot path body is added in front; without a component, the debug string is used instead.
        sb.insert(0, p.getName()).insert(0, '/');
      }
      
      SlotPath path = (comp instanceof BComponent) ? comp.asComponent().getSlotPath() : null;
      if (path != null)
        sb.insert(0, path.getBody());
      else
      {
        sb.setLength(0);
        sb.append(instance.toDebugString());
      }
      
      throw new IllegalArgumentException("Illegal dynamic property argument. Submitted property instance named '" + prop.getName() + "' does not belong to the following complex instance: " + sb.toString());
    }
  }

  ///////////////////////////////////////////////////////////////
  // Component-specific methods
  // (these throw IllegalStateException unless overridden
  // by a component slot map)
  ///////////////////////////////////////////////////////////////
  
  public Object getHandle() { throw notComponent(); }
  public SlotPath getSlotPath() { throw notComponent(); }
  public BValue invoke(Action a, BValue arg, Context context) { throw notComponent(); }
  public void fire(Topic t, BValue evt, Context context) { throw notComponent(); }
  
  public Property add(String n, int f, BValue v, ComplexSlotMap sm, BFacets facets, Context c, TransferListener l) { throw notComponent(); }
  public BValue remove(Property s, Context c) { throw notComponent(); }
  public void rename(Property s, String n, Context c) { throw notComponent(); }
  public void setFacets(Slot s, BFacets f, Context c) { throw notComponent(); }
  public void reorderToTop(Property prop, Context c) { throw notComponent(); }
  public void reorderToBottom(Property prop, Context c) { throw notComponent(); }
  public void reorder(Property[] props, Context c) { throw notComponent(); }
    
  public void start() { throw notComponent(); }
  public void stop() { throw notComponent(); }
  public boolean isRunning() { throw notComponent(); }
  public int getKnobCount() { throw notComponent(); }
  public NKnob[] getKnobs() { throw notComponent(); }
  public int getRelationKnobCount() { throw notComponent(); }
  public NRelationKnob[] getRelationKnobs() { throw notComponent(); }
  public NRelationKnob getRelationKnob(String id) { throw notComponent(); }
  public NKnob[] getKnobs(Slot slot) { throw notComponent(); }
  
  public boolean isSubscribed() { throw notComponent(); }
  public Subscriber[] getSubscribers() { throw notComponent(); }
  public boolean isPermanentlySubscribed() { throw notComponent(); }
  public void setPermanentlySubscribed(boolean subscribed) { throw notComponent(); }
  public boolean isPendingMove() { throw notComponent(); }
  public void setPendingMove(boolean pm) { throw notComponent(); }
  public BPermissions getCachedPermissions() { throw notComponent(); }
  public BCategoryMask getAppliedCategoryMask() { throw notComponent();}
  public BCategoryMask getCategoryMask() { throw notComponent();}
  public void setCategoryMask(BCategoryMask mask, Context cx) { throw notComponent();}

  /**
   * A new exception is built on each call; the component-only methods above throw it for a struct
   * map.
   */
  private IllegalStateException notComponent(){ return new IllegalStateException("Not a BComponent"); }

  ////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public BValue g(int index) { throw new UnhandledSlotException(); }
  /**
   * Indexed typed storage for frozen properties: g and s for BValue, and the suffixes b, i, j, f,
   * d and s for boolean, int, long, float, double and String. The base versions throw
   * UnhandledSlotException, which the getters and setters above report as NoSuchSlotException.
   */
  public boolean gb(int index) { throw new UnhandledSlotException(); }
  public int    gi(int index) { throw new UnhandledSlotException(); }
  public long   gj(int index) { throw new UnhandledSlotException(); }
  public float  gf(int index) { throw new UnhandledSlotException(); }
  public double gd(int index) { throw new UnhandledSlotException(); }
  public String gs(int index) { throw new UnhandledSlotException(); }
  public void s(int index, BValue value) { throw new UnhandledSlotException(); }
  public void sb(int index, boolean value) { throw new UnhandledSlotException(); }
  public void si(int index, int value)   { throw new UnhandledSlotException(); }
  public void sj(int index, long value)  { throw new UnhandledSlotException(); }
  public void sf(int index, float value) { throw new UnhandledSlotException(); }
  public void sd(int index, double value) { throw new UnhandledSlotException(); }
  public void ss(int index, String value) { throw new UnhandledSlotException(); }

////////////////////////////////////////////////////////////////
// Managed Slots
////////////////////////////////////////////////////////////////

  public int getFlags(Slot slot) { return ((NSlot)slot).flags; }
  /**
   * Flags are read from the slot object itself, so changing them per instance is refused here.
   */
  public void setFlags(Slot s, int f, Context c) { throw new UnsupportedOperationException("setFlags() not supported on BStruct"); }
  
  /**
   * Invocation by index is likewise left to subclasses; the base throws UnhandledSlotException.
   */
  public BValue invoke(int index, BComponent target, BValue arg, Context cx) { throw new UnhandledSlotException(); }

////////////////////////////////////////////////////////////////
// Parent
////////////////////////////////////////////////////////////////

  public BComplex getParent()
  {
    return parent == null ? null : parent.instance;
  }

  public Property getPropertyInParent()
  {
    return propertyInParent;
  }

  /**
   * Attaches newValueMap under property. A value map that already has a parent throws
   * AlreadyParentedException, so one complex cannot sit in two slots. The recovery event is
   * recorded only when both a recorder and an event are given, and only after the link is made.
   */
  void parent(NProperty property, ComplexSlotMap newValueMap, Context context, TransferListener listener, BDataRecoveryComponentRecorder recorder, BDataRecoveryComponentEvent event)
  {
    if (newValueMap.parent != null)
      throw new AlreadyParentedException(property+" <- "+newValueMap.instance);

    newValueMap.parent = this;
    newValueMap.propertyInParent = property;

    if (recorder != null && event != null)  recorder.record(event,context);
  }

  /**
   * Clears both links, leaving the map detached; property and context are not used here.
   */
  void unparent(NProperty property, ComplexSlotMap map, Context context)
  {
    map.parent = null;
    map.propertyInParent = null;
  }
  
  public TrapCallbacks getSpaceTrap()
  {
    // Space and trap come from the ancestors; a struct with no parent has neither, so its sets are
    // never trapped.
    return parent == null ? null : parent.getSpaceTrap();
  }

  public BComponentSpace getSpace()
  {
    return parent == null ? null : parent.getSpace();
  }

  ////////////////////////////////////////////////////////////////
// Util methods
////////////////////////////////////////////////////////////////
  
  static TypeInfo BOG_SPACE_TYPE_INFO = null;

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  ComplexSlotMap parent;
  /**
   * Null together with parent whenever this map is detached; see parent() and unparent().
   */
  NProperty propertyInParent;
  /**
   * Assigned in init; getType, and everything built on it, reads this field.
   */
  BComplex instance;
}
