/*
 * Knob for a link whose source is a local component but whose target is known only by ord and slot
 * name; the link, target component and target slot accessors all return null.
 */
package com.tridium.sys.engine;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Slot;

/**
  * ProxyKnob is a knob whose target is known only by ord and slot name.
  */
public final class ProxyKnob
  extends NKnob
{

  /**
   * Unlike the local knobs, takes its id from the caller.
   */
  public ProxyKnob(int id, BComponent source, Slot sourceSlot, BOrd targetOrd, String targetSlot)
  {
    super(id);
    this.source = source;
    this.sourceSlot = sourceSlot;
    this.targetOrd = targetOrd;
    this.targetSlot = targetSlot;
  }

  public final boolean isLocal() { return false; }

  public final boolean isProxy() { return true; }

  public BLink getLink() { return null; }

  public BOrd getTargetOrd() { return targetOrd; }

  public BComponent getTargetComponent() { return null; }

  public String getTargetSlotName() { return targetSlot; }

  public Slot getTargetSlot() { return null; }

  public BOrd getSourceOrd() { return source.getOrdInSpace(); }

  public BComponent getSourceComponent() { return source; }

  public String getSourceSlotName() { return sourceSlot.getName(); }

  public Slot getSourceSlot() { return sourceSlot; }

  /**
   * Copies only the target ord and slot name, and the source stays as it is. An argument that is
   * not a ProxyKnob fails the cast, which is printed, and this knob is left unchanged.
   */
  public void copyFrom(NKnob knob)
  {
    try
    {
      ProxyKnob other = (ProxyKnob)knob;
      this.targetOrd  = other.targetOrd;
      this.targetSlot = other.targetSlot;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  BComponent source;
  Slot sourceSlot;
  BOrd targetOrd;
  String targetSlot;

}
