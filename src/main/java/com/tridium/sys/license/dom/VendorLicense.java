package com.tridium.sys.license.dom;

import com.tridium.sys.license.LicenseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Objects;
import java.util.Optional;

import javax.baja.file.BIFile;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Clock;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;
import javax.baja.xml.XText;
import javax.baja.xml.XWriter;

/**
 * VendorLicense is an XML DOM api used to work with
 * a vendor/brand license file.
 * 
 */
public class VendorLicense
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public VendorLicense()
  {
    // A fresh license starts with a generation time and a non-expiring date, and counts as
    // modified so the first save restamps "generated".
    xml = new XElem("license");
    xml.setAttr("generated", LicenseUtil.formatDate(Clock.millis()));
    xml.setAttr("expiration", "never");
    this.modified = true;
  }

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static VendorLicense make(BIFile file) throws Exception
  {
    // The instance built by the constructor is replaced wholesale by load, so its default
    // attributes do not survive.
    VendorLicense result = new VendorLicense();
    result.load(file);
    return result;
  }

  public static VendorLicense make(String source, InputStream in)
    throws Exception
  {
    VendorLicense result = new VendorLicense();
    result.load(source, in);
    return result;
  }

  public static VendorLicense make(String source, InputStream in, boolean close)
    throws Exception
  {
    VendorLicense result = new VendorLicense();
    result.load(source, in, close);
    return result;
  }

  public static VendorLicense make(String source, XElem xml)
    throws Exception
  {
    VendorLicense result = new VendorLicense();
    result.load(source, xml);
    return result;
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public String getSource() { return source; }
  
  public String getHostId() { return xml.get("hostId"); }

  public void setHostId(String hostId)
  {
    modify();
    xml.setAttr("hostId", hostId);
  }

  public String getVendor() { return xml.get("vendor"); }

  public void setVendor(String vendor)
  {
    modify();
    xml.setAttr("vendor", vendor);
  }

  public boolean isExpired()
  {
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

  /**
   * Retrieve the time in milliseconds when support for this licence expires or an absent optional
   * if there is no such expiration.
   * <p/>
   * The absence of this attribute indicates that there is no maintenance expiration date.
   *
   * @return a long containing the maintenance expiration in milliseconds, or an absent optional if
   *   there is no maintenance expiration date
   */
  public Optional<Long> getMaintenanceExpiration()
  {
    return LicenseUtil.getDateAttributeValue(xml, MAINTENANCE_EXPIRATION_ATTR);
  }

  /**
   * Set the maintenance expiration date of this licence to {@code value}.  If {@code value} is
   * present, an attribute called {@code maintenanceExpiration} whose value is {@code value}
   * formatted as a date according to the format used in licence files is included in the licence
   * file.  If {@code value} is absent, the standard {@code maintenanceExpiration} attribute whose
   * corresponding date is in {@code value} is removed from the licence file if present.
   *
   * @param value an optional long defining the maintenance expiration in milliseconds
   * @throws NullPointerException if {@code value} is {@code null}
   * @see VendorLicense#getMaintenanceExpiration()
   */
  public void setMaintenanceExpiration(Optional<Long> value)
  {
    Objects.requireNonNull(value);
    modify();
    if (value.isPresent())
    {
      xml.setAttr(MAINTENANCE_EXPIRATION_ATTR, LicenseUtil.formatDate(value.get()));
    }
    else
    {
      xml.removeAttr(MAINTENANCE_EXPIRATION_ATTR);
    }
  }

  /**
   * @return the unreleased software expiration date
   */
  public Optional<Long> getUnreleasedSwAccessExpiration()
  {
    return LicenseUtil.getDateAttributeValue(xml, UNRELEASED_SW_ACCESS_EXPIRATION_ATTR);
  }

  /**
   * Set the unreleased software expiration date.
   *
   * @param value the new unreleased software expiration date as an {@link Optional}
   * @throws NullPointerException if {@code value} is {@code null}
   */
  public void setUnreleasedSwAccessExpiration(Optional<Long> value)
  {
    Objects.requireNonNull(value);
    modify();
    if (value.isPresent())
    {
      xml.setAttr(UNRELEASED_SW_ACCESS_EXPIRATION_ATTR, LicenseUtil.formatDate(value.get()));
    }
    else
    {
      xml.removeAttr(UNRELEASED_SW_ACCESS_EXPIRATION_ATTR);
    }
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

  public String getSignature() { return signature; }

  public void setSignature(String signature)
  {
    modify();
    this.signature = signature;
  }

////////////////////////////////////////////////////////////////
// Features
////////////////////////////////////////////////////////////////

  public Feature getFeature(String name)
  {
    for(int i=0; i<features.size(); ++i)
    {
      Feature f = features.get(i);
      // Names are compared through Feature.toKey, so lookup follows whatever normalization toKey
      // applies rather than the raw name.
      if (f.getKey().equals(Feature.toKey(name))) return f;
    }
    return null;
  }
  
  public Feature.Brand getBrandFeature()
  {
    // Throws ClassCastException if a feature keyed "brand" is not a Feature.Brand.
    return (Feature.Brand)getFeature("brand");
  }
  
  public String getBrandId()
  {
    // Brand ids apply only to "tridium" licenses; any other vendor yields null even when a brand
    // feature is present.
    if ("tridium".equalsIgnoreCase(getVendor()))
    {
      Feature.Brand brandFeature = getBrandFeature();
      return brandFeature == null ? null : brandFeature.getBrandId();
    }
    return null;
  }
  
  public String getLicenseName()
  {
    if ("tridium".equalsIgnoreCase(getVendor()))
    {
      Feature.Brand brandFeature = getBrandFeature();
      return brandFeature == null ? "Tridium" : TextUtil.capitalize(brandFeature.getBrandId());
    }
    else
    {
      // For non-"tridium" vendors the capitalized vendor name is used as is, which may be null if
      // no vendor attribute is set.
      return TextUtil.capitalize(getVendor());
    }
  }
  
  public Feature[] getFeatures()
  {
    // Returns a fresh trimmed array, so callers can change it without touching the feature list.
    return features.trim();
  }

  public String[] getFeatureNames()
  {
    Feature[] f = getFeatures();
    String[] n = new String[f.length];
    for(int i=0; i<n.length; ++i) n[i] = f[i].getName();
    return n;
  }

  public Feature addFeature(String name)
  {
    // Keys must stay unique, since getFeature and removeFeature act only on the first match.
    if (getFeature(name) != null) throw new RuntimeException("Feature already exists");
    Feature f = Feature.make(this, name);
    features.add(f);
    return f;
  }

  public Feature removeFeature(String name)
  {
    for(int i=0; i<features.size(); ++i)
    {
      Feature f = features.get(i);
      if (f.getKey().equals(Feature.toKey(name)))
      {
        features.remove(i);
        return f;
      }
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// IO
////////////////////////////////////////////////////////////////

  public void load(BIFile file)
    throws Exception
  {
    InputStream in = file.getInputStream();
    try
    {
      load(file.toString(), XParser.make(in).parse());
    }
    finally { try { in.close(); } catch(Exception e) {} }
  }

  public void load(String source, InputStream in)
    throws Exception
  {
    load(source, in, true);
  }

  public void load(String source, InputStream in, boolean close)
    throws Exception
  {
    // With close false the caller keeps ownership of the stream and must close it.
    load(source, XParser.make(in).parse(close));
  }

  public void load(String source, XElem xml)
    throws Exception
  {
    // A null source becomes "Unknown", the same default the field starts with.
    this.source = source != null ? source : "Unknown";
    parse(xml);
  }

  @SuppressWarnings("fintitle")
  private void parse(XElem xml)
    throws Exception
  {
    if (!xml.qname().equals("license"))
      throw new XException("Root element must be <license> element", xml);

    // Parsing resets modified so a freshly loaded license saves with its stored "generated" value
    // and keeps its signature.
    this.modified = false;
    // Only attributes are copied into a new root; child elements are rebuilt as features and a
    // signature below, and any other children are dropped.
    this.xml = new XElem("license");
    for(int i=0; i<xml.attrSize(); ++i) this.xml.addAttr(xml.attrName(i), xml.attrValue(i));
    // A file without "generated" gets the current time, though modified stays false.
    if (xml.get("generated", null) == null)
    {
      this.xml.addAttr("generated", LicenseUtil.formatDate(Clock.millis()));
    }

    XElem[] featureElems = xml.elems("feature");
    // The feature list is replaced rather than appended to, so loading twice does not duplicate
    // features.
    features = new Array<>(Feature.class);
    for(XElem fx : featureElems)
    {
      Feature feature = Feature.make(this, fx.get("name"));
      feature.load(fx);
      features.add(feature);
    }

    XElem sigElem = xml.elem("signature");
    if (sigElem != null) this.signature = sigElem.string();
  }

  public void save(BIFile file) throws IOException
  {
    OutputStream out = file.getOutputStream();
    try { format(save(), new XWriter(out)); }
    finally { try { out.close(); } catch(Exception ignore) {} }
  }

  public void save(OutputStream out)
    throws IOException
  {
    save(out, true);
  }

  public void save(OutputStream out, boolean close)
    throws IOException
  {
    XWriter w = new XWriter(out);
    save(w);
    w.flush();
    if (close) w.close();
  }

  public void save(XWriter out) throws IOException
  {
    format(save(), out);
  }

  public XElem save()
  {
    // "generated" is restamped only after a change, so saving an unmodified license keeps the
    // loaded value; clearing the flag means a second save reuses this stamp.
    if (modified)
    {
      xml.setAttr("generated", LicenseUtil.formatDate(Clock.millis()));
      modified = false;
    }
    // Features and the signature are attached to a copy, so the stored attribute element never
    // gathers child content across saves.
    XElem result = xml.copy();
    for(int i=0; i<features.size(); ++i)
    {
      result.addContent(features.get(i).save());
    }
    // The signature is written last, after all features.
    if (signature != null)
    {
      XElem sigElem = new XElem("signature");
      sigElem.addContent(new XText(signature));
      result.addContent(sigElem);
    }
    return result;
  }

  public static void format(XElem lic, XWriter out)
  {
    formatr(lic, out, "");
    out.flush();
  }

  private static void formatr(XElem xml, XWriter out, String indent)
  {
    out.w(indent).w('<').w(xml.name());

    int attrSize = xml.attrSize();
    for(int i=0; i<attrSize; ++i)
      out.w(" ").attr(xml.attrName(i), xml.attrValue(i));

    // Elements with no content are written self-closing.
    if (xml.contentSize() == 0)
    {
      out.w("/>").nl();
    }
    else
    {
      out.w('>');

      XElem[] kids = xml.elems();
      // Text-only elements stay on one line; only elements with child elements get line breaks and
      // an indented closing tag.
      if (kids.length > 0) out.nl();
      // Each nesting level adds one space of indent.
      for(XElem kid : kids) formatr(kid, out, indent+" ");
      if (xml.text() != null) xml.text().write(out);

      if (kids.length > 0) out.w(indent);
      out.w("</").w(xml.name()).w('>').nl();
    }
  }

////////////////////////////////////////////////////////////////
// Modify
////////////////////////////////////////////////////////////////

  protected void modify()
  {
    // Any change drops the signature, since the signed content no longer matches; this is why
    // every setter calls modify first.
    signature = null;
    modified = true;
  }

////////////////////////////////////////////////////////////////
// Test
////////////////////////////////////////////////////////////////

  public void dump()
  {
    // The writer wraps System.out and is flushed, not closed, so standard output stays open.
    dump(new PrintWriter(System.out));
  }

  public void dump(PrintWriter out)
  {
    out.println("  VendorLicense");
    out.println("    source:                 " + source);
    out.println("    hostId:                 " + getHostId());
    out.println("    vendor:                 " + getVendor());
    out.println("    version:                " + getVersion());
    out.println("    expiration:             " + LicenseUtil.formatDate(getExpiration()));
    out.println("    generated:              " + LicenseUtil.formatDate(getGenerated()));
    if (getMaintenanceExpiration().isPresent())
    {
      out.println("    maintenance expiration: " + LicenseUtil.formatDate(getMaintenanceExpiration().get()));
    }
    else
    {
      out.println("    maintenance expiration: n/a");
    }
    if (getUnreleasedSwAccessExpiration().isPresent())
    {
      out.println("    unreleased software:    supported until " +
        LicenseUtil.formatDate(getUnreleasedSwAccessExpiration().get()));
    }
    else
    {
      out.println("    unreleased software:    unsupported");
    }
    for(Feature feature : getFeatures()) feature.dump(out);
    out.flush();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * The name of the attribute by which the maintenance expiration date of a licence is represented
   * in a licence file.
   */
  private static final String MAINTENANCE_EXPIRATION_ATTR = "maintenanceExpiration";

  /**
   * The name of the attribute by which the expiration date of software merely under development
   * is represented in a licence file.
   */
  private static final String UNRELEASED_SW_ACCESS_EXPIRATION_ATTR =
    "unreleasedSwAccessExpiration";

  private String source = "Unknown";
  private XElem xml;
  private Array<Feature> features = new Array<>(Feature.class);
  private String signature = null;
  private boolean modified = false;

}
