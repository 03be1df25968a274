package com.tridium.sys.license.dom;

import com.tridium.sys.license.LicenseUtil;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.baja.xml.XElem;

/**
 * Feature is the XML DOM of a feature element of a vendor license: a name, an expiration and
 * named properties, kept in order.
 */
public class Feature
{
  protected Feature(VendorLicense parent, String name)
  {
    this.parent = parent;
    this.name = name;
  }

  /**
   * Make the feature of the name; "brand" gives a {@link Brand}.
   */
  public static Feature make(VendorLicense parent, String name)
  {
    // The match ignores case, so "Brand" or "BRAND" also makes a Brand.
    return toKey(name).equals("brand") ? new Brand(parent, name) : new Feature(parent, name);
  }

  /**
   * Get the case-insensitive key of a feature name.
   */
  public static String toKey(String name)
  {
    // Locale.ENGLISH keeps keys the same whatever the default locale is.
    return name.toLowerCase(Locale.ENGLISH);
  }

  /** Get the license holding the feature. */
  public VendorLicense getParent() { return parent; }
  /** Get the name as written. */
  public String getName() { return name; }
  /** Get the case-insensitive key of the name. */
  public String getKey() { return toKey(name); }

  /**
   * Get the expiration, Long.MAX_VALUE for never.
   */
  public long getExpiration() { return expiration; }

  /**
   * Get the property names, in order.
   */
  public String[] list()
  {
    // The LinkedHashMap keeps load and insertion order, which save writes back unchanged.
    return props.keySet().toArray(new String[0]);
  }

  /** Get a property, or null. */
  public String get(String key) { return props.get(key); }

  /** Get a property, or def. */
  public String get(String key, String def)
  {
    String v = props.get(key);
    return v == null ? def : v;
  }

  /** Get a boolean property, or def. */
  public boolean getb(String key, boolean def)
  {
    String v = props.get(key);
    // Only "true", in any case, gives true. Any other present text gives false.
    return v == null ? def : Boolean.parseBoolean(v);
  }

  /** Get an int property, or def. */
  public int geti(String key, int def)
  {
    String v = props.get(key);
    // A non-numeric value throws NumberFormatException, unlike NFeature.geti.
    return v == null ? def : Integer.parseInt(v);
  }

  /**
   * Set a property; this changes, and so unsigns, the license.
   */
  public void set(String key, String value)
  {
    // The license is marked modified even when the value does not change.
    parent.modify();
    props.put(key, value);
  }

  /** Set a boolean property. */
  public void set(String key, boolean value) { set(key, String.valueOf(value)); }

  /** Set an int property. */
  public void set(String key, int value) { set(key, String.valueOf(value)); }

  /**
   * Read the expiration and properties from a feature element.
   */
  public void load(XElem xml)
  {
    // Clearing first drops properties absent from the new element. The expiration is not reset, so
    // an element without one keeps the current value.
    props.clear();
    for (int i = 0; i < xml.attrSize(); i++)
    {
      String n = xml.attrName(i);
      // The name is held in its own field and never among the properties.
      if (n.equals("name")) continue;
      if (n.equals("expiration")) expiration = LicenseUtil.parseDate(xml.attrValue(i));
      else props.put(n, xml.attrValue(i));
    }
  }

  /**
   * Write the feature element.
   */
  public XElem save()
  {
    XElem xml = new XElem("feature");
    xml.addAttr("name", name);
    // A feature that never expires omits the attribute, and loading it leaves the default
    // Long.MAX_VALUE.
    if (expiration != Long.MAX_VALUE) xml.addAttr("expiration", LicenseUtil.formatDate(expiration));
    for (Map.Entry<String, String> e : props.entrySet()) xml.addAttr(e.getKey(), e.getValue());
    return xml;
  }

  /** Print the feature. */
  public void dump(PrintWriter out)
  {
    // A never-expiring feature prints "expires: never".
    out.println("    Feature " + name + " [expires: " + LicenseUtil.formatDate(expiration) + "] " + props);
  }

  /**
   * The brand feature of a vendor license: the brand and which brands of stations and
   * workbenches may connect in and out.
   */
  public static class Brand
    extends Feature
  {
    protected Brand(VendorLicense parent, String name)
    {
      super(parent, name);
    }

    /** Get the brand. */
    public String getBrandId() { return get("brandId"); }
    /** Get the brands of stations that may connect in. */
    public String getStationIn() { return get("station.in"); }
    /** Get the brands of stations this may connect to. */
    public String getStationOut() { return get("station.out"); }
    /** Get the brands of workbenches that may connect in. */
    public String getWbIn() { return get("wb.in"); }
    /** Get the brands of stations this workbench may connect to. */
    public String getWbOut() { return get("wb.out"); }
  }

  private final VendorLicense parent;
  private final String name;
  private long expiration = Long.MAX_VALUE;
  private final Map<String, String> props = new LinkedHashMap<>();
}
