package com.tridium.sys.module;

import com.tridium.asm.Buffer;

/**
 * ModuleClassLoader defines the generated "auto." classes of a
 * module that has a class loader of its own.
 */
public class ModuleClassLoader
  extends ClassLoader
{
  public ModuleClassLoader(NModule module, ClassLoader parent)
  {
    super(parent);
    this.module = module;
  }

  /**
   * Define a generated class from the buffer.
   */
  public synchronized Class<?> loadAutoClass(String cls, Buffer buf)
  {
    // A name already defined returns the existing class, because a second defineClass of the same
    // name throws LinkageError. The lock keeps two threads from both defining it.
    Class<?> c = findLoadedClass(cls);
    if (c != null) return c;
    return defineClass(cls, buf.bytes, 0, buf.count);
  }

  /**
   * The module whose classes this loader loads.
   */
  public final NModule module;
}
