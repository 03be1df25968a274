// Stand-in for the fox protocol's message tuple: one named value of a message.
package com.tridium.fox.message;

/**
 * FoxTuple is a named value of a FoxMessage: a String, Integer, Long (a time in millis)
 * or Boolean; a FoxMessage is itself the tuple of a nested message.
 */
public class FoxTuple
{
  /**
   * Make a tuple with the name and value.
   */
  public FoxTuple(String name, Object value)
  {
    this.name = name;
    this.value = value;
  }

  /**
   * The name of the tuple.
   */
  public final String name;

  final Object value;
}
