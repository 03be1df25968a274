package com.tridium.asm;

/**
 * Jvm builds the descriptors the class file format uses for types and methods.
 */
public final class Jvm
{
  private Jvm()
  {
  }

  /**
   * The field descriptor of a class, e.g. "I" or "Ljava/lang/String;".
   */
  public static String fieldDescriptor(Class<?> cls)
  {
    // For example "I" for int, "[J" for long[] and "Ljava/lang/String;" for String.
    return cls.descriptorString();
  }

  /**
   * The method descriptor for the parameter and return classes, e.g. "(I)V".
   */
  public static String methodDescriptor(Class<?>[] params, Class<?> ret)
  {
    StringBuilder s = new StringBuilder("(");
    for (Class<?> p : params) s.append(p.descriptorString());
    return s.append(')').append(ret.descriptorString()).toString();
  }
}
