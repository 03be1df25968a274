/*
 * Holds an alarm column's name, display name and facets, and serializes them as two UTF strings, a
 * presence flag and, when present, the facets' string encoding; read consumes fields in the same
 * order write emits them.
 */
package com.tridium.alarm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BFacets;

/**
 * Name, display name and facets of an alarm column.
 */
public class AlarmColumnSpec
{

  public AlarmColumnSpec(String name, String displayName, BFacets facets)
  {
    this.name = name;
    this.displayName = displayName;
    // Null facets become BFacets.NULL so write can call isNull without a null check.
    this.facets = facets == null ? BFacets.NULL : facets;
  }
  
  public void write(DataOutput out)
    throws IOException
  {
    out.writeUTF(name);
    out.writeUTF(displayName);
    
    if (facets.isNull())
    {
      // Empty facets are written as just a false flag; read then passes null, which the
      // constructor turns back into BFacets.NULL.
      out.writeBoolean(false);
    }
    else
    {
      out.writeBoolean(true);
      out.writeUTF(facets.encodeToString());
    }
    
  }

  public static AlarmColumnSpec read(DataInput in)
    throws IOException
  {
    String name = in.readUTF();
    String displayName = in.readUTF();
        
    BFacets facets = null;

    boolean hasFacets = in.readBoolean();
    if (hasFacets) facets = (BFacets) BFacets.DEFAULT.decodeFromString(in.readUTF());
      
    return new AlarmColumnSpec(name, displayName, facets);
  }
  

  final public String name;
  final public String displayName;
  final public BFacets facets;
}
