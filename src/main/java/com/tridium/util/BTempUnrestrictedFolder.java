/*
 * Provides a folder that removes itself from its parent once it holds no dynamic properties. The
 * check runs only when a property is removed from it, so an empty folder stays until something is
 * removed.
 */
package com.tridium.util;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUnrestrictedFolder;

/**
 * Unrestricted folder that removes itself from its parent
 * when its last dynamic property is removed.
 *
 */
public class BTempUnrestrictedFolder
  extends BUnrestrictedFolder
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTempUnrestrictedFolder.class);

//////////////////////////////////////////////////////////////
// Overrides / Events
//////////////////////////////////////////////////////////////

  public void removed(Property property, BValue oldValue, Context context)
  {
    Property[] props = this.getDynamicPropertiesArray();
    // Both a null array and an empty array mean no dynamic properties are left.
    if(props == null || props.length < 1)
    {
      Property prop = this.getPropertyInParent();
      // A frozen slot is a fixed part of the parent's type, so the folder removes itself only when
      // it sits in a dynamic slot.
      if(prop != null && !prop.isFrozen())
      {
        BComplex parent = getParent();
        // Only a BComponent parent supports removal; under any other parent the empty folder
        // stays.
        if(parent instanceof BComponent)
          ((BComponent)parent).remove(prop, null);
      }
    }
  }

}
