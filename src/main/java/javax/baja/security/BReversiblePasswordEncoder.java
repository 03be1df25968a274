package javax.baja.security;

import com.tridium.nre.security.ISecretBytesSupplier;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.SecurityUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BReversiblePasswordEncoder provides an abstraction of a password encoder
 * that gives access to the password in its encoded representation as well
 * as supporting the ability to be "transcoded", i.e. supporting an encoding
 * type migration.
 */
@NiagaraType
public abstract class BReversiblePasswordEncoder
  extends BAbstractPasswordEncoder
{////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BReversiblePasswordEncoder.class);

  /**
   * Determines the default reversible encoding type.
   * @return the default encoding type.
   */
  public static String getDefaultEncodingType()
  {
    return getDefaultEncodingType(true);
  }

  /**
   * Creates a default reversible password encoder.
   *
   * @return the created password encoder instance
   * @throws Exception on failure
   */
  public static BReversiblePasswordEncoder makeDefaultInstance()
    throws Exception
  {
    // The cast throws ClassCastException if the base factory returns a non-reversible encoder.
    return (BReversiblePasswordEncoder)BAbstractPasswordEncoder.makeDefaultInstance(true);
  }
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Encodes the provided password and stores the encoded bytes.
   *
   * @param password - the password whose bytes should be encoded.
   * @throws Exception on failure.
   */
  public abstract void encode(SecretBytes password)
    throws Exception;

  /**
   * Returns a copy of the encoded bytes.
   *
   * @return the encoded representation of the password
   * @throws Exception on failure.
   */
  public abstract SecretBytes getSecretBytes()
    throws Exception;

  /**
   * Validates that the provided UTF-8 encoded password is equivalent to
   * the UTF-8 encoded password previously encoded by this encoder.
   *
   * @param password - the UTF-8 encoded password for comparison.
   * @return true if the provided password is valid, false otherwise.
   * @throws Exception on failure.
   */
  public abstract boolean validate(SecretBytes password)
    throws Exception;

  /**
   * Transcode the password from its current encoding type to another.
   * @param encodingType the ord indicating the encoding type to migrate to.
   * @param encryptionKey the encryption key used to encrypt the new encoding.
   * @throws Exception on failure
   */
  public abstract void transcode(String encodingType, Optional<ISecretBytesSupplier> encryptionKey)
    throws Exception;

  @Override
  public final boolean validate(SecretChars password)
    throws Exception
  {
    // The temporary UTF-8 byte form is closed once validation returns or throws.
    try (SecretBytes bytes = password.asSecretBytes(StandardCharsets.UTF_8, false))
    {
      return validate(bytes);
    }
  }

  /**
   * Signals that this password encoder uses an external
   * encryption key.
   *
   * @param value true if an external encryption key is used
   */
  public final void setUsesExternalEncryptionKey(boolean value)
  {
    usesExternalEncryptionKey = value;
  }

  /**
   * Returns true if this encoder uses an external encryption
   * key, otherwise false.
   *
   * @return If this encoder uses an external encryption key or not
   */
  public final boolean usesExternalEncryptionKey()
  {
    return usesExternalEncryptionKey;
  }

  /**
   * Validates the given encryption key as the correct key for this encoder
   *
   * @param encryptionKey the encryption key being validated
   * @return If this encryption key is the key being used by this encoder
   */
  public final boolean validateExternalEncryptionKey(Optional<ISecretBytesSupplier> encryptionKey)
  {
    if(encryptionKey.isPresent())
    {
      // A supplied key matches only if this encoder uses an external key, holds a key, and the
      // bytes compare equal.
      return usesExternalEncryptionKey() &&
        getEncryptionKey().isPresent() &&
        SecurityUtil.equals(getEncryptionKey().get(), encryptionKey.get().get().get());
    }
    else
    {
      // With no key supplied, the check passes only for encoders that do not use an external key.
      return !usesExternalEncryptionKey();
    }
  }

  /**
   * Sets the external encryption key to be used by this password encoder.
   *
   * @param secretBytes the key bytes to use to encrypt the password.
   */
  public final void setExternalEncryptionKey(SecretBytes secretBytes)
  {
    Objects.requireNonNull(secretBytes);

    // The permission is checked only when a SecurityManager is installed. A denied caller throws
    // before any state changes.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null)
    {
      sm.checkPermission(SET_ENCODING_KEY_PERMISSION);
    }

    // Setting a key always marks the encoder as using an external key.
    usesExternalEncryptionKey = true;
    encryptionKey = Optional.of(secretBytes.newCopy().get());
  }

  @Override
  public final boolean isReversible()
  {
    return true;
  }

  @Override
  public final void encode(SecretChars password)
    throws Exception
  {
    try (SecretBytes secretBytes = password.asSecretBytes(StandardCharsets.UTF_8, false))
    {
      encode(secretBytes);
    }
  }

  @Override
  public final SecretChars getSecretChars()
    throws Exception
  {
    return SecretChars.fromSecretBytes(getSecretBytes(), StandardCharsets.UTF_8, true);
  }

  @Override
  public final String getValue()
    throws Exception
  {
    // The bytes are closed after decoding. The returned String keeps the plain password and is not
    // cleared by that.
    try (SecretBytes valueBytes = getSecretBytes())
    {
      return new String(valueBytes.get(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Returns the encryption key being used by this encoder if there is one.
   *
   * @return an Optional containing the key bytes if this encoder uses an external key, otherwise an empty Optional
   */
  final Optional<byte[]> getEncryptionKey()
  {
    return encryptionKey;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Optional<byte[]> encryptionKey = Optional.empty();
  /**
   * This can be set true while encryptionKey is still empty. In that case
   * validateExternalEncryptionKey fails for every supplied key.
   */
  private boolean usesExternalEncryptionKey = false;
  private static final NiagaraBasicPermission SET_ENCODING_KEY_PERMISSION =
    new NiagaraBasicPermission("SET_ENCODING_KEY");
}
