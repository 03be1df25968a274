package com.tridium.sys.license;

import com.tridium.sys.Nre;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseManager;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * NLicenseManager loads the vendor certificates (security/certificates/*.certificate) and
 * license files (security/licenses/*.license) of the installation home. Only features of
 * license files for this host whose signature verifies with a valid vendor certificate are
 * licensed; every other feature check fails.
 */
public class NLicenseManager
  implements LicenseManager
{
  /**
   * Load the certificates, then the license files.
   */
  public NLicenseManager()
  {
    // Both directories are resolved under Nre.niagaraHome, and a missing directory yields no
    // files.
    File security = new File(Nre.niagaraHome, "security");
    // Certificates are loaded first so that license files can find their vendor's certificate
    // through getCertificate.
    for (File f : list(new File(security, "certificates"), ".certificate"))
    {
      CertificateFile cert = new CertificateFile(f);
      cert.load(this);
      // Keyed by lower-cased vendor, and a later valid certificate of the same vendor replaces an
      // earlier one. Locale.ENGLISH keeps the key independent of the default locale. Invalid
      // certificates are only logged.
      if (cert.isValid()) certificates.put(cert.vendor.toLowerCase(Locale.ENGLISH), cert);
      else log.warning("Certificate not loaded - " + cert);
    }
    // Each license file adds its own features to this manager as it loads.
    for (File f : list(new File(security, "licenses"), ".license"))
      new FileLicense(f).load(this);
  }

  /**
   * Get the valid certificate of a vendor, or null.
   */
  public CertificateFile getCertificate(String vendor)
  {
    // A null vendor gives null instead of throwing.
    return vendor == null ? null : certificates.get(vendor.toLowerCase(Locale.ENGLISH));
  }

  /**
   * Add a feature of a verified license.
   */
  synchronized void addFeature(NFeature feature)
  {
    // A feature with the same vendor:name key from a later license replaces the earlier one.
    features.put(key(feature.vendor, feature.name), feature);
  }

  @Override
  public synchronized Feature getFeature(String vendor, String feature)
  {
    Feature f = features.get(key(vendor, feature));
    // A feature that is not licensed throws instead of returning null.
    if (f == null) throw new FeatureNotLicensedException(vendor + ":" + feature);
    return f;
  }

  @Override
  public Feature checkFeature(String vendor, String feature)
  {
    // getFeature throws if the feature is absent and check throws if it has expired, so a returned
    // feature is licensed and unexpired at this moment.
    Feature f = getFeature(vendor, feature);
    f.check();
    return f;
  }

  @Override
  public synchronized Feature[] getFeatures()
  {
    return features.values().toArray(new Feature[0]);
  }

  private static String key(String vendor, String feature)
  {
    // Case-insensitive key, e.g. vendor "Tridium" and feature "Alarm" give "tridium:alarm".
    return (vendor + ":" + feature).toLowerCase(Locale.ENGLISH);
  }

  private static List<File> list(File dir, String ext)
  {
    List<File> files = new ArrayList<>();
    // listFiles returns null for a missing or unreadable directory, which then gives an empty
    // list.
    File[] kids = dir.listFiles();
    if (kids != null)
      for (File f : kids) if (f.isFile() && f.getName().endsWith(ext)) files.add(f);
    return files;
  }

  /**
   * A license file of the installation home, valid only for this host.
   */
  static final class FileLicense
    extends LicenseFile
  {
    FileLicense(File file)
    {
      this.file = file;
    }

    @Override
    protected XElem getRoot()
      throws Exception
    {
      return XParser.make(file).parse();
    }

    @Override
    protected boolean isLicenseHostIdValid()
    {
      // A license without a host id never matches, and the comparison is exact and case-sensitive.
      return hostId != null && hostId.equals(Nre.getHostId());
    }

    @Override
    protected String getLicenseName()
    {
      return file.getName();
    }

    private final File file;
  }

  private final Map<String, CertificateFile> certificates = new HashMap<>();
  private final Map<String, NFeature> features = new HashMap<>();
  private static final Logger log = Logger.getLogger("sys.license");
}
