package javax.baja.security;

import com.tridium.nre.security.AliasedAesAlgorithmBundle;
import com.tridium.nre.security.EncryptionAlgorithmBundle;
import com.tridium.nre.security.KeyRingPermission;

import java.util.Objects;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

/**
 * This is an AES-256 key-alias password encoder.
 *
 * The encoded data consists of, in order:
 * <pre>
 *   [key alias], [initVec], [cipherText]
 * </pre>
 *
 */
@NiagaraType(agent=@AgentOn(types="baja:Password"))
public final class BAliasedAes256PasswordEncoder
        extends BAbstractAes256PasswordEncoder
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAliasedAes256PasswordEncoder.class);

  public BAliasedAes256PasswordEncoder()
  {
    // Same default alias as BAes256PasswordEncoder, so both encoders pick the same key unless
    // another alias is given.
    keyAlias = "javax.baja.security.BAes256PasswordEncoder.key";
  }

  public BAliasedAes256PasswordEncoder(String keyAlias)
  {
    this.keyAlias = keyAlias;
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
      // A null decode result throws NullPointerException, which is not caught; only
      // IllegalArgumentException triggers the plain-text fallback.
      Objects.requireNonNull(data);

      // Layout is alias, IV, cipher text. The decoded alias replaces the one set by the
      // constructor, so the encoded string chooses the key.
      keyAlias = data[0];
      iv = data[1];
      cipher = data[2];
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
    String[] data = new String[ALGORITHM_BUNDLE.getDataElementCount()];

    // Slots must match the order parse reads: 0 alias, 1 IV, 2 cipher text.
    data[0] = keyAlias;
    data[2] = cipher;
    data[1] = iv;

    return ALGORITHM_BUNDLE.encode(data);
  }

  /**
   * Requires the key ring permission for this encoder's key alias
   * when a security manager is installed.
   */
  public void setAlternateOwner(String owner)
  {
    // The check runs before the assignment, so a denied caller gets a SecurityException and the
    // previous owner stays.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null)
    {
      // The permission is for the current keyAlias, so parsing a different alias changes which
      // permission is needed.
      sm.checkPermission(new KeyRingPermission(keyAlias));
    }

    alternateOwner = owner;
  }

  @Override
  public String getAlternateOwner()
  {
    return alternateOwner;
  }

  //region fields
  public static final AliasedAesAlgorithmBundle ALGORITHM_BUNDLE = AliasedAesAlgorithmBundle.make(256);
  public static final String ENCODING_TYPE = ALGORITHM_BUNDLE.getAlgorithmName();
  public static final Version MIN_VERSION = new Version("4.6.0");
  private String alternateOwner;
  //endregion fields
}
