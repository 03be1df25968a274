// Stand-in for the fox protocol's request: a message sent to a named channel of the peer.
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

/**
 * FoxRequest is a message for a command of a channel.  The command is interned, so
 * channels may compare it with ==.
 */
public class FoxRequest
  extends FoxMessage
{
  /**
   * Make a request for the command of the channel.
   */
  public FoxRequest(String channel, String command)
  {
    this.channel = channel;
    this.command = command.intern();
  }

  /**
   * The name of the channel that handles the request.
   */
  public final String channel;

  /**
   * The command, interned.
   */
  public final String command;
}
