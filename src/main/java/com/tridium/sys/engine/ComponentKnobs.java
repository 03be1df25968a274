/*
 * Keeps the relation knobs of one endpoint component in a growable array whose first size slots
 * are live. get looks a knob up by numeric id or by relation id, list and appendTo hand the knobs
 * out, and add and remove keep the live slots packed from index zero.
 */
package com.tridium.sys.engine;

import java.util.List;

import javax.baja.sys.BComponent;

/**
  * ComponentKnobs holds the relation knobs of one endpoint component.
  */
public final class ComponentKnobs
{

  /**
   * Starts with a one-slot array, so the first add grows it to four slots.
   */
  public ComponentKnobs(BComponent endpointComponent, NRelationKnob knob)
  {
    this(endpointComponent);
    this.relationKnobs = new NRelationKnob[] {knob};
    this.size = 1;
  }

  public ComponentKnobs(BComponent endpointComponent)
  {
    this.endpointComponent = endpointComponent;
    this.relationKnobs = noKnobs;
  }

  public final NRelationKnob get(int id)
  {
    for (int i=0; i<size; ++i)
      if (relationKnobs[i].id == id)
        return relationKnobs[i];
    return null;
  }

  public final NRelationKnob get(String id)
  {
    for (int i=0; i<size; ++i)
      if (relationKnobs[i].getRelationId().equals(id))
        return relationKnobs[i];
    return null;
  }

  public final NRelationKnob[] list()
  {
    NRelationKnob[] copy = new NRelationKnob[size];
    System.arraycopy(relationKnobs, 0, copy, 0, size);
    return copy;
  }

  public void appendTo(List<NRelationKnob> list)
  {
    for (int i=0; i<size; ++i)
      list.add(relationKnobs[i]);
  }

  public final void add(NRelationKnob knob)
  {
    if (size >= relationKnobs.length)
    {
      // Doubles the capacity with a floor of four: full arrays of size 1, 4 and 8 grow to 4, 8 and
      // 16 slots.
      NRelationKnob[] temp = new NRelationKnob[Math.max(size*2, 4)];
      System.arraycopy(relationKnobs, 0, temp, 0, relationKnobs.length);
      relationKnobs = temp;
    }

    relationKnobs[size++] = knob;
  }

  public final void remove(NRelationKnob knob)
  {
    // Matches by identity and removes only the first match, shifting the later knobs down one
    // slot; a knob that is not held is ignored.
    for (int i=0; i<size; ++i)
    {
      if (relationKnobs[i] == knob)
      {
        if (i < relationKnobs.length)
          System.arraycopy(relationKnobs, i+1,
                           relationKnobs, i, relationKnobs.length-i-1);
        relationKnobs[size-1] = null;
        size--;
        return;
      }
    }
  }

  private static final NRelationKnob[] noKnobs = new NRelationKnob[0];

  public final BComponent endpointComponent;
  public NRelationKnob[] relationKnobs;
  public int size;

}
