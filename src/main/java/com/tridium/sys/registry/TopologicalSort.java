/*
 * Orders a module together with every module that depends on it, directly or indirectly.
 * getAllDependents reads all modules from the registry and builds a reverse map from each module
 * part name to the modules that list it as a dependency. It then collects the starting module and
 * everything reachable through that map. getSortedDependents turns the collected nodes into a
 * directed graph and returns the graph's topological sort list.
 */
package com.tridium.sys.registry;

import com.tridium.util.graph.Digraph;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.baja.registry.DependencyInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.Sys;

/**
 * This Class contains the methods for sorting modules in the way necessary
 * when sorting dependencies.
 */
class TopologicalSort
{
  public static List<String> getSortedDependents( ModuleInfo info )
  {
    Digraph<String> graph = new Digraph<String>();
    // The start module is added as a vertex first, so it is in the graph even when no edge touches
    // it.
    graph.addVertex( info.getModulePartName() );
    
    for ( Dependents d : getAllDependents( info ) )
    {
      // Each edge runs from a module to a module that depends on it directly. Only nodes that
      // getAllDependents reached are visited, so unrelated registry modules never enter the graph.
      for ( Dependents deps : d.dependents )
        graph.addEdge( d.modulePartName, deps.modulePartName );
    }

    return graph.topologicalSortList();
  }
  
  /**
   * Return all Dependents for a Module
   * 
   * @param module  The module whose dependents
   *                are collected
   * @return        A collection holding the module
   *                and every module that depends
   *                on it, directly or indirectly
   */
  private static Collection<Dependents> getAllDependents( ModuleInfo module )
  {
    // Nodes are keyed by module part name, and getDep creates them on demand. A dependency that
    // names a part missing from the registry still gets a node.
    Map<String,Dependents> modules = new HashMap<String,Dependents>();
    
    Collection<ModuleInfo> mods = java.util.Arrays.asList(Sys.getRegistry().getModules());
    for ( ModuleInfo info : mods )
    {
      Dependents dep = getDep( modules, info );
      for ( DependencyInfo depInfo : info.getDependencies() )
      {
        Dependents d = getDep( modules, depInfo );
        // The map is built in reverse. If module A depends on B, then A is added to B's
        // dependents, so walking dependents moves from a module to the modules that need it.
        d.dependents.add( dep );
      }
    }

    // Dependents does not override equals, so this set compares by identity. That is enough
    // because getDep keeps exactly one node per part name, so a module reached along two paths is
    // stored once.
    Collection<Dependents> deps = new HashSet<Dependents>();
    Dependents dep = getDep( modules, module );
    addDependentModules( deps, modules, dep );
    
    return deps;
  }
  
  private static void addDependentModules( Collection<Dependents> deps, Map<String,Dependents> modules, Dependents d )
  {
    // The node is looked up again by name, which returns the same instance that getDep stored in
    // the map.
    Dependents d2 = modules.get( d.modulePartName );
    deps.add( d2 );
    for ( Dependents d3 : d2.dependents )
      addDependentModules( deps, modules, d3 );
  }
  
  /**
   * Lookups for a ModuleInfo, a DependencyInfo and a plain name all end here, so every path shares
   * one node per part name.
   */
  private static Dependents getDep( Map<String,Dependents> modules, String partName )
  {
    Dependents dep = modules.get( partName );
    if ( dep == null )
    {
      dep = new Dependents( partName );
      modules.put( partName, dep );
    }
    return dep;
  }
  
  private static Dependents getDep( Map<String,Dependents> modules, ModuleInfo info )
  {
    return getDep( modules, info.getModulePartName() );
  }
  
  private static Dependents getDep( Map<String,Dependents> modules, DependencyInfo info )
  {
    return getDep( modules, info.getModulePartName() );
  }
  
  /**
   * A graph node: a module part name plus the set of nodes for modules that depend on it directly.
   * Its toString returns the bare name.
   */
  private static class Dependents
  {
    private Dependents( String modulePartName )
    {
      this.modulePartName = modulePartName;
    }

    public String toString()
    {
      return modulePartName;
    }
      
    private Set<Dependents> dependents = new HashSet<Dependents>();
    private String modulePartName;
  }

}
