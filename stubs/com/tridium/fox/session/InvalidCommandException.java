// Stand-in for the fox protocol's exception for a command a channel does not know.
package com.tridium.fox.session;

/**
 * Thrown by a channel for a request or circuit command it does not handle.
 */
public class InvalidCommandException
  extends Exception
{
  public InvalidCommandException(String command)
  {
    super("Invalid command: " + command);
  }
}
