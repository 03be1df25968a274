package javax.baja.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIContextEncodable is an encodable value whose encoding
 * depends on a context.
 */
@NiagaraType
public interface BIContextEncodable
  extends BIEncodable
{
  /** Write this value to the stream for the context. */
  public void encode(DataOutput out, Context cx)
    throws IOException;

  /** Read a value from the stream for the context. */
  public BObject decode(DataInput in, Context cx)
    throws IOException;

  /** Encode this value to a string for the context. */
  public String encodeToString(Context cx)
    throws IOException;

  /** Decode a value from a string for the context. */
  public BObject decodeFromString(String s, Context cx)
    throws IOException;

  /**
   * ValueDocEncoder and ValueDocDecoder test for this interface first and call these context forms
   * in place of the plain BIEncodable ones.
   */
  public static final Type TYPE = Sys.loadType(BIContextEncodable.class);
}
