/*
 * Holds the knobs attached to one slot of a source component in a growable array where only the
 * first size entries are live. propagate pushes a value through each knob's enabled link. get
 * finds a knob by id, remove drops one by identity, and list and appendTo expose only the live
 * prefix, never the spare capacity.
 */
package com.tridium.sys.engine;

import com.tridium.sys.schema.NSlot;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;

public final class SlotKnobs
{
  public SlotKnobs(BComponent sourceComponent, NSlot sourceSlot, NKnob knob) {
    this(sourceComponent, sourceSlot);
    this.knobs = new NKnob[] { knob };
    this.size = 1;
  }

  public SlotKnobs(BComponent sourceComponent, NSlot sourceSlot) {
    this.sourceComponent = sourceComponent;
    this.sourceSlot      = sourceSlot;
    // Starts on a shared empty array, so the first add allocates a four-entry array.
    this.knobs           = noKnobs;
  }

  public final void propagate(BValue arg)
  {
    for (int i = 0; i < size; i++)
    {
      BLink link = null;
      // Each link is guarded on its own, so a failure is logged and the remaining links still
      // propagate. For an ActionInvokeException the cause is logged in place of the wrapper.
      try
      {
        link = knobs[i].getLink();
        if (link != null && link.isEnabled())
          link.propagate(arg);
      }
        catch(ActionInvokeException e)
      {
        EngineManager.log.log(Level.SEVERE, "Link propogate: " + link, e.getCause());
      }
        catch(Throwable e)
      {
        EngineManager.log.log(Level.SEVERE, "Link propogate: " + link, e);
      }
    }
  }

  public final NKnob get(int id) {
    for (int i = 0; i < size; i++)
      if (knobs[i].id == id)
        return knobs[i];
    return null;
  }

  public final NKnob[] list() {
    NKnob[] copy = new NKnob[size];
    System.arraycopy(knobs, 0, copy, 0, size);
    return copy;
  }

  public void appendTo(List<NKnob> list) {
    list.addAll(Arrays.asList(knobs).subList(0, size));
  }

  public final void add(NKnob knob) {
    if (size >= knobs.length) {
      // Doubles the capacity with a floor of four, so it grows 0 to 4, then 4 to 8, then 8 to 16.
      NKnob[] temp = new NKnob[Math.max(size*2, 4)];
      System.arraycopy(knobs, 0, temp, 0, knobs.length);
      knobs = temp;
    }
    knobs[size++] = knob;
  }

  public final void remove(NKnob knob) {
    for (int i = 0; i < size; i++) {
      if (knobs[i] == knob) {
        if (i < knobs.length)
          System.arraycopy(knobs, i+1, knobs, i, knobs.length - i - 1);
        // After the later entries shift left by one, the old last live entry is cleared so no
        // stale reference stays. Only the first matching knob is removed.
        knobs[size-1] = null;
        size--;
        return;
      }
    }
  }

  private static final NKnob[] noKnobs = new NKnob[0];

  public final BComponent sourceComponent;
  public final NSlot sourceSlot;
  public NKnob[] knobs;
  public int size;
}
