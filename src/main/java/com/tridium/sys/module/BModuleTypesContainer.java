/*
 * Navigation container that lists a module's types as BTypeNavNode children. get caches one
 * container per module name in a static map. The type map is built lazily on the first call that
 * needs it, from every NModule returned by the module's Fw.GET_MODULES call. Children are keyed by
 * bare type name, and the container's ord is the module's nav ord with "/types" appended.
 */
package com.tridium.sys.module;

import com.tridium.sys.schema.Fw;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavContainer;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BIcon;
import javax.baja.sys.BModule;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BModuleTypesContainer extends BNavContainer
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BModuleTypesContainer.class);

  public static BModuleTypesContainer get(BModule module)
  {
    // Keyed by module name only, so every later call for that module returns the first container
    // built.
    if (moduleTypeNodes.containsKey(module.getModuleName()))
      return moduleTypeNodes.get(module.getModuleName());

    BModuleTypesContainer node = new BModuleTypesContainer(module);
    moduleTypeNodes.put(module.getModuleName(),node);

    return node;

  }

  private BModuleTypesContainer(BModule module)
  {
    super("types");
    this.module = module;
  }

  private void load()
  {
    // A non-null map marks the load as done; once built, the map is never refreshed.
    if (types != null)
      return;
    types = new HashMap<>();
    // Each NModule's type list is read, and the runtime profile of that NModule is recorded on
    // every type node it yields.
    for (NModule nModule : (NModule[])module.fw(Fw.GET_MODULES))
    {
      for (String type : nModule.getTypeList())
      {
        BTypeNavNode typeNode = new BTypeNavNode(this, BTypeSpec.make(nModule.getModuleName(), type),nModule.getRuntimeProfile());
        // Keys are bare type names, so if two NModules list the same name, the later put replaces
        // the earlier node.
        types.put(type, typeNode);
      }
    }
  }

  @Override public String getNavDescription(Context cx)
  {
    return "types";
  }

  @Override public String getNavDisplayName(Context cx)
  {
    return "types";
  }

  @Override public BIcon getNavIcon()
  {
    return BIcon.std("folder.png");
  }

  @Override public String getNavName()
  {
    return "types";
  }

  @Override public BOrd getNavOrd()
  {
    // Example: a module nav ord ending in ".../alarm" gives ".../alarm/types".
    return BOrd.make(module.getNavOrd().toString() + "/types");
  }

  @Override public BINavNode getNavParent()
  {
    return module;
  }

  @Override
  public boolean hasNavChildren()
  {
    load();
    return types.size() != 0;
  }

  @Override
  public BINavNode resolveNavChild(String name)
  {
    load();
    // Unlike getNavChild, which returns null for an unknown name, this method throws
    // UnresolvedException.
    BTypeNavNode child = types.get(name);
    if (child == null)
    {
      throw new UnresolvedException();
    }
    return child;
  }

  @Override
  public BINavNode getNavChild(String name)
  {
    load();
    return types.get(name);
  }

  @Override
  public BINavNode[] getNavChildren()
  {
    load();
    // The children are sorted by nav name on every call, and each call returns a new array.
    return types.values().stream().sorted(Comparator.comparing(BINavNode::getNavName)).toArray(BINavNode[]::new);
  }

  @Override
  public void spy(SpyWriter out) throws Exception
  {
    load();
    out.startProps();
    out.trTitle("<a href='..'>"+module.getModuleName()+"</a> Module Types", 2);
    out.w("<tr>").th("Type Name").th("Runtime Profile").w("</tr>");
    // One row per type, sorted by name; each links to the type's nav name relative to this page
    // and shows its runtime profile.
    types.values().stream().sorted(Comparator.comparing(BTypeNavNode::getNavName)).forEach(t->
     out.tr("<a href='" + out.href(t.getNavName()) + "'>" + t.getNavName() + "</a>", t.getRuntimeProfile().name()));
    out.endProps();
  }

  /**
   * One container per module name, kept for the life of the class.
   */
  static Map<String, BModuleTypesContainer> moduleTypeNodes=new HashMap<>();

  Map<String, BTypeNavNode> types;
  BModule module;
}
