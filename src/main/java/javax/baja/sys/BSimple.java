package javax.baja.sys;

import com.tridium.sys.schema.SimpleType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.io.BIEncodable;

/**
 * BSimple is the base class for simple values.
 * Simple values have the following characteristics:
 * <ul> 
 * <li>String encodable</li>
 * <li>Equivalence is the same as equals()</li>
 * <li>Are never copied; newCopy always returns the same instance</li>
 * </ul>
 *
 */
public abstract class BSimple
  extends BValue
  implements BIEncodable
{

/////////////////////////////////////////////////////////////////
// BObject
/////////////////////////////////////////////////////////////////

  /**
   *  Format the simple into a display string.  This
   *  default implementation defaults to calling encodeToString().
   *  Subclasses of BSimple should override this method.
   */
  public String toString(Context cx)
  {
    // Callers get a display string even when encoding fails, so this never throws; the exception
    // text stands in for the value.
    try
    {
      return encodeToString();
    }
    catch(IOException e)
    {
      e.printStackTrace();
      return e.toString();
    }
  }

////////////////////////////////////////////////////////////////
// Object overrides
////////////////////////////////////////////////////////////////

  /**
   * Must override.
   */
  public int hashCode()
  {
    // Each subclass must supply a hashCode consistent with its equals, because interning and
    // hashed lookups compare simples by value.
    throw new UnsupportedOperationException(getClass().getName());
  }

  /**
   * Must override.
   */
  public abstract boolean equals(Object o);

  /**
   * Equivalence is always value equality.
   */
  public final boolean equivalent(Object o)
  {
    // Simples are immutable values, so equivalence is exactly equality; this is final so
    // subclasses cannot make the two disagree.
    return equals(o);
  }

  /**
   * Always return this.
   */
  public final BValue newCopy()
  {
    // Simples are immutable, so sharing the instance is a valid copy; copies of a simple are
    // always identical to it.
    return this;

  }

  /**
   * Always return this.
   */
  public final BValue newCopy(boolean exact)
  {
    return this;
  }

  /**
   * Always return this.
   */
  public final BValue newCopy(CopyHints hints)
  {
    return this;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Must override.
   */
  public abstract void encode(DataOutput out)
    throws IOException;

  /**
   * Must override.
   */
  public abstract BObject decode(DataInput in)
    throws IOException;

  /**
   * Must override.
   */
  public abstract String encodeToString()
    throws IOException;

  /**
   * Must override.
   */
  public abstract BObject decodeFromString(String s)
    throws IOException;

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return the interned instance equal to this BSimple as kept
   * by its type, or this if the type is not available.
   */
  public BSimple intern()
  {
    // Returns this when the type is null, so a simple whose type is not yet loaded is still
    // usable, just not shared.
    SimpleType simpleType = (SimpleType)getType();
    if (simpleType != null)
      return simpleType.intern(this);
    else
      return this;
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Return BSimple.class.
   */
  public Type getType() { return TYPE; }
  /**
   * Loaded once per class; getType returns this shared Type for every instance.
   */
  public static final Type TYPE = Sys.loadType(BSimple.class);

}
