/*
 * Callback interface that receives plain status text strings while a transfer runs.
 */
package com.tridium.sys.transfer;

public interface TransferListener
{
  public void updateStatus(String status);
}
