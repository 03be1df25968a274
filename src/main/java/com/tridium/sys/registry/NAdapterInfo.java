/*
 * Records an adapter as three types: the adapter type, the type it converts from and the type it
 * converts to. These are read and written through RegistryDatabase in the fixed order type, from,
 * to, and matched against optional query types.
 */
package com.tridium.sys.registry;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.baja.registry.TypeInfo;

public class NAdapterInfo
{

  /**
   * A null query side acts as a wildcard; a given side must satisfy is() against the adapter's
   * type.
   */
  public boolean isMatch(TypeInfo fromQuery, TypeInfo toQuery)
  {
    if (fromQuery == null)
    {
      if (toQuery == null) return true;
      return toQuery.is(this.to);
    }
    else
    {
      if (toQuery == null) return fromQuery.is(this.from);
      else return fromQuery.is(this.from) && toQuery.is(this.to);
    }
  }


  void read(RegistryDatabase db, DataInputStream in)
    throws Exception
  {
    // Order must match write, or the fields would be swapped on reload.
    this.type = NTypeInfo.readType(db, in);
    this.from = NTypeInfo.readType(db, in);
    this.to   = NTypeInfo.readType(db, in);
  }
   
  void write(RegistryDatabase db, DataOutputStream out)
    throws Exception
  { 
    NTypeInfo.writeType(db, out, type);
    NTypeInfo.writeType(db, out, from);
    NTypeInfo.writeType(db, out, to);
  }

  public int hashCode()
  {
    // Hashes only type, which stays consistent with equals because equal adapters share a type.
    return type.hashCode();
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof NAdapterInfo)) return false;
    NAdapterInfo x = (NAdapterInfo)o;
    return type.equals(x.type) && from.equals(x.from) && to.equals(x.to);
  }
       
  NTypeInfo type;
  NTypeInfo from;
  NTypeInfo to;
  
}
