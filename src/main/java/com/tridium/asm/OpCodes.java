/*
 * Interface constants holding the one-byte JVM opcode values that the class file format assigns to
 * the instructions emitted bytecode uses. A class that implements the interface can use the names
 * unqualified.
 */
package com.tridium.asm;

/**
 * OpCodes names the JVM instructions that generated code uses.
 */
public interface OpCodes
{
  int ACONST_NULL   = 1;
  int ILOAD_1       = 27;
  int ILOAD_2       = 28;
  int LLOAD_2       = 32;
  int FLOAD_2       = 36;
  int DLOAD_2       = 40;
  /**
   * Unlike the ALOAD_0 to ALOAD_3 forms, ALOAD takes a following operand byte that gives the local
   * variable index.
   */
  int ALOAD         = 25;
  int ALOAD_0       = 42;
  int ALOAD_2       = 44;
  int ALOAD_3       = 45;
  int DUP           = 89;
  int TABLESWITCH   = 170;
  int IRETURN       = 172;
  int LRETURN       = 173;
  int FRETURN       = 174;
  int DRETURN       = 175;
  int ARETURN       = 176;
  int RETURN        = 177;
  int GETFIELD      = 180;
  int PUTFIELD      = 181;
  int INVOKEVIRTUAL = 182;
  int INVOKESPECIAL = 183;
  int INVOKESTATIC  = 184;
  int NEW           = 187;
  int ATHROW        = 191;
  int CHECKCAST     = 192;
}
