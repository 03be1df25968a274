package com.tridium.sys.schema;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.nre.util.TextUtil;

/**
 * Given a class, MethodMap takes all its methods and builds
 * a lookup table to quickly find a method based on name and
 * parameter.
 */
class MethodMap
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  MethodMap(Class<?> cls)
  {
    // getMethods returns public methods only, inherited ones included, so non-public methods are
    // never found.
    Method[] methods = cls.getMethods();
    int len = methods.length;
    // The initial capacity is three times the method count, which limits rehashing while the map
    // is filled.
    this.map = new HashMap<>(len*3);
    for (int i =0; i <len; ++i)
    {
      // initialize map based on key value
      Method m = methods[i];
      String name = m.getName();
      // Each value is either a single Method or, after a second overload, a List of them.
      Object dup = map.get(name);
      if (dup == null)
      {
        // first method with this name
        map.put(name, m);
      }
      else if (dup instanceof Method)
      {
        // overloaded with another method
        List<Method> list = new ArrayList<Method>(5);
        list.add((Method)dup);
        list.add(m);
        map.put(name, list);
      }
      else
      {
        // overloaded with more than 2 methods
        ((List<Method>)dup).add(m);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Lookup
////////////////////////////////////////////////////////////////

  /**
   * Given a method name and a single parameter type, return the
   * matching Method or null.
   */
  Method getMethod(String name, Class<?> param)
  {
    // This reuses a shared one-slot array, so the map is not safe for concurrent calls.
    oneParam[0] = param;
    return getMethod(name, oneParam);
  }

  /**
   * Given a method name and an array of zero or more parameters,
   * return the matching Method or null.
   */
  Method getMethod(String name, Class<?>[] params)
  {
    Object value = map.get(name);
    if (value != null)
    {
      // single value or list of overloaded methods
      if (value instanceof Method)
      {
        // single
        Method m = (Method)value;
        if (isMatch(m, params)) return m;
      }
      else
      {
        // overloaded
        List list = (List)value;
        for (int i=0; i<list.size(); ++i)
        {
          Method m = (Method)list.get(i);
          if (isMatch(m, params)) return m;
        }
      }
    }
    return null;
  }

  /**
   * Utility to test method against given parameter types.
   * A parameter type of wildcard matches any type.
   */
  boolean isMatch(Method m, Class<?>[] params)
  {
    Class<?>[] actual = m.getParameterTypes();
    if (actual.length != params.length) return false;

    for (int i = 0; i<actual.length; ++i)
    {
      Class<?> expected = params[i];
      // The wildcard is MethodMap.class, which no real parameter type is, so it cannot match by
      // accident.
      if (expected == wildcard) continue;
      // The match is exact; a subtype or a boxed type does not match the declared parameter type.
      if (expected != actual[i]) return false;
    }

    return true;
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  /**
   * Utility to format a method signature to a string.
   */
  String toString(Class<?>[] params)
  {
    StringBuffer s = new StringBuffer();
    s.append('(');
    for (int i= 0; i<params.length; ++i)
    {
      if (i > 0) s.append(',');
      s.append(TextUtil.getClassName(params[i]));
    }
    s.append(')');
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static final Class<?>[] noParams = new Class[0];
  static final Class<?> wildcard = MethodMap.class;  // sentinel matching any parameter type
  private Map<String, Object> map;  // Method or List<Method>
  private Class<?>[] oneParam = new Class[1];
}
