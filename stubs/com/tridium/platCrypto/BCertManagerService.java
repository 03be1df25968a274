// Stand-in for the platform crypto module's station service (platCrypto:CertManagerService),
// which the cert manager lookup finds in a running station.
package com.tridium.platCrypto;

import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.ITrustStore;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

/**
 * BCertManagerService is the station's ICryptoManager, on the user home's stores.
 */
public class BCertManagerService
  extends BComponent
  implements BIService, ICryptoManager
{
////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /** Open the key store, so that a store that cannot be read fails the start. */
  public void serviceStarted() throws Exception { manager.getKeyStore(); }

  /** The stores hold no open files: nothing to close. */
  public void serviceStopped() {}

////////////////////////////////////////////////////////////////
// ICryptoManager
////////////////////////////////////////////////////////////////

  public ITrustStore getUserTrustStore() throws Exception { return manager.getUserTrustStore(); }
  public ITrustStore getUserUntrustedStore() throws Exception { return manager.getUserUntrustedStore(); }
  public ITrustStore getSystemTrustStore() throws Exception { return manager.getSystemTrustStore(); }
  public IKeyStore getKeyStore() throws Exception { return manager.getKeyStore(); }

  @Deprecated
  public ServerSocketFactory getServerSocketFactory(BSslTlsEnum minTls, boolean needClientAuth, String serverCertAlias) throws Exception
  {
    return manager.getServerSocketFactory(minTls, needClientAuth, serverCertAlias);
  }

  @Deprecated
  public SocketFactory getClientSocketFactory(BSslTlsEnum minTls) throws Exception
  {
    return manager.getClientSocketFactory(minTls);
  }

  private final CertManager manager = new CertManager();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertManagerService.class);
}
