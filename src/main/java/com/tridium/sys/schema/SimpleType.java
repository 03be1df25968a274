/*
 * Describes a BSimple class and can intern its instances so that equal values share one object.
 * intern looks an instance up in a per-type weak map whose values are soft references, returns the
 * cached equal instance when it is still alive, and otherwise stores the new one unless the cache
 * has reached maxCacheSize. Whether a type interns is decided at construction from VM properties
 * and an exclusion list, and setInterningEnabled can switch every registered simple type at once.
 * Debug mode adds per-instance reuse counts and the longest intern time, which the schema spy
 * pages display.
 */
package com.tridium.sys.schema;

import java.lang.ref.SoftReference;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * SimpleType is the type of BSimple classes, with optional
 * interning of their instances.
 */
public class SimpleType
  extends NType
{
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  SimpleType(Introspector introspector, BSimple defaultInstance, char dataTypeSymbol)
  {
    super(introspector);        
    this.defaultInstance = defaultInstance;
    this.dataTypeSymbol = dataTypeSymbol;

    // Uses the same lock as setInterningEnabled, so a type built during a global switch sees a
    // consistent flag and exclusion list.
    synchronized (noInternTypes)
    {
      // The exclusion list is matched against the type's string form, for example baja:Double.
      internMap = ((internDisabled == true) || (noInternTypes.contains(toString()))) ?
        null : new java.util.WeakHashMap<BSimple, SoftReference<BSimple>>();
    }
  }                                     
  
  ////////////////////////////////////////////////////////////////
  // Interning
  ////////////////////////////////////////////////////////////////

  public final BSimple intern(BSimple instance)
  {
    long startTicks;
    // Read once into a local so that a concurrent setInterningEnabled replacing internMap cannot
    // change the map in the middle of this call.
    Map<BSimple, SoftReference<BSimple>> map = internMap;
    BSimple cachedSimple;
    SoftReference<BSimple> reference;
    Integer reuseCount;
    
    // When interning is off for the type, the caller's instance is returned unchanged.
    if (map == null)
      return instance;

    startTicks = internDebug ? Clock.ticks() : 0;

    // the instance may opt out of interning through the framework hook
    if (instance.fw(Fw.SKIP_INTERN, instance, null, null, null) == Boolean.TRUE)
      return instance;
                      
    synchronized(map)
    {    
      // The lookup relies on the BSimple's equals and hashCode, so an equal but distinct instance
      // finds the cached one.
      reference = map.get(instance);
      if (reference != null)
      {
        cachedSimple = reference.get();
        // A cleared soft reference falls through to the insert below, which replaces the stale
        // entry with the new instance.
        if (cachedSimple != null)
        {
          // Counts reuses for this type and is reset by the spy clear action and by
          // setInterningEnabled.
          reuseCounter++;
          if (internDebug)
          {
            reuseCount = counterMap.get(cachedSimple);
            if (reuseCount != null)
              counterMap.put(cachedSimple, ++reuseCount);
            else
              counterMap.put(cachedSimple, 1);

            maxInternTicks = Math.max(maxInternTicks, Clock.ticks() - startTicks);
          }
          return cachedSimple;
        }
      }
      
      // Once the map holds maxCacheSize entries, new values are returned without being cached; the
      // default limit of Integer.MAX_VALUE is effectively unlimited.
      if (map.size() < maxCacheSize)
        map.put(instance, new SoftReference<BSimple>(instance));
    }

    if (internDebug)
      maxInternTicks = Math.max(maxInternTicks, Clock.ticks() - startTicks);

    return instance;
  }

  public final boolean interningEnabled()
  {
    return internMap != null;
  }

  public static void setInterningEnabled(boolean enabled)
  {
    synchronized (noInternTypes)
    {
      // Nothing changes when the VM property disabled interning at startup or when the requested
      // state is already in effect.
      if (internDisabledOnVm || (internDisabled == !enabled))
        return;

      internDisabled = !enabled;

      SimpleType sType;
      Type resolved;

      // Walks every registered subtype of BSimple and resolves each one to its SimpleType.
      TypeInfo[] t = Sys.getRegistry().getTypes(BSimple.TYPE.getTypeInfo());
      for(TypeInfo info : t)
      {
        resolved = info.getTypeSpec().getResolvedType();
        sType = (SimpleType)resolved;
        if (sType.interningEnabled() != enabled)
        {
          sType.reuseCounter = 0;
          // When enabling, excluded types stay without a map; each switch also discards any cached
          // instances and debug counts.
          if ((enabled == true) && (!noInternTypes.contains(sType.toString())))
          {
            sType.internMap = new java.util.WeakHashMap<BSimple, SoftReference<BSimple>>();
            sType.counterMap = internDebug ? new java.util.WeakHashMap<BSimple, Integer>() : null;
          }
          else
          {
            sType.internMap = null;
            sType.counterMap = null;
          }
        }
      }
    }
  }


  
  ////////////////////////////////////////////////////////////////
  // Defaults
  ////////////////////////////////////////////////////////////////

  
  public final BObject getInstance()
  {
    // checkConcrete runs before the default instance is returned.
    checkConcrete();
    return defaultInstance;
  }
   
  public final boolean isDataType()
  {
    // Symbol 0 is what SimpleIntrospector returns for classes outside its data type table.
    return dataTypeSymbol != 0;
  }
  
  public final char getDataTypeSymbol()
  {
    return dataTypeSymbol;
  }         
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final boolean internDisabledOnVm = AccessController.doPrivileged(
    new PrivilegedAction<Boolean>()
    {
      public Boolean run()
      {
        return Boolean.getBoolean("niagara.intern.disabled");
      }
    });
  /**
   * Starts from the VM property and afterwards changes only through setInterningEnabled.
   */
  static volatile boolean internDisabled = internDisabledOnVm;
  static final int maxCacheSize = AccessController.doPrivileged(
    new PrivilegedAction<Integer>()
    {
      public Integer run()
      {
        // Defaults to Integer.MAX_VALUE when the property is unset.
        return Integer.getInteger("niagara.intern.maxCacheSize", Integer.MAX_VALUE);
      }
    });
  static final String defaultExcludedTypes = 
    "baja:AbsTime;baja:Double;baja:Float;baja:Integer;baja:Long;baja:Ord;baja:OrdList;baja:Uuid";
  /**
   * Filled from the semicolon-separated property, or from the default list above when it is unset,
   * and left empty when interning is disabled on the VM.
   */
  static final List<String> noInternTypes = new ArrayList<String>();
  static
  {
    String types;

    if (internDisabledOnVm == false)
    {
      types = AccessController.doPrivileged(
        new PrivilegedAction<String>()
        {
          public String run()
          {
            return System.getProperty("niagara.intern.excludeTypes",
                      defaultExcludedTypes);
          }
        });

      if (types != null)
      {
        StringTokenizer tokenizer = new StringTokenizer(types, ";");
        while (tokenizer.hasMoreTokens())
        {
          try
          {
            noInternTypes.add(tokenizer.nextToken());
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Null while the type does not intern; values are soft references so cached instances can still
   * be collected under memory pressure.
   */
  WeakHashMap<BSimple, SoftReference<BSimple>> internMap;
  static final boolean internDebug =
    AccessController.doPrivileged(
    new PrivilegedAction<Boolean>()
    {
      public Boolean run()
      {
        return Boolean.getBoolean("niagara.intern.debug");
      }
    });
  static volatile long maxInternTicks;
  long reuseCounter;
  /**
   * Only created in debug mode, where it tallies reuses per cached instance.
   */
  Map<BSimple, Integer> counterMap = internDebug ? new java.util.WeakHashMap<BSimple, Integer>() : null;

  BSimple defaultInstance;
  final char dataTypeSymbol;            

            
}
