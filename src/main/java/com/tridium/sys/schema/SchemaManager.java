/*
 * Keeps the registry of loaded types, indexed by a numeric id and also by class name, and renders
 * diagnostic spy pages for it. load reserves the next id, introspects the class with elevated
 * privileges through an Introspector, then stores the result in both the id array and the
 * class-name map; the unload methods clear both and lower nextId past empty trailing slots. The
 * public methods share the types array, nextId and byClass under the manager's own lock. The spy
 * pages read the same array and each simple type's intern cache, and can clear that cache on
 * request.
 */
package com.tridium.sys.schema;

import com.tridium.sys.Nre;
import com.tridium.util.EscUtil;

import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeIntrospectionException;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;

public class SchemaManager
{
  ////////////////////////////////////////////////////////////////
  // API
  ////////////////////////////////////////////////////////////////
  
  /**
   * Get the Type for the specified id.
   */
  public synchronized Type getType(int id)
  {
    // Both an id that falls outside the array and an id whose slot is empty end in
    // TypeNotFoundException with the id as the message.
    Type type = null;
    try
    {
      // A negative id or one past the array's end lands in the catch below, so it is reported the
      // same way as an unloaded slot.
      type = types[id];
    }
    catch (ArrayIndexOutOfBoundsException ignore) {}
    
    if (type == null)
      throw new TypeNotFoundException(String.valueOf(id));
    
    return type;
  }
  
  /**
   * Get the type associated with the specified class.
   */
  public synchronized Type getType(Class<?> cls)
  {
    // The lookup is keyed by class name, so two same-named classes from different class loaders
    // share one entry.
    Type t = byClass.get(cls.getName());
    if (t != null) return t;
    
    // special handling for primitives
    if (cls == Boolean.TYPE)   return getBooleanType();
    // These five primitives and String are only checked after the name lookup misses, and they
    // resolve to the cached baja types without touching byClass.
    if (cls == Integer.TYPE)   return getIntegerType();
    if (cls == Long.TYPE)      return getLongType();
    if (cls == Float.TYPE)     return getFloatType();
    if (cls == Double.TYPE)    return getDoubleType();
    if (cls == String.class)   return getStringType();
    
    // force static initializer to register the type
    try
    { 
      // if we can create an instance, then the static 
      // initializer might have been triggered to register the type
      cls.newInstance(); 
    } 
    catch(Throwable ignore) 
    {}     
    
    // Second lookup, after the attempt to instantiate may have run the class's static initializer
    // and registered it.
    t = byClass.get(cls.getName());
    if (t != null) return t;
    
    // since the type still isnt loaded, that means its most likely a
    // component and hence it won't instantiate via newInstance...
    // 
    // try to get the TYPE constant just to get static initialization
    try { cls.getField("TYPE").get(null); } 
    catch(Throwable ignore) {}
    
    // Third lookup, after reading the static TYPE field may have forced static initialization for
    // classes that cannot be instantiated.
    t = byClass.get(cls.getName());
    if (t != null) return t;

    // Reached only when neither attempt caused the class to register itself.
    throw new TypeNotFoundException(cls.getName());
  }
  
  /**
   * Get a snapshot of the current types from the manager.
   */
  public synchronized Type[] getTypes()
  {
    // Only slots 0 through nextId-1 are copied, and slots emptied by unload or by a replacing load
    // come back as null entries, so callers must skip nulls.
    Type[] copy = new Type[nextId];
    System.arraycopy(types, 0, copy, 0, copy.length);
    return copy;
  }
     
  /**
   * Load the specified class as a Type.
   */
  public synchronized Type load(Class<?> cls)
  {                       
    // The id is reserved before introspection so the introspector can build the type with it;
    // because unload can lower nextId, ids freed at the end of the array can be handed out again.
    int id = nextId++;
    Type type = load(id, cls);
    // The type spec string is what identifies an earlier type to be replaced, independent of its
    // id or class.
    String typeSpec = type.toString();
    
    // an already loaded type with the same type spec is replaced:
    // its slot is emptied and the new type keeps the reserved id
    int len = Math.min(nextId, types.length);
    // The new type is not stored yet, so the scan cannot match itself, and only the first matching
    // slot is emptied.
    for(int i = 0; i<len; ++i)
    {        
      if (types[i] != null && types[i].toString().equals(typeSpec))
      {
        types[i] = null;
        break;
      }
    }
    
  
    // Growth example: with 256 slots and id 256, the new length is max(512, 266) = 512, and
    // existing slots keep their indexes.
    if (id >= types.length)
    {
      int len1 = Math.max(types.length*2, id+10);
      Type[] temp = new Type[len1];
      System.arraycopy(types, 0, temp, 0, types.length);
      types = temp;
    }
    
    // A later load of a class with the same name overwrites this entry, so byClass always points
    // at the newest type for that name.
    byClass.put(type.getTypeClass().getName(), type);
    
    types[id] = type;
                        
    return type;                    
  }
  
  /**
   * Return whether or not a type with the specified typespec
   * string is loaded.
   */
  public synchronized boolean isTypeLoaded(String typeSpec)
  {
    // Scans every slot, including those beyond nextId, comparing each type spec's string form with
    // the argument.
    return Arrays
      .stream(types)
      .filter(t -> t != null && typeSpec.equals(t.getTypeSpec().toString()))
      .findAny().isPresent();
  }

  /**
   * Unload a schema that was previously loaded by this manager.
   *
   * @return true if a schema was unloaded, otherwise false
   */
  public synchronized boolean unload(Class<?> cls)
  {
    // Found by class name, so this unloads whichever type currently holds that name in byClass.
    Type type = byClass.get(cls.getName());
    if (type != null)
    {
      this.types[type.getId()] = null;
      while (nextId > 0 && nextId <= types.length && types[nextId - 1] == null) nextId--;
      byClass.remove(cls.getName());
      return true;
    }
    return false;
  }

  /**
   * Unload a collection of schemas that were previously loaded by this manager.
   *
   * @return true if a schema was unloaded, otherwise false
   */
  public synchronized boolean unload(Collection<Class<?>> classes)
  {
    // The mapping has side effects. Each dropped type also loses its byClass entry and leaves
    // its slot empty. Matching uses the Class object, not its name.
    int[] removed = {0};
    // The replacement array has the same length as the current one, so every surviving type keeps
    // its id as its index.
    Type[] newTypes = Arrays
      .stream(this.types)
      .map(t -> {
        if (t == null)
        {
          return null;
        }

        var c = t.getTypeClass();
        if (classes.contains(c))
        {
          byClass.remove(c.getName());
          removed[0]++;
          return null;
        }
        else
        {
          return t;
        }
      })
      .toArray(Type[]::new);

    // A non-zero count means at least one type matched and was removed.
    if (removed[0] > 0)
    {
      // The new array is installed only when something matched; otherwise the original array stays
      // in place.
      this.types = newTypes;
      while (nextId > 0 && nextId <= newTypes.length && newTypes[nextId - 1] == null) nextId--;
      return true;
    }
    return false;
  }

  ////////////////////////////////////////////////////////////////
  // Introspection
  ////////////////////////////////////////////////////////////////
  
  /**
   * Load the specified classname with the specified id.
   */
  private Type load(int id, Class<?> cls)
  {
    // doPrivileged runs the introspection with this code's own permissions rather than those of
    // whoever called load.
    return AccessController.doPrivileged((PrivilegedAction<Type>) () -> loadPrivileged(id, cls));
  }  

  private Type loadPrivileged(int id, Class<?> cls)
  {
    // Start time for the FINE log in the finally block, which runs on both success and failure.
    long t1 = System.currentTimeMillis();    
    try
    {
      return Introspector.create(id, cls).introspect();
    }
    catch(TypeIntrospectionException e)
    {
       log.severe("Cannot load type for \"" + cls.getName() + "\"");
       // Introspection errors are rethrown as they are, while any other throwable is wrapped into
       // a TypeIntrospectionException below.
       throw e;
    }
    catch(Throwable e)
    {      
      e.printStackTrace();
      log.log(Level.SEVERE, "ERROR: Cannot load type for \"" + cls.getName() + "\"", e);
      throw new TypeIntrospectionException(cls, e.toString());
    }        
    finally
    {
      long t2 = System.currentTimeMillis();
      if (log.isLoggable(Level.FINE))
        log.fine("Loaded \"" + cls.getName() + "\" [" + (t2-t1) + "ms]");
    }
  }  
   

  public void postInit()
  {
    // The spy page is only reachable after this registration has run.
    Nre.spySysManagers.add("schemaManager", new Page());
  }

  /**
   * Spy directory that lists every loaded type with its intern cache size and links to a CachePage
   * for each type that has interned instances.
   */
  public class Page
    extends SpyDir
  {
    public Spy find(String name)
    {
      // The name is the escaped type spec produced by hyperlink, so unescaping it yields the spec
      // again.
      return new CachePage(BTypeSpec.make(EscUtil.slot.unescape(name)));
    }

    public void write(SpyWriter out)
      throws Exception
    {
      out.startTable(true);

      String title = "Loaded Types";
      // The debug figures only exist while intern debugging is on; the cache size limit is shown
      // only when a limit below Integer.MAX_VALUE was configured.
      if (SimpleType.internDebug)
      {
        title += " (Max Intern Ticks = " + SimpleType.maxInternTicks + ")";
        if (SimpleType.maxCacheSize != Integer.MAX_VALUE)
          title += " - Intern Max Cache Size = " + SimpleType.maxCacheSize;
      }
      out.trTitle(title, 4);

      {
        // Walks the whole array, including empty slots past nextId, and skips nulls.
        for(Type type : types)
        {
          if (type != null)
          {
            WeakHashMap<BSimple, SoftReference<BSimple>> cache = null;
            if (type instanceof SimpleType)
              cache = ((SimpleType)type).internMap;
            // Four columns per row: id, module name, type name, and the cache link or status text.
            out.tr(
              "" + type.getId(),
               type.getModule().getModuleName(),
               type.getTypeName(),
               hyperlink(out, type, cache));
          }
        }
      }

      out.endTable();
    }

    String hyperlink(SpyWriter out, Type type, WeakHashMap<BSimple, SoftReference<BSimple>> cache)
    {
      // A link is produced only when the type has a non-empty intern map, and it shows the entry
      // count and the reuse counter.
      if ((cache != null) && (!cache.isEmpty()))
      {
        String desc = "Intern Size = " + cache.size() + " (Reuse count = " + ((SimpleType)type).reuseCounter + ")";
        BTypeSpec typeSpec = type.getTypeSpec();
        try
        {
          // The type spec is escaped as a slot name so that Page.find can unescape it back into
          // the same spec.
          return "<a href='" +
                 out.href(EscUtil.slot.escape(typeSpec.encodeToString())) +
                 "'>" + desc + "</a>";
        }
        catch(Exception e) { e.printStackTrace(); return ""; }
      }

      // A simple type without an intern map shows this text, while types that are not simple get
      // an empty cell.
      if ((type instanceof SimpleType) && (!((SimpleType)type).interningEnabled()))
        return "Interning disabled";

      return "";
    }
  }

  /**
   * Spy page for one simple type's intern cache; it lists the live interned values and offers a
   * clear link that carries a CSRF token.
   */
  class CachePage extends SpyDir
  {
    CachePage(BTypeSpec typeSpec)
    {
      this.typeSpec = typeSpec;
    }

    public Spy find(String name)
    {
      // The cache is cleared only when the requested name is "clear" and its CSRF token checks
      // out; any other name just shows the page.
      if (SpyWriter.verifyNameAndCsrfToken(name, "clear"))
      {
        Type type = typeSpec.getResolvedType();
        if (type instanceof SimpleType)
        {
          // Locks the intern map itself, which is the same lock intern holds, so a clear cannot
          // interleave with a lookup or insert.
          synchronized (((SimpleType)type).internMap)
          {
            ((SimpleType)type).internMap.clear();
            ((SimpleType)type).reuseCounter = 0;
          }
        }
      }
      // Returning this page means it is rendered again after a clear, now showing the emptied
      // cache.
      return this;
    }

    public void write(SpyWriter out)
      throws Exception
    {
      int size = 0;
      Map<BSimple, SoftReference<BSimple>> cache = null;
      // The type is resolved on each write, so the page reflects the current intern map even after
      // interning was switched on or off.
      Type type = typeSpec.getResolvedType();
      if (type instanceof SimpleType)
        cache = ((SimpleType)type).internMap;

      if (cache != null)
        size = cache.size();

      out.startTable(true);

      boolean showTimesReused = SimpleType.internDebug;
      // The extra reuse-count column exists only in intern debug mode, when counterMap is kept.
      int columnCount = showTimesReused ? 2 : 1;

      String title =  size + " Interned Instances of " + typeSpec +
        " (Reuse count = " + ((SimpleType)type).reuseCounter + ")";

      // The clear link is offered only when there is something to clear.
      if (size > 0)
        title = title + "<a href='" + out.href(SpyWriter.addCsrfToken("clear")) + "'>  Clear Intern Cache</a>";
      out.trTitle(title, columnCount);
      if (showTimesReused)
        out.w("<tr><th>Reuse Count</th><th>toString()</th></tr>\n");
      else
        out.w("<tr><th>toString()</th></tr>\n");
      if (cache != null)
      {
        SoftReference<BSimple>[] values = null;
        // The values are copied while the map is locked and rendered afterwards, so output does
        // not hold up interning.
        synchronized (cache)
        {
          @SuppressWarnings("unchecked")
          SoftReference<BSimple>[] temp = cache.values().toArray(
            (SoftReference<BSimple>[])Array.newInstance(SoftReference.class, cache.size()));
          values = temp;
        }

        if (values != null)
        {
          BValue val;
          SoftReference<BSimple> ref;
          for(int i=0; i<values.length; ++i)
          {
            ref = values[i];
            val = null;
            // Soft references may already have been cleared by the garbage collector, and those
            // entries are skipped.
            if (ref != null)
              val = ref.get();
            if (val != null)
            {
              if (showTimesReused)
              {
                // A value with no entry in counterMap has never been reused and is shown as 0.
                Integer reuseCount = ((SimpleType)type).counterMap.get(val);
                String count = "0";
                if (reuseCount != null)
                  count = "" + reuseCount;
                out.tr(count, val.toString());
              }
              else
                out.tr(val.toString());
            }
          }
        }
      }
      out.endTable();
    }

    /**
     * Spec of the type whose cache this page shows, decoded from the link name in Page.find.
     */
    BTypeSpec typeSpec;
  }                  
  
  
////////////////////////////////////////////////////////////////
// UltraTypes
////////////////////////////////////////////////////////////////
  
  final Type getBooleanType() { if (booleanType == null) booleanType = Sys.getType("baja:Boolean"); return booleanType; }
  /**
   * Each getter looks the baja type up once and caches it in the field below; getType(Class) calls
   * them while holding the manager lock.
   */
  final Type getIntegerType() { if (integerType == null) integerType = Sys.getType("baja:Integer"); return integerType; }
  final Type getLongType()    { if (longType    == null) longType    = Sys.getType("baja:Long");    return longType;    }
  final Type getFloatType()   { if (floatType   == null) floatType   = Sys.getType("baja:Float");   return floatType;   }
  final Type getDoubleType()  { if (doubleType  == null) doubleType  = Sys.getType("baja:Double");  return doubleType;  }
  final Type getStringType()  { if (stringType  == null) stringType  = Sys.getType("baja:String"); return stringType;  }

  Type booleanType;
  Type integerType;
  Type longType;
  Type floatType;
  Type doubleType;
  Type stringType;                         

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  static Logger log = Logger.getLogger("sys.schema");
  /**
   * One past the highest id handed out, lowered by unload when trailing slots become empty.
   */
  private int nextId;
  /**
   * Indexed by type id; empty slots mark ids that were unloaded or replaced, and the array only
   * grows.
   */
  private Type[] types = new Type[256];
  /**
   * Keyed by class name and kept in step with types by load and the unload methods.
   */
  private final Map<String,Type> byClass = new Hashtable<String, Type>();
  private static final boolean verbose = true;

                                     
}
