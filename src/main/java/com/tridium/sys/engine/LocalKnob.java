/*
 * Presents a local link as a knob: every source and target accessor reads straight from the
 * wrapped link, and the target ord is worked out from the link's target component on each call.
 */
package com.tridium.sys.engine;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Slot;

/**
  * LocalKnob is a knob backed by a local link.
  */
public final class LocalKnob
  extends NKnob
{

  public LocalKnob(BLink link)
  {
    // Ids come from a counter shared by all LocalKnob instances, starting at 0 and rising by one
    // per knob.
    super(idCounter++);
    this.link = link;
  }

  public final boolean isLocal() { return true; }

  public final boolean isProxy() { return false; }

  public void copyFrom(NKnob knob)
  {
    Thread.dumpStack();
  }

  public BLink getLink() { return link; }

  public BOrd getTargetOrd() { return link.getTargetComponent().getOrdInSpace(); }

  public BComponent getTargetComponent() { return link.getTargetComponent(); }

  public String getTargetSlotName() { return link.getTargetSlotName(); }

  public Slot getTargetSlot() { return link.getTargetSlot(); }

  public BOrd getSourceOrd() { return link.getSourceOrd(); }

  public BComponent getSourceComponent() { return link.getSourceComponent(); }

  public String getSourceSlotName() { return link.getSourceSlotName(); }

  public Slot getSourceSlot() { return link.getSourceSlot(); }

  public final BLink link;

  private static int idCounter = 0;             // counter to generate ids
}
