/*
 * Filters a slot cursor by a security context. Each navigation method keeps advancing the wrapped
 * cursor until has() accepts the current slot, and every accessor reads the wrapped cursor's
 * position. has() drops hidden slots, accepts everything else when the context is null, and
 * otherwise checks the permissions the context holds on the relevant component.
 */
package javax.baja.security;

import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

/**
 * AccessSlotCursor filters a slot cursor based
 * on a security context.
 *
 */
public final class AccessSlotCursor
  implements SlotCursor<Slot>
{
  /**
   * Factory.
   */
  public static AccessSlotCursor make(SlotCursor<? extends Slot> c, Context context)
  {
    return new AccessSlotCursor(c, context);
  }

  private AccessSlotCursor(SlotCursor<? extends Slot> c, Context context)
  {
    // The wrapped cursor is held by reference, so both cursors share one position, and close()
    // closes the wrapped one.
    this.c = c;
    this.context = context;
  }

  @Override
  public void close()
  {
    c.close();
  }

  /**
   * A null context means has() accepts every slot that is not hidden.
   */
  public Context getContext()
  {
    return context;
  }

////////////////////////////////////////////////////////////////
// Navigation
////////////////////////////////////////////////////////////////

  @Override
  public boolean next()
  {
    // Loops past rejected slots and returns false only when the wrapped cursor is exhausted.
    while(c.next())
      if (has()) return true;
    return false;
  }

  @Override
  public boolean nextObject()
  {
    while(c.nextObject())
      if (has()) return true;
    return false;
  }

  @Override
  public boolean nextComponent()
  {
    while(c.nextComponent())
      if (has()) return true;
    return false;
  }

  @Override
  public boolean next(Class<?> cls)
  {
    // The wrapped cursor applies the class filter first, and has() then filters those matches by
    // access.
    while(c.next(cls))
      if (has()) return true;
    return false;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public final BObject target()
  {
    // Accessors read the wrapped cursor's current slot, which has passed has() whenever the last
    // navigation call returned true.
    return c.target();
  }

  @Override
  public final Slot slot()
  {
    return c.slot();
  }

  @Override
  public final Property property()
  {
    return c.property();
  }

  @Override
  public final int getTypeAccess()
  {
    return c.getTypeAccess();
  }

  @Override
  public BValue get()
  {
    return c.get();
  }

  @Override
  public final boolean getBoolean()
  {
    return c.getBoolean();
  }

  @Override
  public final int getInt()
  {
    return c.getInt();
  }

  @Override
  public final long getLong()
  {
    return c.getLong();
  }

  @Override
  public final float getFloat()
  {
    return c.getFloat();
  }

  @Override
  public final double getDouble()
  {
    return c.getDouble();
  }

  @Override
  public final String getString()
  {
    return c.getString();
  }

  @Override
  public final Action action()
  {
    return c.action();
  }

  @Override
  public final Topic topic()
  {
    return c.topic();
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  private boolean has()
  {
    // The target is assumed to be a complex; any other object would throw ClassCastException here.
    BComplex target = (BComplex)c.target();
    Slot slot = c.slot();
    
    // check non-security related exclusion criteria first (hidden flag)
    int flags = target.getFlags(slot);
    if ((flags & 4) != 0) return false;

    // if we have a null context, all slots are visible
    if (context == null)
      return true;
    
    // if the property value is a component then we can only
    // read it if we have operator read permission on that component
    if (slot.isProperty() && c.getTypeAccess() == 7 && c.get() instanceof BComponent)
    {
      // A component-valued property is judged by the child component's own operator-read
      // permission, not by the permissions on its parent.
      BComponent component = c.get().as(BComponent.class);
      return permissionsFor(component).has(BPermissions.operatorRead);
    }

    BComponent component;
    // Slots of a struct fall back to its nearest parent component; if there is none,
    // permissionsFor grants all permissions.
    if (target.isComponent())
      component = target.asComponent();
    else
      component = target.asComplex().getParentComponent();
    
    BPermissions p = permissionsFor(component);
    // operator flag
    final boolean op = (flags & 0x100) != 0;
    if (slot.isAction())
    {
      // Operator-flagged slots and other slots are tested against different permission bits, with
      // one pair for actions and another for properties and topics.
      if (op) return p.has(4);
      else    return p.has(64);
    }
    else
    {
      if (op) return p.has(1);
      else    return p.has(16);
    }
  }

  private BPermissions permissionsFor(BComponent component)
  {
    // With no component to check, everything is permitted.
    if (component == null || context == null)
      return BPermissions.all;
    else
      return component.getPermissions(context);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  SlotCursor<? extends Slot> c;
  Context context;
}
