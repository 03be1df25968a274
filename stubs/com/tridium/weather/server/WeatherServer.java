package com.tridium.weather.server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stands in for the public weather web services (current observations,
 * forecasts, air quality, advisories): an HTTP and an HTTPS server on the
 * loopback address that answers each GET with the file at the request's
 * path under a root directory that the tester writes (a path naming a
 * directory answers its file "index.xml"; a missing file answers 404).
 * Ports come from the system properties weather.server.port (default 80)
 * and weather.server.httpsPort (default 443), the ports the feed reader
 * connects to; the HTTPS certificate is made at start for 127.0.0.1 and
 * localhost, and {@link #clientContext()} trusts it.
 */
public final class WeatherServer
{
  /**
   * Start serving the files under root.
   */
  public static WeatherServer start(File root)
    throws Exception
  {
    return new WeatherServer(root);
  }

  private WeatherServer(File root)
    throws Exception
  {
    this.root = root;
    InetAddress lo = InetAddress.getLoopbackAddress();
    http = HttpServer.create(new InetSocketAddress(lo, Integer.getInteger("weather.server.port", 80)), 0);
    https = HttpsServer.create(new InetSocketAddress(lo, Integer.getInteger("weather.server.httpsPort", 443)), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(makeTls()));
    http.createContext("/", this::answer);
    https.createContext("/", this::answer);
    http.start();
    https.start();
  }

  /**
   * Stop both servers.
   */
  public void stop()
  {
    http.stop(0);
    https.stop(0);
  }

  /**
   * The requests received so far (path and query), in order.
   */
  public List<String> getRequests()
  {
    return Collections.unmodifiableList(new ArrayList<>(requests));
  }

  /**
   * A TLS context for clients that trusts this server's certificate.
   */
  public SSLContext clientContext()
  {
    return client;
  }

  private void answer(HttpExchange x)
    throws IOException
  {
    String path = x.getRequestURI().getPath();
    String query = x.getRequestURI().getRawQuery();
    requests.add(query == null ? path : path + '?' + query);
    File f = new File(root, path);
    if (f.isDirectory()) f = new File(f, "index.xml");
    byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    x.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
    try (OutputStream out = x.getResponseBody()) { if (body != null) out.write(body); }
  }

  private SSLContext makeTls()
    throws Exception
  {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair kp = g.generateKeyPair();
    X500Name name = new X500Name("CN=localhost");
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
      new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic());
    b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
      new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost") }));
    X509Certificate cert = new JcaX509CertificateConverter()
      .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));

    char[] pw = "weather".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(null, null);
    keys.setKeyEntry("server", kp.getPrivate(), pw, new Certificate[] { cert });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, pw);
    SSLContext server = SSLContext.getInstance("TLS");
    server.init(kmf.getKeyManagers(), null, null);

    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("server", cert);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trust);
    client = SSLContext.getInstance("TLS");
    client.init(null, tmf.getTrustManagers(), null);
    return server;
  }

  /**
   * Serve the files under the directory given as argument until the process ends.
   */
  public static void main(String[] args)
    throws Exception
  {
    start(new File(args[0]));
    System.out.println("Weather server on " + InetAddress.getLoopbackAddress().getHostAddress());
  }

  private final File root;
  private final HttpServer http;
  private final HttpsServer https;
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  private SSLContext client;
}
