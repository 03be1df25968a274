/*
 * Base slot record shared by frozen and dynamic slots: it holds the name, default flags, facets
 * and frozen state given to the constructor, plus an index and declaring type set afterwards,
 * which drive equality and the display-name lookup.
 */
package com.tridium.sys.schema;

import com.tridium.sys.engine.SlotKnobs;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * NSlot is the base implementation of Slot, holding its name, flags,
 * facets and frozen state.
 */
public abstract class NSlot
  implements Slot
{

  NSlot(String name, int flags, BFacets facets, boolean isFrozen)
  {
    this.name = name;
    this.flags = flags;
    this.facets = facets;
    this.isFrozen = isFrozen;
  }
  
  public final Type getDeclaringType() { return declaringType; }
  
  public final String getName() { return name; }

  /**
   * Uses the slot name as a key in the lexicon of the declaring type's module. Any failure there,
   * including a null declaring type, is printed and falls through. Only the fallback, the
   * unescaped name, is cached, so the lexicon is consulted again on every call.
   */
  public final String getDefaultDisplayName(Context cx)
  {
    // use lexicon
    try 
    {
      String module = declaringType.getModule().getModuleName(); 
      Lexicon lex = Lexicon.make(module, cx);
      String n = lex.get(name);
      if (n != null) return n;
    }
    catch (Throwable e) { e.printStackTrace(); }

    // fall back to the unescaped slot name, cached
    if (displayName == null) displayName = SlotPath.unescape(name);
    return displayName;
  }

  public final boolean isFrozen() { return isFrozen; }

  public final boolean isDynamic() { return !isFrozen; }

  public final int getDefaultFlags() { return flags; }

  public BFacets getFacets() { return facets; }
  
  /**
   * Equality rests on index alone; name, flags and declaring type play no part.
   */
  public final boolean equals(Object object)
  { 
    if (object == null) return false;
    if (this == object) return true;
    if (object instanceof NSlot)
    {
      NSlot slot = (NSlot)object;
      return index == slot.index;
    }
    return false;
  }
    
  /**
   * Compares content rather than identity, ignoring index and declaring type.
   */
  boolean equivalent(NSlot slot)
  {
    return name.equals(slot.name) &&
           flags == slot.flags &&
           isFrozen == slot.isFrozen &&
           facets.equals(slot.facets);
  }
  
  /**
   * Copies identity and the cached display name but not flags, facets or knobs, which keep this
   * slot's own values.
   */
  void copyFrom(NSlot slot)
  {
    this.index        = slot.index;
    this.declaringType = slot.declaringType;
    this.name          = slot.name;
    this.displayName   = slot.displayName;
    this.isFrozen      = slot.isFrozen;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  public      int index;
  Type        declaringType;
  String      name;
  String      displayName; // lazy cache
  int         flags;
  boolean     isFrozen;
  SlotKnobs   knobs;
  BFacets     facets;

}
