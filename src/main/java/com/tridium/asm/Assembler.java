package com.tridium.asm;

import java.util.ArrayList;

/**
 * Assembler builds a class file (version 49, so no stack map frames are needed) from
 * its fields, methods and attributes.
 */
public class Assembler
{
  /**
   * Start a class. Names are internal names such as "java/lang/Object";
   * interfaces may be null.
   */
  public Assembler(String thisClass, String superClass, int flags, String[] interfaces)
  {
    // cp is set by its initializer before this body runs, whatever the field order.
    this.thisClass = cp.cls(thisClass);
    this.superClass = cp.cls(superClass);
    this.flags = flags;
    // A null interface list becomes an empty one.
    this.interfaces = new int[interfaces == null ? 0 : interfaces.length];
    for (int i = 0; i < this.interfaces.length; ++i) this.interfaces[i] = cp.cls(interfaces[i]);
  }

  /**
   * Add a field.
   */
  public void addField(FieldInfo field)
  {
    fields.add(field);
  }

  /**
   * Add a method.
   */
  public void addMethod(MethodInfo method)
  {
    methods.add(method);
  }

  /**
   * Add a class attribute.
   */
  public void addAttribute(AttributeInfo attribute)
  {
    attributes.add(attribute);
  }

  /**
   * Write the class file.
   */
  public Buffer compile()
  {
    // The body goes first, since writing methods adds "Code" to the pool.
    Buffer body = new Buffer();
    body.u2(flags);
    body.u2(thisClass);
    body.u2(superClass);
    body.u2(interfaces.length);
    for (int i : interfaces) body.u2(i);
    body.u2(fields.size());
    for (FieldInfo f : fields) f.write(body);
    body.u2(methods.size());
    for (MethodInfo m : methods) m.write(body);
    body.u2(attributes.size());
    for (AttributeInfo a : attributes) a.write(body);

    Buffer out = new Buffer();
    out.u4(0xCAFEBABE);
    // Minor version 0, major 49.
    out.u2(0);
    out.u2(49);
    // The count is one more than the entries written, since indices start at 1.
    out.u2(cp.count);
    out.append(cp.buf.bytes, cp.buf.count);
    out.append(body.bytes, body.count);
    return out;
  }

  /** The constant pool. */
  public final ConstantPool cp = new ConstantPool();
  /** The Class entry of the class being assembled. */
  public final int thisClass;
  /** The Class entry of its super class. */
  public final int superClass;

  private final int flags;
  private final int[] interfaces;
  private final ArrayList<FieldInfo> fields = new ArrayList<>();
  private final ArrayList<MethodInfo> methods = new ArrayList<>();
  private final ArrayList<AttributeInfo> attributes = new ArrayList<>();
}
