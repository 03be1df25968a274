/*
 * Loads a vendor certificate from XML and records why it is unusable instead of throwing. load
 * parses the file, decodes the vendor's public key, rejects it once the expiration has passed, and
 * checks the signature against the master public key. isValid and toString report the result.
 * getPublicKey supplies the key that license files use to verify that vendor's signatures.
 */
package com.tridium.sys.license;

import java.io.File;
import java.security.PublicKey;
import java.util.Base64;

import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

/**
 * CertificateFile reads in and verifies a vendor certificate file.
 *
 */
public class CertificateFile
{
  CertificateFile(File file)
  {
    this.file = file;
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  public void load(NLicenseManager licMan)
  {
    try
    {
      // read XML file
      XElem root = XParser.make(file).parse();
      if (!root.qname().equals("certificate"))
        throw new XException("Root name must be certificate", root);

      vendor = root.get("vendor");

      // read public key
      XElem keyElem = root.elem("publicKey");
      byte[] data = Base64.getMimeDecoder().decode(keyElem.string());
      publicKey = LicenseUtil.toPublicKey(data);

      long now = System.currentTimeMillis();

      // check expiration
      expiration = LicenseUtil.parseDate(root.get("expiration"));
      // Expiration is tested before the signature, so an expired file reports Expired whether or
      // not its signature would verify.
      if (now > expiration)
      {
        error = "Expired";
        return;
      }

      // read signature
      XElem sigElem = root.elem("signature");
      byte[] sig = Base64.getMimeDecoder().decode(sigElem.string());

      // verify signature
      root.removeContent(sigElem);
      // The signature covers the element without itself, so the signature element is removed from
      // the parsed tree before re-encoding the bytes to verify.
      byte[] xml = LicenseUtil.encode(root);
      if (!LicenseUtil.verify(xml, sig, LicenseUtil.getMasterPublicKey()))
      {
        error = "Invalid signature";
        return;
      }
    }
    catch(XException e)
    {
      error = "Invalid XML: " + e.getMessage();
    }
    catch(Throwable e)
    {
      // Any other failure, such as malformed Base64 or a missing element, is stored as the
      // exception's text.
      error = e.toString();
    }
  }

  /**
   * Valid just means no error was recorded, so this also reports true before load has run.
   */
  public boolean isValid() { return error == null; }

  public PublicKey getPublicKey() { return publicKey; }

////////////////////////////////////////////////////////////////
// Interface
////////////////////////////////////////////////////////////////

  public String toString()
  {
    if (isValid())
      return file.getName() + " <" + vendor + "> [expires: " + LicenseUtil.formatDate(expiration) + "] {valid}";
    else
      return file.getName() + " {invalid: " + error + "}";
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  File      file;
  String    error;
  String    vendor;
  long      expiration;
  PublicKey publicKey;
}
