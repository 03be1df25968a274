package com.tridium.nre;

/**
 * A consumer whose accept may throw a checked exception.
 */
@FunctionalInterface
public interface ConsumerWithException<T, E extends Exception>
{
  /**
   * Consume the value.
   */
  void accept(T value)
    throws E;
}
