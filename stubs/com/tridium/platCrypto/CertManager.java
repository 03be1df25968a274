// Stand-in for the platform crypto module's certificate manager (shared by its station service
// and its local manager): PKCS12 stores under the user home's security/ folder.
package com.tridium.platCrypto;

import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.nre.security.SecurityInitializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;

import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.ITrustStore;
import javax.baja.sys.Sys;
import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * CertManager keeps the key store, the user trust store and the user untrusted store as
 * PKCS12 files in the user home's security/ folder, protected by a password from the key
 * ring; the system trust store is the JDK's cacerts. Stores open at first use.
 */
public final class CertManager
  implements ICryptoManager
{
////////////////////////////////////////////////////////////////
// Stores
////////////////////////////////////////////////////////////////

  public synchronized ITrustStore getUserTrustStore() throws Exception
  {
    if (trust == null) trust = open("truststore.p12");
    return trust;
  }

  public synchronized ITrustStore getUserUntrustedStore() throws Exception
  {
    if (untrusted == null) untrusted = open("untrusted.p12");
    return untrusted;
  }

  /** The JDK's cacerts, read only: save() does not write it back. */
  public synchronized ITrustStore getSystemTrustStore() throws Exception
  {
    if (system == null)
      system = new Store(KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[])null), null, null);
    return system;
  }

  public synchronized IKeyStore getKeyStore() throws Exception
  {
    if (keys == null) keys = open("keystore.p12");
    return keys;
  }

  private Store open(String name) throws Exception
  {
    byte[] key = SecurityInitializer.getInstance().getSecurityInfoProvider().getKeyRing().getKey("platCrypto.stores").get();
    char[] pw = HexFormat.of().formatHex(key).toCharArray();
    File file = new File(new File(Sys.getNiagaraUserHome(), "security"), name);
    KeyStore ks = file.exists() ? KeyStore.getInstance(file, pw) : KeyStore.getInstance("PKCS12");
    if (!file.exists()) ks.load(null, pw);
    return new Store(ks, file, pw);
  }

////////////////////////////////////////////////////////////////
// Sockets
////////////////////////////////////////////////////////////////

  /**
   * Server sockets present the key of serverCertAlias (any key of the key store if null),
   * trust the user and system trust stores and enable the TLS versions from minTls up.
   */
  @Deprecated
  public ServerSocketFactory getServerSocketFactory(BSslTlsEnum minTls, boolean needClientAuth, String serverCertAlias)
    throws Exception
  {
    SSLServerSocketFactory f = context(serverCertAlias).getServerSocketFactory();
    return new ServerSocketFactory()
    {
      public ServerSocket createServerSocket() throws IOException { return init(f.createServerSocket()); }
      public ServerSocket createServerSocket(int port) throws IOException { return init(f.createServerSocket(port)); }
      public ServerSocket createServerSocket(int port, int backlog) throws IOException { return init(f.createServerSocket(port, backlog)); }
      public ServerSocket createServerSocket(int port, int backlog, InetAddress addr) throws IOException { return init(f.createServerSocket(port, backlog, addr)); }
      private ServerSocket init(ServerSocket s)
      {
        SSLServerSocket ss = (SSLServerSocket)s;
        ss.setEnabledProtocols(protocols(ss.getEnabledProtocols(), minTls));
        ss.setNeedClientAuth(needClientAuth);
        return ss;
      }
    };
  }

  /**
   * Client sockets trust the user and system trust stores, may present the key store's keys
   * and enable the TLS versions from minTls up.
   */
  @Deprecated
  public SocketFactory getClientSocketFactory(BSslTlsEnum minTls)
    throws Exception
  {
    SSLSocketFactory f = context(null).getSocketFactory();
    return new SocketFactory()
    {
      public Socket createSocket() throws IOException { return init(f.createSocket()); }
      public Socket createSocket(String host, int port) throws IOException { return init(f.createSocket(host, port)); }
      public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return init(f.createSocket(host, port, local, localPort)); }
      public Socket createSocket(InetAddress host, int port) throws IOException { return init(f.createSocket(host, port)); }
      public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return init(f.createSocket(host, port, local, localPort)); }
      private Socket init(Socket s)
      {
        SSLSocket ss = (SSLSocket)s;
        ss.setEnabledProtocols(protocols(ss.getEnabledProtocols(), minTls));
        return ss;
      }
    };
  }

  private static String[] protocols(String[] enabled, BSslTlsEnum minTls)
  {
    List<String> tls = List.of("TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3");
    return Arrays.stream(enabled).filter(p -> tls.indexOf(p) >= 0 && 1 << tls.indexOf(p) >= minTls.getOrdinal()).toArray(String[]::new);
  }

  /** An SSL context on the key store's keys (or the one alias) and the trusted certificates. */
  private SSLContext context(String alias) throws Exception
  {
    Store keys = (Store)getKeyStore();
    KeyStore ks = keys.ks;
    KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(keys.pw);
    if (alias != null)
    {
      ks = KeyStore.getInstance("PKCS12");
      ks.load(null, null);
      ks.setEntry(alias, keys.ks.getEntry(alias, pp), pp);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
    kmf.init(ks, keys.pw);

    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(null, null);
    for (ITrustStore t : new ITrustStore[] { getSystemTrustStore(), getUserTrustStore() })
    {
      KeyStore s = ((Store)t).ks;
      for (String a : Collections.list(s.aliases()))
        if (s.isCertificateEntry(a)) trusted.setCertificateEntry(String.valueOf(trusted.size()), s.getCertificate(a));
    }
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trusted);

    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    return ctx;
  }

////////////////////////////////////////////////////////////////
// Store
////////////////////////////////////////////////////////////////

  /**
   * A java.security.KeyStore kept in a file. Keys set or read without a password use the
   * store's password, as the socket factories do.
   */
  static final class Store
    implements IKeyStore
  {
    Store(KeyStore ks, File file, char[] pw)
    {
      this.ks = ks;
      this.file = file;
      this.pw = pw;
    }

    public Enumeration<String> aliases() throws Exception { return ks.aliases(); }
    public boolean containsAlias(String alias) throws Exception { return ks.containsAlias(alias); }
    public void deleteEntry(String alias) throws Exception { ks.deleteEntry(alias); }
    public X509Certificate getCertificate(String alias) throws Exception { return (X509Certificate)ks.getCertificate(alias); }
    public String getCertificateAlias(X509Certificate cert) throws Exception { return ks.getCertificateAlias(cert); }
    public Date getCreationDate(String alias) throws Exception { return ks.getCreationDate(alias); }
    public boolean isCertificateEntry(String alias) throws Exception { return ks.isCertificateEntry(alias); }
    public boolean isKeyEntry(String alias) throws Exception { return ks.isKeyEntry(alias); }
    public void setCertificateEntry(String alias, X509Certificate cert) throws Exception { ks.setCertificateEntry(alias, cert); }
    public int size() throws Exception { return ks.size(); }
    public String findCertificate(X509Certificate cert) throws Exception { return ks.getCertificateAlias(cert); }
    public Key getKey(String alias, char[] password) throws Exception { return ks.getKey(alias, password != null ? password : pw); }

    public X509Certificate[] getCertificateChain(String alias) throws Exception
    {
      Certificate[] chain = ks.getCertificateChain(alias);
      return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    /** Write the store to its file; the system trust store has none. */
    public void save() throws Exception
    {
      if (file == null) return;
      file.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(file)) { ks.store(out, pw); }
    }

    /** Every alias with its chain (or certificate); keys are not included. */
    public Enumeration<NX509CertificateEntry> getCertificates() throws Exception
    {
      List<NX509CertificateEntry> list = new ArrayList<>();
      for (String a : Collections.list(ks.aliases()))
      {
        X509Certificate[] chain = getCertificateChain(a);
        list.add(NX509CertificateEntry.make(a, chain != null ? chain : new X509Certificate[] { getCertificate(a) }, null));
      }
      return Collections.enumeration(list);
    }

    public void deleteEntries(String[] aliases) throws Exception
    {
      for (String a : aliases) ks.deleteEntry(a);
    }

    public void setKeyEntry(String alias, byte[] encodedKey, X509Certificate[] chain) throws Exception
    {
      ks.setKeyEntry(alias, encodedKey, chain);
    }

    public void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain) throws Exception
    {
      ks.setKeyEntry(alias, key, password != null ? password : pw, chain);
    }

    final KeyStore ks;
    private final File file;
    final char[] pw;
  }

  private Store keys, trust, untrusted, system;
}
