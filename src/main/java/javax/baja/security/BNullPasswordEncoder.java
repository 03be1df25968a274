/*
 * Handles only empty passwords and holds no state. Encoding accepts only an empty password,
 * parsing ignores its input, and validation rejects every password. Reading the value back
 * produces fresh random hex text rather than a stored secret.
 */
package javax.baja.security;

import com.tridium.nre.security.NullAlgorithmBundle;
import com.tridium.nre.security.SecretChars;

import java.security.SecureRandom;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNullPasswordEncoder is an encoder for empty passwords. It is not
 * reversible and never validates a password.
 * <p>
 * The method {@link #getSecretChars SecretChars} returns random data.
 *
 */
@NiagaraType(agent=@AgentOn(types="baja:Password"))
public final class BNullPasswordEncoder
  extends BAbstractPasswordEncoder
  implements BIAgent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullPasswordEncoder.class);

  public static String getEncodedDefaultPassword()
  {
    return ALGORITHM_BUNDLE.encode(null);
  }

  @Override
  public String getEncodingType() { return ENCODING_TYPE; }

  @Override
  public boolean isReversible() { return false;}

  @Override
  public void encode(SecretChars ch) throws Exception
  {
    // An empty password returns with nothing stored, while any nonempty one throws, so real
    // passwords need a different encoder.
    if(ch.get().length > 0)
      throw new IllegalArgumentException("Null password encoder should not be used with nonempty passwords");
  }

  @Override
  public boolean validate(SecretChars password) throws Exception
  {
    // No password matches, not even an empty one, because nothing was kept to compare against.
    return false;
  }

  @Override
  public void parse(String val) throws Exception
  {
    // nothing to parse: the null encoding carries no data
  }

  @Override
  public String getValue() throws Exception
  {
    // Built from getSecretChars, so each call returns different random text.
    return new String(getSecretChars().get());
  }

  @Override
  public SecretChars getSecretChars() throws Exception
  {
    // A new SecureRandom fills 16 bytes on every call, so successive reads never repeat one
    // another.
    byte[] val = new byte[16];
    new SecureRandom().nextBytes(val);
    return SecretChars.fromString(ByteArrayUtil.toHexString(val));
  }

  @Override
  public String getEncodedValue()
  {
    return "";
  }

//region fields
  public static final NullAlgorithmBundle ALGORITHM_BUNDLE = NullAlgorithmBundle.getInstance();
  public static final String ENCODING_TYPE = ALGORITHM_BUNDLE.getAlgorithmName();
//endregion fields
}
