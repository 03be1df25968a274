package com.tridium.util;

import com.tridium.sys.schema.SimpleType;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.io.BIContextEncodable;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

/**
 * SimpleFactory decodes BSimple instances from strings and caches them per type.
 * <p>
 * If interningEnabled returns true on the {@link SimpleType}, decoded instances are
 * interned with 'intern()'; otherwise they are kept in a per-type map keyed by
 * their string value.
 *
 */
public class SimpleFactory
{
  /**
   * Create an instance of a simple from the given type and
   * string value.
   */
  public BSimple make(Type type, String value)
    throws Exception
  {
    return make(type, value, null);    
  }
  
  /**
   * Create an instance of the given simple type and 
   * string value.  The decoder used is the one from 
   * the type's instance.
   */
  public BSimple make(Type type, String value, Context cx)
    throws Exception
  {
    if (!BSimple.class.isAssignableFrom(type.getTypeClass()))
      throw new IllegalStateException(type.toString() + " is not a BSimple.");
    String typeStr = type.toString();
    
    BSimple simpleValue;
    
    synchronized (pool)
    {
      // Entries are keyed by the type's string form; the first request for a type fixes that
      // type's decoder and whether it interns.
      Entry entry = pool.get(typeStr);
      if (entry == null)
      {
        //decode the simple value
        BSimple decoder = type.getInstance().asSimple();
        // Decoders that are BIContextEncodable get the context, which is null when the
        // two-argument make is used.
        if (decoder instanceof BIContextEncodable)
          simpleValue = (BSimple)((BIContextEncodable)decoder).decodeFromString(value, cx);
        else
          simpleValue = (BSimple)decoder.decodeFromString(value);
                
        Map<String, BSimple> m = null;
        boolean internEnabled = false;
        try 
        { 
          // A type that is not a SimpleType, or a failing intern, ends up here and falls back to
          // the per-type string map.
          internEnabled = ((SimpleType)type).interningEnabled(); 
          if (internEnabled)
            simpleValue = simpleValue.intern();
        }
        catch(Exception e)
        {
          internEnabled = false;
          log.fine("Could not intern type " + simpleValue.getType() + ".  Make sure hashCode() method is overridden.");
        }
        // A non-null map marks a type that caches by string value; a null map marks a type whose
        // values are interned.
        if (!internEnabled)
        {
          m = new HashMap<>();
          // The map is keyed by the raw input string, so two strings that decode to equal values
          // are cached separately.
          m.put(value, simpleValue);
        }
        pool.put(typeStr, new Entry(m, decoder, 1));
      }
      else
      {
        entry.requests++;
        // check type map
        if (entry.typeMap != null)
        {
          simpleValue = entry.typeMap.get(value);
          if (simpleValue == null)
          {
            if (entry.decoder instanceof BIContextEncodable)
              simpleValue = (BSimple)((BIContextEncodable)entry.decoder).decodeFromString(value, cx);
            else
              simpleValue = (BSimple)entry.decoder.decodeFromString(value);
            entry.typeMap.put(value, simpleValue);
          }
        }
        else
        {
          if (entry.decoder instanceof BIContextEncodable)
            simpleValue = (BSimple)((BIContextEncodable)entry.decoder).decodeFromString(value, cx);
          else
            simpleValue = (BSimple)entry.decoder.decodeFromString(value);
          // A failure to intern is only logged and the value that was not interned is returned;
          // logging itself is guarded because toString may throw as well.
          try { simpleValue = simpleValue.intern(); }
          catch(Exception e)
          {
            try 
            { 
             log.log(Level.WARNING, "Failed to intern type " + simpleValue.getType() + " for instance " + simpleValue.toString(null), e); 
            }
            catch(Exception e2)
            {
            }
          }
        }
      }
    } 

    return simpleValue;
  }
      
  //////////////////////////////////////////////////////////////////////////
  // Entry
  //////////////////////////////////////////////////////////////////////////
  
  static class Entry
  {
    Entry(Map<String, BSimple> m, BSimple decoder, int requests)
    {
      this.typeMap = m;
      this.decoder = decoder;
      this.requests = requests;
    }
    
    Map<String, BSimple> typeMap;
    BSimple decoder;
    int requests;
  }
    
  //////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////

  static Logger log = Logger.getLogger("sys.schema");
    
  private final Map<String, Entry> pool = new HashMap<>();
}
