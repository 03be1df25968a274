package com.tridium.sys.schema;

import java.lang.reflect.Modifier;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * NProperty wraps a property instance from a BObject as a
 * Property slot.  This class  exploits the fact that the
 * class for a property instance is its Type when used for
 * non-BComplex values.  Type instances are statically generated
 * using this logic.
 *
 */
public class NProperty
  extends NSlot
  implements Property
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Constructor used when first initializing a BComplex type.  
   *
   * @param flags The property slot flags.
   * @param value The property slot value.
   * @param facets The property facets.
   */
  public NProperty(int flags, BValue value, BFacets facets)
  {
    // This constructor leaves type, typeClass and typeAccess unset and does not call init; they
    // must be filled in later, e.g. by copyFrom.
    super(null, flags, facets, true);
    this.value = value;
  }

  /**
   * Constructor used when constructing the property directly.  
   *
   * @param name The name of the property.
   * @param flags The property slot flags.
   * @param value The property value.
   * @param facets The property facets.
   */
  public NProperty(String name, int flags, BValue value, BFacets facets)
  {
    this(name, flags, value, facets, false);
  }

  /**
   * Constructor.  
   *
   * @param name The name of the property.
   * @param flags The property slot flags.
   * @param value The property value.
   * @param facets The property facets.
   * @param frozen If true then frozen.
   */
  public NProperty(String name, int flags, BValue value, BFacets facets, boolean frozen)
  {
    super(name, flags, facets, frozen);
    this.value = value;
    // value must not be null, since its type and class are read here.
    this.type  = value.getType();
    this.typeClass  = value.getClass();
    // typeAccess is derived from the value's runtime class, not from a declared type.
    this.typeAccess = Utils.getTypeAccess(typeClass);

    init();
  }

////////////////////////////////////////////////////////////////
// Initialize
////////////////////////////////////////////////////////////////

  void init()
  {
    // A final value class cannot have subtypes, so the property's type is marked fixed.
    if (Modifier.isFinal(typeClass.getModifiers()))
      propertyFlags |= TYPE_FINAL;
  }

////////////////////////////////////////////////////////////////
// Slot
////////////////////////////////////////////////////////////////

  @Override
  public final boolean isProperty() { return true; }

  @Override
  public boolean isAction() { return false; }

  @Override
  public boolean isTopic() { return false; }

  @Override
  public final Property asProperty() { return this; }

  @Override
  public Action asAction() { throw new ClassCastException(); }

  @Override
  public Topic asTopic() { throw new ClassCastException(); }

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /**
   * Get Property type access.  This expresses if the type of the
   * property is final or whether it can vary at runtime.
   * 
   * @see javax.baja.sys.TypeAccess
   */
  @Override
  public final int getTypeAccess() { return typeAccess; }

  /**
   * Get a default value for this type.
   */
  @Override
  public final BValue getDefaultValue()
  {
    // Every caller gets its own copy, so the stored default is never changed.
    return value.newCopy(true);
  }

  /**
   * Return true if the passed value is equivalent to this property's default value.
   * @param obj the object to be tested for equivalence
   * @return boolean true if value is equivalent
   */
  @Override
  public final boolean isEquivalentToDefaultValue(BValue obj)
  {
    return value.equivalent(obj);
  }

  /**
   * Get the Property's static type.  The static type is the declared
   * type of the Property on the host BComplex's type declaration.
   * For non-complex values, the static type is always the Baja Type
   * for the property's value class, otherwise it is the Baja Type
   * for the BComplex subclass defining the property.
   * 
   * @see #isTypeFinal
   */
  @Override
  public final Type getType()
  {
    // The Type is resolved lazily, because the first constructor leaves it null.
    if (type == null) type = Sys.getType(typeClass);
    return type;
  }

  /**
   * Get the type for this property; the target is not used.
   */
  public final Type getType(BObject target)
  {
    return getType(); 
  }

  /**
   * Return true if this Property's runtime type is final.  If final
   * then the property is an instance of the Type.getType() Type, otherwise
   * it is a sub-type (and the property instance may be a sub-type).
   */
  @Override
  public final boolean isTypeFinal()
  {
    return (propertyFlags & TYPE_FINAL) != 0;
  }

////////////////////////////////////////////////////////////////
// Slot compare
////////////////////////////////////////////////////////////////

  /**
   * Property compare that also requires the default values to be equivalent.
   */
  boolean equivalent(NProperty prop)
  {
    // Beyond slot equivalence, the default values must also be equivalent.
    if (!super.equivalent(prop)) return false;
    return value.equivalent( prop.value );
  }

////////////////////////////////////////////////////////////////
// Package Access
////////////////////////////////////////////////////////////////

   /**
   * @param slot Slot to copy.
   */
  @Override
  void copyFrom(NSlot slot)
  {
    super.copyFrom(slot);

    NProperty prop = (NProperty)slot;
    type        = prop.type;
    typeClass   = prop.typeClass;
    typeAccess  = prop.typeAccess;
    // The value field is not copied; each slot keeps its own default.
    propertyFlags = prop.propertyFlags;
  }
  
////////////////////////////////////////////////////////////////
// String Operations
////////////////////////////////////////////////////////////////

  @Override
  public String toString()
  {
    return name + ": " + getType();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final int TYPE_FINAL = 1;

  public BValue value;

  Class<?> typeClass;
  Type type;
  /**
   * -1 marks typeAccess as not yet computed, as left by the first constructor.
   */
  int typeAccess = -1;
  int propertyFlags;
}
