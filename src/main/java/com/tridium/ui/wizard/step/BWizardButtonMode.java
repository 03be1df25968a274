/*
 * Holds a set of wizard buttons as a bit mask of four flags in a final field. make drops unknown
 * bits and interns the result, and merge joins two masks through make. The binary and hex text
 * forms both store the mask and decode back through make.
 */
package com.tridium.ui.wizard.step;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWizardButtonMode is the set of wizard buttons to enable: back, next,
 * finish and cancel.
 */
public final class BWizardButtonMode
  extends BSimple
{
  /**
   * Each button is its own bit, so one mode can hold several buttons; NEXT|CANCEL is 10.
   */
  public static final int BACK = 1;
  public static final int NEXT = 2;
  public static final int FINISH = 4;
  public static final int CANCEL = 8;

  public static final BWizardButtonMode back = new BWizardButtonMode(BACK);
  public static final BWizardButtonMode next = new BWizardButtonMode(NEXT);
  public static final BWizardButtonMode finish = new BWizardButtonMode(FINISH);
  public static final BWizardButtonMode cancel = new BWizardButtonMode(CANCEL);

  /**
   * By default only the cancel button is shown.
   */
  public static final BWizardButtonMode DEFAULT = cancel;

  /**
   * The mode of the given button bits.
   */
  public static BWizardButtonMode make(int bits)
  {
    // Bits outside the four buttons are masked off; for example 0x13 becomes 3, which is
    // BACK|NEXT.
    return (BWizardButtonMode)new BWizardButtonMode(bits & (BACK | NEXT | FINISH | CANCEL)).intern();
  }

  private BWizardButtonMode(int bits)
  {
    this.bits = bits;
  }

  /**
   * The mode with the buttons of this one and of the other.
   */
  public BWizardButtonMode merge(BWizardButtonMode other)
  {
    // OR of both masks; back merged with next gives 3.
    return make(bits | other.bits);
  }

  public int hashCode() { return bits; }

  public boolean equals(Object o)
  {
    // Equality depends only on bits, which matches hashCode.
    return o instanceof BWizardButtonMode && ((BWizardButtonMode)o).bits == bits;
  }

  public void encode(DataOutput out) throws IOException { out.writeInt(bits); }

  public BObject decode(DataInput in) throws IOException { return make(in.readInt()); }

  /** The bits as hex text. */
  public String encodeToString() { return Integer.toHexString(bits); }

  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      // Parsed as hex, so "a" gives 10; any parse failure is rethrown as an IOException.
      return make(Integer.parseInt(s, 16));
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Invalid button mode: " + s);
    }
  }

  private final int bits;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWizardButtonMode.class);
}
