/*
 * Command-line debugging tool for the registry. With no arguments it prints usage. The `types`
 * command prints each non-abstract type returned for the given type spec, followed by the agent's
 * required permissions when it has any.
 */
package com.tridium.sys.registry;

import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;

/**
 * RegTool is used for testing and debugging the registry.
 */
public class RegTool
{

  public static void main(String[] args)
  {
    if (args.length == 0)
    {
      println("RegTool <cmd>:");
      println("  types <t>  List types which extent t");
      return;
    }

    String cmd = args[0];
    if (cmd.equals("types")) types(args[1]);
  }

  public static void types(String typeSpec)
  {
    TypeInfo typeInfo = Sys.getRegistry().getType(typeSpec);
    TypeInfo[] types = Sys.getRegistry().getTypes(typeInfo);
    System.out.println("Types: " + typeInfo);
    for (int i=0; i<types.length; ++i)
    {
      TypeInfo t = types[i];
      // Abstract types are skipped, so only instantiable types are listed.
      if (t.isAbstract()) continue;
      System.out.print("  " + TextUtil.padRight(t.toString(), 50));
      // `getAgentInfo` throws for a type that is not an agent. The catch swallows it, so such rows
      // show only the padded type name.
      try
      {
        System.out.print("  " + t.getAgentInfo().getRequiredPermissions());
      }
      catch (Exception e)
      {
      }
      System.out.println();
    }
  }

  public static void println(String s)
  {
    System.out.println(s);
  }

}
