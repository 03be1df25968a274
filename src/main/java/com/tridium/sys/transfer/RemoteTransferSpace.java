package com.tridium.sys.transfer;

/**
 * RemoteTransferSpace is a space which handles its own transfer
 * implementation.  The RemoteIntraSpace transfer strategy
 * delegates to this API.
 */
public interface RemoteTransferSpace
{

/**
 * Transfer the remote mark.
 */
public TransferResult transfer(TransferStrategy strategy)
  throws Exception;

}
