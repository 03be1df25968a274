package javax.baja.agent;

import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbstractPxView is a px view added to a component; it serves
 * as an agent on that component, identified by its slot name.
 */
public abstract class BAbstractPxView
  extends BComponent
  implements AgentInfo
{
  /**
   * Slot for the {@code requiredPermissions} property.
   * @see #getRequiredPermissions
   * @see #setRequiredPermissions
   */
  public static final Property requiredPermissions = newProperty(0, BPermissions.operatorRead, null);

  /**
   * Get the {@code requiredPermissions} property.
   */
  public BPermissions getRequiredPermissions() { return (BPermissions)get(requiredPermissions); }

  /**
   * Set the {@code requiredPermissions} property.
   */
  public void setRequiredPermissions(BPermissions v) { set(requiredPermissions, v, null); }

////////////////////////////////////////////////////////////////
// AgentInfo
////////////////////////////////////////////////////////////////

  /**
   * The view is identified by its slot name.
   */
  public String getAgentId() { return getName(); }

  /**
   * The view is its own agent instance, so no new object is made.
   */
  public BObject getInstance() { return this; }

  /**
   * This goes through getType(), so a subclass that overrides it reports its own type.
   */
  public TypeInfo getAgentType() { return getType().getTypeInfo(); }

  /**
   * A px view belongs to no application.
   */
  public String getAppName() { return null; }

  /**
   * A px view is declared on the component holding it, not on types.
   */
  public TypeInfo[] getAgentOn() { return new TypeInfo[0]; }

  /**
   * The context is ignored, and the component's own icon is used.
   */
  public BIcon getIcon(Context cx) { return getIcon(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractPxView.class);
}
