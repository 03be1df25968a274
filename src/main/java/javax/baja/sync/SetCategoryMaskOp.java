/*
 * Sets a component's category mask on commit. The mask is written as its string form after the
 * SyncOp header and rebuilt with BCategoryMask.make on decode.
 */
package javax.baja.sync;

import javax.baja.category.BCategoryMask;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

/**
 * SetCategoryMaskOp sets the category mask of a component.
 */
public class SetCategoryMaskOp
  extends SyncOp
{
  public SetCategoryMaskOp(BComponent c, BCategoryMask mask)
  {
    super(c);
    this.mask = mask;
  }

  /** For decode. */
  public SetCategoryMaskOp() {}

  public int getId() { return SET_CATEGORY_MASK; }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception
  {
    component.setCategoryMask(mask, cx);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    out.attr("c", mask.encodeToString()).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, space, in);
    // This reverses the encodeToString call in encode. The key "c" must be the same on both sides.
    mask = BCategoryMask.make(in.elem().get("c"));
  }

  public String toString()
  {
    return "SetCategoryMask: " + componentToString() + " = " + mask;
  }

  BCategoryMask mask;
}
