/*
 * Declares one conversion that builds an object from raw input and may throw.
 */
package com.tridium.util;

public interface IFactory
{
  public Object make(Object rawIn) throws Exception;
}
