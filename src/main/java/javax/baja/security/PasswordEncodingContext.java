package javax.baja.security;

import com.tridium.nre.security.EncryptionKeySource;
import com.tridium.nre.security.ISecretBytesSupplier;

import java.util.Optional;
import java.util.function.Consumer;

import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

/**
 * PasswordEncodingContext is a Context that tells password encoding which key reversible
 * passwords are written with (encryption) and read with (decryption): the key ring, an
 * external key, or none. Everything else is taken from the base context.
 */
public final class PasswordEncodingContext
  implements Context
{
  /**
   * A base that is itself a PasswordEncodingContext passes its key settings on, so an update
   * changes only what it sets and the base stays unchanged. Any other base starts from the keyring
   * for both keys.
   */
  private PasswordEncodingContext(Context base)
  {
    this.base = base;
    if (base instanceof PasswordEncodingContext)
    {
      PasswordEncodingContext p = (PasswordEncodingContext)base;
      setEncryptionKey(p.encryptionSource, p.encryptionKey);
      setDecryptionKey(p.decryptionSource, p.decryptionKey);
    }
  }

  /**
   * Return a context over the given one whose password settings are those of the given
   * context, if any, changed by the update.
   */
  public static Context updateContext(Context cx, Consumer<PasswordEncodingContext> update)
  {
    // A new wrapper is always made; cx is never changed.
    PasswordEncodingContext pcx = new PasswordEncodingContext(cx);
    update.accept(pcx);
    return pcx;
  }

  /**
   * Return a context over the given one that neither writes nor reads any key.
   */
  public static Context updateForNone(Context cx)
  {
    return updateContext(cx, pcx -> {
      pcx.setEncryptionKey(EncryptionKeySource.none, Optional.empty());
      pcx.setDecryptionKey(EncryptionKeySource.none, Optional.empty());
    });
  }

  /**
   * Get the password settings of a context, or null if it has none.
   */
  public static PasswordEncodingContext from(Context cx)
  {
    // Only the context itself is checked, not the contexts it wraps, so any other context gives
    // null.
    return cx instanceof PasswordEncodingContext ? (PasswordEncodingContext)cx : null;
  }

  /**
   * Set where the key that reversible passwords are written with comes from.
   */
  public void setEncryptionKey(EncryptionKeySource source, Optional<ISecretBytesSupplier> key)
  {
    encryptionSource = source;
    encryptionKey = key;
  }

  /**
   * Set where the key that reversible passwords are read with comes from.
   */
  public void setDecryptionKey(EncryptionKeySource source, Optional<ISecretBytesSupplier> key)
  {
    decryptionSource = source;
    decryptionKey = key;
  }

  /** Get the source of the encryption key. */
  public EncryptionKeySource getEncryptionKeySource() { return encryptionSource; }

  /** Get the external encryption key, if any. */
  public Optional<ISecretBytesSupplier> getEncryptionKey() { return encryptionKey; }

  /** Get the source of the decryption key. */
  public EncryptionKeySource getDecryptionKeySource() { return decryptionSource; }

  /** Get the external decryption key, if any. */
  public Optional<ISecretBytesSupplier> getDecryptionKey() { return decryptionKey; }

////////////////////////////////////////////////////////////////
// Context
////////////////////////////////////////////////////////////////

  @Override
  public BUser getUser() { return base == null ? null : base.getUser(); }

  /**
   * Without a base there are no facets and the system language is used.
   */
  @Override
  public BFacets getFacets() { return base == null ? BFacets.NULL : base.getFacets(); }

  @Override
  public BObject getFacet(String name) { return getFacets().get(name); }

  @Override
  public String getLanguage() { return base == null ? Sys.getLanguage() : base.getLanguage(); }

  private final Context base;
  /**
   * Both directions default to the key ring with no external key.
   */
  private EncryptionKeySource encryptionSource = EncryptionKeySource.keyring;
  private Optional<ISecretBytesSupplier> encryptionKey = Optional.empty();
  private EncryptionKeySource decryptionSource = EncryptionKeySource.keyring;
  private Optional<ISecretBytesSupplier> decryptionKey = Optional.empty();
}
