package javax.baja.security;

import com.tridium.nre.security.Aes256PasswordManager;
import com.tridium.nre.security.EncryptionAlgorithmBundle;
import com.tridium.nre.security.ISecretBytesSupplier;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.KeyRingPermission;
import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecurityInitializer;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.SecurityUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * Abstract superclass for encoding passwords using the AES256 algorithm.
 * Provides password encryption and validation relying on an external encryption key or one provided
 * by the keyring.
 *
 *
 */
@NiagaraType
public abstract class BAbstractAes256PasswordEncoder
   extends BReversiblePasswordEncoder
{
//region Types
/*-
class BAbstractAes256PasswordEncoder
{
    java.lang.String cipher;
    java.lang.String iv;
    java.lang.String keyAlias;
}
-*/
//endregion

//region /*+ ------------- BEGIN BAJA AUTO GENERATED CODE -------------- +*/
//@formatter:off
/*@ $javax.baja.security.BAbstractAes256PasswordEncoder(1631262760)1.0$ @*/

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAbstractAes256PasswordEncoder.class);
//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//region Encoding
//region Encode
  
  @Override
  public void encode(SecretBytes passwordBytes)
    throws Exception
  {
// pick a random nonce (IV)
    byte[] ivBytes = new byte[16];
    // A fresh 16-byte IV on every encode gives the same password a different cipher each time.
    new SecureRandom().nextBytes(ivBytes);
    iv = ByteArrayUtil.toHexString(ivBytes);
    
    // External-key mode never touches the key ring, and fails rather than falling back when the
    // key is absent.
    if(usesExternalEncryptionKey())
    {
      if(!getEncryptionKey().isPresent())
        throw new MissingEncodingKeyException();
      cipher = ByteArrayUtil.toHexString(Aes256PasswordManager.encrypt(passwordBytes.get(), ivBytes, getEncryptionKey().get()));
    }
    else
    {
// determine if the account can encode with the default key ring
      cipher =
        AccessController.doPrivileged(new PrivilegedExceptionAction<String>()
        {
          @Override
          public String run() throws Exception
          {
            ISecurityInfoProvider sip = SecurityInitializer.getInstance().getSecurityInfoProvider();
            return ByteArrayUtil.toHexString(Aes256PasswordManager.getManager(sip.getKeyRing(), keyAlias).encrypt(passwordBytes.get(), ivBytes));
          }
        });
        
    }
  }

  /**
   * Get the secret bytes for this encoder
   * @return The {@code SecretBytes}
   */
  public SecretBytes getSecretBytes()
      throws Exception
  {
    if(usesExternalEncryptionKey())
    {
      if(getEncryptionKey().isPresent())
        return Aes256PasswordManager.decryptSecret(getEncryptionKey().get(), ByteArrayUtil.hexStringToBytes(cipher), ByteArrayUtil.hexStringToBytes(iv));
      else
        throw new MissingEncodingKeyException();
    }
    else
    {
      // Only fetching the provider is privileged; the decrypt below runs with the caller's
      // permissions, so an unauthorized caller gets AccessControlException.
      ISecurityInfoProvider sip = AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>)() -> SecurityInitializer.getInstance().getSecurityInfoProvider());
      try
      {
// first try to decode with the system
        return Aes256PasswordManager.getManager(sip.getKeyRing(), keyAlias).decryptSecret(cipher, iv);
      }
      catch(AccessControlException e)
      {
        // With no alternate owner the original denial propagates unchanged.
        String alternateOwner = getAlternateOwner();
        if(alternateOwner == null)
          throw e;
        try
        {
          SecurityManager sm = System.getSecurityManager();
          // The caller must hold key-ring permission for the alternate owner before the privileged
          // retry; failing that, the first exception is rethrown, not this one.
          if(sm != null)
            sm.checkPermission(new KeyRingPermission(alternateOwner));
          return AccessController.doPrivileged(new PrivilegedExceptionAction<SecretBytes>()
          {
            @Override
            public SecretBytes run()
                throws Exception
            {
              return Aes256PasswordManager.getManager(sip.getKeyRing(), keyAlias).decryptSecret(cipher, iv);
            }
          });
        }
        catch(AccessControlException _e)
        {
          throw e;
        }
      }
    }
  }
  
  @Override
  public boolean validate(SecretBytes secret)
    throws Exception
  {
    // Any security or missing-key failure means no match, never an error; the comparison is
    // constant-time.
    return AccessController.doPrivileged((PrivilegedExceptionAction<Boolean>)() -> {
      try(SecretBytes myBytes = getSecretBytes())
      {
        return SecurityUtil.equals(secret.get(), myBytes.get());
      }
      catch(SecurityException e)
      {
// if we can't use the system encryption key then it obviously isn't valid
        return false;
      }
      catch(MissingEncodingKeyException meke)
      {
// if we can't use the external encryption key then it obviously isn't valid
        return false;
      }
    });
  }

  @Override
  public void transcode(String encodedValue, Optional<ISecretBytesSupplier> key)
    throws Exception
  {
    try
    {
      // A fresh instance of the same class parses the old value so this encoder's fields are
      // untouched until the new cipher is ready.
      BAbstractAes256PasswordEncoder encoder = (BAbstractAes256PasswordEncoder) getClass().newInstance();
      encoder.parse(encodedValue);
  
      String[] data = getAlgorithmBundle().decode(encodedValue);
      Objects.requireNonNull(data);
      
      String oldIv = encoder.iv;
      byte[] oldIvBytes = ByteArrayUtil.hexStringToBytes(oldIv);
      String oldCipher = encoder.cipher;
      byte[] oldCipherBytes = ByteArrayUtil.hexStringToBytes(oldCipher);
      byte[] cipherBytes = null;
  
      // The old key alias is kept so the keyring re-encode uses the same key entry.
      keyAlias = encoder.keyAlias;
      
// there may be multiple variants for insufficient key info
// no key, no external -> validate as a default account
// external key, no key info -> only an internalized key can be used to re-encode
// external key, external key info -> internalize the key
      if((!key.isPresent() && !usesExternalEncryptionKey()) ||
          (usesExternalEncryptionKey() && key.isPresent() && validateExternalEncryptionKey(key)))
      {
        // The stored cipher is already under the right key, so the bytes are kept as they are.
        cipherBytes = oldCipherBytes;
      }
      // we can internalize this with the key
      else if(key.isPresent() && usesExternalEncryptionKey() && getEncryptionKey().isPresent())
      {
        // Re-encrypts from the supplied old key to this encoder's external key without the key
        // ring.
        cipherBytes = Aes256PasswordManager.transcode(oldCipherBytes, oldIvBytes, key.get().get().get(), getEncryptionKey().get());
      }
      else
      {
// otherwise we have to decode/encode with keyring, get the security info provider
        ISecurityInfoProvider sip = AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>) () -> SecurityInitializer.getInstance().getSecurityInfoProvider());
        Aes256PasswordManager aes256passwordManager = Aes256PasswordManager.getManager(sip.getKeyRing(), keyAlias);
  
        if(!key.isPresent() && usesExternalEncryptionKey() && getEncryptionKey().isPresent())
        {
          cipherBytes = aes256passwordManager.transcodeFromKeyring(oldCipherBytes, oldIvBytes, getEncryptionKey().get());
        }
        else if(key.isPresent() && !usesExternalEncryptionKey())
        {
          cipherBytes = aes256passwordManager.transcodeToKeyring(oldCipherBytes,oldIvBytes, key.get().get().get());
        }
      }
  
      // Reached when no branch applied, for example a supplied key that matches neither external
      // nor keyring mode.
      if(cipherBytes == null)
        throw new SecurityException();

      cipher = ByteArrayUtil.toHexString(cipherBytes);
      // The old IV is kept because every transcode path reuses it with the new cipher.
      iv = oldIv;
    }
    catch (AccessControlException e )
    {
      // Access denials pass through unchanged; any other failure becomes a SecurityException.
      throw e;
    }
    catch (Exception e )
    {
      throw new SecurityException(e);
    }
    
  }
  
//endregion

//region Accessors
  
  public String getKeyAlias()
  {
    return keyAlias;
  }

  /**
   * Get the name of another user account that can decrypt this account's password
   * @return the maybe alternate user name
   */
  public String getAlternateOwner()
  {
    // Null by default, so keyring decrypts have no fallback unless a subclass names an owner.
    return null;
  }
//endregion
  
//region Abstract helper methods
  
  /**
   * Get the algorithm bundle that is implemented by the subclass
   * @return the algorithm bundle
   */
  protected abstract EncryptionAlgorithmBundle getAlgorithmBundle();
//endregion

//region Attributes
  
  protected String cipher = null;
  protected String iv = null;
  protected String keyAlias = null;
  
//endregion
}
