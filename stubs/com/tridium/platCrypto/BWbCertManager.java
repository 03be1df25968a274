// Stand-in for the platform crypto module's local manager (platCrypto:WbCertManager), which
// the cert manager lookup makes outside a station.
package com.tridium.platCrypto;

import javax.baja.security.crypto.ICryptoManager;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWbCertManager names the manager used outside a station.
 */
public final class BWbCertManager
  extends BObject
{
  /**
   * Make the manager on the user home's stores.
   */
  public static ICryptoManager make()
  {
    return new CertManager();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbCertManager.class);
}
