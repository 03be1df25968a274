package javax.baja.util;

import com.tridium.sys.schema.Fw;
import com.tridium.util.CompUtil;
import com.tridium.util.ObjectUtil;

import java.util.stream.Stream;

import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTypeConfig is the base class for a subclass of BVector that defines the property
 * configuration of one type of BComponent.  The config form ultimately defines a
 * property within the containment hierarchy represented by the property's name and value.
 * <p>
 * The subclass of BTypeConfig defines the specific type of component for which it provides
 * configuration.
 *
 */
public abstract class BTypeConfig
  extends BVector
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Get the set of typeSpec property.
   */
  public BTypeSpec getTypeSpec() { return (BTypeSpec)get(typeSpec); }
  
  /**
   * Set the set of typeSpec property.
   */
  public void setTypeSpec(BTypeSpec newId) { set(typeSpec, newId, null); }

  /** 
   * The type spec indicating the particular module and class to instantiate.
   */
  public static final Property typeSpec = newProperty(0, BTypeSpec.NULL, null);

////////////////////////////////////////////////////////////////
// Reflection
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public abstract TypeInfo getTargetType();
  public static final Type TYPE = Sys.loadType(BTypeConfig.class);

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  /**
   * Make and configure an instance of the object specified by
   * typeSpec.
   */
  public BObject make()
  {
    // A new instance of the typeSpec type configured from this vector's properties.
    BObject target = getTypeSpec().getInstance();
    syncTo(target);
    return target;
  }

  /**
   * Configure a target object from this configuration's props from this component's
   * config data.
   * <p>
   * If the target object doesn't implement IConfigurable, then the default 
   * implementation of this method won't work, and this method should be overridden
   * to handle the target type specifically.
   * 
   * @param target The BObject to configure.
   */
  public void syncTo(BObject target)
  {
    // Only keys the target lists are copied; listed keys without a matching property are skipped.
    if (!(target instanceof IConfigurable))
      throw new UnsupportedOperationException("Must override syncTo() if not using IConfigurable");
    IConfigurable cfg = (IConfigurable)target;
    String[] keys = cfg.listConfig();
    for (int i=0; i<keys.length; ++i)
    {
      String key = keys[i];
      Property prop = getProperty(SlotPath.escape(key));
      if (prop != null)
        cfg.setConfig(key, get(prop));
    }
  }
  
  /**
   * Sync the configuration that this typeConfig represents from a configured object.
   * This will completely wipe out any previous configuration and replace it with
   * that from the specified object.
   * 
   * @param target The target BObject to sync the configuration from
   */
  public void syncFrom(BObject target)
  {
    if (!(target instanceof IConfigurable))
      throw new UnsupportedOperationException("Must override syncFrom() if not using IConfigurable");
    // Every existing slot is removed first, so only the target's config keys remain.
    removeAll();
    
    IConfigurable cfg = (IConfigurable)target;
    String[] keys = cfg.listConfig();
    for (int i=0; i<keys.length; ++i)
    {
      String key = keys[i];
      BValue value = cfg.getConfig(key);
      BFacets facets = cfg.getConfigFacets(key);
      // Keys are escaped so any config name becomes a legal slot name; flag value 1 is passed for
      // each.
      add(SlotPath.escape(key), value, 1, facets, null);
    }
    updateModuleDependencies(false);
  }
  
  /////////////////////////////////////////////////////////
  // BComponent
  /////////////////////////////////////////////////////////
  
  public final Object fw(int x, Object a, Object b, Object c, Object d)
  {
    // Every call still goes to super.
    switch(x)
    {
      case Fw.CHANGED: fwChanged((Property)a); break;
      case Fw.STARTED: fwStarted(); break;
    }
    return super.fw(x, a, b, c, d);
  }

  /**
   * Handle the started method.
   */
  private void fwStarted()
  {
    // On start, adds slots for config keys not yet present without touching existing values. Any
    // failure is ignored so starting never throws.
    try
    {
      BObject target = getTypeSpec().getInstance();
      if (target instanceof IConfigurable)
      {
        IConfigurable cfg = (IConfigurable)target;
        String[] keys = cfg.listConfig();
        for(String key : keys)
        {
          String slotName = SlotPath.escape(key);
          if (getSlot(slotName) == null)
          {
            BValue value = cfg.getConfig(key);
            BFacets slotFacets = cfg.getConfigFacets(key);
            add(slotName, value, 1, slotFacets, null);
          }
        }
      }
    }
    catch(Exception e)
    {
      // ignore
    }
    
    updateModuleDependencies(false);
  }

  /**
   * Handle the changed method.
   */
  private void fwChanged(Property prop)
  {
    // Only typeSpec changes trigger configChanged and a refresh of the dependencies.
    if (prop.equals(typeSpec))
    {
      configChanged();
      updateModuleDependencies(false); // potentially updated typespec so update module deps
    }
  }
  
  /**
   * Invoked when the typeSpec property has changed.
   */
  public void configChanged()
  {
  }
  
  /**
   * Update the module dependency facets for the configured type.
   * Unless forced, this is only done in a non-proxy component space.
   */
  public final void updateModuleDependencies(boolean forceUpdate) 
  { 
    BComponentSpace space = getComponentSpace();
    // Without force, nothing happens when unmounted or in a proxy space, so a proxy never rewrites
    // the facets.
    if (!forceUpdate && (space == null || space.isProxyComponentSpace())) return;
    
    // Remove the existing config
    try
    { 
      // Removed before recomputing so no stale dependencies survive; a missing slot is fine.
      remove("moduleDependenciesFacets"); 
    }
    catch (NoSuchSlotException ignore) {}
    
    // Add the module dependencies
    BObject target = null;
    try
    {
      // If the type cannot be instantiated, target stays null and the type spec's module name is
      // used instead.
      target = getTypeSpec().getInstance(); 
    }
    catch(Exception e) {}
    


    BFacets facets = BFacets.NULL;
    if (target instanceof IConfigurable) 
    { 
      facets = ObjectUtil.appendModuleDependencyFacets(facets, ((IConfigurable)target).getModuleDependencyNames(this));
    } 
    else 
    { 
      facets = ObjectUtil.appendModuleDependencyFacets(facets, Stream.of(getTypeSpec().getModuleName())); 
    }
    
    if(!facets.isNull())
    { 
      // Written only when there is at least one dependency, using flag value 5.
      CompUtil.setOrAdd(this, "moduleDependenciesFacets", facets, 5, BFacets.NULL, null);
    }
  }
  
////////////////////////////////////////////////////////////////
// Configuration Interface 
////////////////////////////////////////////////////////////////
  
  public static interface IConfigurable
  {
    /**
     * Get the list of configurable property names.
     */
    public String[] listConfig();

    /**
     * Get the value of a configurable property.
     */
    public BValue getConfig(String propName);

    /**
     * Get the facets of a configurable property.
     */
    public BFacets getConfigFacets(String propName);

    /**
     * Sync or restore the value a configurable property.
     */
    public void setConfig(String propName, BValue value);
    
    /**
     * Return the names of the dependant modules.
     */
    public default Stream<String> getModuleDependencyNames(BTypeConfig typeConfig)
    {
      // By default no dependencies are added beyond what the implementation reports.
      return Stream.empty();
    }
  }
}
