package com.tridium.util;

import java.util.stream.Stream;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.util.BIRestrictedComponent;

/**
 * ObjectUtil holds helpers for naming and placing values.
 */
public final class ObjectUtil
{
  /**
   * NameContainer tells which names are taken.
   */
  @FunctionalInterface
  public interface NameContainer
  {
    public boolean contains(String name);
  }

  /**
   * Make a name the container does not hold: the name itself, else
   * the name without its trailing digits followed by 1, 2, 3 ...
   */
  public static String generateUniqueName(String name, NameContainer container)
  {
    if (!container.contains(name)) return name;
    // Trailing digits are stripped before numbering. If "point12" is taken, "point1", "point2" and
    // so on are tried. A name of only digits gives candidates "1", "2" and so on.
    int end = name.length();
    while (end > 0 && Character.isDigit(name.charAt(end - 1))) --end;
    String base = name.substring(0, end);
    for (int i = 1; ; ++i)
      if (!container.contains(base + i)) return base + i;
  }

  /**
   * Make a unique name that is a valid slot name.
   */
  public static String generateUniqueSlotName(String name, NameContainer container)
  {
    // The name is escaped first, so uniqueness is checked against the escaped slot name.
    return generateUniqueName(SlotPath.escape(name), container);
  }

  /**
   * Throw if the value may not be a child of the parent.
   */
  public static void checkForLegalChild(BComponent parent, BValue value, Context cx)
  {
    // Values that are not components are always accepted.
    if (!value.isComponent()) return;
    BComponent kid = value.asComponent();
    // Both sides must agree: the parent must accept the child, and the child must accept the
    // parent.
    if (!parent.isChildLegal(kid) || !kid.isParentLegal(parent))
      throw new LocalizableRuntimeException("baja", "IllegalChild",
        new Object[] { kid.getType().toString(), parent.getType().toString() });
    if (kid instanceof BIRestrictedComponent)
      ((BIRestrictedComponent)kid).checkParentForRestrictedComponent(parent, cx);
  }

  /**
   * Add a facet per module name, keyed by the name, to the facets.
   */
  public static BFacets appendModuleDependencyFacets(BFacets facets, Stream<String> moduleNames)
  {
    // The one-item array lets the lambda replace the facets. Duplicate module names are dropped,
    // and each name is escaped to form its key.
    BFacets[] result = { facets };
    moduleNames.distinct().forEach(n -> result[0] = BFacets.make(result[0], SlotPath.escape(n), BBoolean.TRUE));
    return result[0];
  }

  private ObjectUtil() {}
}
