package javax.baja.security;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;
import com.tridium.nre.security.EncryptionKeySource;
import com.tridium.nre.security.ISecretBytesSupplier;
import com.tridium.nre.security.PBEValidator;
import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPassword is a password held by a password encoder: a one-way hash that can only validate,
 * or a reversible encryption. Its text form is the encoder's encoded value,
 * "[encodingType]=data"; the default, empty password encodes as "".
 */
@NiagaraType
public final class BPassword
  extends BSimple
  implements BIPasswordValidator
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * Encode a plain-text password with the given encoding type. A type without a registered
   * encoder keeps the value as it is under that type; such a password only validates
   * against an equal one (see {@link #validate(BPassword)}).
   */
  public static BPassword make(String password, String encodingType)
  {
    BAbstractPasswordEncoder encoder;
    try
    {
      encoder = BAbstractPasswordEncoder.make(encodingType);
    }
    catch (IllegalArgumentException e)
    {
      // IllegalArgumentException is taken to mean there is no encoder for the type; the plain text
      // is kept as given.
      return new BPassword(null, encodingType, password);
    }
    catch (Exception e)
    {
      // Any other failure, here or in encoding, becomes an unchecked SecurityException.
      throw new SecurityException(e);
    }
    try
    {
      encoder.encode(password);
    }
    catch (Exception e)
    {
      throw new SecurityException(e);
    }
    return make(encoder);
  }

  /**
   * Encode a plain-text password with the default one-way encoding.
   */
  public static BPassword make(String password, Context cx)
  {
    return make(password, BAbstractPasswordEncoder.getDefaultEncodingType(false));
  }

  /**
   * Make a password held by the given encoder.
   */
  public static BPassword make(BAbstractPasswordEncoder encoder)
  {
    // Encoder and plain are never both set; encoder is null only for a type with no encoder.
    return new BPassword(encoder, encoder.getEncodingType(), null);
  }

  /**
   * Make a password from a password-based key derivation result.
   */
  public static BPassword make(PBEValidator validator)
  {
    BPbkdf2HmacSha256PasswordEncoder encoder = new BPbkdf2HmacSha256PasswordEncoder();
    encoder.parse(validator.getEncodedValue());
    return make(encoder);
  }

  private BPassword(BAbstractPasswordEncoder encoder, String encodingType, String plain)
  {
    this.encoder = encoder;
    this.encodingType = encodingType;
    this.plain = plain;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the encoder holding this password, or null for a type without an encoder.
   */
  public BAbstractPasswordEncoder getPasswordEncoder()
  {
    return encoder;
  }

  /**
   * Get the encoding type.
   */
  public String getEncodingType()
  {
    return encodingType;
  }

  /**
   * Get the encoder's value: the plain text of a reversible password, the hash otherwise.
   */
  public String getValue()
  {
    if (encoder == null) return plain;
    try
    {
      return encoder.getValue();
    }
    catch (Exception e)
    {
      throw new SecurityException(e);
    }
  }

  /**
   * Return true if this is the default, empty password.
   */
  public boolean isDefault()
  {
    // Only the null encoder counts; an empty value under another type is not the default.
    return encoder instanceof BNullPasswordEncoder;
  }

  /**
   * Validate a plain-text password against this one.
   */
  @Override
  public boolean validate(SecretChars password)
  {
    // Without an encoder, plain text never validates. Encoder errors count as a mismatch rather
    // than propagating.
    if (encoder == null) return false;
    try
    {
      return encoder.validate(password);
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Return true if the given password has the same encoding type and encoded value.
   */
  public boolean validate(BPassword password)
  {
    // Matches on encoding type and encoded value alone; nothing is hashed or decrypted.
    return equals(password);
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof BPassword)) return false;
    BPassword p = (BPassword)o;
    return encodingType.equals(p.encodingType) && encodedValue().equals(p.encodedValue());
  }

  @Override
  public int hashCode()
  {
    // Uses only the encoded value, so equal passwords always hash equally.
    return encodedValue().hashCode();
  }

  @Override
  public void encode(DataOutput out)
    throws IOException
  {
    encode(out, null);
  }

  @Override
  public BObject decode(DataInput in)
    throws IOException
  {
    return decode(in, null);
  }

  @Override
  public void encode(DataOutput out, Context cx)
    throws IOException
  {
    // writeUTF caps the text at 65535 bytes of modified UTF-8.
    out.writeUTF(encodeToString(cx));
  }

  @Override
  public BObject decode(DataInput in, Context cx)
    throws IOException
  {
    return decodeFromString(in.readUTF(), cx);
  }

  @Override
  public String encodeToString()
    throws IOException
  {
    return encodedValue();
  }

  /**
   * Encode as text with the key the context's {@link PasswordEncodingContext} names: a
   * reversible password is left out (written as the default) for no key, and re-encrypted
   * with an external key.
   */
  @Override
  public String encodeToString(Context cx)
    throws IOException
  {
    PasswordEncodingContext pcx = PasswordEncodingContext.from(cx);
    // With no PasswordEncodingContext, or for a one-way password, the encoded value is written as
    // held.
    if (pcx == null || !(encoder instanceof BReversiblePasswordEncoder)) return encodeToString();
    BReversiblePasswordEncoder rev = (BReversiblePasswordEncoder)encoder;
    EncryptionKeySource source = pcx.getEncryptionKeySource();
    // No key source writes "", which decodes back to DEFAULT.
    if (source == EncryptionKeySource.none) return "";
    if (source != EncryptionKeySource.external || !pcx.getEncryptionKey().isPresent()) return encodeToString();
    try
    {
      // A fresh encoder takes the external key, so this password's encoder is left unchanged.
      BReversiblePasswordEncoder out = (BReversiblePasswordEncoder)BAbstractPasswordEncoder.make(encodingType);
      out.setExternalEncryptionKey(pcx.getEncryptionKey().get().get());
      // Each call wraps a new clone of this encoder's key, so the transcode never holds the
      // original array.
      Optional<ISecretBytesSupplier> from = rev.getEncryptionKey().map(k -> () -> new SecretBytes(k.clone()));
      out.transcode(rev.getEncodedValue(), from);
      return out.getEncodedValue();
    }
    catch (Exception e)
    {
      throw new IOException(e);
    }
  }

  @Override
  public BObject decodeFromString(String s)
    throws IOException
  {
    return decodeFromString(s, null);
  }

  /**
   * Decode from text. A reversible password encrypted with the external key that the
   * context's {@link PasswordEncodingContext} names is re-encrypted with the key ring.
   *
   * @throws IOException if the text is not an encoded password
   */
  @Override
  public BObject decodeFromString(String s, Context cx)
    throws IOException
  {
    // Mirrors the "" written for key source none.
    if (s.isEmpty()) return DEFAULT;
    String type = CryptographicAlgorithmBundle.extractName(s);
    if (type == null) throw new IOException("Not an encoded password");
    try
    {
      BAbstractPasswordEncoder enc = BAbstractPasswordEncoder.make(type);
      PasswordEncodingContext pcx = PasswordEncodingContext.from(cx);
      // Only a reversible type with an external decryption key present is re-encrypted; everything
      // else is parsed as is.
      if (enc instanceof BReversiblePasswordEncoder && pcx != null &&
          pcx.getDecryptionKeySource() == EncryptionKeySource.external && pcx.getDecryptionKey().isPresent())
        ((BReversiblePasswordEncoder)enc).transcode(s, pcx.getDecryptionKey());
      else
        enc.parse(s);
      return make(enc);
    }
    catch (IllegalArgumentException e)
    {
      // With no encoder, the data after "[type]=" is kept, three characters past the type:
      // "[abc]=xyz" gives "xyz". Math.min gives "" for shorter text.
      return new BPassword(null, type, s.substring(Math.min(s.length(), type.length() + 3)));
    }
    catch (Exception e)
    {
      throw new IOException(e);
    }
  }

  private String encodedValue()
  {
    // Rebuilt as "[type]=plain", the inverse of the cut in decodeFromString.
    return encoder == null ? "[" + encodingType + "]=" + plain : encoder.getEncodedValue();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The default, empty password.
   */
  public static final BPassword DEFAULT = make(new BNullPasswordEncoder());

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPassword.class);

  private final BAbstractPasswordEncoder encoder;
  private final String encodingType;
  private final String plain;
}
