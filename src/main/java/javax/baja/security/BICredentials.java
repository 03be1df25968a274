package javax.baja.security;

import java.io.IOException;

import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BICredentials are credentials that can be encoded to and decoded
 * from a byte array.
 *
 */
public interface BICredentials
  extends BInterface
{
  /**
   * decodeCredentials must accept the bytes encodeCredentials produces, because the two are
   * declared as inverse operations.
   */
  public static final Type TYPE = Sys.loadType(BICredentials.class);

  /**
   * This method should encode the instance of BICredentials to a byte[] array.
   */
  public byte[] encodeCredentials(Context context)
    throws IOException;

  /**
   * This is the inverse operation to {@link #encodeCredentials(Context) encodeCredentials}.
   */
  public BICredentials decodeCredentials(byte[] encoded, Context context)
    throws IOException;

}
