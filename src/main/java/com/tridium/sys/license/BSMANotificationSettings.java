/*
 * A settings component whose changed callback keeps the editability of dependent properties in
 * step. Switching enabled off makes the other three properties read-only. Switching it on makes
 * the two show flags editable again, and the reminder length too, but only if
 * showExpirationReminder is already true. Changing showExpirationReminder then locks or unlocks
 * the reminder length directly. The component is hidden from navigation and refuses every child
 * component.
 */
package com.tridium.sys.license;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * The notification settings that apply to all SMA sessions that are currently
 * active along with any new sessions which may become active.
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name="enabled", type="boolean", defaultValue="true"),
  @NiagaraProperty(name="showExpirationDate", type="boolean", defaultValue="false"),
  @NiagaraProperty(name="showExpirationReminder", type="boolean", defaultValue="true"),
  @NiagaraProperty(name="expirationReminder", type="int", defaultValue="45",
    facets=
    {
      @Facet(name="BFacets.MIN", value="30"),
      @Facet(name="BFacets.MAX", value="365"),
      @Facet(name="BFacets.UNITS", value="BUnit.getUnit(\"day\")")
    })
})
public class BSMANotificationSettings
  extends BComponent
{

  public BSMANotificationSettings() {}

  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  public static final Property enabled = newProperty(0, true, null);

  public boolean getShowExpirationDate() { return getBoolean(showExpirationDate); }
  public void setShowExpirationDate(boolean v) { setBoolean(showExpirationDate, v, null); }
  public static final Property showExpirationDate = newProperty(0, false, null);

  public boolean getShowExpirationReminder() { return getBoolean(showExpirationReminder); }
  public void setShowExpirationReminder(boolean v) { setBoolean(showExpirationReminder, v, null); }
  public static final Property showExpirationReminder = newProperty(0, true, null);

  public int getExpirationReminder() { return getInt(expirationReminder); }
  public void setExpirationReminder(int v) { setInt(expirationReminder, v, null); }
  // The reminder is a count of days, 45 by default, bounded by facets to between 30 and 365.
  public static final Property expirationReminder = newProperty(0, 45, BFacets.make(BFacets.make(BFacets.make("min", 30), BFacets.make("max", 365)), BFacets.make("units", BUnit.getUnit("day"))));

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSMANotificationSettings.class);

  @Override
  public void changed(Property p, Context cx) {

    // Each update masks only the READONLY bit, so any other flags already set on a property are
    // kept.
    if (p.equals(enabled)) {
      if (getEnabled()) {
        setFlags(showExpirationDate, getFlags(showExpirationDate) & ~Flags.READONLY, cx);
        setFlags(showExpirationReminder, getFlags(showExpirationReminder) & ~Flags.READONLY, cx);
        // If the reminder is hidden, its length stays read-only even after enabled is switched
        // back on.
        if (getShowExpirationReminder()) {
          setFlags(expirationReminder, getFlags(expirationReminder) & ~Flags.READONLY, cx);
        }
      }
      else {
        setFlags(showExpirationDate, getFlags(showExpirationDate) | Flags.READONLY, cx);
        setFlags(showExpirationReminder, getFlags(showExpirationReminder) | Flags.READONLY, cx);
        setFlags(expirationReminder, getFlags(expirationReminder) | Flags.READONLY, cx);
      }
    }
    else if (p.equals(showExpirationReminder)) {
      // This branch does not consult enabled, so showing the reminder unlocks its length
      // regardless of the enabled state.
      if (getShowExpirationReminder()) {
        setFlags(expirationReminder, getFlags(expirationReminder) & ~Flags.READONLY, cx);
      }
      else {
        setFlags(expirationReminder, getFlags(expirationReminder) | Flags.READONLY, cx);
      }
    }
  }

  // Being hidden from navigation and refusing every child keeps this component a fixed leaf that
  // holds only its declared properties.
  @Override
  public boolean isNavChild() { return false; }
  @Override
  public boolean isChildLegal(BComponent child) { return false; }
}
