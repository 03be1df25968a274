package javax.baja.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIEncodable is a value that encodes itself to and from
 * a binary stream and a string.
 */
@NiagaraType
public interface BIEncodable
  extends BInterface
{
  /** Write this value to the stream. */
  public void encode(DataOutput out)
    throws IOException;

  /** Read a value from the stream. */
  public BObject decode(DataInput in)
    throws IOException;

  /** Encode this value to a string. */
  public String encodeToString()
    throws IOException;

  /** Decode a value from a string. */
  public BObject decodeFromString(String s)
    throws IOException;

  /**
   * The decode methods return a new value rather than filling this one. ValueDocDecoder calls
   * decodeFromString on an instance of the type and keeps the result.
   */
  public static final Type TYPE = Sys.loadType(BIEncodable.class);
}
