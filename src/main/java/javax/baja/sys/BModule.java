package javax.baja.sys;

import com.tridium.sys.module.NModule;

import com.tridium.sys.module.BModuleTypesContainer;
import com.tridium.sys.schema.Fw;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.util.Version;

/**
 * BModule is a module of types, made of one part per runtime profile.
 */
public final class BModule
  extends BObject
  implements BINavNode
{
  /**
   * Make the module of its parts, all of one module name.
   */
  public BModule(NModule[] parts)
  {
    // The array is copied so later changes to the caller's array do not touch the module. At least
    // one part is required, since parts[0] is read throughout.
    this.parts = parts.clone();
  }

  /**
   * The name, transient flag and description come from the first part only, because all parts
   * share one module name.
   */
  public String getModuleName() { return parts[0].getModuleName(); }

  /**
   * Get the runtime profiles the module has parts for.
   */
  public RuntimeProfile[] getRuntimeProfiles()
  {
    RuntimeProfile[] p = new RuntimeProfile[parts.length];
    for (int i=0; i<p.length; ++i) p[i] = parts[i].getRuntimeProfile();
    return p;
  }

  public String getVendor(RuntimeProfile profile) { return part(profile).getVendor(); }

  public Version getVendorVersion(RuntimeProfile profile) { return part(profile).getVendorVersion(); }

  /**
   * Is the module made at run time rather than installed.
   */
  public boolean isTransient() { return parts[0].isTransient(); }

  /**
   * Load a class of the module.
   */
  public Class<?> loadClass(String className)
    throws ClassNotFoundException
  {
    // Loads through BModule's own class loader, not one per module. Passing true initializes the
    // class on load.
    return Class.forName(className, true, BModule.class.getClassLoader());
  }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  public String getNavName() { return getModuleName(); }

  public String getNavDisplayName(Context cx) { return getModuleName(); }

  public String getNavDescription(Context cx) { return parts[0].getDescription(); }

  public BINavNode getNavParent() { return null; }

  public boolean hasNavChildren() { return true; }

  /**
   * The "types" child lists the module's types; the other children
   * are the files of its parts, the first part having a name winning.
   */
  public BINavNode getNavChild(String name)
  {
    // "types" is checked before the parts, so a part's child named "types" is never reached.
    if (name.equals("types")) return BModuleTypesContainer.get(this);
    for (NModule m : parts)
    {
      BINavNode kid = m.getNavChild(name);
      if (kid != null) return kid;
    }
    return null;
  }

  public BINavNode resolveNavChild(String name)
  {
    BINavNode kid = getNavChild(name);
    if (kid == null) throw new UnresolvedException("module://" + getModuleName() + "/" + name);
    return kid;
  }

  public BINavNode[] getNavChildren()
  {
    // LinkedHashMap keeps "types" first, then children in part order. putIfAbsent keeps the first
    // part's child for a repeated name, matching getNavChild.
    Map<String, BINavNode> kids = new LinkedHashMap<>();
    kids.put("types", BModuleTypesContainer.get(this));
    for (NModule m : parts)
      for (BINavNode kid : m.getNavChildren()) kids.putIfAbsent(kid.getNavName(), kid);
    return kids.values().toArray(new BINavNode[kids.size()]);
  }

  /**
   * Get the "module://" ord of the module.
   */
  public BOrd getNavOrd() { return BOrd.make("local:|module://" + getModuleName()); }

  public BIcon getNavIcon() { return getIcon(); }

  public BIcon getIcon() { return BIcon.std("module.png"); }

  /**
   * Routine Fw.GET_MODULES returns the parts.
   */
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    // Returns a copy so callers cannot reorder or replace the module's parts.
    if (x == Fw.GET_MODULES) return parts.clone();
    return super.fw(x, a, b, c, d);
  }

  public String toString(Context cx) { return getModuleName(); }

  /**
   * The part of the profile, or the first part when none matches.
   */
  private NModule part(RuntimeProfile profile)
  {
    // Profiles are compared by identity. An unmatched profile falls back to the first part, so
    // vendor lookups always answer.
    for (NModule m : parts) if (m.getRuntimeProfile() == profile) return m;
    return parts[0];
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModule.class);

  private final NModule[] parts;
}
