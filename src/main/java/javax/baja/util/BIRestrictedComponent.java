package javax.baja.util;

import javax.baja.security.PermissionException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInterface;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIRestrictedComponent is a component of which a station holds at most
 * one, in a fixed place: a service container directly under the station,
 * other restricted components directly in a service container. Only a
 * super user may place one.
 */
public interface BIRestrictedComponent
  extends BInterface
{
  /**
   * Check that this component may live under the parent, as the context's user.
   */
  public default void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    // The permission check runs first, so a user who is not a super user gets a
    // PermissionException even when the parent is also wrong.
    checkContextForSuperUser((BComponent)this, cx);
    checkParentForRestrictedComponent(parent, (BComponent)this);
  }

  /**
   * Throw if the context's user is not a super user; a null context or a
   * context without a user is the station itself and passes.
   */
  public static void checkContextForSuperUser(BComponent component, Context cx)
  {
    // A null context, or one without a user, is the station acting for itself, and it passes
    // without a permission check.
    if (cx == null || cx.getUser() == null) return;
    if (!cx.getUser().getPermissions().isSuperUser())
      throw new PermissionException("Only a super user may place " + component.getType());
  }

  /**
   * Throw if the parent is not the place for the component or already holds
   * another component of its type.
   */
  public static void checkParentForRestrictedComponent(BComponent parent, BComponent component)
  {
    // With no parent there is no place to check yet, so nothing is thrown.
    if (parent == null) return;
    // A service container must sit directly under the station; every other restricted component
    // must sit directly in a service container.
    boolean container = component instanceof BServiceContainer;
    if (container ? !(parent instanceof BStation) : !(parent instanceof BServiceContainer))
      throw new IllegalStateException(component.getType() + " is not allowed under " + parent.getType());
    for (BComponent kid : parent.getChildComponents())
    {
      // The component itself may already be among the children, so it is skipped. Types are
      // compared by identity, so a subtype does not count as a duplicate.
      if (kid != component && kid.getType() == component.getType())
        throw new IllegalStateException("Duplicate " + component.getType() + " under " + parent.getType());
    }
  }

  public static final Type TYPE = Sys.loadType(BIRestrictedComponent.class);
}
