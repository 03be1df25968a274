package javax.baja.security;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalNameException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  BPermissions is a dynamically allocated immutable
  object that enumerates a set of permissions.
 */
public final class BPermissions 
  extends BSimple
{

////////////////////////////////////////////////////////////////
// fields
////////////////////////////////////////////////////////////////    

  public @Override Type getType() { return TYPE; }    
  
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////    
  
  public static BPermissions make(String s)
    throws IOException 
  {
    return (BPermissions)
      DEFAULT.decodeFromString(s); 
  }  
  
  /**
   * Implications are applied before the cache lookup, so the cache key is the widened mask. For
   * example, ADMIN_WRITE 0x20 gains ADMIN_READ, OPERATOR_WRITE and OPERATOR_READ, giving 0x33 and
   * the text "rwRW". Bits outside the six constants are kept as given.
   */
  public static BPermissions make(int mask)
  {
    // operator write => operator read
    if ((mask & OPERATOR_WRITE) != 0)
      mask = mask | OPERATOR_READ;
    
    // admin read => operator read
    if ((mask & ADMIN_READ) != 0)
      mask = mask | OPERATOR_READ;

    // admin write => admin read, operator read and operator write
    if ((mask & ADMIN_WRITE) != 0)
      mask = mask | (ADMIN_READ | OPERATOR_WRITE | OPERATOR_READ);

    // admin invoke => operator invoke
    if ((mask & ADMIN_INVOKE) != 0)
      mask = mask | OPERATOR_INVOKE;

    // Locking the shared cache makes concurrent calls for the same mask get a single instance,
    // which equals and hashCode rely on.
    synchronized(cache)
    {
      BPermissions p = (BPermissions)cache.get(mask);
      if (p != null) return p;
      
      p = new BPermissions(mask);
      cache.put(mask, p);
      return p;
    }
  }
  
  public BPermissions or(BPermissions p)
    { return make(this.mask | p.mask); }
  
  /**
   * Both results pass through make, so implications are re-applied. For example,
   * adminWrite.and(operatorWrite) is 0x33 & 0x03 = 0x03, which is operator read plus operator
   * write.
   */
  public BPermissions and(BPermissions p)
    { return make(this.mask & p.mask); }  

  /**
   * Declared above the singleton constants so that it is initialized before their static make
   * calls run.
   */
  static IntHashMap cache = new IntHashMap();

  /** OPERATOR_READ = 0x01 */
  public static final int OPERATOR_READ  = 0x01;
  
  /** OPERATOR_WRITE = 0x02 */
  public static final int OPERATOR_WRITE  = 0x02;
  
  /** OPERATOR_INVOKE = 0x04 */
  public static final int OPERATOR_INVOKE  = 0x04;
  
  /** ADMIN_READ = 0x10 */
  public static final int ADMIN_READ  = 0x10;
  
  /** ADMIN_WRITE = 0x20 */
  public static final int ADMIN_WRITE  = 0x20;
  
  /** ADMIN_INVOKE = 0x40 */
  public static final int ADMIN_INVOKE  = 0x40;  

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////    
  
/**
  Private constructor.
 */
  private BPermissions(int mask)
  {
    this.mask = mask;
  }
  
/**
  Get the permissions bitmask.
 */
  public int getMask() { return mask; }
  
/**
  Return if this permission contains the 
  specified permissions.
 */
  public boolean has(int p) 
  { 
    // True only when every requested bit is set. For example, has(OPERATOR_READ | ADMIN_READ) on
    // operatorWrite (0x03) is false, and has(0) is always true.
    return (this.mask & p) == p; 
  }
  
/**
  Return if this permission contains the 
  specified permissions.
 */
  public boolean has(BPermissions p) 
  { 
    return (this.mask & p.mask) == p.mask; 
  }
  
/**
  Get if this object has operator read permission
 */
  public boolean hasOperatorRead()
  {
    return (mask & OPERATOR_READ) != 0;
  }    

/**
  Get if this object has operator write permission
 */
  public boolean hasOperatorWrite()
  {
    return (mask & OPERATOR_WRITE) != 0;
  }
  
/**
  Get if this object has invoke permission
 */
  public boolean hasOperatorInvoke()
  {
    return (mask & OPERATOR_INVOKE) != 0;
  }  

/**
  Get if this object has admin read permission
 */
  public boolean hasAdminRead()
  {
    return (mask & ADMIN_READ) != 0;
  }    

/**
  Get if this object has admin write permission
 */
  public boolean hasAdminWrite()
  {
    return (mask & ADMIN_WRITE) != 0;
  }
  
/**
  Get if this object has invoke permission
 */
  public boolean hasAdminInvoke()
  {
    return (mask & ADMIN_INVOKE) != 0;
  }  

////////////////////////////////////////////////////////////////
// Singletons
////////////////////////////////////////////////////////////////    
    
  public static final BPermissions operatorRead    = make( OPERATOR_READ );
  public static final BPermissions operatorWrite   = make( OPERATOR_WRITE );
  public static final BPermissions operatorInvoke  = make( OPERATOR_INVOKE );
  public static final BPermissions adminRead       = make( ADMIN_READ );
  public static final BPermissions adminWrite      = make( ADMIN_WRITE );
  public static final BPermissions adminInvoke     = make( ADMIN_INVOKE );  
  
  private static final BPermissions[] allPermissions =
  {
    BPermissions.operatorRead,
    BPermissions.operatorWrite,
    BPermissions.operatorInvoke, 
    BPermissions.adminRead,
    BPermissions.adminWrite,
    BPermissions.adminInvoke, 
  };

  /**
    Return an array of the defined access levels.
   */
  public static BPermissions[] getAllPermissions()
  {
    // Holds the six single-permission instances in ascending bit order.
    return allPermissions; 
  }
  
  /**
   * Mask 0x77 covers all six bits, so the implications add nothing and the text form is "rwiRWI".
   */
  public static final BPermissions all = make( OPERATOR_READ | OPERATOR_WRITE | OPERATOR_INVOKE 
                                             | ADMIN_READ | ADMIN_WRITE | ADMIN_INVOKE );
 
  /**
   * Mask 0 encodes as the empty string, and decoding an empty string returns this same instance.
   */
  public static final BPermissions none = make( 0 );
  
  public static final BPermissions DEFAULT = none;

  public static final Type TYPE = Sys.loadType(BPermissions.class);

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////    
  
  public int hashCode() { return System.identityHashCode(this); }

  /**
   * Identity comparison works because make never creates a second instance for a mask; hashCode
   * follows the same identity rule.
   */
  public boolean equals(Object obj) { return obj == this; }

  public String toString(Context c) 
  { 
    return encodeToString(); 
  }  

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////    
    
  public void encode(DataOutput out)
    throws IOException
  { 
    // The binary form is the letter string written with writeUTF, so decode reads it back and goes
    // through make again.
    out.writeUTF(encodeToString()); 
  }  

  public BObject decode(DataInput in)
    throws IOException 
  { 
    return decodeFromString(in.readUTF()); 
  }

  public String encodeToString()
  {
    // The string is built on first use and then reused, which holds because the mask never changes
    // after construction.
    if (string == null)
    {
      StringBuffer s = new StringBuffer();
      if (hasOperatorRead())    s.append('r'); 
      if (hasOperatorWrite())   s.append('w');
      if (hasOperatorInvoke())  s.append('i'); 
      if (hasAdminRead())       s.append('R');
      if (hasAdminWrite())      s.append('W');
      if (hasAdminInvoke())     s.append('I');
      string = s.toString();
    }
    return string;
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      int mask = 0;
      // Unknown characters are skipped, so "rx" yields only OPERATOR_READ; repeated letters are
      // harmless because bits are ORed.
      for(int i=0; i<s.length(); ++i)
        switch(s.charAt(i))
        {
          case 'r': mask |= OPERATOR_READ; break;
          case 'w': mask |= OPERATOR_WRITE; break;
          case 'i': mask |= OPERATOR_INVOKE; break;
          case 'R': mask |= ADMIN_READ; break;
          case 'W': mask |= ADMIN_WRITE; break;
          case 'I': mask |= ADMIN_INVOKE; break;
        }
      return make(mask);
    }
    catch(IllegalNameException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      // Other failures, such as a null input string, are reported as an IOException that includes
      // the input text.
      throw new IOException("Invalid BPermissions: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////    
  
  private int mask;
  /**
   * Filled lazily by encodeToString.
   */
  private String string;
  
}
