package com.tridium.sys.license;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Optional;

import javax.baja.xml.XElem;
import javax.baja.xml.XWriter;

/**
 * Dates, encoding and signature checks of license and certificate files. Dates are written
 * "yyyy-mm-dd" (UTC), or "never".
 */
public final class LicenseUtil
{
  private LicenseUtil()
  {
  }

  /**
   * Parse a date; "never" gives Long.MAX_VALUE.
   */
  public static long parseDate(String s)
  {
    // Exact match only, so "Never" or " never" goes on to LocalDate.parse and throws.
    if ("never".equals(s)) return Long.MAX_VALUE;
    // Midnight UTC of the day, e.g. "1970-01-02" gives 86400000. Any text not in yyyy-mm-dd form
    // throws DateTimeParseException.
    return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
  }

  /**
   * Format a date; Long.MAX_VALUE gives "never".
   */
  public static String formatDate(long millis)
  {
    // Only exactly Long.MAX_VALUE is "never"; any other millis is formatted as its UTC day,
    // dropping the time of day.
    if (millis == Long.MAX_VALUE) return "never";
    return LocalDate.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC).toString();
  }

  /**
   * Parse the date attribute of an element, empty if it is absent.
   */
  public static Optional<Long> getDateAttributeValue(XElem elem, String attr)
  {
    String v = elem.get(attr, null);
    return v == null ? Optional.empty() : Optional.of(parseDate(v));
  }

  /**
   * Encode an element, its attributes in order and its content, as the bytes a signature
   * covers.
   */
  public static byte[] encode(XElem elem)
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    XWriter out = new XWriter(bout);
    write(elem, out);
    out.flush();
    return bout.toByteArray();
  }

  private static void write(XElem e, XWriter out)
  {
    out.w('<').w(e.name());
    // Attributes are written in the element's own order, so reordering them changes the bytes and
    // the signature no longer verifies.
    for (int i = 0; i < e.attrSize(); i++) out.w(' ').attr(e.attrName(i), e.attrValue(i));
    out.w('>');
    // Child elements are written before the text. This order is part of the signed bytes and must
    // match the signer's encoding.
    for (XElem kid : e.elems()) write(kid, out);
    if (e.text() != null) e.text().write(out);
    out.w("</").w(e.name()).w('>');
  }

  /**
   * Return true only if the signature of the data verifies with the key.
   */
  public static boolean verify(byte[] data, byte[] sig, PublicKey key)
  {
    try
    {
      String alg = key.getAlgorithm();
      // EC keys need "SHA256withECDSA". RSA and DSA fit "SHA256with" plus the key algorithm as is.
      Signature s = Signature.getInstance("SHA256with" + ("EC".equals(alg) ? "ECDSA" : alg));
      s.initVerify(key);
      s.update(data);
      return s.verify(sig);
    }
    catch (Exception e)
    {
      // Any failure, such as an unknown algorithm, an unusable key or a malformed signature,
      // counts as not verified instead of being thrown.
      return false;
    }
  }

  /**
   * Decode an X.509 encoded RSA, DSA or EC public key.
   */
  public static PublicKey toPublicKey(byte[] data)
    throws Exception
  {
    Exception last = null;
    // Each algorithm is tried in turn and the first that decodes the bytes wins.
    for (String alg : new String[] { "RSA", "DSA", "EC" })
    {
      try
      {
        return KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(data));
      }
      catch (Exception e)
      {
        last = e;
      }
    }
    // If none decodes, the EC failure is the one thrown.
    throw last;
  }

  /**
   * Get the master public key that vendor certificates are signed with. None is installed, so
   * this always fails and no certificate, and hence no license, is accepted.
   */
  public static PublicKey getMasterPublicKey()
  {
    throw new SecurityException("No master public key is installed");
  }
}
