package com.tridium.sys.transfer;

/**
 * The result returned when a transfer is completed.
 */
public abstract class TransferResult
{

  public TransferResult(String[] insertNames)
  {
    this.insertNames = insertNames;
  }

  /**
   * Reverse the transfer.
   */
  public abstract void undo()
    throws Exception;

  /**
   * Return the names used when inserting
   * the transferred objects into the target.
   */
  public String[] getInsertNames()
  {
    // The returned array is the caller's own; it is not copied, so changes to it are visible here.
    return insertNames;
  }

  private String[] insertNames;

}
