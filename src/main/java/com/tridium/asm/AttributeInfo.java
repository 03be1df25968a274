package com.tridium.asm;

/**
 * AttributeInfo is an attribute of the class being assembled: a name and a body.
 */
public class AttributeInfo
{
  /**
   * Make an attribute whose body is the index of a Utf8 entry for value, as SourceFile has.
   */
  public AttributeInfo(Assembler asm, String name, String value)
  {
    // The body is the 2-byte big-endian index of the Utf8 entry.
    this(asm, name, u2(asm.cp.utf(value)));
  }

  /**
   * Make an attribute with the given body.
   */
  public AttributeInfo(Assembler asm, String name, byte[] body)
  {
    // The name's Utf8 entry is added to the pool here, before compile writes it.
    this.name = asm.cp.utf(name);
    this.body = body;
  }

  private static byte[] u2(int v)
  {
    return new byte[] { (byte)(v >> 8), (byte)v };
  }

  void write(Buffer out)
  {
    out.u2(name);
    // The length covers the body only, not the name index or this field.
    out.u4(body.length);
    out.append(body, body.length);
  }

  final int name;
  final byte[] body;
}
