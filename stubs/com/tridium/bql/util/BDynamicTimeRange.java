package com.tridium.bql.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Stands in for the query module's dynamic time range: a time range
 * named relative to now (e.g. "today", "last24Hours"), kept by its name.
 */
public final class BDynamicTimeRange
  extends BSimple
{
  /**
   * Get the range of the name.
   */
  public static BDynamicTimeRange make(String name)
  {
    return (BDynamicTimeRange)new BDynamicTimeRange(name).intern();
  }

  private BDynamicTimeRange(String name)
  {
    this.name = name;
  }

  public int hashCode() { return name.hashCode(); }

  public boolean equals(Object o)
  {
    return o instanceof BDynamicTimeRange && ((BDynamicTimeRange)o).name.equals(name);
  }

  public void encode(DataOutput out) throws IOException { out.writeUTF(name); }

  public BObject decode(DataInput in) throws IOException { return make(in.readUTF()); }

  public String encodeToString() { return name; }

  public BObject decodeFromString(String s) { return make(s); }

  private final String name;

  /** Every time. */
  public static final BDynamicTimeRange DEFAULT = new BDynamicTimeRange("all");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicTimeRange.class);
}
