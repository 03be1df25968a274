package com.tridium.util;

import com.tridium.asm.Assembler;
import com.tridium.asm.Code;
import com.tridium.asm.ConstantPool;
import com.tridium.asm.MethodInfo;
import com.tridium.asm.OpCodes;
import com.tridium.sys.module.AutoClassLoader;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import javax.baja.sys.BObject;

/**
 * AbstractStubGen generates concrete stub classes for abstract
 * classes and interfaces, with only a no-arg constructor.
 */
public class AbstractStubGen
  implements OpCodes
{

  /**
   * Returns cls itself when it is neither abstract nor an interface. Otherwise it returns a
   * generated subclass or BObject implementor whose only member is a public no-arg constructor.
   * Calling an abstract method on a stub instance throws AbstractMethodError.
   */
  public static Class<?> getConcreteClass(Class<?> cls)
    throws Exception
  {
    // if class is already concrete return it
    if (!isAbstract(cls))
      if (!cls.isInterface()) return cls;

    // check cache
    Class<?> stub;
    // Generation runs while holding the cache lock, so each requested class is generated and
    // loaded at most once while it is cached.
    synchronized(cache)
    {
      stub = cache.get(cls);
      if (stub == null)
      {
        stub = new AbstractStubGen(cls).generate();
        cache.put(cls, stub);
      }
      return stub;
    }
  }
  
  public static final HashMap<Class<?>, Class<?>> cache = new HashMap<Class<?>, Class<?>>();

  public AbstractStubGen(Class<?> cls)
  {
    this.cls = cls;
  }

  public Class<?> generate()
    throws Exception
  {
    String thisClass;
    // determine the superclass and interfaces of the stub
    if (!cls.isInterface())
    {  // Generate subclass
      // For example, java.util.AbstractList gives superclass java/util/AbstractList and stub
      // auto/java/util/AbstractListStub.
      String superClass = cls.getName().replace('.', '/');
      thisClass  = "auto/" + superClass + "Stub";
      int flags = 33;  // public | super
      asm = new Assembler(thisClass, superClass, flags, null);
      cp  = asm.cp;      
    }
    else  // Generate a BObject subclass implementing the interface
    {
      String superClass = BObject.class.getName().replace('.', '/');
      thisClass  = "auto/" + cls.getName().replace('.', '/') + "BObjectStub";
      String[] interfaces = new String[] {
        cls.getName().replace('.', '/')
      };
      int flags = 33;  // public | super
      asm = new Assembler(thisClass, superClass, flags, interfaces);
      cp  = asm.cp;
    }

    // constants
    genConstants();

    // constructor
    genConstructor();

    // load class
    return AutoClassLoader.load(cls, thisClass.replace('/', '.'), asm.compile());
  }

  private void genConstants()
  {
    // This is the constant pool index of "<init>". It must be set before genConstructor uses it.
    init = cp.utf("<init>");
  }

  private void genConstructor()
  {
    // The body is aload_0, invokespecial super.<init>()V, return. The superclass therefore needs a
    // no-arg constructor that the stub can call.
    Code c = new Code(asm);
    c.add(42);   // aload_0
    c.add(183, c.cp.method(asm.superClass, init, "()V"));   // invokespecial
    c.add(177);  // return
    asm.addMethod(new MethodInfo(asm, init, "()V", 1, c));  // public
  }

  public static boolean isAbstract(Class<?> cls)
  {
    return Modifier.isAbstract(cls.getModifiers());
  }

  public static boolean isAbstract(Method m)
  {
    return Modifier.isAbstract(m.getModifiers());
  }

  Class<?> cls;
  Assembler asm;
  ConstantPool cp;

  int init;

}
