// Stand-in for the fox protocol's message: an ordered list of named tuples with a binary form.
package com.tridium.fox.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * FoxMessage is a list of named tuples.  It is written as the tuple count, then per
 * tuple its name, a kind byte and the value.
 */
public class FoxMessage
  extends FoxTuple
{
  /**
   * Make an unnamed message.
   */
  public FoxMessage()
  {
    this("");
  }

  /**
   * Make a message with the name it has as a tuple.
   */
  public FoxMessage(String name)
  {
    super(name, null);
  }

////////////////////////////////////////////////////////////////
// Add
////////////////////////////////////////////////////////////////

  public void add(String name, String value) { tuples.add(new FoxTuple(name, value)); }

  public void add(String name, int value) { tuples.add(new FoxTuple(name, value)); }

  /**
   * Add a time in millis (read back with getTime).
   */
  public void add(String name, long value) { tuples.add(new FoxTuple(name, value)); }

  public void add(String name, boolean value) { tuples.add(new FoxTuple(name, value)); }

  /**
   * Add a message as a nested tuple of the name.
   */
  public void add(String name, FoxMessage value)
  {
    FoxMessage m = new FoxMessage(name);
    m.tuples = value.tuples;
    tuples.add(m);
  }

////////////////////////////////////////////////////////////////
// Get
////////////////////////////////////////////////////////////////

  /**
   * The getters without a default throw NoSuchElementException when the tuple is missing.
   */
  public String getString(String name) { return (String)need(name); }

  public String getString(String name, String def) { Object v = find(name); return v == null ? def : (String)v; }

  public int getInt(String name) { return (Integer)need(name); }

  public boolean getBoolean(String name) { return (Boolean)need(name); }

  public long getTime(String name) { return (Long)need(name); }

  public long getTime(String name, long def) { Object v = find(name); return v == null ? def : (Long)v; }

  public FoxMessage getMessage(String name) { return (FoxMessage)need(name); }

  /**
   * Get every tuple of the name, in order.
   */
  public FoxTuple[] list(String name)
  {
    return tuples.stream().filter(t -> t.name.equals(name)).toArray(FoxTuple[]::new);
  }

  private Object find(String name)
  {
    for (FoxTuple t : tuples)
      if (t.name.equals(name)) return t instanceof FoxMessage ? t : t.value;
    return null;
  }

  private Object need(String name)
  {
    Object v = find(name);
    if (v == null) throw new NoSuchElementException("Missing tuple: " + name);
    return v;
  }

////////////////////////////////////////////////////////////////
// Binary form
////////////////////////////////////////////////////////////////

  /**
   * Write the tuples.
   */
  public void write(DataOutput out)
    throws IOException
  {
    out.writeInt(tuples.size());
    for (FoxTuple t : tuples)
    {
      out.writeUTF(t.name);
      Object v = t.value;
      if (t instanceof FoxMessage) { out.writeByte('m'); ((FoxMessage)t).write(out); }
      else if (v instanceof Integer) { out.writeByte('i'); out.writeInt((Integer)v); }
      else if (v instanceof Long) { out.writeByte('t'); out.writeLong((Long)v); }
      else if (v instanceof Boolean) { out.writeByte('z'); out.writeBoolean((Boolean)v); }
      else
      {
        byte[] b = String.valueOf(v).getBytes(StandardCharsets.UTF_8);
        out.writeByte('s');
        out.writeInt(b.length);
        out.write(b);
      }
    }
  }

  /**
   * Read tuples written by write() and append them to this message.
   */
  public void read(DataInput in)
    throws IOException
  {
    for (int n = in.readInt(); n > 0; n--)
    {
      String name = in.readUTF();
      int kind = in.readByte();
      switch (kind)
      {
        case 'm': FoxMessage m = new FoxMessage(name); m.read(in); tuples.add(m); break;
        case 'i': tuples.add(new FoxTuple(name, in.readInt())); break;
        case 't': tuples.add(new FoxTuple(name, in.readLong())); break;
        case 'z': tuples.add(new FoxTuple(name, in.readBoolean())); break;
        case 's':
          byte[] b = new byte[in.readInt()];
          in.readFully(b);
          tuples.add(new FoxTuple(name, new String(b, StandardCharsets.UTF_8)));
          break;
        default: throw new IOException("Invalid tuple kind: " + kind);
      }
    }
  }

  private List<FoxTuple> tuples = new ArrayList<>();
}
