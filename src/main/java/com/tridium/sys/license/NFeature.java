/*
 * Holds one feature of a verified license: its vendor, name, expiration in epoch millis and a
 * property table. The expiry checks read the clock on each call. The typed getters read through
 * get(String) and fall back to the default when a property is absent.
 */
package com.tridium.sys.license;

import java.util.Properties;

import javax.baja.license.Feature;
import javax.baja.license.FeatureLicenseExpiredException;
import javax.baja.license.FeatureNotLicensedException;

/**
 * A feature of a verified license file.
 */
public class NFeature
  implements Feature
{
  /**
   * Constructor.
   */
  public NFeature(String vendor, String name, long expiration)
  {
    this.vendor = vendor;
    this.name = name;
    this.expiration = expiration;
  }

  @Override
  public String getVendorName() { return vendor; }

  @Override
  public String getFeatureName() { return name; }

  @Override
  public long getExpiration() { return expiration; }

  @Override
  public boolean isExpired()
  {
    // The comparison is strict, so a feature is still valid at its exact expiration millisecond,
    // and an expiration of Long.MAX_VALUE ("never") can never be passed.
    return System.currentTimeMillis() > expiration;
  }

  @Override
  public void check()
    throws FeatureNotLicensedException
  {
    if (isExpired()) throw new FeatureLicenseExpiredException(vendor + ":" + name);
  }

  @Override
  public String[] list()
  {
    return props.stringPropertyNames().toArray(new String[0]);
  }

  @Override
  public String get(String paramName)
  {
    return props.getProperty(paramName);
  }

  @Override
  public String get(String paramName, String defValue)
  {
    return props.getProperty(paramName, defValue);
  }

  @Override
  public boolean getb(String paramName, boolean defValue)
  {
    String v = get(paramName);
    return v == null ? defValue : Boolean.parseBoolean(v);
  }

  @Override
  public int geti(String paramName, int defValue)
  {
    String v = get(paramName);
    try
    {
      return v == null ? defValue : Integer.parseInt(v);
    }
    catch (NumberFormatException e)
    {
      // A value such as "12x" fails to parse and yields defValue instead of an exception.
      return defValue;
    }
  }

  @Override
  public String toString()
  {
    return vendor + ":" + name + " " + props;
  }

  static final Properties noProps = new Properties();

  final String vendor;
  final String name;
  final long expiration;
  /**
   * Starts as the shared empty noProps, so a feature given no properties lists nothing and every
   * get gives null or the default; that shared instance is common to all features and must not be
   * written to.
   */
  Properties props = noProps;
}
