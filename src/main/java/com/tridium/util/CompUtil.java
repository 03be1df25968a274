package com.tridium.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is a collection of utility methods for dealing with components.
 */
public class CompUtil
{

  /**
   * Gets the descendants of a component matching a specific class.
   * Throws a NullPointerException if either parameter is null.
   */
  public static synchronized <T> T[] getDescendants(BComponent root, Class<T> cls)
  {
    List<T> list = new ArrayList<>();
    getDescendants(list, root, cls);
    // The typed array is made by reflection so the returned array's runtime type is cls, not
    // Object.
    T[] a = (T[])Array.newInstance(cls, list.size());
    return list.toArray(a);
  }
  
  /**
   * Returns true if the specified component has any descendant though
   * the property tree with given type.  Returns false if typespec
   * cannot be resolved for any reason.  Throws a NullPointerException
   * if root parameter is null.
   */
  public static boolean hasDescendant(BComponent root, String typespec)
  {
    Type resolvedType;
    try
    {
      resolvedType = Sys.getType(typespec);
    }
    catch (Exception e)
    {
      resolvedType = null;
    }

    // Any failure to resolve the type spec counts as no descendant rather than an error.
    return resolvedType != null && hasDescendant((BComplex)root, resolvedType);
  }
 
  /**
   * Returns true if the specified component has any descendant though
   * the property tree with given type.  Types are matched with Type.is().
   * Throws a NullPointerException if either parameter is null.
   */
  public static synchronized boolean hasDescendant(BComponent root, Type type)
  {
    return hasDescendant((BComplex)root, type);
  }
  
  /**
   * Get the closest ancestor of a component, starting with the component
   * itself, matching a specific class.
   * Throws an IllegalArgumentException if clazz is null.
   *
   * @return Optional.empty if comp is null or no match is found
   */
  public static <T extends BComplex> Optional<T> closestAncestor(BComplex comp, Class<T> clazz)
  {
    if (clazz == null)
    {
      throw new IllegalArgumentException("type required");
    }

    BComplex childComponent = comp;
    
    while (childComponent != null)
    {
      // The component itself is tested first, so it is returned when it already matches.
      if (clazz.isAssignableFrom(childComponent.getClass()))
      {
        break;
      }
      childComponent = childComponent.getParent();
    }
    
    return Optional.ofNullable((T)childComponent);
  }
  
  /**
  * Compiles a SlotPath from the passed in ancestor complex the passed in complex.
  * Throws an IllegalArgumentException if either parameter is null.
  * @param ancestor the starting complex where the SlotPath should start from
  * @param descendant the complex for which the SlotPath is being compiled 
  * @return Optional.empty if ancestor was not an actual ancestor of the descendant in the hierarchy
  */
 public static Optional<SlotPath> slotPathFromAncestor(BComplex ancestor, BComplex descendant)
 {
    if (ancestor == null)
    {
      throw new IllegalArgumentException("ancestor required");
    }
    
    if (descendant == null)
    {
      throw new IllegalArgumentException("descendant required");
    }
   
   List<Property> properties = new ArrayList<>();
   
   BComplex child = descendant;
   
   // Walking up collects property names from the descendant toward the ancestor; passing the same
   // object for both gives an empty path.
   while (child != null && child != ancestor)
   {
     properties.add(child.getPropertyInParent());
     child = child.getParent();
   }
   
   // Reaching the top without meeting the ancestor means the two are not related.
   if (child != ancestor)
   {
     return Optional.empty();
   }
   
   String[] propNames = new String[properties.size()];
   int len = properties.size();
   for (int i = 0; i < len; i++)
   {
     // Names are stored in reverse so the path reads from the ancestor down, for example a/b/c.
     propNames[len - i - 1] = properties.get(i).getName();
   }
   
   return Optional.of(new SlotPath(String.join("/", propNames)));
 }
  
  
  

  /**
   * Recurisvely traverse the children of the specified complex looking for
   * children which are instanceof the specified class.  Add all matches to the
   * specified list.
   */
  private static <T> void getDescendants(List<T> list, BComplex c, Class<?> cls)
  {
    SlotCursor<Property> sc = c.getProperties();
    while (sc.next())
    {
      BObject o = sc.get();
      if (cls.isInstance(o))
      {
        T match = (T) o;
        list.add(match);
      }
      // Matches are still searched for inside, so nested matches appear after their matching
      // parent.
      if (o instanceof BComplex)
        getDescendants(list, (BComplex)o, cls);
    }
  }
  
  /**
   * Sets or adds a slot.  If a property with the specified name
   * already exists on the specified component, then it is set
   * with the specified value.  Otherwise a new property of the
   * specified name is added with the appropriate flags, value,
   * and facets.<p>
   *
   * This is a suitable replacement for Complex.set(String, BValue)
   * and Complex.add(String, BValue, Context) with respect to
   * determinism.
   */
  public static Property setOrAdd(
    BComponent c, String name, BValue value,
    int flags, BFacets facets, Context context)
  {
    Property p = c.getProperty(name);
    // An existing property is set with the new value only; the flags and facets passed in apply
    // only when a property is added.
    if (p != null)
      c.set(p, value, context);
    else
      p = c.add(name, value, flags, facets, context);
    return p;
  }
  
  /**
   * Sets or adds a slot.  If a property with the specified name
   * already exists on the specified component, then it is set
   * with the specified value.  Otherwise a new property of the
   * specified name is added with no flags and no facets.<p>
   *
   * This is a suitable replacement for Complex.set(String, BValue)
   * and Complex.add(String, BValue, Context) with respect to
   * determinism.
   */
  public static Property setOrAdd(
    BComponent c, String name, BValue value,
    Context context)
  {
    return setOrAdd(c, name, value, 0, null, context);
  }
  
  /**
   * Returns true if the specified component has any descendant though
   * the property tree with given type.  Types are matched with Type.is().
   */
  private static synchronized boolean hasDescendant(BComplex c, Type type)
  {
    Objects.requireNonNull(c);
    Objects.requireNonNull(type);
    
    boolean found = false;
    SlotCursor<Property> sc = c.getProperties();
    // The loop stops at the first match, and a subtree is entered only if its root did not match.
    while (sc.next() && !found)
    {
      BObject child = sc.get();
      found = child.getType().is(type);

      if (child instanceof BComplex && !found)
      {
        found = hasDescendant((BComplex)child, type);
      }
    }
    return found;
  }


}
