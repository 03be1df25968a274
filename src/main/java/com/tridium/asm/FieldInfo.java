package com.tridium.asm;

/**
 * FieldInfo is a field of the class being assembled.
 */
public class FieldInfo
{
  /**
   * Make a field with the given name, descriptor and access flags.
   */
  public FieldInfo(Assembler asm, String name, String descriptor, int flags)
  {
    this.cls = asm.thisClass;
    this.name = asm.cp.utf(name);
    // The descriptor string is also kept for building a Fieldref on this class.
    this.type = asm.cp.utf(descriptor);
    this.descriptor = descriptor;
    this.flags = flags;
  }

  void write(Buffer out)
  {
    out.u2(flags);
    out.u2(name);
    out.u2(type);
    // No field attributes are written.
    out.u2(0);
  }

  final int cls;
  final int name;
  final int type;
  final String descriptor;
  final int flags;
}
