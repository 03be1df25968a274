package com.tridium.util;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.sys.Knob;
import javax.baja.sys.RelationKnob;

/**
 * Methods for Links
 */
public class LinkUtil
{
  ///////////////////////////////////////////////////////////////////
  // Link, Slot, and Type Checks
  ///////////////////////////////////////////////////////////////////

  /**
   * Is this Link a Composite Link? Checks the flags of the link's property in its parent.
   */
  public static boolean isCompositeLink(BLink link)
  {
    // A null link is never composite; a non-null link is expected to have a parent.
    if (link == null) return false;

    BComplex parent = link.getParent();
    int flags = parent.getFlags(link.getPropertyInParent());
    // Tests a single bit of the property's slot flags in the parent.
    return (flags & 0x1000) != 0;
  }

  ///////////////////////////////////////////////////////////////////
  // Display
  ///////////////////////////////////////////////////////////////////

  /**
   * Log friendly display string for this Link or Relation:
   * - link:     'sourcePath.slotName -> targetPath.slotName'
   * - relation: 'sourcePath-<relationId>-targetPath'
   */
  public static String toDisplay(BRelation rel)
  {
    try
    {
      // Each side catches its own failure, so one bad side shows as "err" inside the string, e.g.
      // "err -> /Folder/Point.In".
      if (rel instanceof BLink)
        return toDisplaySource(rel) + " -> " + toDisplayTarget(rel);
      else
        return toDisplaySource(rel) + "-<" + rel.getRelationId() + ">-" + toDisplayTarget(rel);
    }
    catch (RuntimeException e)
    {
      // Display helpers never throw a RuntimeException; they print the trace and return "err".
      e.printStackTrace();
      return "err";
    }
  }

  /**
   * Log friendly display string for the source side of this Link or Relation
   */
  public static String toDisplaySource(BRelation rel)
  {
    try
    {
      // The link's source ord is resolved in the space of the relation component.
      BComponentSpace space = toSpace(rel);
      if (rel instanceof BLink)
      {
        BLink link = (BLink) rel;
        return toPath(space, link.getSourceOrd()) + '.' + toSlot(link.getSourceSlotName());
      }
      else
      {
        // For a plain relation the source side is the relation component itself and the target
        // side is its endpoint ord.
        return toPath(rel.getRelationComponent());
      }
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      return "err";
    }
  }

  /**
   * Log friendly display string for the target side of this Link or Relation
   */
  public static String toDisplayTarget(BRelation rel)
  {
    try
    {
      if (rel instanceof BLink)
      {
        BLink link = (BLink) rel;
        // The link target is shown from the component directly, with no ord lookup.
        return toPath(link.getTargetComponent()) + '.' + toSlot(link.getTargetSlotName());
      }
      else
      {
        BComponentSpace space = toSpace(rel);
        return toPath(space, rel.getEndpointOrd());
      }
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      return "err";
    }
  }

  /**
   * Log friendly display string for this Knob
   */
  public static String toDisplay(Knob knob)
  {
    try
    {
      return toDisplaySource(knob) + " -> " + toDisplayTarget(knob);
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      return "err";
    }
  }

  /**
   * Log friendly display string for the source side of a Knob
   */
  public static String toDisplaySource(Knob knob)
  {
    try
    {
      return toPath(knob.getSourceComponent()) + '.' + toSlot(knob.getSourceSlotName());
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      return "err";
    }
  }

  /**
   * Log friendly display string for the target side of a Knob
   */
  public static String toDisplayTarget(Knob knob)
  {
    try
    {
      BComponentSpace space = toSpace(knob);
      // For a Knob the target is an ord, resolved in the source component's space.
      return toPath(space, knob.getTargetOrd()) + '.' + toSlot(knob.getTargetSlotName());
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      return "err";
    }
  }

  /**
   * Log friendly display string for this RelationKnob
   */
  public static String toDisplay(RelationKnob rk)
  {
    try
    {
      return toDisplaySource(rk) + "-<" + rk.getRelationId() + ">-" + toDisplayTarget(rk);
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      return "err";
    }
  }

  /**
   * Log friendly display string for the target side of a RelationKnob
   */
  public static String toDisplayTarget(RelationKnob rk)
  {
    try
    {
      return toPath(rk.getEndpointComponent());
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      return "err";
    }
  }

  /**
   * Log friendly display string for the source side of a RelationKnob
   */
  public static String toDisplaySource(RelationKnob rk)
  {
    try
    {
      BComponentSpace space = toSpace(rk);
      // The roles are the reverse of BRelation: the relation ord is the source and the endpoint
      // component is the target.
      return toPath(space, rk.getRelationOrd());
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      return "err";
    }
  }

  ///////////////////////////////////////////////////////////////////
  // Component Space
  ///////////////////////////////////////////////////////////////////

  public static BComponentSpace toSpace(BRelation rel)
  {
    // Space used to turn handle ords into slot paths for display.
    return rel.getRelationComponent().getComponentSpace();
  }

  public static BComponentSpace toSpace(Knob knob)
  {
    return knob.getSourceComponent().getComponentSpace();
  }

  public static BComponentSpace toSpace(RelationKnob rk)
  {
    return rk.getEndpointComponent().getComponentSpace();
  }

  ///////////////////////////////////////////////////////////////////
  // Paths
  ///////////////////////////////////////////////////////////////////

  /**
   * Display path for a component, taken from its slot path.
   */
  public static String toPath(BComponent comp)
  {
    return toPath(comp.getSlotPath());
  }

  /**
   * Log friendly display string for an Ord. Handle ords are resolved to
   * their slot path in the space; any other ord is shown as is.
   */
  public static String toPath(BComponentSpace space, BOrd ord)
  {
    String ordStr = ord.toString();

    // only handle ords (h:) are converted
    if (!ordStr.startsWith("h:"))
      return ordStr;

    String handleStr = ordStr.substring(2);
    SlotPath sp = space.handleToSlotPath(handleStr);
    // A handle unknown to the space falls back to the raw ord string.
    if (sp == null) return ordStr;

    // friendly
    return toPath(sp);
  }

  /**
   * Log friendly display string for a SlotPath
   */
  public static String toPath(SlotPath sp)
  {
    return sp.toDisplayString();
  }

  ///////////////////////////////////////////////////////////////////
  // Slots
  ///////////////////////////////////////////////////////////////////

  /**
   * Log friendly display string for slot name - examples:
   * - 'in' -> 'In'
   * - 'heartBeat' -> 'Heart Beat'
   * */
  @SuppressWarnings("SpellCheckingInspection")
  public static String toSlot(String slotName)
  {
    return TextUtil.toFriendly(slotName);
  }
}
