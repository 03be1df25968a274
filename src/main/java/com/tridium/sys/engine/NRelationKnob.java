/*
 * Base for relation knobs carrying a fixed id set by the subclass; toString shows "<>" then the
 * relation ord, or "???" when reading the ord throws.
 */
package com.tridium.sys.engine;

import javax.baja.sys.RelationKnob;

/**
  * NRelationKnob is the implementation of the RelationKnob interface for relation objects.
  */
public abstract class NRelationKnob
  implements RelationKnob
{

  NRelationKnob(int id) { this.id = id; }

  public abstract boolean isLocal();

  public abstract boolean isProxy();

  public abstract void copyFrom(NRelationKnob knob);

  public String toString()
  {
    String relationOrdStr = "???";
    try { relationOrdStr = String.valueOf(getRelationOrd()); } catch(Exception e) {}
    StringBuffer s = new StringBuffer();
    s.append("<>").append(relationOrdStr);
    return s.toString();
  }

  public final int id;
}
