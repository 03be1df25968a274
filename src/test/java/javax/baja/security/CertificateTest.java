/*
 * Generates self-signed RSA certificates through the certificate factory and checks their fields,
 * the credential's encode and decode round trip, and the PEM text form. The second test starts a
 * station whose Services container holds a cert manager service, stores a key entry in that
 * service's key store and reads it back. That test calls Nre.init before Station.start, and the
 * factory lookup is checked only after the station is running.
 */
package javax.baja.security;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.platCrypto.BCertManagerService;
import com.tridium.platCrypto.BWbCertManager;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

import java.io.File;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.baja.nre.security.IX509CertificateEntry;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.X509CertificateFactory;
import javax.baja.sys.BStation;
import javax.baja.util.BServiceContainer;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.jupiter.api.Test;

/**
 * J26: a self-signed client certificate is generated, carried as a
 * user's certificate credential, and read back from its text form; the
 * cert manager is looked up where the program runs.
 */
public class CertificateTest
{
  @Test
  public void selfSignedClientCertificate() throws Exception
  {
    // The validity window opens one minute before now and closes 86400000 ms, or 24 hours, later.
    Date from = new Date(System.currentTimeMillis() - 60000);
    Date to = new Date(System.currentTimeMillis() + 86400000L);
    IX509CertificateEntry entry = X509CertificateFactory.getInstance().generateSelfSignedCert("op",
      "C=US,O=Test,CN=operator", null, from, to, 2048, new KeyPurpose(KeyPurposeId.id_kp_clientAuth),
      "station.local", null);
    X509Certificate cert = entry.getCertificateChain()[0];
    // Verifying with the certificate's own public key succeeds only if that key signed it, as a
    // self-signed certificate requires.
    cert.verify(cert.getPublicKey());
    cert.checkValidity();
    assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
    // The only extended key usage is the client-auth purpose passed to the factory.
    assertEquals(List.of(KeyPurposeId.id_kp_clientAuth.getId()), cert.getExtendedKeyUsage());
    // In each subject alternative name entry, index 0 holds the type and index 1 the value, so the
    // first entry carries the given name "station.local".
    assertEquals("station.local", cert.getSubjectAlternativeNames().iterator().next().get(1));
    assertEquals("RSA", entry.getPrivateKey().getAlgorithm());

    BX509CertificateCredential cred = new BX509CertificateCredential(cert);
    // The username comes from the CN part of the subject "C=US,O=Test,CN=operator".
    assertEquals("operator", cred.getUsername());
    BX509CertificateCredential back = (BX509CertificateCredential)cred.decodeCredentials(cred.encodeCredentials(null), null);
    assertEquals(cred.getX509Certificate(), back.getX509Certificate());
    assertEquals("operator", back.getUsername());

    String pem = BX509Certificate.make(cert).encodeToString();
    assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----"), pem);
    // The subject DN read back from the PEM text lists its parts in the reverse of the order given
    // at generation, with CN first.
    assertEquals("CN=operator, O=Test, C=US", BX509Certificate.getSubjectDn(pem, null));
    // A PEM string cut in half has no end marker and only part of its body, so make rejects it.
    assertThrows(IllegalArgumentException.class, () -> BX509Certificate.make(pem.substring(0, pem.length() / 2)));
  }

  /**
   * In a running station the lookup finds the station's cert manager
   * service; a self-signed certificate stored with its key in the key
   * store is read back, also by the local manager made outside a station.
   */
  @Test
  public void certManagerLookup() throws Exception
  {
    Nre.init();
    // mkdirs creates the folder only if it is absent, and its result is ignored, so a folder left
    // by an earlier run does not matter.
    File home = new File(Nre.niagaraUserHome, "stations/certs");
    home.mkdirs();
    BStation station = new BStation();
    BServiceContainer services = new BServiceContainer();
    station.add("Services", services);
    BCertManagerService service = new BCertManagerService();
    services.add("CertManagerService", service);
    // Only once the station is running can CertManagerFactory find the service installed under
    // Services.
    Station.start(home, new File(home, "config.bog"), station);
    assertSame(service, CertManagerFactory.getInstance());

    IX509CertificateEntry entry = X509CertificateFactory.getInstance().generateSelfSignedCert("srv",
      "CN=station", null, new Date(), new Date(System.currentTimeMillis() + 86400000L), 2048,
      new KeyPurpose(KeyPurposeId.id_kp_serverAuth), "station.local", null);
    IKeyStore keys = service.getKeyStore();
    // The key is stored with a null password, and getKey later reads it with the same null.
    keys.setKeyEntry("srv", entry.getPrivateKey(), null, entry.getCertificateChain());
    keys.save();
    assertTrue(keys.isKeyEntry("srv"));
    assertEquals(entry.getCertificateChain()[0], keys.getCertificateChain("srv")[0]);
    assertArrayEquals(entry.getPrivateKey().getEncoded(), keys.getKey("srv", null).getEncoded());
    // A local manager made outside the station still finds the saved certificate under the alias
    // "srv".
    assertEquals("srv", BWbCertManager.make().getKeyStore().findCertificate(entry.getCertificateChain()[0]));
    assertTrue(BWbCertManager.make().getSystemTrustStore().size() > 0);
  }
}
