package com.tridium.asm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * ConstantPool collects the constant pool entries of a class file. Each method returns the
 * index of its entry, adding it the first time; indices start at 1.
 */
public class ConstantPool
{

////////////////////////////////////////////////////////////////
// Entries
////////////////////////////////////////////////////////////////

  /**
   * A Utf8 entry.
   */
  public int utf(String s)
  {
    // The "1:" prefix keeps Utf8 keys apart from the tag:a:b keys of the other entries.
    Integer i = index.get("1:" + s);
    if (i != null) return i;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      // writeUTF writes a 2-byte length and modified UTF-8, the layout of a Utf8 entry; it fails
      // for strings too long for that length.
      new DataOutputStream(out).writeUTF(s);
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException(e);
    }
    buf.u1(1);
    buf.append(out.toByteArray(), out.size());
    index.put("1:" + s, count);
    return count++;
  }

  /**
   * A Class entry for an internal name such as "java/lang/String".
   */
  public int cls(String name)
  {
    return entry(7, utf(name), -1);
  }

  /**
   * A Class entry for a class.
   */
  public int cls(Class<?> cls)
  {
    // An array class is named by its descriptor, such as "[I", not by a dotted name.
    return cls(cls.isArray() ? cls.descriptorString() : cls.getName().replace('.', '/'));
  }

  /**
   * A String entry.
   */
  public int string(String s)
  {
    return entry(8, utf(s), -1);
  }

  /**
   * A NameAndType entry.
   */
  public int nt(String name, String descriptor)
  {
    return nt(utf(name), descriptor);
  }

  /**
   * A NameAndType entry for the Utf8 entry of the name.
   */
  public int nt(int name, String descriptor)
  {
    int i = entry(12, name, utf(descriptor));
    // The descriptor is kept so Code can work out the stack effect of instructions that use this
    // entry.
    descriptors.put(i, descriptor);
    return i;
  }

  /**
   * A Fieldref entry for a field of the class being assembled.
   */
  public int field(FieldInfo field)
  {
    return field(field.cls, field.name, field.descriptor);
  }

  /**
   * A Fieldref entry for the Class entry and the Utf8 entry of the name.
   */
  public int field(int cls, int name, String descriptor)
  {
    return ref(9, cls, nt(name, descriptor));
  }

  /**
   * A Methodref entry.
   */
  public int method(int cls, String name, String descriptor)
  {
    return method(cls, utf(name), descriptor);
  }

  /**
   * A Methodref entry for the Class entry and the Utf8 entry of the name.
   */
  public int method(int cls, int name, String descriptor)
  {
    return method(cls, nt(name, descriptor));
  }

  /**
   * A Methodref entry for the Class and NameAndType entries.
   */
  public int method(int cls, int nt)
  {
    return ref(10, cls, nt);
  }

  /**
   * An InterfaceMethodref entry for the Class and NameAndType entries.
   */
  public int iface(int cls, int nt)
  {
    return ref(11, cls, nt);
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /**
   * The descriptor of a NameAndType, Fieldref, Methodref or InterfaceMethodref entry.
   */
  String descriptor(int i)
  {
    return descriptors.get(i);
  }

  private int ref(int tag, int cls, int nt)
  {
    int i = entry(tag, cls, nt);
    // The ref takes its NameAndType's descriptor, for the same lookup.
    descriptors.put(i, descriptors.get(nt));
    return i;
  }

  private int entry(int tag, int a, int b)
  {
    // Equal tag and operands give the same key, so an entry is added once.
    String key = tag + ":" + a + ":" + b;
    Integer i = index.get(key);
    if (i != null) return i;
    buf.u1(tag);
    buf.u2(a);
    // b is -1 for entries with a single operand, such as Class and String.
    if (b >= 0) buf.u2(b);
    index.put(key, count);
    return count++;
  }

  final Buffer buf = new Buffer();
  /**
   * Index 0 is never used; the first entry gets 1.
   */
  int count = 1;
  private final HashMap<String, Integer> index = new HashMap<>();
  private final HashMap<Integer, String> descriptors = new HashMap<>();
}
