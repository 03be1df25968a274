/*
 * Navigation node that stands for a module by name and forwards child lookups to the module
 * itself. The module is loaded lazily on the first child or icon request, and the ord is fixed at
 * construction.
 */
package com.tridium.sys.module;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavContainer;
import javax.baja.sys.BIcon;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModuleNavNode extends BNavContainer
{
  public BModuleNavNode(String name)
  {
    super(name);
    this.moduleName = name;
    this.ord = BOrd.make("local:|module://" + name);
  }

  public String getModuleName() { return moduleName; } 
  public final String moduleName;
  
  @Override
  public boolean hasNavChildren()
  {
    return true;
  }
  
  @Override
  public BINavNode getNavChild(String name)
  {
    return load().getNavChild(name);
  }
  
  @Override
  public BINavNode[] getNavChildren()
  {
    return load().getNavChildren();
  }

  @Override
  public BOrd getNavOrd()
  {
    return ord;
  }

  public BModule load()
  {
    // Once Sys.loadModule returns a non-null module it is kept, so later calls do not load again;
    // the check is not synchronized.
    if (module == null) { module = Sys.loadModule(moduleName); }
    return module;
  }

  public BIcon getIcon() 
  {
    // The call to load() must come first, because the module field is set only there.
    load();
    return module.getIcon(); 
  }
  
  public Type getType()
  {
    return TYPE; 
  }
  
  public static final Type TYPE = Sys.loadType(BModuleNavNode.class);

  public final BOrd ord; 
  private BModule module;
}
