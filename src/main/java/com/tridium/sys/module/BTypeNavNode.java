/*
 * Leaf navigation node for one type within a module, shown under a BModuleTypesContainer. It holds
 * the container, the type spec and the runtime profile it was built with. Its nav name is the bare
 * type name, and its ord appends that name to the container's ord. spy renders the type's identity
 * followed by a sorted table of its frozen slots.
 */
package com.tridium.sys.module;

import com.tridium.sys.schema.ComplexType;
import com.tridium.sys.schema.NSlot;

import java.util.Arrays;
import java.util.Comparator;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BTypeNavNode
  extends BObject
  implements BINavNode
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BTypeNavNode.class);

  public BTypeNavNode(BModuleTypesContainer typesNode, BTypeSpec type,RuntimeProfile runtimeProfile)
  {
    this.typesNode = typesNode;
    this.type = type;
    this.runtimeProfile = runtimeProfile;
  }

  @Override public String getNavDescription(Context cx)
  {
    return type.toString();
  }

  @Override public String getNavDisplayName(Context cx)
  {
    return type.getTypeName();
  }

  public RuntimeProfile getRuntimeProfile()
  {
    return runtimeProfile;
  }


  @Override public BIcon getNavIcon()
  {
    // The interface check comes before the abstract check, so an interface that also reports
    // abstract still gets the interface icon; every other type gets the square icon.
    if (type.getTypeInfo().isInterface())
      return BIcon.std("shapes/rectGray.png");
    if (type.getTypeInfo().isAbstract())
      return BIcon.std("shapes/diamondGray.png");
    return BIcon.std("shapes/squareGray.png");
  }

  @Override public String getNavName()
  {
    return type.getTypeName();
  }

  @Override public BOrd getNavOrd()
  {
    // Example: a container ord ".../types" and the type "Foo" give ".../types/Foo".
    return BOrd.make(typesNode.getNavOrd().toString() + "/" + type.getTypeName());
  }

  @Override public BINavNode getNavParent()
  {
    return typesNode;
  }

  @Override
  public boolean hasNavChildren()
  {
    return false;
  }

  @Override
  public BINavNode resolveNavChild(String name)
  {
    // no children
    throw new UnresolvedException();
  }

  @Override
  public BINavNode getNavChild(String name)
  {
    // A lookup by name reports the missing child as null here, while resolveNavChild throws
    // instead.
    return null;
  }

  @Override
  public BINavNode[] getNavChildren()
  {
    return new BINavNode[0];
  }

  public Slot[] getSlots()
  {
    // Only a resolved ComplexType contributes slots; any other resolved type yields an empty
    // array.
    if (type.getResolvedType() instanceof ComplexType)
      return ((ComplexType)type.getResolvedType()).getFrozenSlots();
    return new NSlot[0];
  }

  @Override
  public void spy(SpyWriter out) throws Exception
  {
    out.startProps();
    out.trTitle("Type", 3);
    out.prop("module", type.getModuleName());
    out.prop("typeName", type.getTypeName());
    out.prop("runtimeProfile", runtimeProfile);
    out.endProps();
    out.startProps();
    // With no slots, the table has a single column holding a one-line message; otherwise it has
    // the five columns below.
    if (getSlots().length == 0)
    {
      out.trTitle("Slots", 1);
      out.tr("No Slots");
    }
    else
    {
      out.trTitle("Slots", 5);
      out.w("<tr>").th("Name").th("Declaring Type").th("Default Display Name").th("Default Flags").
        th("Facets").w("</tr>\n");
      // Rows are sorted by slot name. Display names and flags are rendered with the spy writer's
      // context, so they follow its locale and settings.
      Arrays.stream(getSlots()).sorted(Comparator.comparing(Slot::getName)).forEach(slot ->
        out.tr(slot.getName(), slot.getDeclaringType(),
          slot.getDefaultDisplayName(out.getContext()), Flags.toDisplayString(slot.getDefaultFlags(),out.getContext()),slot.getFacets()));
    }
    out.endProps();
  }

  /**
   * These fields are package-private and not final, so they are set only by the constructor shown.
   */
  BModuleTypesContainer typesNode;
  BTypeSpec type;
  RuntimeProfile runtimeProfile;
}
