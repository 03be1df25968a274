package com.tridium.asm;

/**
 * MethodInfo is a method of the class being assembled, with its code.
 */
public class MethodInfo
{
  /**
   * Make a method with the given name, descriptor, access flags and code.
   */
  public MethodInfo(Assembler asm, String name, String descriptor, int flags, Code code)
  {
    this(asm, asm.cp.utf(name), descriptor, flags, code);
  }

  /**
   * Make a method whose name is the given Utf8 entry.
   */
  public MethodInfo(Assembler asm, int name, String descriptor, int flags, Code code)
  {
    this.cp = asm.cp;
    this.name = name;
    this.descriptor = descriptor;
    this.flags = flags;
    this.code = code;
  }

  void write(Buffer out)
  {
    Buffer c = code.code;
    out.u2(flags);
    out.u2(name);
    out.u2(cp.utf(descriptor));
    // One attribute: Code.
    out.u2(1);
    // Adding "Code" to the pool here is why Assembler writes the body before the pool.
    out.u2(cp.utf("Code"));
    // 12 fixed bytes: max_stack, max_locals and exception table length (2 each), code length (4)
    // and attribute count (2).
    out.u4(12 + c.count + code.exceptions.count);
    out.u2(code.maxStack());
    // 0x0008 is the static flag; a static method has no receiver word.
    out.u2(code.maxLocals(descriptor, (flags & 0x0008) != 0));
    out.u4(c.count);
    out.append(c.bytes, c.count);
    // Each exception entry is 8 bytes.
    out.u2(code.exceptions.count / 8);
    out.append(code.exceptions.bytes, code.exceptions.count);
    out.u2(0);  // attributes
  }

  private final ConstantPool cp;
  private final int name;
  private final String descriptor;
  private final int flags;
  private final Code code;
}
