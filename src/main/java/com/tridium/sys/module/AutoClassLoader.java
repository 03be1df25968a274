package com.tridium.sys.module;

import com.tridium.asm.Buffer;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;

public class AutoClassLoader
{
  /**
   * Loads a generated class whose name begins with "auto.". No security
   * manager checks are performed here, so this call needs to be protected.
   *
   * @param context The class whose class loader and protection domain are used.
   * @param cls The dotted name of the class to load.
   * @param buf Buffer that contains the content of the class.
   */
  public static Class<?> load(Class<?> context, String cls, Buffer buf) throws ClassNotFoundException
  {
    // Only "auto." names are defined from buf; SysClassLoader hands any other name to its parent,
    // so buf would never be used for it.
    if (!cls.startsWith("auto."))
      throw new IllegalStateException("class name must begin with auto");

    // The loader of the context class decides the path: module loaders define the class
    // themselves, and anything else goes through the shared SysClassLoader.
    ClassLoader loader = context.getClassLoader();
    if (loader instanceof ModuleClassLoader)
    {
      return ((ModuleClassLoader)loader).loadAutoClass(cls, buf);
    }
    else
    {
      // define the class through the system loader, using the protection
      // domain of the calling class
      try
      {
        // Defining the class runs with this class's own permissions rather than those of every
        // caller on the stack.
        return AccessController.doPrivileged((PrivilegedExceptionAction<Class<?>>)() -> {
          return sysClassLoader.loadAutoClass(cls, buf, context.getProtectionDomain());
        });
      }
      catch (PrivilegedActionException pae)
      {
        Exception e = pae.getException();
        if (e instanceof ClassNotFoundException)
          throw (ClassNotFoundException)e;
        return null;
      }
    }
  }

  /**
   * Class loader used to define "auto." classes when the calling class
   * was not loaded by a ModuleClassLoader.
   */
  static class SysClassLoader
    extends ClassLoader
  {
    private Buffer buffer;
    private ProtectionDomain domain;

    SysClassLoader()
    {
      super(SysClassLoader.class.getClassLoader());
    }

    synchronized Class<?> loadAutoClass(String cls, Buffer buf, ProtectionDomain domain) throws ClassNotFoundException
    {
      // The bytes and domain are passed through fields because loadClass(String, boolean) has no
      // parameter for them.
      this.buffer = buf;
      this.domain = domain;
      return loadClass(cls);
    }

    @Override
    public Class<?> loadClass(String cls, boolean resolve) throws ClassNotFoundException
    {
      // delegate unless the class has an auto. prefix
      if (!cls.startsWith("auto."))
        return super.loadClass(cls, resolve);

      // Only the first count bytes of the buffer array form the class.
      Class<?> c = defineClass(cls, buffer.bytes, 0, buffer.count, domain);
      if (resolve) resolveClass(c);
      // Dropping the buffer releases the bytes once the class is defined.
      buffer = null;
      return c;
    }
  }

  /**
   * Shared loader used by load() for classes outside of module class loaders.
   */
  public static final SysClassLoader sysClassLoader = new SysClassLoader();
}
