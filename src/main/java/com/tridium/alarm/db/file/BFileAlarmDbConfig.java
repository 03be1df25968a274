/*
 * Holds the file database's one setting, capacity, an int count of records that defaults to 500
 * and is bounded by min 1 and max 250000 facets. BFileAlarmDatabase reads it when opening and
 * again when this property changes through updateConfig.
 */
package com.tridium.alarm.db.file;

import javax.baja.alarm.BAlarmDbConfig;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;

/**
 * BFileAlarmDbConfig specifies configuration information for a 
 * specific implementation of alarm database. This class provides
 * the configuration information for a flat file alarm database. 
 *
 */

@NiagaraType
@NiagaraSlots(
  properties = @NiagaraProperty(
    name = "capacity",
    type = "int",
    defaultValue = "500", 
    facets = {
      @Facet(name = "units", value = "BUnit.make(\"records\", BDimension.DEFAULT)"),
      @Facet(name = "min", value = "1"),
      @Facet(name = "max", value = "250000"),
      @Facet(name = "radix", value = "10")
    }
  )
)
public class BFileAlarmDbConfig
  extends BAlarmDbConfig
{
  //////////////////////////////////////////////////////////////////
  // properties
  //////////////////////////////////////////////////////////////////
  
  /**
   * @return the capacity slot.
   */
  public int getCapacity() { return getInt(capacity); }  
  /**
   * Set the Capacity slot.
   */
  public void setCapacity(int v) { setInt(capacity, v, null); }  
  
  /**
   * Slot for the Capacity property.
   */
  public static final Property capacity = newProperty(0, 500, BFacets.make(BFacets.make(BFacets.make(BFacets.make("units", BUnit.make("records", BDimension.DEFAULT)), BFacets.make("min", 1)), BFacets.make("max", 250000)), BFacets.make("radix", 10)));
  //////////////////////////////////////////////////////////////////
  // type
  //////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }  
  /**
   * Type for this object.
   */
  public static final Type TYPE = Sys.loadType(BFileAlarmDbConfig.class);

  // Leaves capacity at its default of 500.
  public BFileAlarmDbConfig() {
  }

  // Sets capacity through the slot setter with a null context; nothing here checks the value
  // against the min and max facets.
  public BFileAlarmDbConfig(int recordCount) {
    setCapacity(recordCount);
  }

  // Joins the property's display name for the given context with the current value, e.g. "<display
  // name>: 500".
  public String toString(Context cx) { 
    StringBuffer out = new StringBuffer();
    out.append(capacity.getDefaultDisplayName(cx));
    out.append(": ");
    out.append(getCapacity());
    return out.toString();
  }
  
}
