/*
 * Runs a self-checking suite over the license DOM: it reads an installed license file, builds a
 * license from nothing, and resolves per-host license sets from a directory of generated license
 * files. Every check goes through verify, which counts passes and throws a RuntimeException on the
 * first failure. So main reaches its summary line only if all three tests succeed. roundRobinIO
 * saves a license to bytes, parses those bytes into a fresh VendorLicense, and compares the two
 * field by field and then byte by byte. readTridium also keeps its loaded license in the trid
 * field.
 */
package com.tridium.sys.license.dom;

import com.tridium.sys.NreLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.util.Version;
import javax.baja.xml.XWriter;

/**
 * Unit tests for the dom package.
 */
public class LicenseTest
{

////////////////////////////////////////////////////////////////
// Entry
////////////////////////////////////////////////////////////////

  static final long NEVER = Long.MAX_VALUE;


  /**
   * The tests run in a fixed order and the first failed check aborts the rest, so the printed
   * count is the total of passed checks across all three tests.
   */
  public static void main(String[] args) throws Exception
  {
    LicenseTest t = new LicenseTest();
    t.readTridium();
    t.fromScratch();
    t.licenseSet();
    System.out.println("ALL TESTS PASSED [" + t.verifies + "]");
  }

////////////////////////////////////////////////////////////////
// Tests
////////////////////////////////////////////////////////////////

  public void readTridium()
    throws Exception
  {
    // Falls back to the Vykon.license file name when Tridium.license is not found.
    BIFile f = BFileSystem.INSTANCE.findFile(new FilePath("!security/licenses/Tridium.license"));
    if (f == null) f = BFileSystem.INSTANCE.findFile(new FilePath("!security/licenses/Vykon.license"));
    trid = new VendorLicense();
    trid.load(f);

    // The installed license is expected never to expire (NEVER is Long.MAX_VALUE) and to be bound
    // to this machine's host id.
    verify(trid.getExpiration() == NEVER);
    verify(trid.getHostId().equals(NreLib.getHostId()));
    verify(trid.getVendor().equals("Tridium"));
    verify(trid.getVersion() != null);
    Feature about = trid.getFeature("about");
    // Feature lookup is expected to ignore case and to return the very same instance, not an equal
    // copy.
    verify(about == trid.getFeature("AbOuT"));
    verify(about.getName().equals("about"));
    verify(about.getKey().equals("about"));
    verify(about.getExpiration() == NEVER);
    verify(about.get("owner") != null);
    verify(about.get("project") != null);
    verify(about.get("foobar") == null);
    // The two-argument get returns the supplied default when the key is absent.
    verify(about.get("foobar", "rocking").equals("rocking"));

    Feature.Brand brand = trid.getBrandFeature();
    // The installed license's brand feature is expected to use the "*" wildcard for every station
    // and workbench direction.
    verifyEq(brand.getStationIn(),  "*");
    verifyEq(brand.getStationOut(), "*");
    verifyEq(brand.getWbIn(),       "*");
    verifyEq(brand.getWbOut(),      "*");

    // Writes the license through the OutputStream overload of save.
    ByteArrayOutputStream licBytes = new ByteArrayOutputStream();
    trid.save(licBytes);

    roundRobinIO(trid);
  }

  public void fromScratch()
    throws Exception
  {
    // A license with no features is round-tripped first, before any feature is added.
    VendorLicense lic = new VendorLicense();
    lic.setVendor("brianco");
    lic.setVersion(new Version("3.2"));
    lic.setHostId("win-host-id");
    lic.setSignature("abcdefghijklmnopqrstuvwxyz");
    roundRobinIO(lic);

    // The feature keeps its name exactly as given, while lookup by "KickIt" still finds it.
    Feature f = lic.addFeature("kickIt");
    verify(lic.getFeature("KickIt") == f);
    verify(f.getParent() == lic);
    verify(f.getName().equals("kickIt"));
    verify(f.list().length == 0);
    roundRobinIO(lic);

    // The overloads store a String, a boolean and an int, and they count as four keys; getb and
    // geti must return the stored values and not the defaults.
    f.set("alpha", "bravo");
    f.set("charlie", "delta");
    f.set("bool",  false);
    f.set("int",   77);
    verify(f.list().length == 4);
    verifyEq(f.get("alpha"),   "bravo");
    verifyEq(f.get("charlie"), "delta");
    verify(f.getb("bool",  true) == false);
    verify(f.geti("int",   99) == 77);
    roundRobinIO(lic);

    // After removal, a lookup for the name returns null.
    lic.removeFeature("kickIt");
    verify(lic.getFeature("KickIt") == null);
    roundRobinIO(lic);
  }

  public void licenseSet()
    throws Exception
  {
    // Writes seven license files: single tridium licenses for A and B, an extra acme license for
    // A, two tridium licenses with the same brand for C, and two with different brands for D.
    BDirectory dir = BFileSystem.INSTANCE.makeDir(new FilePath("!security/licenses/test"), null);
    VendorLicense a_trid = makeLic(dir, "A", "tridium", "vykon", null);
    VendorLicense a_acme = makeLic(dir, "A", "acme", null, null);
    VendorLicense b_trid = makeLic(dir, "B", "tridium", "vykon", null);
    makeLic(dir, "C", "tridium", "vykon", "C-tridium-1.license");
    makeLic(dir, "C", "tridium", "vykon", "C-tridium-2.license");
    VendorLicense d_trid1 = makeLic(dir, "D", "tridium", "tridium", "D-tridium-1.license");
    VendorLicense d_trid2 = makeLic(dir, "D", "tridium", "vykon", "D-tridium-2.license");

    LicenseSet set = new LicenseSet();
    set.load(dir);

    // An unknown host id yields null and does not throw.
    HostLicenseSet host = set.toHostLicenseSet("no way", "vykon");
    verify(host == null);

    // Host A has both tridium and acme licenses, and the tridium one supplies the brand feature.
    host = set.toHostLicenseSet("A", "vykon");
    verifyEq(host.getHostId(), "A");
    verifyEq(host.getVendorLicense("acme"), a_acme);
    verifyEq(host.getVendorLicense("tridium"), a_trid);
    verifyEq(host.getTridiumLicense(), a_trid);
    verifyEq(host.getBrandFeature().getBrandId(), "vykon");

    host = set.toHostLicenseSet("B", "vykon");
    verifyEq(host.getHostId(), "B");
    verifyEq(host.getTridiumLicense(), b_trid);
    verifyEq(host.getBrandFeature().getBrandId(), "vykon");

    Exception ex = null;
    // Host C has two tridium licenses that both carry brand "vykon", so resolving C is expected to
    // throw.
    try { host = set.toHostLicenseSet("C", "vykon"); } catch (Exception e) { ex = e; }
    verify(ex != null);

    // Host D has two tridium licenses that differ only by brand, so the brand argument chooses
    // between d_trid1 and d_trid2.
    host = set.toHostLicenseSet("D", "tridium");
    verifyEq(host.getHostId(), "D");
    verifyEq(host.getTridiumLicense(), d_trid1);
    verifyEq(host.getBrandFeature().getBrandId(), "tridium");

    host = set.toHostLicenseSet("D", "vykon");
    verifyEq(host.getHostId(), "D");
    verifyEq(host.getTridiumLicense(), d_trid2);
    verifyEq(host.getBrandFeature().getBrandId(), "vykon");
  }

  /**
   * Only tridium licenses get a brand feature, and a null brandId becomes "vykon". Without an
   * explicit filename, host "A" and vendor "tridium" give "A-tridium.license". The C and D pairs
   * need explicit names because both members would otherwise map to the same file.
   */
  VendorLicense makeLic(BIFile dir, String hostId, String vendor, String brandId, String filename)
    throws Exception
  {
    VendorLicense lic = new VendorLicense();
    lic.setHostId(hostId);
    lic.setVendor(vendor);
    lic.setVersion(new Version("3.3"));
    lic.setSignature("sig");
    if (vendor.equals("tridium"))
    {
      Feature f = lic.addFeature("brand");
      f.set("brandId", brandId == null ? "vykon" : brandId);
    }
    if (filename == null) filename = hostId + "-" + vendor + ".license";
    lic.save(BFileSystem.INSTANCE.makeFile(dir.getFilePath().merge(filename), null));
    return lic;
  }

////////////////////////////////////////////////////////////////
// Verify
////////////////////////////////////////////////////////////////

  public void roundRobinIO(VendorLicense lic)
    throws Exception
  {
    byte[] buf = saveToBuf(lic);
    ByteArrayInputStream bin = new ByteArrayInputStream(buf);
    VendorLicense dup = new VendorLicense();
    // Reloads with the original's source so both copies report the same source.
    dup.load(lic.getSource(), bin);
    verifyEq(lic, dup);
  }

  /**
   * Compares vendor, expiration, host id and each feature in array order, then the full serialized
   * bytes.
   */
  public void verifyEq(VendorLicense a, VendorLicense b)
    throws Exception
  {
    verifyEq(a.getVendor(),     b.getVendor());
    verifyEq(a.getExpiration(), b.getExpiration());
    verifyEq(a.getHostId(),     b.getHostId());

    Feature[] af = a.getFeatures();
    Feature[] bf = b.getFeatures();
    verify(af.length == bf.length);
    for (int i=0; i<af.length; ++i)
      verifyEq(af[i], bf[i]);

    verifyEq(saveToBuf(a), saveToBuf(b));
  }

  /**
   * Keys are compared by position, so both features must list their keys in the same order.
   */
  public void verifyEq(Feature a, Feature b)
  {
    verifyEq(a.getName(),       b.getName());
    verifyEq(a.getExpiration(), b.getExpiration());

    String[] ap = a.list();
    String[] bp = b.list();
    verify(ap.length == bp.length);
    for (int i=0; i<ap.length; ++i)
    {
      verifyEq(ap[i], bp[i]);
      verifyEq(a.get(ap[i]), b.get(bp[i]));
    }
  }

  public void verifyEq(String a, String b)
  {
    // Two nulls count as equal; one null and one non-null does not.
    if (a == null) verify(b == null);
    else verify(a.equals(b));
  }

  public void verifyEq(long a, long b)
  {
    verify(a == b);
  }

  public void verifyEq(byte[] a, byte[] b)
  {
    // Lengths are checked first, so the loop never indexes past the end of b.
    verify(a.length == b.length);
    boolean ok = true;
    for (int i=0; i<a.length; ++i)
    {
      if (a[i] != b[i]) { ok = false; break; }
    }
    verify(ok);
  }

  public void verify(boolean c)
  {
    // Each passing check increments verifies; a failing check throws immediately.
    if (c) verifies++;
    else throw new RuntimeException("Test failed");
  }

  public byte[] saveToBuf(VendorLicense lic)
    throws Exception
  {
    // Serializes through the XWriter overload of save into memory, so that two licenses can be
    // compared as bytes.
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    XWriter xout = new XWriter(bout);
    lic.save(xout);
    return bout.toByteArray();
  }

  /**
   * Number of passed checks, printed by main.
   */
  int verifies = 0;
  /**
   * License loaded by readTridium.
   */
  VendorLicense trid;

}
