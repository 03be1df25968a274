// Stand-in for the data recovery module's component event: one property
// change of a component tree, journaled so it can be replayed.
package com.tridium.dataRecovery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataRecoveryComponentEvent records that a property, found from a
 * component by a path of property names, took a value.
 */
public final class BDataRecoveryComponentEvent
  extends BObject
{
  /** The property of the component changed to the value. */
  public static BDataRecoveryComponentEvent makeChangeEvent(BComponent c, Property prop, BValue value)
  {
    return new BDataRecoveryComponentEvent(c.getOrdInSpace().toString(), new String[] { prop.getName() }, value);
  }

  /**
   * The property of a struct inside a component changed to the value. The
   * path from the component is read from the struct itself, so the ord and
   * frozen slot indexes the caller found are not needed here.
   */
  public static BDataRecoveryComponentEvent makeChangeEvent(BComplex instance, BOrd ord, int[] slotIndexes,
                                                            Property prop, BValue value)
  {
    List<String> path = new ArrayList<>();
    path.add(prop.getName());
    BComplex c = instance;
    while (!(c instanceof BComponent))
    {
      path.add(0, c.getPropertyInParent().getName());
      c = c.getParent();
    }
    return new BDataRecoveryComponentEvent(((BComponent)c).getOrdInSpace().toString(), path.toArray(new String[0]), value);
  }

  /** Decode an event from what encode gave. */
  public static BDataRecoveryComponentEvent decode(byte[] data)
    throws Exception
  {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    String ord = in.readUTF();
    String[] path = new String[in.readInt()];
    for (int i = 0; i < path.length; ++i) path[i] = in.readUTF();
    return new BDataRecoveryComponentEvent(ord, path, ValueDocDecoder.unmarshal(in.readUTF()));
  }

  private BDataRecoveryComponentEvent(String ord, String[] path, BValue value)
  {
    this.ord = ord;
    this.path = path;
    this.value = value;
  }

  /** The event as bytes. */
  public byte[] encode()
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeUTF(ord);
    out.writeInt(path.length);
    for (String p : path) out.writeUTF(p);
    out.writeUTF(ValueDocEncoder.marshal(value));
    out.flush();
    return bytes.toByteArray();
  }

  /** Set the property in the space to the value again. */
  public void replay(BComponentSpace space, Context cx)
    throws IOException
  {
    BComplex target = (BComplex)BOrd.make(ord).get(space);
    for (int i = 0; i < path.length - 1; ++i) target = (BComplex)target.get(path[i]);
    Property prop = target.getProperty(path[path.length - 1]);
    if (prop == null) throw new IOException("No property " + this);
    target.set(prop, value.newCopy(), cx);
  }

  public String toString(Context cx)
  {
    return ord + "/" + String.join("/", path) + " = " + value;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryComponentEvent.class);

  private final String ord;
  private final String[] path;
  private final BValue value;
}
