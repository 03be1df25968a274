package com.tridium.sys.transfer;

import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;

/**
 * RemoteIntraSpace is a transfer strategy which doesn't perform any transfer logic.
 * Instead it delegates to the transfer() method of the target's space, which
 * must be a RemoteTransferSpace.  This lets such spaces take complete control
 * of the transfer process.
 *
 * @see com.tridium.sys.transfer.RemoteTransferSpace
 */
public class RemoteIntraSpace
  extends TransferStrategy
{

/**
 * Run the transfer strategy for this specific strategy.
 */
public TransferResult transfer()
  throws Exception
{
  BSpace space = ((BISpaceNode)target).getSpace();
  // The target's space must implement RemoteTransferSpace; any other space fails with
  // ClassCastException.
  return ((RemoteTransferSpace)space).transfer(this);
}

}
