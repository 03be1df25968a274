package com.tridium.util;

import java.util.LinkedList;

import javax.baja.sys.BObject;
import javax.baja.sys.Type;

/**
 * ClassUtil - has various static methods which deal with classes.
 *
 */
public abstract class ClassUtil
{

  /**
   * Get the classes of the supplied objects.
   */
  public static Class<?>[] classes(Object[] obj)
  {
    // Every element must be non-null; a null element throws NullPointerException.
    Class<?>[] cls = new Class[obj.length];
    for (int i=0; i<obj.length; ++i) cls[i] = obj[i].getClass();
    return cls;
  }
  
  /**
   * Get the most specific class shared by all the given classes.
   */
  public static Class<?> baseClass(Class[] cls)
  {
    // get superclass hierarchy of each base class
    LinkedList[] hierarchy = new LinkedList[cls.length];
    // Each hierarchy list is built root first, for example Object, Number, Integer, so index n
    // holds the same depth in every list.
    for (int i=0; i<cls.length; ++i)
    {
      hierarchy[i] = new LinkedList<Class<?>>();
      Class<?> x = cls[i];
      while (x != null)
      {
        hierarchy[i].addFirst(x);
        x = x.getSuperclass();
      }
    }

    // search down all hierarchy stacks till we diverge
    Class<?> found = (Class<?>)hierarchy[0].get(0);
    for (int n=0; n!=hierarchy[0].size(); ++n)
    {
      Class<?> y = (Class<?>)hierarchy[0].get(n);
      for (int i=1; i<hierarchy.length; ++i)
        if (n==hierarchy[i].size() || !y.equals(hierarchy[i].get(n))) return found;
      found = y;
    }
    return found;
  }

  /**
   * True if all objects are an instance of the class.
   */
  public static boolean all(Object[] obj, Class<?> cls)
  {
    for (int i=0; i<obj.length; ++i)
    {
      // A null element fails the test even though it holds no wrong type.
      if (obj[i] == null) return false;
      if (!cls.isAssignableFrom(obj[i].getClass())) return false;
    }
    return true;
  }

  /**
   * True if any objects are an instance of the class.
   */
  public static boolean any(Object[] obj, Class<?> cls)
  {
    for (int i=0; i<obj.length; ++i)
      if (obj[i] != null && cls.isAssignableFrom(obj[i].getClass())) return true;
    return false;
  }

  /**
   * True if all objects are null.
   */
  public static boolean allNull(Object[] obj)
  {
    for (int i=0; i<obj.length; ++i)
      if (obj[i] != null) return false;
    return true;
  }

  /**
   * True if any objects are null.
   */
  public static boolean anyNull(Object[] obj)
  {
    for (int i=0; i<obj.length; ++i)
      if (obj[i] == null) return true;
    return false;
  }

  /**
   * True if all objects are the same class.
   */
  public static boolean sameClass(Object[] obj)
  {
    // An empty array throws here, and a null first element returns false.
    if (obj[0] == null) return false;
    Class<?> cls = obj[0].getClass();
    for (int i=1; i<obj.length; ++i)
    {
      if (obj[i] == null) return false;
      if (!cls.equals(obj[i].getClass())) return false;
    }
    return true;
  }
  
  /**
   * returns the common super Type of all the objects passed in.  This basically makes a call to
   * getCommonSuperType(Type[] types);
   * 
   * @param objs an array of no less than 1 Object should be past in
   * @return the common super Type of the objects
   */
  public static Type getCommonSuperType(BObject[] objs)
  {
    Type[] types = new Type[objs.length];

    for (int i = 0; i < objs.length; i++)
    {
      types[i] = objs[i].getType();
    }
    return getCommonSuperType(types);
  }

  /**
   * returns the common super Type of all the Types passed in.
   * 
   * @param types an array of no less than 1 Type
   * @return the common super Type of the objects
   */
  public static Type getCommonSuperType(Type[] types)
  {
    // A single type is returned as is, even if it is an interface.
    if (types.length == 1)
    {
      return types[0];
    }
    
    Type result;
    //if there are any interfaces, then we should return BObject
    for(int i = 0; i < types.length; i++)
    {
      // Any interface in the list makes BObject the answer, since only the superclass chain is
      // walked below.
      if(types[i].isInterface())
      {
        return BObject.TYPE;
      }
    }

    //we now know there are no interfaces so do the common base Type
    result = types[0];
    // The first type's supertypes are tried in turn until every other type is one; BObject ends
    // the search, as does a null supertype.
    while (result != BObject.TYPE)
    {
      boolean allMatch = true;
      for (int i = 1; i < types.length; i++)
      {
        if (!types[i].is(result))
        {
          allMatch = false;
          break;
        }
      }
      if (allMatch)
      {
        break;
      }
      result = result.getSuperType();
      if (result == null)
      {
        result = BObject.TYPE;
      }
    }
    return result;
  }

} // class
