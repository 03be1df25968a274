package javax.baja.category;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCategory is a simple component with a numeric index property ("index")
 * and a categorization mode ("mode").
 */
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(
    name = "index",
    type = "int",
    defaultValue = "0"
  ),
  @NiagaraProperty(
    name = "mode",
    type = "baja:CategoryMode",
    defaultValue = "BCategoryMode.union"
  )
})
public class BCategory extends BAbstractCategory
{
////////////////////////////////////////////////////////////////
// Property "index"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code index} property.
   */
  public static final Property index = newProperty(0, 0, null);
  /**
   * Get the {@code index} property.
   */
  public int getIndex() { return getInt(index); }
  /**
   * Set the {@code index} property.
   */
  public void setIndex(int v) { setInt(index, v, null); }

////////////////////////////////////////////////////////////////
// Property "mode"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code mode} property.
   */
  public static final Property mode = newProperty(0, BCategoryMode.union, null);

  /**
   * Get the {@code mode} property.
   */
  public BCategoryMode getMode() { return (BCategoryMode)get(mode); }
  
  /**
   * Set the {@code mode} property.
   */
  public void setMode(BCategoryMode v) { set(mode, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  // Loaded once per class; subclasses return their own TYPE from getType.
  public static final Type TYPE = Sys.loadType(BCategory.class);
  
////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  @Override
  public void changed(Property property, Context context)
  {
    // The superclass sees every change first, even while the component is not running.
    super.changed(property, context);
    // Changes made before the component starts, such as during load, never trigger a rebuild.
    if (!isRunning())
      return;
    if (property == index)
    {
      // Only a category whose direct parent is a BCategoryService asks for the lookup to be
      // rebuilt, so a changed index is picked up.
      if (getParent() instanceof BCategoryService)
        ((BCategoryService)getParent()).rebuildLookup();
    }
  }

  @Override
  public String toString(Context cx)
  {
    // Appends the index, so a category named Lights with index 3 prints as "Lights[3]".
    return getDisplayName(cx) + "[" + getIndex() + "]";
  }

}
