package com.tridium.sys.module;

import com.tridium.asm.Buffer;
import com.tridium.util.jar.ModuleEntry;

import java.io.InputStream;

/**
 * ModuleClassLoader loads the classes of a module that has a
 * jar of its own, and defines the generated "auto." classes of
 * that module.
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
    Class<?> c = findLoadedClass(cls);
    if (c != null) return c;
    return defineClass(cls, buf.bytes, 0, buf.count);
  }

  /**
   * Find a class in the module's jar.
   */
  @Override
  protected Class<?> findClass(String name)
    throws ClassNotFoundException
  {
    try
    {
      ModuleEntry entry = module.moduleFile == null ? null :
        module.moduleFile.getJarEntry(name.replace('.', '/') + ".class");
      if (entry == null) throw new ClassNotFoundException(name);
      try (InputStream in = entry.getInputStream())
      {
        byte[] bytes = in.readAllBytes();
        return defineClass(name, bytes, 0, bytes.length);
      }
    }
    catch (ClassNotFoundException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new ClassNotFoundException(name, e);
    }
  }

  public String toString() { return "ModuleClassLoader:" + module; }

  /**
   * The module whose classes this loader loads.
   */
  public final NModule module;
}
