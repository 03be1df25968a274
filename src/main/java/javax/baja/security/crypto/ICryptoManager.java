package javax.baja.security.crypto;

import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.nre.security.ServerTlsParameters;
import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

/**
 * ICryptoManager is an interface which manages cryptographic services, such
 * as maintaining truststores, keysores, SSLSockets, and so forth.
 */
public interface ICryptoManager
{

  /**
   * Return the current user's trust store.
   */
  ITrustStore getUserTrustStore()
    throws Exception;

  /**
   * Return the current user's untrusted store.
   */
  ITrustStore getUserUntrustedStore()
    throws Exception;

  /**
   * Return the system trust store.
   */
  ITrustStore getSystemTrustStore()
    throws Exception;

  /**
   * Return the station key store.
   */
  IKeyStore getKeyStore()
    throws Exception;

  /**
   * Return an SSL server socket factory.
   *
   * @deprecated Use getServerSocketFactory method that takes ServerTlsParameters as a parameter.
   */
  @SuppressWarnings("javadoc")
  @Deprecated
  ServerSocketFactory getServerSocketFactory(BSslTlsEnum minTls, boolean needClientAuth, String serverCertAlias)
    throws Exception;

  /**
   * Returns an SSL server socket factory.  This implementation is optional.
   */
  default ServerSocketFactory getServerSocketFactory(ServerTlsParameters tlsParams) throws Exception
  {
    // Implementations that do not override this reject the TLS-parameter form, so callers must be
    // ready to fall back to the deprecated minTls overload.
    throw new UnsupportedOperationException();
  }

  /**
   * Return an SSL client socket factory.
   *
   * @deprecated Use getClientSocketFactory method that takes ClientTlsParameters as a parameter.
   */
  @SuppressWarnings("javadoc")
  @Deprecated
  SocketFactory getClientSocketFactory(BSslTlsEnum minTls)
    throws Exception;

  /**
   * Return an SSL client socket factory.  This implementation is optional.
   */
  default SocketFactory getClientSocketFactory(ClientTlsParameters tlsParams) throws Exception
  {
    // Same rule as the server variant: without an override this always throws
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

}
