package com.tridium.asm;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Code is the bytecode of one method. The operand stack and local variable sizes the
 * Code attribute declares are computed from the bytes when the class is written.
 */
public class Code
{
  /**
   * Start the code of a method of the class being assembled.
   */
  public Code(Assembler asm)
  {
    this.cp = asm.cp;
  }

////////////////////////////////////////////////////////////////
// Instructions
////////////////////////////////////////////////////////////////

  /**
   * Append an instruction with no operand and return its offset.
   */
  public int add(int op)
  {
    return code.u1(op);
  }

  /**
   * Append an instruction with one operand: a byte for bipush, ldc, newarray and
   * the local variable instructions, otherwise two bytes. Returns its offset.
   */
  public int add(int op, int arg)
  {
    // An ldc whose index does not fit in a byte becomes ldc_w, which takes two.
    if (op == 18 && arg > 255) op = 19;  // ldc_w
    int pos = code.u1(op);
    if (op == 16 || op == 18 || op == 169 || op == 188 || (op >= 21 && op <= 25) || (op >= 54 && op <= 58))
      code.u1(arg);
    else
      code.u2(arg);
    return pos;
  }

  /**
   * Append a switch instruction and the padding that aligns its operands to four bytes.
   * Returns the offset of the instruction.
   */
  public int addPad(int op)
  {
    int pos = code.u1(op);
    while (code.count % 4 != 0) code.u1(0);
    return pos;
  }

  /**
   * Append invokeinterface; count is the number of argument words including the receiver.
   */
  public int invokeInterface(int ref, int count)
  {
    int pos = code.u1(185);
    code.u2(ref);
    code.u1(count);
    // The format requires a zero byte after the count.
    code.u1(0);
    return pos;
  }

  /**
   * Add an exception table entry: code from start up to end that throws the class of the
   * catchType Class entry (0 for any) continues at handler.
   */
  public void addException(int start, int end, int handler, int catchType)
  {
    // start is included, end is not.
    exceptions.u2(start);
    exceptions.u2(end);
    exceptions.u2(handler);
    exceptions.u2(catchType);
  }

////////////////////////////////////////////////////////////////
// Sizes
////////////////////////////////////////////////////////////////

  /**
   * The deepest operand stack of any reachable instruction, following every branch.
   */
  int maxStack()
  {
    // -1 marks an instruction not reached yet.
    depth = new int[code.count];
    Arrays.fill(depth, -1);
    visit(0, 0);
    // A handler starts with one word, the exception, on the stack; its offset is at byte 4 of each
    // 8-byte entry.
    for (int i = 4; i < exceptions.count; i += 8) visit(exceptions.s2(i) & 0xffff, 1);
    int max = exceptions.count > 0 ? 1 : 0;
    while (!work.isEmpty())
    {
      int pc = work.pop();
      int op = code.bytes[pc] & 0xff;
      // depth holds the stack before an instruction; d is the stack after it.
      int d = depth[pc] + delta(pc);
      max = Math.max(max, d);
      // Branch offsets are signed and relative to the branch instruction.
      if ((op >= 153 && op <= 168) || op == 198 || op == 199) visit(pc + code.s2(pc + 1), d);
      else if (op == 200 || op == 201) visit(pc + code.s4(pc + 1), d);
      else if (op == 170 || op == 171)
      {
        // p is the first 4-byte-aligned offset after the opcode, where the default offset sits.
        int p = (pc + 4) & ~3;
        visit(pc + code.s4(p), d);
        // tableswitch has high - low + 1 offsets (low 1, high 3 gives 3); lookupswitch has npairs
        // match and offset pairs.
        int n = op == 170 ? code.s4(p + 8) - code.s4(p + 4) + 1 : code.s4(p + 4);
        for (int i = 0; i < n; ++i)
          visit(pc + code.s4(op == 170 ? p + 12 + 4 * i : p + 12 + 8 * i), d);
      }
      // These never fall through to the next instruction.
      if (!(op == 167 || op == 169 || op == 170 || op == 171 || (op >= 172 && op <= 177) || op == 191 || op == 200))
        visit(pc + length(pc), d);
    }
    return max;
  }

  /**
   * The local variable words: the arguments, or more if an instruction uses a higher index.
   */
  int maxLocals(String descriptor, boolean isStatic)
  {
    // Arguments plus one word for this unless the method is static.
    int max = words(descriptor) + (isStatic ? 0 : 1);
    for (int pc = 0; pc < code.count; pc += length(pc))
    {
      int op = code.bytes[pc] & 0xff;
      boolean wide = op == 196;
      if (wide) op = code.bytes[pc + 1] & 0xff;
      int index, kind;
      if ((op >= 21 && op <= 25) || (op >= 54 && op <= 58) || op == 132 || op == 169)
      {
        // wide widens the index to two bytes.
        index = wide ? code.s2(pc + 2) & 0xffff : code.bytes[pc + 1] & 0xff;
        // Kinds in the order int, long, float, double, reference; ret and iinc count as one word.
        kind = op <= 25 ? op - 21 : op <= 58 ? op - 54 : 0;
      }
      else if ((op >= 26 && op <= 45) || (op >= 59 && op <= 78))
      {
        // Short forms have the index built into the opcode, four per kind.
        int n = op <= 45 ? op - 26 : op - 59;
        index = n % 4;
        kind = n / 4;
      }
      else continue;
      // Kinds 1 and 3 (long and double) take two words.
      max = Math.max(max, index + (kind == 1 || kind == 3 ? 2 : 1));
    }
    return max;
  }

  private void visit(int pc, int d)
  {
    // The first depth to reach an instruction wins; later paths are taken to give the same depth.
    if (pc < depth.length && depth[pc] < 0)
    {
      depth[pc] = d;
      work.push(pc);
    }
  }

  private int length(int pc)
  {
    int op = code.bytes[pc] & 0xff;
    int n = LENGTH.charAt(op) - '0';
    if (n > 0) return n;
    // A wide iinc has a 2-byte index and a 2-byte constant; other wide forms only the index.
    if (op == 196) return code.bytes[pc + 1] == (byte)132 ? 6 : 4;
    int p = (pc + 4) & ~3;
    if (op == 170) return p + 12 + 4 * (code.s4(p + 8) - code.s4(p + 4) + 1) - pc;
    return p + 8 + 8 * code.s4(p + 4) - pc;
  }

  /**
   * The change in operand stack words the instruction at pc makes.
   */
  private int delta(int pc)
  {
    int op = code.bytes[pc] & 0xff;
    // A wide instruction has the stack effect of the one it widens.
    if (op == 196) op = code.bytes[pc + 1] & 0xff;
    char c = DELTA.charAt(op);
    if (c != '?') return c - 'E';
    // multianewarray pops the dimension count given at pc + 3 and pushes one array.
    if (op == 197) return 1 - (code.bytes[pc + 3] & 0xff);
    String desc = cp.descriptor(code.s2(pc + 1) & 0xffff);
    // A field descriptor has no ')', so indexOf gives -1 and the whole descriptor is the field
    // type.
    int ret = size(desc.substring(desc.indexOf(')') + 1));
    switch (op)
    {
      case 178: return ret;
      case 179: return -ret;
      case 180: return ret - 1;
      case 181: return -ret - 1;
      // A call pops its arguments and, unless it is invokestatic, the receiver: "(IJ)D" on a
      // receiver gives 2 - 3 - 1 = -2.
      default:  return ret - words(desc) - (op == 184 ? 0 : 1);
    }
  }

  /**
   * The argument words of a method descriptor.
   */
  private static int words(String desc)
  {
    int n = 0;
    for (int i = 1; desc.charAt(i) != ')'; ++i)
    {
      // Each argument is sized by its first character, so any array counts 1:
      // "(I[JLjava/lang/String;)V" gives 3.
      n += size(desc.substring(i, i + 1));
      while (desc.charAt(i) == '[') ++i;
      if (desc.charAt(i) == 'L') i = desc.indexOf(';', i);
    }
    return n;
  }

  private static int size(String type)
  {
    // Only long and double take two words; void takes none.
    return type.equals("V") ? 0 : type.equals("J") || type.equals("D") ? 2 : 1;
  }

  // Instruction lengths by opcode; 0 for the variable ones (switches and wide).
  private static final String LENGTH =
    "11111111111111112323322222111111111111111111111111111122222111111111111111111111111111111111" +
    "11111111111111111111111111111111111111113111111111111111111113333333333333333200111111333333" +
    "355323113311043355";

  // Stack change by opcode, as 'E' plus words pushed less words popped; '?' when it depends on
  // a descriptor or an operand.
  private static final String DELTA =
    "EFFFFFFFFGGFFFGGFFFFGFGFGFFFFFGGGGFFFFGGGGFFFFDEDEDDDDDCDCDDDDDCCCCDDDDCCCCDDDDBABABBBBDCFFF" +
    "GGGEDCDCDCDCDCDCDCDCDCDCEEEEDDDDDDDCDCDCEFEFDDEEFFDEDEEEBDDBBDDDDDDCCCCCCCCEFEDDDCDCDE??????" +
    "???FEEEDEEDD??DDEF";

  /** The constant pool of the class being assembled. */
  public final ConstantPool cp;
  /** The bytecode. */
  public final Buffer code = new Buffer();

  // exception table entries, eight bytes each
  final Buffer exceptions = new Buffer();

  private int[] depth;
  private final ArrayDeque<Integer> work = new ArrayDeque<>();
}
