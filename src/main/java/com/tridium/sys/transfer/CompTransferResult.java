/*
 * Records what a component transfer placed into a target so that it can be undone. undo branches
 * on the action code. For code 16 it deletes the inserted slots from the target. For any other
 * code it rebuilds a Mark from the values now in the target, paired with their original names. It
 * then runs a new transfer with action 32 back into the original parent.
 */
package com.tridium.sys.transfer;

import javax.baja.space.Mark;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public class CompTransferResult extends TransferResult
{
  public CompTransferResult(int action, BComponent origParent, String[] origNames, BComponent target, String[] insertNames)
  {
    super(insertNames);
    this.action     = action;
    this.origParent = origParent;
    this.origNames  = origNames;
    this.target     = target;
    this.insertNames = insertNames;
  }

  public void undo()
    throws Exception
  {
    // Any action other than 16 is treated as a move.
    if(action == 16)
      undoCopy();
    else
      undoMove();
  }

  protected BComponent makeParams()
  {
    return new BVector();
  }

  private void undoCopy()
    throws Exception
  {
    String[] props = getInsertNames();
    // All removals share one transaction, which ends after the loop.
    Context tx = Transaction.start(target, null);
    for(int i = 0; i < props.length; i++)
    {
      Property prop = target.getProperty(props[i]);
      target.remove(prop, tx);
    }
    Transaction.end(target, tx);
  }

  /**
   * Undo a move by moving the values back to the original parent.
   */
  public void undoMove()
    throws Exception
  {
    // build restore mark
    Mark restoreMark = rebuildMark(target, insertNames, origNames);

    // do the restoring transfer
    TransferStrategy strategy = TransferStrategy.make(
      32,
      restoreMark,
      origParent,
      makeParams(),
      null);
    // The restoring transfer gets an empty parameter vector from makeParams and a null final
    // argument.
    strategy.transfer();
  }

  static Mark rebuildMark(BComponent comp, String[] actual, String [] desired)
    throws Exception
  {
    // Slots are loaded before lookup so that each get can find the inserted value by name.
    comp.loadSlots();
    BObject[] values = new BObject[actual.length];
    for(int i=0; i<values.length; ++i)
      values[i] = comp.get(actual[i]);
    // Position i pairs the value found under actual[i] with desired[i], restoring its original
    // name.
    return new Mark(values, desired);
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  public final int          action;    // copy or move
  public final BComponent   origParent;      // original parent
  public final String[]     origNames;       // original names
  public final BComponent   target;          // target
  public final String[]     insertNames; // names inserted into

}
