/*
 * Frozen enum of four text operations, with ordinals 0 to 3. BTextCustomizer.customize switches on
 * these ordinal constants to append, prepend, replace or keep the alarm text.
 */
package com.tridium.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Used to denote how a leaf recipient is supposed to alter an alarm message's title or text.
 */
public final class BTextOp
  extends BFrozenEnum
{

  /**
   * These ordinals must match the instances below and the case labels in customize.
   */
  public static final int USE_EXISTING = 0;
  public static final int PREPEND = 1;
  public static final int APPEND = 2;
  public static final int REPLACE = 3;

  public static final BTextOp useExisting = new BTextOp(USE_EXISTING);
  public static final BTextOp prepend = new BTextOp(PREPEND);
  public static final BTextOp append = new BTextOp(APPEND);
  public static final BTextOp replace = new BTextOp(REPLACE);

  /**
   * Both factories resolve through the range shared by the frozen enum, so they return the four
   * singletons below and never construct new ones.
   */
  public static BTextOp make(int ordinal)
  {
    return (BTextOp)useExisting.getRange().get(ordinal, false);
  }

  public static BTextOp make(String tag)
  {
    return (BTextOp)useExisting.getRange().get(tag);
  }

  private BTextOp(int ordinal) { super(ordinal); }

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BTextOp.class);

  /**
   * With useExisting, customize returns its input text unchanged.
   */
  public static final BTextOp DEFAULT = useExisting;
}
