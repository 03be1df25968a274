/*
 * Validates license XML supplied by subclasses and registers its features with the license
 * manager. The public load accepts either a single license root or a licenses root holding
 * several. Each license is checked in order: certificate lookup, signature presence, host id,
 * generated and expiration dates, and a version rule for one named vendor. Then the signature
 * itself is verified, and finally each feature is loaded. Failures are recorded in error rather
 * than thrown out of load, and an invalid result is logged as a warning.
 */
package com.tridium.sys.license;

import com.tridium.sys.Nre;
import com.tridium.sys.module.ModuleManager;
import com.tridium.sys.module.NModule;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.license.LicenseDatabaseException;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;

public abstract class LicenseFile
{
  LicenseFile()
  {
  }

  protected abstract XElem getRoot()
    throws Exception;

  protected abstract boolean isLicenseHostIdValid();

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  public void load(NLicenseManager licMan)
  {
    try
    {
      // Without a host id no license can be matched to this machine, so loading stops before the
      // file is read.
      if (Nre.getHostId() == null)
      {
        error = "HostId not supported";
        return;
      }

      XElem root = getRoot();

      if (root.qname().equals("license"))
      {
        load(licMan, root);
      }
      else if (root.qname().equals("licenses"))
      {
        // Sub-licenses load in turn. One that records an error and returns does not stop the rest,
        // but because error is never cleared, the whole file then reports invalid.
        XElem[] sub = root.elems("license");
        if (sub.length > 0)
        {
          for (XElem aSub : sub)
          {
            load(licMan, aSub);
          }
        }
        else
        {
          throw new XException("Missing <license> element", root);
        }
      }
      else
      {
        throw new XException("Missing <license> element", root);
      }
    }
    catch(XException e)
    {
      error = "Invalid XML: " + e.getMessage();
    }
    catch(Throwable e)
    {
      error = e.toString();
    }
    finally
    {
      // Runs on every path, including after an exception, so any recorded error is logged.
      if (!isValid())
        Logger.getLogger("baja").log(Level.WARNING, "License file not loaded - " + toString());
    }
  }

  private void load(NLicenseManager licMan, XElem root) throws Exception
  {
    Version licVer;

    this.vendor = root.get("vendor");

    // lookup certificate corresponding to vendor
    CertificateFile cert = licMan.getCertificate(this.vendor);
    PublicKey publicKey = cert.publicKey;

    // read signature
    XElem sigElem = root.elem("signature");
    if (sigElem == null)
    {
      maintenanceExpiration = Optional.empty();
      unreleasedSwAccessExpiration = Optional.empty();
      error = "Missing signature element";
      throw new XException("Missing signature element", root);
    }
    byte[] sig = Base64.getMimeDecoder().decode(sigElem.string());

    // validate license's hostId
    hostId = root.get("hostId");
    boolean isHostIdValid = isLicenseHostIdValid();
    if (!isHostIdValid) {
      if (error == null)
        error = "HostId does not match";

      unreleasedSwAccessExpiration = Optional.empty();
      maintenanceExpiration = Optional.empty();

      return;
    }

    long now = System.currentTimeMillis();

    // check generated and expiration; a generated date up to 36 hours
    // ahead of the current time is tolerated
    generated = LicenseUtil.parseDate(root.get("generated"));
    // 129600000 ms is 36 hours. A license generated at noon is accepted from midnight at the start
    // of the previous day; a clock earlier than that is rejected.
    if (now < generated - 129600000L)
    {
      error = "Current date is earlier than license generated date";
      unreleasedSwAccessExpiration = Optional.empty();
      maintenanceExpiration = Optional.empty();
      return;
    }

    expiration = LicenseUtil.parseDate(root.get("expiration"));
    if (now > expiration)
    {
      error = "License file is expired";
      unreleasedSwAccessExpiration = Optional.empty();
      maintenanceExpiration = Optional.empty();
      return;
    }

    // These are read only after the date checks pass; each early return above leaves both empty.
    unreleasedSwAccessExpiration = LicenseUtil.getDateAttributeValue(root, "unreleasedSwAccessExpiration");
    maintenanceExpiration = LicenseUtil.getDateAttributeValue(root, "maintenanceExpiration");

    // compare license's version with module's version for Tridium
    // module only.
    String vendor = root.get("vendor");
    if (vendor != null && "Tridium".equalsIgnoreCase(vendor))
    {
      Version curVer;

      NModule bajaModule = AccessController.doPrivileged(
          (PrivilegedAction<ModuleManager>) Nre::getModuleManager)
          .loadModule("baja", RuntimeProfile.rt);

      // A present release date marks a released module. If maintenance runs to at least that date,
      // the floor is 4.0, so any 4.x license passes. Otherwise the floor is the module's
      // major.minor, so module 4.13.2 gives 4.13.
      if (bajaModule.getReleaseDate().isPresent())
      {
        // released module
        if (maintenanceExpiration.isPresent() && maintenanceExpiration.get() >= bajaModule.getReleaseDate().get())
        {
          // license has active software maintenance contract for releases dated on or before
          // module's release date, no comparison is necessary.
          curVer = new Version("4.0");
        }
        else
        {
          // no active software maintenance
          curVer = bajaModule.getVendorVersion();
          curVer = new Version(new int[]{curVer.major(), curVer.minor()});
        }
      }
      else
      {
        // unreleased module
        if (unreleasedSwAccessExpiration.isPresent() && unreleasedSwAccessExpiration.get() > now)
        {
          // license has access to unreleased software, no comparison is required.
          curVer = new Version("4.0");
        }
        else
        {
          // no access to unreleased software, bail.
          error = "Unreleased module 'baja' not loaded";
          return;
        }
      }

      licVer = new Version(root.get("version"));

      // Example with a floor of 4.13: license 4.12 fails the minor test, 4.14 passes, and 5.0
      // fails the major test.
      if (licVer.major() != curVer.major())
      {
        error = "License for older version: " + licVer + " < " + curVer;
        return;
      }
      else if (licVer.minor() < curVer.minor())
      {
        error = "License for older version, maintenance not active: " + licVer + " < " + curVer;
        return;
      }
    }

    // verify signature
    root.removeContent(sigElem);
    byte[] xml = LicenseUtil.encode(root);
    if (!LicenseUtil.verify(xml, sig, publicKey))
    {
      error = "Invalid signature";
      return;
    }

    // handle features
    XElem[] features = root.elems("feature");
    // A LicenseDatabaseException records its message and aborts the remaining features, reaching
    // load's outer catch. Any other feature failure is printed and only that feature is skipped.
    for (XElem featureElem : features)
    {
      try
      {
        loadFeature(licMan, featureElem);
      }
      catch(LicenseDatabaseException ex)
      {
        error = ex.getMessage();
        throw ex;
      }
      catch (Throwable e)
      {
        System.out.println("Invalid feature in " + getLicenseName() + " [line " + featureElem.line() + ']');
        System.out.println("  " + e);
      }
    }
  }

  private void loadFeature(NLicenseManager licMan, XElem elem) throws Exception
  {
    String name = elem.get("name");

    // A feature's expiration is the earlier of its own date and the file's. A feature with no date
    // takes the file's date, and one dated past the file is cut back to it.
    long expiration = Long.MAX_VALUE;
    String exp = elem.get("expiration", null);
    if (exp != null) expiration = LicenseUtil.parseDate(exp);
    if (this.expiration < expiration) expiration = this.expiration;

    NFeature feature = new NFeature(vendor, name, expiration);

    // Every attribute other than name and expiration becomes a feature property. The Properties
    // object is created only for the first such attribute, so features without extras keep the
    // shared empty one.
    for (int i = 0; i < elem.attrSize(); i++)
    {
      String an = elem.attrName(i);
      String av = elem.attrValue(i);
      if (an.equals("name")) continue;
      if (an.equals("expiration")) continue;
      if (feature.props == NFeature.noProps)
        feature.props = new Properties();
      feature.props.setProperty(an, av);
    }

    licMan.addFeature(feature);
  }

  protected abstract String getLicenseName();

  public boolean isValid() { return error == null; }

////////////////////////////////////////////////////////////////
// Interface
////////////////////////////////////////////////////////////////

  public String toString()
  {
    if (isValid())
      return getLicenseName() + " <" + vendor + "> [expires: " + LicenseUtil.formatDate(expiration) + "] {valid}";
    else
      return getLicenseName() + " {invalid: " + error + "}";
  }

  /**
   * Returns true for the named vendor whose license version is not 4.x, so 3.8 and 5.0 give true
   * while 4.2 gives false. Any other vendor, and any read or parse failure, gives false. The root
   * is fetched again on each call.
   */
  public boolean isOldTridiumLicense() {
    try {
      String vendor = getRoot().get("vendor");
      if (vendor != null && vendor.equalsIgnoreCase("Tridium")) {
        Version licVer = new Version(getRoot().get("version"));
        Version curVer = new Version("4.0");
        return !(licVer.major() == curVer.major() && licVer.minor() >= curVer.minor());
      } else {
        return false;
      }
    } catch (Throwable e) {
      return false;
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected String error;
  protected String hostId;
  protected String vendor;

  protected long    generated;
  protected long    expiration;

  protected Optional<Long> maintenanceExpiration;
  protected Optional<Long> unreleasedSwAccessExpiration;
}
