/*
 * Resolves a topic whose events come from another component's slot through a link. getMirror
 * follows the link feeding this topic's property on its parent component and resolves the link's
 * source ord in the parent's component space. getEventType and getFacets then read the source
 * slot's type and facets through the returned Mirror.
 */
package javax.baja.util;

import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BTopic;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * Topic of aliased Topic of other Component via link.
 *
 */
public class BCompositeTopic extends BTopic
{
        @Override
        public Type getType() { return TYPE; }
        public static final Type TYPE = Sys.loadType(BCompositeTopic.class);

  public Mirror getMirror()
  {

    try
    {
      BComponent parent = getParentComponent();
      if (parent==null) return null;
      BComponentSpace space = parent.getComponentSpace();
      if (space==null) return null;

      BLink[] links = parent.getLinks(getPropertyInParent());
      // With no incoming link the topic has no source, so there is no mirror.
      if (links.length==0) return null;

      // Only the first link is followed; any others are ignored.
      BLink link = links[0];
      BOrd ord = link.getSourceOrd();
      String slotName = link.getSourceSlotName();
      BComponent c = (BComponent)ord.get(space);
      Slot slot = c.getSlot(slotName);
      // A link sourced from this same property would point back at itself, so it gives no mirror.
      if (slot == getPropertyInParent()) return null;
      // Any other slot kind, such as a plain property, falls through to null.
      if (slot instanceof Topic || slot instanceof Action)
      {
        return new Mirror(link, c, slot);
      }
    }
    catch (Exception e)
    {
      // Any failure during resolution, such as a null source component, is printed and treated as
      // having no source.
      e.printStackTrace();
    }

    return null;
  }

  public Type getEventType()
  {
    Mirror mirror = getMirror();
    if (mirror != null)
    {
      Slot slot = mirror.slot;
      // An action source gives its parameter type as the event type; a topic source gives its own
      // event type.
      if (slot.isAction())
      {
        return slot.asAction().getParameterType();
      }
      else
      {
        return slot.asTopic().getEventType();
      }
    }

    return null;
  }

  public BFacets getFacets()
  {
    Mirror mirror = getMirror();
    if (mirror != null)
    {
      return mirror.component.getSlotFacets(mirror.slot);
    }

    return null;
  }

  public static class Mirror
  {
    public Mirror(BLink link, BComponent component, Slot slot)
    {
      this.link = link;
      this.component = component;
      this.slot = slot;
    }

    public String toString()
    {
      // For example, a slot named out on a component at /a/b prints as /a/b.out.
      return component.toPathString() + "." + slot.getName();
    }

    public BLink link;
    public BComponent component;
    public Slot slot;
  }
}
