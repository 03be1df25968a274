package javax.baja.security;

import com.tridium.nre.security.AesAlgorithmBundle;
import com.tridium.nre.security.EncryptionAlgorithmBundle;

import java.util.Objects;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is an AES-256 password key encoder. The encoded data consists of
 * the initialization vector and the cipher text. The key alias looks like this:
 *
 * <pre>
 * "javax.baja.security.BAes256PasswordEncoder.key"
 * </pre>
 *
 */
@NiagaraType(agent=@AgentOn(types="baja:Password"))
public final class BAes256PasswordEncoder
  extends BAbstractAes256PasswordEncoder
  implements BIAgent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAes256PasswordEncoder.class);

  public BAes256PasswordEncoder()
  {
    // Fixed alias for the AES key; every instance of this encoder uses the same one, matching the
    // class doc.
    keyAlias = "javax.baja.security.BAes256PasswordEncoder.key";
  }

  @Override
  public String getEncodingType()
  {
    return ENCODING_TYPE;
  }

  @Override
  protected EncryptionAlgorithmBundle getAlgorithmBundle()
  {
    return ALGORITHM_BUNDLE;
  }

  @Override
  public void parse(String key)
    throws Exception
  {
    try
    {
      String[] data = ALGORITHM_BUNDLE.decode(key);
      // A null decode result throws NullPointerException, which is not caught, so only
      // IllegalArgumentException falls back to encoding plain text.
      Objects.requireNonNull(data);

      // Index 0 is the IV and 1 the cipher text; getEncodedValue must write the same order.
      iv = data[0];
      cipher = data[1];
    }
    catch(IllegalArgumentException iae)
    {
      // if the key fails to be decoded from the input encoded string, then
      // try encoding the input as if it's a plain-text password.
      encode(key);
    }
  }

  @Override
  public String getEncodedValue()
  {
    // The array is sized by the bundle, and its slots mirror the layout read in parse.
    String[] data = new String[ALGORITHM_BUNDLE.getDataElementCount()];

    data[1] = cipher;
    data[0] = iv;

    return ALGORITHM_BUNDLE.encode(data);
  }

//region fields
  public static final AesAlgorithmBundle ALGORITHM_BUNDLE = AesAlgorithmBundle.make(256);
  public static final String ENCODING_TYPE = ALGORITHM_BUNDLE.getAlgorithmName();
//endregion fields
}
