package com.tridium.space;

import com.tridium.sys.schema.Fw;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BGateway is a component which mounts a space, created by the subclass,
 * as its only nav child under the gateway's scheme id.
 */
public abstract class BGateway extends BComponent
{
  protected BGateway()
  {
  }

  /**
   * Get the root space implementation for the gateway,
   * or null if the gateway is not started.
   */
  public final BSpace getGatewaySpace()
  {
    return space;
  }

  /**
   * Get the ord of this gateway's scheme.
   * @see #getGatewaySchemeId
   */
  public final BOrd getGatewaySchemeOrd()
  {
    return BOrd.make(getGatewaySchemeId() + ':');
  }

  /**
   * Subclass overriding requirement: get the scheme id
   * for this gateway portal.
   * @see #getGatewaySchemeOrd
   */
  public abstract String getGatewaySchemeId();

  /**
   * Subclass overriding requirement: factory
   * method to create the root space implementation
   * for this gateway.
   */
  protected abstract BSpace makeGatewaySpace();

///////////////////////////////////////////////////////////////////////////
// Gateway Lifecycle
///////////////////////////////////////////////////////////////////////////

  /**
   * Called after the gateway space has been created on start.
   */
  protected void startGatewaySpace()
  {
  }

  /**
   * Called on stop while a gateway space is present.
   */
  protected void stopGatewaySpace()
  {
  }

///////////////////////////////////////////////////////////////////////////
// Ord
///////////////////////////////////////////////////////////////////////////

  /**
   * Append the {@link #getGatewaySchemeOrd() scheme ord} to ord.
   */
  @Override
  public BOrd getNavOrd()
  {
    BOrd ord = super.getNavOrd();
    // A component with no nav ord of its own yields null, and no scheme ord is appended.
    if (ord == null) return ord;
    // With a gateway whose scheme id is "foo", a nav ord of "slot:/a" becomes "slot:/a|foo:".
    return BOrd.make(ord, getGatewaySchemeOrd());
  }

  /**
   * Get NavChild -if gateway scheme id is reserved slot name.
   */
  @Override
  public BINavNode getNavChild(String name)
  {
    // Until the gateway is started no space exists, so the scheme id falls through to a normal
    // slot lookup.
    if (getGatewaySpace() != null)
    {
      if (name.equals(getGatewaySchemeId()))
      {
        return getGatewaySpace();
      }
    }
    return super.getNavChild(name);
  }

  /**
   * Resolve child names.
   */
  @Override
  public BINavNode resolveNavChild(String name)
  {
    if (getGatewaySpace() != null)
    {
      if (name.equals(getGatewaySchemeId()))
      {
        return getGatewaySpace();
      }
    }
    return super.resolveNavChild(name);
  }

  @Override
  public BINavNode[] getNavChildren()
  {
    // Once a space is mounted it hides every other nav child; the gateway lists the space alone.
    if (getGatewaySpace() == null)
      return super.getNavChildren();
    else
      return new BINavNode[] { getGatewaySpace() };
  }

///////////////////////////////////////////////////////////////////////////
// Framework
///////////////////////////////////////////////////////////////////////////

  @Override
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch(id)
    {
      // These ids are handled here first, and every id is still passed on to super.fw.
      case Fw.STARTED:   fwStarted();              break;
      case Fw.STOPPED:   fwStopped();              break;
      case Fw.SET_SPACE: fwSetSpace((BSpace)a);    break;
    }
    return super.fw(id, a, b, c, d);
  }

  private void fwStarted()
  {
    // The space is made fresh on each start, so a restart gets a new instance from the subclass.
    BSpace space = makeGatewaySpace();
    // Anything not a BIGatewaySpace is refused before it is stored, so a started gateway only ever
    // holds a BIGatewaySpace.
    if (!(space instanceof BIGatewaySpace))
      throw new IllegalStateException("makeGatewaySpace() must return a BIGatewaySpace");
    // The space is stored before startGatewaySpace runs, so the hook sees it through
    // getGatewaySpace.
    fwSetSpace(space);
    startGatewaySpace();
  }

  private void fwStopped()
  {
    // Stopping a gateway that never got a space skips the stop hook.
    if (space == null) return;
    try
    {
      stopGatewaySpace();
    }
    finally
    {
      // Cleared in finally so a failing stopGatewaySpace still leaves the gateway unmounted.
      space = null;
    }
  }

  private void fwSetSpace(BSpace space)
  {
    this.space = space;
  }

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGateway.class);

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  private BSpace space;

}
