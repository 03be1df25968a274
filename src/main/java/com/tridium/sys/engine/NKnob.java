/*
 * Base for link knobs carrying a fixed id set by the subclass; toString renders the source slot,
 * target ord and target slot as "slot->ord.slot", printing "???" for the ord when reading it
 * throws.
 */
package com.tridium.sys.engine;

import javax.baja.sys.Knob;

/**
  * NKnob is the implementation of the Knob interface for link
  * objects.
  */
public abstract class NKnob
  implements Knob
{

  NKnob(int id) { this.id = id; }

  public abstract boolean isLocal();

  public abstract boolean isProxy();

  public abstract void copyFrom(NKnob knob);

  public String toString()
  {
    String targetOrdStr = "???";
    try { targetOrdStr = String.valueOf(getTargetOrd()); } catch(Exception e) {}
    StringBuffer s = new StringBuffer();
    s.append(getSourceSlotName()).append("->").append(targetOrdStr).append('.').append(getTargetSlotName());
    return s.toString();
  }

  public final int id;
}
