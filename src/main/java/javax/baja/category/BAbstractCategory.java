/*
 * Base component for categories, holding a status that starts as disabled and a fault cause that
 * starts empty. It meets BIStatus through getStatus, shows itself by display name alone, and gives
 * every instance one shared icon.
 */
package javax.baja.category;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * These slot declarations must stay in step with the newProperty calls below. Both use flags 3 and
 * the same defaults, so a change to one needs the same change in the other.
 */
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(
    name = "status",
    type = "baja:Status",
    defaultValue = "BStatus.disabled",
    flags = 3
  ),
  @NiagaraProperty(
    name = "faultCause",
    type = "String",
    defaultValue = "",
    flags = 3
  )
})
public abstract class BAbstractCategory
  extends BComponent implements BIStatus
{
////////////////////////////////////////////////////////////////
// Property "status"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code status} property.
   */
  public static final Property status = newProperty(3, BStatus.disabled, null);

  /**
   * Get the {@code status} property.
   */
  @Override
  public BStatus getStatus() { return (BStatus)get(status); }
  
  /**
   * Set the {@code status} property.
   */
  public void setStatus(BStatus v) { set(status, v, null); }

  
////////////////////////////////////////////////////////////////
// Property "faultCause"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code faultCause} property.
   */
  public static final Property faultCause = newProperty(3, "", null);

  /**
   * Get the {@code faultCause} property.
   */
  public String getFaultCause() { return getString(faultCause); }
  
  /**
   * Set the {@code faultCause} property.
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  // Subclasses override getType with their own TYPE, so an instance reports its concrete type
  // rather than this abstract one.
  public static final Type TYPE = Sys.loadType(BAbstractCategory.class);
  
////////////////////////////////////////////////////////////////
// BAbstractCategory
////////////////////////////////////////////////////////////////

  @Override
  public String toString(Context cx)
  {
    // Status and fault cause are left out of the text. BCategory overrides this to add its index,
    // giving for example "Name[3]".
    return getDisplayName(cx);
  }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  // The icon is static and so shared by every instance and by any subclass that does not override
  // getIcon.
  protected static final BIcon icon = BIcon.std("category.png");
}
