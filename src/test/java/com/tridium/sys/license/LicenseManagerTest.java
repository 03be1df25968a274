package com.tridium.sys.license;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.sys.Nre;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.license.FeatureNotLicensedException;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

/**
 * J29: the runtime loads the vendor certificate and license files of its
 * home at boot. No master key exists to verify a certificate's signature,
 * so the certificate is refused, the license of that vendor with it, and
 * every feature check fails.
 */
public class LicenseManagerTest
{
  @Test
  public void licenseRefusedAndFeatureChecksFail() throws Exception
  {
    // this test class runs in its own VM; its installation home holds the files
    Path home = Files.createTempDirectory("licenseHome");
    // niagara.home is set before Nre boots from it, as the check before init confirms.
    System.setProperty("niagara.home", home.toString());
    Path certs = Files.createDirectories(home.resolve("security/certificates"));
    Path lics = Files.createDirectories(home.resolve("security/licenses"));
    // The AAAA signature is never reached: with no master key the certificate is refused first.
    Files.writeString(certs.resolve("tridium.certificate"),
      "<certificate vendor=\"Tridium\" version=\"1.0\" generated=\"2020-01-01\" expiration=\"never\">" +
      "<publicKey>" + anyPublicKey() + "</publicKey><signature>AAAA</signature></certificate>");
    Files.writeString(lics.resolve("Tridium.license"),
      "<license vendor=\"Tridium\" version=\"4.0\" generated=\"2020-01-01\" expiration=\"never\" hostId=\"" +
      Nre.getHostId() + "\"><feature name=\"alarm\" console.limit=\"5\"/><signature>AAAA</signature></license>");

    List<String> refused = new ArrayList<>();
    Handler h = new Handler()
    {
      @Override public void publish(LogRecord r) { refused.add(r.getMessage()); }
      @Override public void flush() { }
      @Override public void close() { }
    };
    // Certificate refusals log on sys.license, license refusals on baja; handlers attach before
    // init to catch boot messages and detach after.
    Logger certLog = Logger.getLogger("sys.license"), licLog = Logger.getLogger("baja");
    certLog.addHandler(h);
    licLog.addHandler(h);
    assertEquals(new File(home.toString()), Nre.niagaraHome);
    Nre.init();
    certLog.removeHandler(h);
    licLog.removeHandler(h);

    assertTrue(refused.contains("Certificate not loaded - tridium.certificate {invalid: " +
      "java.lang.SecurityException: No master public key is installed}"), refused.toString());
    assertTrue(refused.stream().anyMatch(m -> m.startsWith("License file not loaded - Tridium.license {invalid:")), refused.toString());
    assertNull(Nre.getLicenseManager().getCertificate("Tridium"));
    // With the license refused no feature is known, so every check throws.
    assertEquals(0, Sys.getLicenseManager().getFeatures().length);
    assertThrows(FeatureNotLicensedException.class, () -> Sys.getLicenseManager().checkFeature("tridium", "alarm"));
  }

  /** The public key of a certificate authority the JDK trusts, as a vendor certificate holds it. */
  static String anyPublicKey() throws Exception
  {
    // A null password loads cacerts without checking its integrity; the first alias's key is
    // enough since no signature is checked.
    KeyStore ks = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[])null);
    return Base64.getEncoder().encodeToString(ks.getCertificate(ks.aliases().nextElement()).getPublicKey().getEncoded());
  }
}
