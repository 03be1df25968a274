package com.tridium.security;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;
import com.tridium.nre.auth.NiagaraStationAlgorithmBundle;
import com.tridium.nre.security.AESDecryptFunction;
import com.tridium.nre.security.AesAlgorithmBundle;
import com.tridium.nre.security.EncryptionKeySource;
import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;
import com.tridium.nre.util.IElement;
import com.tridium.nre.util.LegacyStorageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.baja.file.BIFile;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BAbstractPasswordEncoder;
import javax.baja.security.BAes256PasswordEncoder;
import javax.baja.security.BPassword;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.security.PasswordEncodingContext;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.xml.XParser;

/**
 * The class allows you to read and write values of type {@code baja:Password}
 * as an AX format representation.
 * {@code Password} is an encoded of type {@link BPassword} in the AX
 * format used in Baja stations.
 */
public final class AxPasswordUtil
{
////////////////////////////////////////////////////////////////
// Encodings
////////////////////////////////////////////////////////////////
  /**
   * PBKDF2 encoding type used within AX format for storing BPasswords.
   */
  public static final String PBK_ENCODING_TYPE_AX = "pbkdf2hmacsha256/text";

  /**
   * AES256 encoding type used within AX format for storing BPasswords.
   */
  public static final String AES_ENCODING_TYPE_AX = "aes256/text";

  /**
   * Plain text encoding type used within AX format for storing BPasswords.
   */
  public static final String PLAIN_ENCODING_TYPE_AX = "plain/text";


////////////////////////////////////////////////////////////////
// Private constructor
// Do not allow this class to be instantiated.
////////////////////////////////////////////////////////////////
  /**
   * Private constructor, do not allow this class to be instantiated.
   */
  private AxPasswordUtil()
  {
   //Does nothing. Everything is only accessed statically from this class.
  }

////////////////////////////////////////////////////////////////////
//  Decoding AX format BPassword
////////////////////////////////////////////////////////////////////

  /**
   * Decode an AX format string as a {@link BPassword}.
   * @param axEncodedValue the AX encoded value
   * @return the BPassword object with the same encoding type
   * and encoded value as was specified.
   * @throws Exception on a decoding error.
   * @see #decodeAxPassword(String, AESDecryptFunction)
   */
  public static BPassword decodeAxPassword(String axEncodedValue)
    throws Exception
  {
    return decodeAxPassword(axEncodedValue, null);
  }
  /**
   * Decode an AX format string as a {@link BPassword}.
   * @param axEncodedValue the AX encoded value
   * @param decryptFunction (Optional) The decryption function used to decrypt the password.
   *                                   If the decryption function is not available,
   *                                   the password cannot be decoded properly
   *                                   and an exception will be thrown.
   * @return the BPassword object with the same encoding type
   *         and encoded value as was specified.
   * @throws Exception on a decoding error.
   */
  public static BPassword decodeAxPassword(String axEncodedValue,
                                           AESDecryptFunction decryptFunction)
    throws Exception
  {
    // A null or empty input gives the default password rather than an error. encodeAxPassword maps
    // the default back to "", so the pair round-trips.
    if (axEncodedValue == null || axEncodedValue.isEmpty())
    {
      return BPassword.DEFAULT;
    }

    String encodedOnce;
    String axEncodingType = null;
    String resultEncodingType;

    //Check if pass in already decoded
    //If pass in already decoded no need to check.
    if (axEncodedValue.startsWith("["))
    {
      encodedOnce = axEncodedValue;
      resultEncodingType = CryptographicAlgorithmBundle.extractName(axEncodedValue);
    }
    else
    {
      //We know it hasn't been decoded decode and then check.
      encodedOnce = LegacyStorageUtil.decode(axEncodedValue);
      //Retrieve the encoding type from the decoded value.
      axEncodingType = extractEncodingType(encodedOnce);
      //No AX encoding, default already decoded
      if (axEncodingType == null)
      {
        return BPassword.make(encodedOnce, BAes256PasswordEncoder.ENCODING_TYPE);
      }
      //Legacy AX encoding details.
      //Determine the resulting encoding type to be used for this pass in the station.
      if (PLAIN_ENCODING_TYPE_AX.equals(axEncodingType))
      {
        resultEncodingType = BAes256PasswordEncoder.ENCODING_TYPE;
      }
      else if (AES_ENCODING_TYPE_AX.equals(axEncodingType))
      {
        resultEncodingType = BAes256PasswordEncoder.ENCODING_TYPE;
      }
      else if (PBK_ENCODING_TYPE_AX.equals(axEncodingType))
      {
        resultEncodingType = BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE;
      }
      else
      {
        // Only the three AX types are accepted. Any other name in "encoded[...]" is rejected
        // before an encoder is made.
        throw new IllegalArgumentException("unsupported AX encoding type: " + axEncodingType);
      }
    }
    // Every path that reaches here has a result type of either AES-256 or PBKDF2, so make() gets a
    // type it knows. Plain AX values are also stored as AES.
    BAbstractPasswordEncoder resultEncoder = BAbstractPasswordEncoder.make(resultEncodingType);

    //Parse the encoding value if necessary and decryption function is provided
    try
    {
      // The AX header "encoded[type]=" is rewritten as "[algorithm]=" so the bundle and the
      // encoders can read it. Values already in bracket form pass through unchanged.
      String toParse = changeEncodingType(encodedOnce);
      //AES values are decrypted and re-encoded when a decryption function is provided
      if (AES_ENCODING_TYPE_AX.equals(axEncodingType) && decryptFunction != null)
      {
        // The AES bundle splits the payload into two hex strings, the IV first and the ciphertext
        // second. The requireNonNull turns a null result into an exception, which the catch below
        // reports.
        String[] data = AesAlgorithmBundle.getInstance().decode(toParse);
        String hexIv = Objects.requireNonNull(data)[0];
        String hexCipher = data[1];
        byte[] cipher = ByteArrayUtil.hexStringToBytes(hexCipher);
        byte[] iv = ByteArrayUtil.hexStringToBytes(hexIv);

        // Both secrets are closed by try-with-resources, so the decrypted bytes and chars do not
        // outlive the re-encoding.
        try (SecretBytes decryptedPass = decryptFunction.decrypt(cipher, iv);
             SecretChars passAsChars = SecretChars.fromSecretBytes(decryptedPass, StandardCharsets.UTF_8, true))
        {
          resultEncoder.encode(passAsChars);
        }
      }
      else if (PLAIN_ENCODING_TYPE_AX.equals(axEncodingType))
      {
        try (SecretChars passAsChars = SecretChars.fromString(toParse))
        {
          resultEncoder.encode(passAsChars);
        }
      }
      else
      {
        // A PBKDF2 value, or an AES value with no decrypt function, is parsed as stored. Its
        // payload is not re-derived.
        resultEncoder.parse(toParse);
      }

      BPassword result = BPassword.make(resultEncoder);
      // For an AES result, read the value once with privileged access.
      if (BAes256PasswordEncoder.ENCODING_TYPE.equals(resultEncodingType))
      {
        // The value of an AES result is read once inside a privileged block. This keeps the read
        // from depending on the caller's permissions.
        AccessController.doPrivileged((PrivilegedAction<String>) result::getValue);
      }

      return result;
    }
    catch (Exception e1)
    {
      //The cause of the failure is not exposed.
      throw new SecurityException();
    }
  }

  /**
   * Reads a .bog with the given resolver; attempts to unmarshal
   * any {@link BPassword} (AX format) encountered in the component, property, or slot tree.
   *
   * @param xml a non-null xml {@link String} source in standard Niagara component
   *            xml format (See {@link javax.baja.registry.TypeInfo}).
   * @param typeResolver the resolver object
   * @param cx  the context
   * @return a non-null BValue object
   * @throws Exception on parse error or the root of the component tree could not be parsed to a type.
   *
   * @see #decodeAxPassword(String)
   */
  public static BValue unmarshalBog(String xml, ValueDocDecoder.BogTypeResolver typeResolver, Context cx)
    throws Exception
  {
    // Setting the decryption key source to none means bog decoding uses no station key. AES values
    // then go to parse() unchanged, because decodeSimple passes no decrypt function.
    cx = PasswordEncodingContext.updateContext(
      cx,
      pcx -> pcx.setDecryptionKey(EncryptionKeySource.none, Optional.empty())
    );
    // getBytes() with no charset uses the platform default charset. Non-ASCII bog text can
    // therefore decode differently on different hosts.
    ValueDocDecoder.BogDecoderPlugin plugin = new ValueDocDecoder.BogDecoderPlugin(new ByteArrayInputStream(xml.getBytes()), cx);
    AxPasswordBogDecoder decoder = new AxPasswordBogDecoder(plugin, cx);
    decoder.getPlugin().setTypeResolver(typeResolver);
    // The first element is read before decode() so the decoder starts at the root element.
    decoder.getPlugin().next();
    return decoder.decode();
  }

  /**
   * Reads a .bog with a default resolver; attempts to unmarshal
   * any {@link BPassword} (AX format) encountered in the component, property, or slot tree.
   *
   * @param xml a non-null xml {@link String} source in standard Niagara component
   *            xml format (See {@link javax.baja.registry.TypeInfo}).
   * @param cx context
   * @return a non-null BValue object
   * @throws Exception on parse error or the root of the component tree could not be parsed to a type.
   * @see #decodeAxPassword(String)
   */
  public static BValue unmarshalBog(String xml, Context cx)
    throws Exception
  {
    return unmarshalBog(xml, new ValueDocDecoder.BogTypeResolver(), cx);
  }

  /**
   * Reads a .bog with a default resolver; attempts to unmarshal
   * any {@link BPassword} (AX format) encountered in the component, property, or slot tree.
   *
   * @param xml a non-null xml {@link String} source in standard Niagara component
   *            xml format (See {@link javax.baja.registry.TypeInfo}).
   * @return a non-null BValue object
   * @throws Exception on parse error or the root of the component tree could not be parsed to a type.
   * @see #decodeAxPassword(String)
   */
  public static BValue unmarshalBog(String xml)
    throws Exception
  {
    return unmarshalBog(xml, new ValueDocDecoder.BogTypeResolver(), null);
  }

  public static class AxPasswordBogDecoder extends ValueDocDecoder
  {
    public AxPasswordBogDecoder(ValueDocDecoder.BogDecoderPlugin plugin, Context cx)
      throws Exception
    {
      super(
        plugin,
        PasswordEncodingContext.updateContext(
          cx,
          pcx -> pcx.setDecryptionKey(EncryptionKeySource.none, Optional.empty())
        )
      );
    }

    @Override
    protected BSimple decodeSimple(BObject obj, String value)
    {
      try
      {
        Objects.requireNonNull(obj);
        Objects.requireNonNull(value);
        if (obj instanceof BPassword)
        {
          // Only BPassword slots take the AX path. Every other simple value is decoded by the base
          // class.
          return decodeAxPassword(value);
        }
      }
      catch (Exception e)
      {
        // A decode failure is reported with the type name and the raw value so the bad slot can be
        // found in the bog.
        throw plugin.err("Invalid " + obj.getType().getTypeName() + ": '" + value + "'", e);
      }
      return super.decodeSimple(obj, value);
    }
  }

///////////////////////////////////////////////////////////////
// Password Encoding Checks
////////////////////////////////////////////////////////////////

  /**
   * Retrieve whether the provided component contains a {@link BPassword}
   * which has at least one of the provided password encodings.
   *
   * @param c the component that should have slots and properties checked
   * @param encodingTypes vararg password encoding types to search for
   * @return {@code true} if the provided component or any of its slots/properties
   * reference the provided password encoding type.  {@code false} otherwise.
   *
   * @see BPbkdf2HmacSha256PasswordEncoder#ENCODING_TYPE
   * @see BAes256PasswordEncoder#ENCODING_TYPE
   */
  public static boolean usesPasswordEncodings(BComplex c, String... encodingTypes)
  {
    Set<String> encodingTypeSet = new HashSet<>();
    Collections.addAll(encodingTypeSet, encodingTypes);
    return usesPasswordEncodings(c, encodingTypeSet);
  }

  /**
   * The scan is depth first and returns at the first match. An empty set never matches.
   */
  public static boolean usesPasswordEncodings(BComplex c, Set<String> encodingTypes)
  {
    for (Property p : c.getProperties())
    {
      BValue v = c.get(p);
      if (v instanceof BComplex)
      {
        if (usesPasswordEncodings((BComplex)v, encodingTypes))
        {
          return true;
        }
      }
      else if (v instanceof BPassword && encodingTypes.contains(((BPassword)v).getPasswordEncoder().getEncodingType()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Attempts to get the password encodings used from the provided bog file.
   * This is an optimized scan to see if the older encoding style is used.
   *
   * @param bogFile the bog file to examine
   * @param limit options to limit the types you search for
   * @return the set of password encodings found
   * @throws Exception if there is a problem parsing the xml
   *
   * @see #PBK_ENCODING_TYPE_AX
   * @see #PLAIN_ENCODING_TYPE_AX
   * @see #AES_ENCODING_TYPE_AX
   */
  public static Set<String> getAxPasswordEncodings(File bogFile, String... limit)
    throws Exception
  {
    try (InputStream inputStream = new FileInputStream(bogFile))
    {
      return getAxPasswordEncodings(inputStream, limit);
    }
  }

  /**
   * Attempts to get the password encodings used from the provided bog file.
   * This is an optimized scan to see if the older encoding style is used.
   *
   * @param bogFile the bog file to examine
   * @param limit options to limit the types you search for
   *              If the limit is excluded then all options will be used.
   * @return the set of password encodings found
   * @throws Exception if there is a problem parsing the xml
   * @see #PBK_ENCODING_TYPE_AX
   * @see #PLAIN_ENCODING_TYPE_AX
   * @see #AES_ENCODING_TYPE_AX
   */
  public static Set<String> getAxPasswordEncodings(BIFile bogFile, String... limit)
    throws Exception
  {
    try (InputStream inputStream = bogFile.getInputStream())
    {
      return getAxPasswordEncodings(inputStream, limit);
    }
  }

  private static Set<String> getAxPasswordEncodings(InputStream bogFileInput, String... limit)
    throws Exception
  {
    Set<String> unusedEncodings = new HashSet<>();
    // With no limit, the scan looks for all three AX types. The legacy client-credential marker is
    // found only when it is passed in explicitly.
    if (limit.length == 0)
    {
      Collections.addAll(unusedEncodings,
        AES_ENCODING_TYPE_AX,
        PBK_ENCODING_TYPE_AX,
        PLAIN_ENCODING_TYPE_AX
      );
    }
    else
    {
      Collections.addAll(unusedEncodings, limit);

    }
    Set<String> result = new HashSet<>();
    XParser parser = XParser.make(bogFileInput);
    try
    {
      //check each parser event until the end of the input (-1)
      for (int nextResult = parser.next(); nextResult != -1; nextResult = parser.next())
      {
        //only handle parser events of kind 2
        if (nextResult != 2)
        {
          continue;
        }
        IElement element = parser.elem();
        if (element == null)
        {
          continue;
        }
        //Only search property elements.
        if (!element.name().equals("p"))
        {
          continue;
        }
        // A value ending in "=" is taken as a possible encoded password even when the type
        // attribute is missing.
        if (element.get("t", "").endsWith(":Password") || element.get("v", "").endsWith("="))
        {
          String encoding;
          try
          {
            //Check if the value has already been decoded
            if (element.get("v", "").startsWith("["))
            {
              //Retrieve encoding directly from the encoded value
              encoding = CryptographicAlgorithmBundle.extractName(element.get("v"));
            }
            else
            {
              String v = LegacyStorageUtil.decode(element.get("v"));
              //Retrieve encoding from the decoded value
              encoding = extractEncodingType(v);
            }
          }
          catch (Exception ignored)
          {
            // A value that cannot be decoded is not fatal. It counts as plain when the slot type
            // is Password, and is ignored otherwise.
            encoding = null;
          }

          //A straight up password with no attribute means plain
          if (encoding == null && element.get("t", "").endsWith(":Password"))
          {
            encoding = PLAIN_ENCODING_TYPE_AX;
          }

          //Add the encoding if it exists and we have not found it yet
          if (encoding != null && unusedEncodings.contains(encoding))
          {
            result.add(encoding);
            unusedEncodings.remove(encoding);
            //No reason to continue if we have found all the encodings
            if (unusedEncodings.isEmpty())
            {
              return result;
            }
          }
        }
        //Handle older slot names of clientCredentials which were names instead of types.
        else if (element.get("n", "").equals("encodedCred") && unusedEncodings.contains(N4_LEGACY_CLIENT_CREDS))
        {
          result.add(N4_LEGACY_CLIENT_CREDS);
          unusedEncodings.remove(N4_LEGACY_CLIENT_CREDS);
          //No reason to continue if we have found all the encodings
          if (unusedEncodings.isEmpty())
          {
            return result;
          }
        }
      }
    }
    finally
    {
      //Close any input to properly clean this up
      parser.close();
    }
    return result;
  }

  //Marker reported for older client credentials found by the "encodedCred" slot name
  private static final String N4_LEGACY_CLIENT_CREDS = "n4LegacyClientCredentials";


  ////////////////////////////////////////////////////////////////
  // Encoder/Decoder helper functions
  ////////////////////////////////////////////////////////////////
  public static String changeEncodingType(String encodedPassword)
  {
    //Fast path already decoded value.
    if (encodedPassword.startsWith("["))
    {
      return encodedPassword;
    }

    // Both indexes are needed: "encoded[" must be at position 0 and "]=" must come after it. For
    // example, "encoded[aes256/text]=abc" gives 0 and 19, and the payload starts at index 21.
    int startEncoding = encodedPassword.indexOf("encoded[");
    int endEncoding = encodedPassword.indexOf("]=");
    //Check that encoded[ is at the very beginning.
    //Check that .encoded[ follows a valid structure.
    //AX specific format
    if (startEncoding == 0 && endEncoding > 0)
    {
      StringBuilder sb = new StringBuilder();
      String encoding = extractEncodingType(encodedPassword);

      if (AxPasswordUtil.AES_ENCODING_TYPE_AX.equals(encoding))
      {
        // Only the AES and PBKDF2 types get a bracket prefix. A plain value keeps just its payload
        // after "]=".
        sb.append("[").append(AesAlgorithmBundle.getInstance().getAlgorithmName()).append("]=");
      }
      else if (AxPasswordUtil.PBK_ENCODING_TYPE_AX.equals(encoding))
      {
        sb.append("[").append(NiagaraStationAlgorithmBundle.getInstance().getAlgorithmName()).append("]=");
      }

      sb.append(encodedPassword.substring(endEncoding + 2));

      return sb.toString();
    }
    else
    {
      //Newer encoded formats that don't need to be additionally encoded
      return encodedPassword;
    }
  }

  /**
   * For AX Password values extract the type of the encoding. Accepts either a
   * value starting with an algorithm name in brackets or an AX "encoded[...]" value.
   * Example: encoded[pbkdf2hmacsha256/text]=111077450552101221085227249253251201104199138228161.
   * @return the encoding type found. Ex: pbkdf2hmacsha256/text.
   *         If no encoding found, null is returned.
   */
  public static String extractEncodingType(String value)
  {
    if (value.startsWith("["))
    {
      return CryptographicAlgorithmBundle.extractName(value);
    }
    else if (value.startsWith("encoded["))
    {
      // The text after "encoded[" (8 characters) is split on ']'. For example,
      // "encoded[plain/text]=x" gives "plain/text".
      String[] args = TextUtil.split(value.substring(8), ']');
      if (args.length == 0)
      {
        throw new BajaRuntimeException("unrecognized AX encoding type");
      }
      return args[0];
    }
    else
    {
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Encoding an AX-format BPassword
////////////////////////////////////////////////////////////////
  /**
   * Encode a {@link BPassword} in the AX format, including
   * its password encoding algorithm (if any) and key (if any).
   * The value is encoded so it is safe to include in the AX format.
   *
   * @param value the password object to encode, must not be {@code null}.
   * @return an AX encoded value representing this BPassword,
   * its current key, and encoding scheme.
   * @throws IOException if the value could not be encoded.
   * @see #decodeAxPassword(String)
   */
  public static String encodeAxPassword(BPassword value)
    throws IOException
  {
    Objects.requireNonNull(value);

    // A default password is written as "", which decodeAxPassword reads back as the default.
    if (value.isDefault())
    {
      return "";
    }
    // Create the AX style text
    if (value.getPasswordEncoder() instanceof BPbkdf2HmacSha256PasswordEncoder)
    {
      // Encode a combination of salt, iterations, and key
      // so it is safe to include in the AX format.
      BPbkdf2HmacSha256PasswordEncoder encoder = (BPbkdf2HmacSha256PasswordEncoder)(value.getPasswordEncoder());
      // The payload is "salt:iterations:hexKey" behind the PBKDF2 AX header, then encoded by
      // LegacyStorageUtil. Only PBKDF2 can be written; other encoders cause the exception below.
      return LegacyStorageUtil.encode("encoded[" + PBK_ENCODING_TYPE_AX + "]=" +
          encoder.getSalt() + ":" +
          encoder.getIterationCount() + ":" +
          ByteArrayUtil.toHexString(encoder.getKey()),
        0);
    }
    // Reversible encodings are not supported.
    throw new IllegalArgumentException("Encoding BPassword that uses reversible encoding is unsupported");
  }


  /**
   * Marshal to a .bog string. {@link BPassword} objects are encoded in the AX
   * format.
   * @param value the value object to marshal
   * @return a non-null xml {@link String} source in standard Niagara component
   *         xml format (See {@link javax.baja.registry.TypeInfo}).
   * @throws IOException if there was a problem writing
   * @see #encodeAxPassword(BPassword)
   * @see #marshalBog(BValue, Context)
   */
  public static String marshalBog(BValue value)
    throws IOException
  {
    return marshalBog(value, null);
  }


  /**
   * Marshal to a .bog string. {@link BPassword} objects are encoded in the AX
   * format.
   * @param value the value to marshal
   * @param cx context
   * @return a non-null xml {@link String} source in standard Niagara component
   *         xml format (See {@link javax.baja.registry.TypeInfo}).
   * @throws IOException if there was a problem writing
   * @see #encodeAxPassword(BPassword)
   */
  public static String marshalBog(BValue value, Context cx)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Setting the encryption key source to none keeps the station key out of the marshalled
    // output.
    cx = PasswordEncodingContext.updateContext(
      cx,
      pcx -> pcx.setEncryptionKey(EncryptionKeySource.none, Optional.empty())
    );

    ValueDocEncoder encoder = new AxPasswordBogEncoder(new ValueDocEncoder.BogEncoderPlugin(out, cx), cx);
    encoder.encode(value);
    encoder.close();
    // The bytes are decoded with the platform default charset, to match the default used by
    // unmarshalBog.
    return new String(out.toByteArray());
  }

  public static class AxPasswordBogEncoder extends ValueDocEncoder
  {
    public AxPasswordBogEncoder(ValueDocEncoder.BogEncoderPlugin plugin, Context context)
      throws IOException
    {
      super(
        plugin,
        PasswordEncodingContext.updateContext(
          context,
          pcx -> pcx.setEncryptionKey(EncryptionKeySource.none, Optional.empty())
        )
      );
    }

    /**
     * @see ValueDocEncoder#encodeSimple(BSimple)
     */
    @Override
    protected String encodeSimple(BSimple simple)
      throws IOException
    {
      Objects.requireNonNull(simple);
      if (simple instanceof BPassword)
      {
        return encodeAxPassword((BPassword)simple);
      }
      return super.encodeSimple(simple);
    }
  }
}
