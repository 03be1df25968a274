/*
 * Builds the registry spy pages. A summary directory links to six child pages, and each of them
 * reads Sys.getRegistry() (or, for adapters, the registry manager's database) when written and
 * renders the result as HTML tables. The directory pages for modules and types turn any child name
 * passed to find into a per-item page, so module and type links resolve to ModulePartPage and
 * TypePage. Relative links tie the pages together: module pages link into types, and type pages
 * link to other types through "../". Nothing is cached between renders, so each page shows the
 * registry as it is when requested.
 */
package com.tridium.sys.registry;

import com.tridium.sys.Nre;

import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.agent.AgentInfo;
import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.RegistryException;
import javax.baja.registry.TypeInfo;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;

public class Debug
{           
  public static final Logger log = Logger.getLogger("sys.registry");
                      

////////////////////////////////////////////////////////////////
// Summary
////////////////////////////////////////////////////////////////
  
  public static class SummaryPage 
    extends SpyDir 
  { 
    SummaryPage()
    {
      // These child names are the same strings that write passes to out.href, so renaming one
      // requires renaming the other.
      add("modules", new ModulePartsPage());
      add("types", new TypesPage());
      add("defs", new DefsPage());
      add("fileExts", new FileExtsPage());
      add("ordSchemes", new OrdSchemesPage());
      add("adapters", new AdaptersPage());
    }
                
    public void write(SpyWriter out)
      throws Exception
    {            
      out.startTable(true);
      out.trTitle("Registry", 1);
      out.w("<tr>").td("<a href='"+out.href("modules")+"'>Installed Modules</a>").w("</tr>");
      out.w("<tr>").td("<a href='"+out.href("types")+"'>Installed Types</a>").w("</tr>");
      out.w("<tr>").td("<a href='"+out.href("defs")+"'>Registry Definitions</a>").w("</tr>");
      out.w("<tr>").td("<a href='"+out.href("fileExts")+"'>Installed File Extensions</a>").w("</tr>");
      out.w("<tr>").td("<a href='"+out.href("ordSchemes")+"'>Installed Ord Schemes</a>").w("</tr>");
      out.w("<tr>").td("<a href='"+out.href("adapters")+"'>Installed Adapters</a>").w("</tr>");
      out.endTable();
   
    }

  }   

////////////////////////////////////////////////////////////////
// Module Partition
////////////////////////////////////////////////////////////////

  public static class ModulePartsPage extends SpyDir
  {
    public Spy find(
      String name)
    {
      // Any name is accepted without checking; it is used only when the page is written, as the
      // module part name to look up.
      return new ModulePartPage(name);
    }
                
    public void write(SpyWriter out)
      throws Exception
    {   
      final ModuleInfo[] moduleParts = Sys.getRegistry().getModules();
      out.startTable(true);
      // The title spans nine columns, matching the nine cells written per module row.
      out.trTitle("Installed Modules", 9);
      for(ModuleInfo modulePart : moduleParts)
      {
        // Cast so the build time, palette, autoload, reloadable and WAR flags can be read; this
        // assumes the registry returns NModuleInfo instances.
        final NModuleInfo m = (NModuleInfo)modulePart;
        out.w("<tr>")
           .td("<a href='"+out.href(m.getModulePartName())+"'>"+m.getModulePartName()+"</a>")
           .td(m.getVendor())
           .td(m.getVendorVersion())
           .td(m.getDescription())
           .td(BAbsTime.make(m.getBuildTime()))
           .td(m.hasPalette() ? "palette" : "no palette")
           .td(m.isAutoload() ? "autoload" : "non-autoload")
           .td(m.isReloadable() ? "reloadable" : "non-reloadable")
           .td(m.isWar() ? "WAR" : "non-WAR")
           .w("</tr>\n");
      }
      out.endTable();
   
    }

  } 
                                                                                   
////////////////////////////////////////////////////////////////
// Module
////////////////////////////////////////////////////////////////
  
  public static class ModulePartPage 
    extends Spy
  {             
    ModulePartPage(String modulePartName)
    {
      this.modulePartName = modulePartName;
    }
      
    public void write(SpyWriter out)
      throws Exception
    {
      // Arrays.asList is fixed-size, but sorting in place is allowed; types are ordered by their
      // string form.
      final List<TypeInfo> types = Arrays.asList(Sys.getRegistry().moduleForDependency(modulePartName).getTypes());
      types.sort((t1, t2) -> t1.toString().compareTo(t2.toString()));
      out.startTable(true);
      out.trTitle("Module \"" + modulePartName + "\"", 1);
      for (TypeInfo ti : types)
      {
        final NTypeInfo t = (NTypeInfo)ti;
        // Relative link back into the types directory, where TypesPage.find turns the type string
        // into a TypePage.
        out.w("<tr>").td( "<a href='"+out.href("../../types/"+t.toString())+"'>"+t+"</a>" ).w("</tr>\n");
      }
      out.endTable();
    }
                                       
    String modulePartName;

  }
                                                                                   
////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////
  
  public static class TypesPage 
    extends SpyDir          
  {        
    public Spy find(String name)
    {
      // Like the modules directory, any name creates a page; the name is taken as the type spec
      // when it is written.
      return new TypePage(name);
    }

    public void write(SpyWriter out)
      throws Exception
    {          
      TypeInfo[] types = Sys.getRegistry().getTypes();
      SortUtil.sort(types);
      out.startTable(true);
      out.trTitle("Installed Types", 1);
      for(TypeInfo t : types)
      {  
        out.w("<tr>")
           .td( "<a href='../types/"+out.href(t.toString())+"'>"+t+"</a>" )
           .w("</tr>\n");
      }
      out.endTable();
    }

  }
                                                                                   
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static class TypePage 
    extends Spy
  {             
    TypePage(String typeSpec)
    {
      this.typeSpec = typeSpec;
    }
      
    public void write(SpyWriter out)
      throws Exception
    {    
      // Cast to NTypeInfo to reach the agents, agentOn and is fields used below.
      final NTypeInfo t = (NTypeInfo)Sys.getRegistry().getType(typeSpec);
      final String base = "../";
      out.startTable(true);
      final StringWriter sw = new StringWriter();
      // The module is looked up by name and runtime profile so the title can link to its module
      // part page.
      final ModuleInfo module = Sys.getRegistry().getModule(t.getModuleName(), t.getRuntimeProfile());
      // The title is rendered into a separate string so that the module anchor can be passed to
      // trTitle as a single cell.
      new HtmlWriter(sw).w("Type ")
                        .a("../../modules/" +module.getModulePartName(), t.getModuleName())
                        .w(":")
                        .w(t.getTypeName());
      out.trTitle(sw, 2);
      out.w("<tr>").td("isAbstract").td(""+t.isAbstract()).w("</tr>\n");
      out.w("<tr>").td("isInterface").td(""+t.isInterface()).w("</tr>\n");
      // typeref prints "null" when there is no super type.
      out.w("<tr>").td("superType").td(typeref(base, t.getSuperType())).w("</tr>\n");
      out.w("<tr>").td("runtimeProfile").td(""+t.getRuntimeProfile().name()).w("</tr>\n");

      TypeInfo[] interfaces = t.getInterfaces();
      if (interfaces.length > 0)
      {
        out.trTitle("Interfaces", 2);
        for(TypeInfo anInterface : interfaces)
          out.w("<tr><td colspan='2'>").w(typeref(base, anInterface)).w("</td></tr>\n");
      }
                
      NTypeInfo.NAgentOnInfo[] agents = t.agents;
      if (agents.length > 0)
      {
        out.trTitle("Agents", 2);
        for (NTypeInfo.NAgentOnInfo agent : agents)
          out.w("<tr><td colspan='2'>").w(typeref(base, agent.on)).w(" ").w(agent.match).w("</td></tr>\n");
      }          

      NTypeInfo[] on = t.agentOn;
      if (on.length > 0)
      {
        out.trTitle("Agent On", 2);
        for(NTypeInfo anOn : on)
          out.w("<tr><td colspan='2'>").w(typeref(base, anOn)).w("</td></tr>\n");
      }                                
     
      TypeInfo[] is = t.is;
      // Unlike the interface and agent sections, this heading is written even when the list is
      // empty.
      out.trTitle("Is Types", 2);
      for (TypeInfo isType : is)
        out.w("<tr><td colspan='2'>").w(typeref(base, isType)).w("</td></tr>\n");
      
      // sub-types
      TypeInfo[] st = Sys.getRegistry().getTypes(t);
      // Keeps only direct sub-types. For an interface, a type is kept if t is among that type's
      // own interfaces; otherwise, a type is kept if its super type equals t. Example: with C
      // extends B extends A, the page for A keeps B and drops C, whose super type is B.
      Array<TypeInfo> arr = new Array<>(TypeInfo.class);
      for (TypeInfo aSt : st)
      {
        if (t.isInterface())
        {     
          if (new Array<>(aSt.getInterfaces()).indexOf(t) != -1)
            arr.add(aSt);
        }
        else
        {
          TypeInfo superType = aSt.getSuperType();
          if (superType != null && superType.equals(t))
            arr.add(aSt);
        }
      }
      if (arr.size() > 0)
      {
        // trim gives an array holding exactly the collected entries.
        st = arr.trim();
        out.trTitle("Sub Types", 2);
        for (TypeInfo aSt : st)
          out.w("<tr><td colspan='2'>").w(typeref(base, aSt)).w("</td></tr>\n");
      }

      try
      {
        // If getAgentInfo throws RegistryException, the whole section is skipped; the title is
        // written only after the call succeeds, so no empty heading appears.
        AgentInfo ai = t.getAgentInfo();                 
        out.trTitle("AgentInfo", 2);
        out.w("<tr>").td("requiredPermissions").td(ai.getRequiredPermissions()).w("</tr>\n");
        out.w("<tr>").td("appName").td(""+ai.getAppName()).w("</tr>\n");
      }                                    
      catch(RegistryException ignored)
      {
      }
      out.endTable();
    }
                                     
    /**
     * Links are relative to base; a null type is shown as plain text "null".
     */
    private String typeref(String base, TypeInfo info)
    {
      if (info == null) return "null";
      return "<a href='"+base+info.toString()+"'>"+info.toString()+"</a>";
    }
                                      
    String typeSpec;

  }

////////////////////////////////////////////////////////////////
// Definitions
////////////////////////////////////////////////////////////////

  public static class DefsPage
    extends Spy
  {

    public void write(SpyWriter out)
      throws Exception
    {
      final String[] names = Sys.getRegistry().getDefs();
      // Names are sorted before each definition's value is fetched by name.
      SortUtil.sort(names, names);
      out.startTable(true);
      out.trTitle("Defs ["+names.length+"]", 2);
      for(String name : names)
      {
        final String value = Sys.getRegistry().getDef(name);
        out.tr(name, value);
      }
      out.endTable();

    }
                                
  }

////////////////////////////////////////////////////////////////
// File Extensions
////////////////////////////////////////////////////////////////

  public static class FileExtsPage
    extends Spy
  {

    public void write(SpyWriter out)
      throws Exception
    {
      // extension => type
      String base = "../";
      final String[] exts = Sys.getRegistry().getFileExtensions();
      out.startTable(true);
      out.trTitle("Installed File Extensions", 2);
      for(String ext : exts)
      {
        // Each extension is mapped to its file type and linked into the types directory.
        final TypeInfo s = Sys.getRegistry().getFileTypeForExtension(ext);
        out.w("<tr>")
           .td(ext)
           .td("<a href='"+base+"types/"+s.toString()+"'>"+s+"</a>" )
           .w("</tr>\n");
      }
      out.endTable();

    }
                                  
  }

////////////////////////////////////////////////////////////////
// Ord Schemes
////////////////////////////////////////////////////////////////

  public static class OrdSchemesPage
    extends Spy
  {

    public void write(SpyWriter out)
      throws Exception
    {
      // scheme => type
      String base = "../";
      final String[] schemes = Sys.getRegistry().getOrdSchemes();
      out.startTable(true);
      out.trTitle("Installed Ord Schemes", 2);
      for (String scheme : schemes)
      {
        final TypeInfo s = Sys.getRegistry().getOrdScheme(scheme);
        out.w("<tr>")
           .td(scheme)
           .td("<a href='" + base + "types/" + s.toString() + "'>" + s + "</a>")
           .w("</tr>\n");
      }
      out.endTable();

    }

  }

////////////////////////////////////////////////////////////////
// Adapters
////////////////////////////////////////////////////////////////

  public static class AdaptersPage
    extends Spy
  {

    public void write(SpyWriter out)
      throws Exception
    {
      final String base = "../";
      // Adapters are read straight from the registry manager's database, fetched under privilege,
      // not through the public registry API.
      final NAdapterInfo[] adapters = AccessController.doPrivileged(
        (PrivilegedAction<NRegistry>)() -> Nre.getRegistryManager()).db().adapters;
      out.startTable(true);
      out.trTitle("Installed Adapters", 3);
      // The header row gives three columns, matching the title span and the three cells per
      // adapter.
      out.w("<tr>").th("Type").th("From").th("To").w("</tr>\n");
      for (NAdapterInfo a : adapters)
      {
        out.w("<tr>")
           .td("<a href='" + base + "types/" + a.type.toString() + "'>" + a.type + "</a>")
           .td("<a href='" + base + "types/" + a.from.toString() + "'>" + a.from + "</a>")
           .td("<a href='" + base + "types/" + a.to.toString() + "'>" + a.to + "</a>")
           .w("</tr>\n");
      }
      out.endTable();
    }

  }

  
}
