/*
 * Holds a vendor certificate as a private <certificate> XElem. Its attributes carry vendor,
 * version, expiration and generated date, and it may have an optional publicKey child. The
 * signature lives in a separate field and is added as a <signature> child only on output. Every
 * setter calls modify, which drops the signature and marks the certificate modified, so the next
 * save() restamps "generated" with the current time. Loading checks that the root is certificate,
 * copies its attributes and publicKey, and takes the signature text. Saving returns a copy with
 * the signature appended, and format writes it with one extra space of indent per nesting level.
 */
package com.tridium.sys.license.dom;

import com.tridium.sys.license.LicenseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.baja.file.BIFile;
import javax.baja.sys.Clock;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;
import javax.baja.xml.XText;
import javax.baja.xml.XWriter;

/**
 * Vendor certificate kept as a <certificate> XML element,
 * with an optional signature and public key.
 */
public class VendorCertificate
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public VendorCertificate()
  {
    // A new certificate starts stamped and marked modified, so its first save restamps generated
    // again.
    xml = new XElem("certificate");
    xml.setAttr("generated", LicenseUtil.formatDate(Clock.millis()));
    modified = true;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public static VendorCertificate make(BIFile file)
    throws Exception
  {
    // Each factory constructs and then loads, and load replaces the constructor's element. The
    // constructor's generated stamp survives only in the sense that parse restamps a missing one
    // with the current time.
    VendorCertificate result = new VendorCertificate();
    result.load(file);
    return result;
  }

  public static VendorCertificate make(String source, InputStream in)
    throws Exception
  {
    VendorCertificate result = new VendorCertificate();
    result.load(source, in);
    return result;
  }

  public static VendorCertificate make(String source, InputStream in, boolean close)
    throws Exception
  {
    VendorCertificate result = new VendorCertificate();
    result.load(source, in, close);
    return result;
  }

  public static VendorCertificate make(String source, XElem xml)
    throws Exception
  {
    VendorCertificate result = new VendorCertificate();
    result.load(source, xml);
    return result;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getSource()
  {
    return source;
  }
  
  public String getVendor()
  {
    return xml.get("vendor");
  }

  public void setVendor(String vendor)
  {
    // Like every setter, this clears the stored signature and flags the certificate for a new
    // generated stamp.
    modify();
    xml.setAttr("vendor", vendor);
  }

  public boolean isExpired()
  {
    // Expired only once the current time is strictly past the parsed expiration.
    return Clock.millis() > getExpiration();
  }

  public long getExpiration()
  {
    return LicenseUtil.parseDate(xml.get("expiration"));
  }

  public void setExpiration(long expiration)
  {
    modify();
    xml.setAttr("expiration", LicenseUtil.formatDate(expiration));
  }

  public long getGenerated()
  {
    return LicenseUtil.parseDate(xml.get("generated"));
  }

  public Version getVersion()
  {
    return new Version(xml.get("version"));
  }

  public void setVersion(Version version)
  {
    modify();
    xml.setAttr("version", version.toString());
  }

  public String getSignature()
  {
    return signature;
  }
  
  public void setSignature(String signature)
  {
    // modify nulls the signature, so it must run before the assignment, or the new value would be
    // wiped. This setter also marks the certificate modified.
    modify();
    this.signature = signature;
  }
  
  public String getPublicKey()
  {
    XElem publicKeyElem = xml.elem("publicKey");
    // Null when no publicKey child exists.
    return (publicKeyElem == null) ? null : publicKeyElem.string();
  }

  public void setPublicKey(String publicKey)
  {
    modify();
    
    // Removes any existing publicKey child, so the element keeps at most one.
    XElem publicKeyElem = xml.elem("publicKey");
    if (publicKeyElem != null)
      xml.removeContent(publicKeyElem);

    publicKeyElem = new XElem("publicKey");
    publicKeyElem.addContent(new XText(publicKey));
    xml.addContent(publicKeyElem);
  }

////////////////////////////////////////////////////////////////
// Persistence
////////////////////////////////////////////////////////////////

  public void load(BIFile file)
    throws Exception
  {
    // The source name is file.toString(). The stream is closed in finally, and any exception from
    // close is ignored.
    InputStream in = file.getInputStream();
    try
    {
      load(file.toString(), XParser.make(in).parse());
    }
    finally
    {
      try { in.close(); } catch(Exception e) {}
    }
  }

  public void load(String source, InputStream in)
    throws Exception
  {
    // Closes the stream by default.
    load(source, in, true);
  }

  public void load(String source, InputStream in, boolean close)
    throws Exception
  {
    load(source, XParser.make(in).parse(close));
  }

  public void load(String source, XElem xml)
    throws Exception
  {
    // A null source becomes "Unknown".
    this.source = source == null ? "Unknown" : source;
    parse(xml);
  }

  /**
   * Parse certificate from XML.
   * This normalizes <certificate> tag to just
   * unassociated name/value attributes.
   */
  private void parse(XElem xml)
    throws Exception
  {
    if (!xml.qname().equals("certificate"))
      throw new XException("Root element must be <certificate> element", xml);

    // Cleared so that a loaded generated date is written back unchanged unless a setter runs
    // later.
    modified = false;
    // Rebuilds the element from scratch: only the attributes and the publicKey child survive, and
    // any other child elements are dropped.
    this.xml   = new XElem("certificate");
    for(int i=0; i<xml.attrSize(); i++)
      this.xml.addAttr(xml.attrName(i), xml.attrValue(i));
    // A missing generated attribute is filled in with the current time.
    if (xml.get("generated", null) == null)
      this.xml.addAttr("generated", LicenseUtil.formatDate(Clock.millis()));
    
    XElem sigElem = xml.elem("signature");
    // When the input has no signature element, the field keeps whatever value it held before load.
    if (sigElem != null)
      signature = sigElem.string();

    XElem publicKeyElem = xml.elem("publicKey");
    if (publicKeyElem != null)
      this.xml.addContent(publicKeyElem.copy());
  }

  public void save(BIFile file)
    throws IOException
  {
    OutputStream out = file.getOutputStream();
    try
    {
      // Writes the indented form from save() and closes the stream even on failure.
      format(save(), new XWriter(out));
    }
    finally
    {
      try { out.close(); } catch(Exception e) {}
    }
  }

  public void save(OutputStream outStream)
    throws IOException
  {
    save(outStream, true);
  }

  public void save(OutputStream outStream, boolean close)
    throws IOException
  {
    XWriter out = new XWriter(outStream);
    save(out);
    // Flushes before the optional close, so buffered output reaches a stream the caller keeps
    // open.
    out.flush();
    if (close) out.close();
  }

  public void save(XWriter out)
    throws IOException
  {
    format(save(), out);
  }

  public XElem save()
  {
    // Restamps generated only after a change, then clears the flag.
    if (modified)
    {
      xml.setAttr("generated", LicenseUtil.formatDate(Clock.millis()));
      modified = false;
    }
    
    // Works on a copy, so adding the signature child never alters the stored element.
    XElem result = xml.copy();
    if (signature != null)
    {
      XElem sigElem = new XElem("signature");
      sigElem.addContent(new XText(signature));
      result.addContent(sigElem);
    }
    
    return result;
  }
  
  public static void format(XElem cert, XWriter out)
  {
    formatr(cert, out, "");
    out.flush();
  }

  /**
   * An element with no content prints as "<name a="v"/>". A text-only element such as publicKey
   * prints on one line, as "<publicKey>text</publicKey>". An element with child elements prints
   * its opening tag, then each child on its own line indented one more space, then a closing tag
   * at its own indent.
   */
  private static void formatr(XElem e, XWriter out, String indent)
  {
    out.w(indent).w('<').w(e.name());
    for(int i=0, sz=e.attrSize(); i<sz; i++)
      out.w(" ").attr(e.attrName(i),e.attrValue(i));
    if (e.contentSize() == 0) { out.w("/>").nl(); return; }
    out.w('>');
    XElem[] kids = e.elems();
    if (kids.length > 0) out.nl();
    for(int i=0; i<kids.length; i++)
      formatr(kids[i], out, indent + " ");
    if (e.text() != null)
      e.text().write(out);
    // The indent comes before the closing tag only when child elements pushed it onto its own
    // line.
    if (kids.length > 0) out.w(indent);
    out.w("</").w(e.name()).w('>').nl();
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  protected void modify()
  {
    signature = null;
    modified = true;
  }

////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  public void dump()
  {
    // Wraps System.out; dump flushes at the end so the output appears.
    dump(new PrintWriter(System.out));
  }

  public void dump(PrintWriter out)
  {
    out.println("  VendorCertificate");
    out.println("    source:     " + source);
    out.println("    vendor:     " + getVendor());
    out.println("    version:    " + getVersion());
    out.println("    expiration: " + LicenseUtil.formatDate(getExpiration()));
    out.println("    generated:  " + LicenseUtil.formatDate(getGenerated()));
    out.flush();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private String source = "Unknown";
  /**
   * Attributes and publicKey content, without the signature.
   */
  private XElem xml;
  /**
   * Null after any modification until set again.
   */
  private String signature = null;
  /**
   * When true, the next save() writes a new generated time.
   */
  private boolean modified = false;

}
