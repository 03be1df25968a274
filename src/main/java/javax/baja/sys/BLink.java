package javax.baja.sys;

import com.tridium.sys.engine.LocalKnob;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.Fw;

import javax.baja.naming.BOrd;

/**
 * BLink carries the values of a source slot to a target slot.  It is
 * held by the target component; sourceOrd names the source component
 * relative to it.  While active, the source slot holds a knob of it.
 */
public class BLink
  extends BRelation
{

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public static final Property sourceSlotName = newProperty(0, "", null);

  public String getSourceSlotName() { return getString(sourceSlotName); }
  public void setSourceSlotName(String v) { setString(sourceSlotName, v, null); }

  public static final Property targetSlotName = newProperty(0, "", null);

  public String getTargetSlotName() { return getString(targetSlotName); }
  public void setTargetSlotName(String v) { setString(targetSlotName, v, null); }

  public static final Property enabled = newProperty(0, true, null);

  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BLink()
  {
  }

  public BLink(BOrd sourceOrd, String sourceSlotName, String targetSlotName, boolean enabled)
  {
    // The source ord is relative to the component that will hold this link, not to where the link
    // is built.
    setSourceOrd(sourceOrd);
    setSourceSlotName(sourceSlotName);
    setTargetSlotName(targetSlotName);
    setEnabled(enabled);
  }

////////////////////////////////////////////////////////////////
// Ends
////////////////////////////////////////////////////////////////

  public boolean isEnabled() { return getEnabled(); }

  /**
   * Get the component holding this link.
   */
  public BComponent getTargetComponent() { return getParentComponent(); }

  public Slot getTargetSlot()
  {
    BComponent t = getTargetComponent();
    // Null when the link has no parent or the target has no slot of that name.
    return t == null ? null : t.getSlot(getTargetSlotName());
  }

  /**
   * Resolve sourceOrd from the target component.
   */
  public BComponent getSourceComponent()
  {
    BComponent t = getTargetComponent();
    if (t == null) return null;
    // The source is resolved relative to the target, so an unparented link has no source. An ord
    // that resolves to a non-component fails the cast.
    return (BComponent)getSourceOrd().get(t);
  }

  public Slot getSourceSlot()
  {
    BComponent s = getSourceComponent();
    return s == null ? null : s.getSlot(getSourceSlotName());
  }

////////////////////////////////////////////////////////////////
// Activation
////////////////////////////////////////////////////////////////

  public boolean isActive() { return knob != null; }

  /**
   * Put a knob on the source slot and pass the source property's
   * current value.
   */
  public void activate()
  {
    // A second activate is a no-op, so no second knob is added.
    if (knob != null) return;
    BComponent source = getSourceComponent();
    Slot slot = source == null ? null : source.getSlot(getSourceSlotName());
    // Both ends are checked before anything is registered, so a failed activate leaves the link
    // inactive.
    if (slot == null) throw new NoSuchSlotException("Link source: " + getSourceOrd() + "." + getSourceSlotName());
    if (getTargetSlot() == null) throw new NoSuchSlotException("Link target: " + getTargetSlotName());
    knob = new LocalKnob(this);
    // The source and slot are kept so that deactivate removes the knob where it was added, even if
    // sourceOrd or the slot names change meanwhile.
    knobSource = source;
    knobSlot = slot;
    ((ComponentSlotMap)source.fw(Fw.SLOT_MAP)).addKnob(slot, knob);
    // Only a property source has a current value to pass, and only when the link is enabled.
    if (slot.isProperty() && isEnabled()) propagate(source.get(slot.asProperty()));
  }

  public void deactivate()
  {
    // Deactivating an inactive link does nothing.
    if (knob == null) return;
    ((ComponentSlotMap)knobSource.fw(Fw.SLOT_MAP)).removeKnob(knobSlot, knob);
    knob = null;
    knobSource = null;
    knobSlot = null;
  }

  /**
   * A link activates as a link, not as a relation.
   */
  public void activateRelation() { activate(); }

  /**
   * Deactivating as a relation removes the knob, the same as deactivate().
   */
  public void deactivateRelation() { deactivate(); }

  /**
   * Pass a value to the target slot: set a property, invoke an action
   * or fire a topic.
   */
  public void propagate(BValue value)
  {
    // isEnabled is not checked here; callers must check it, as activate does.
    BComponent target = getTargetComponent();
    Slot slot = getTargetSlot();
    // A missing target or slot is ignored here, whereas activate throws for the same case.
    if (target == null || slot == null) return;
    if (slot.isProperty())
    {
      // A null value is skipped for a property, while actions and topics receive it as is, null
      // included.
      if (value != null) target.set(slot.asProperty(), value.newCopy());
    }
    else if (slot.isAction())
    {
      target.invoke(slot.asAction(), value);
    }
    else
    {
      // Any slot that is neither a property nor an action is treated as a topic.
      target.fire(slot.asTopic(), value);
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLink.class);

  /**
   * knob is non-null exactly while the link is active. The three fields are set and cleared
   * together.
   */
  private LocalKnob knob;
  private BComponent knobSource;
  private Slot knobSlot;
}
