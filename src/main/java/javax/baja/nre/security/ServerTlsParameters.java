package javax.baja.nre.security;

/**
 * Parameters of a TLS server socket: the lowest protocol accepted (e.g. "TLSv1.2"), whether
 * client authentication is required, and the alias of the server certificate.
 */
public final class ServerTlsParameters
{
  /**
   * Constructor.
   */
  public ServerTlsParameters(String minProtocol, boolean needClientAuth, String serverCertAlias)
  {
    this.minProtocol = minProtocol;
    this.needClientAuth = needClientAuth;
    this.serverCertAlias = serverCertAlias;
  }

  /** Get the lowest protocol accepted. */
  public String getMinProtocol() { return minProtocol; }
  /** Return true if clients must authenticate. */
  public boolean needClientAuth() { return needClientAuth; }
  /** Get the alias of the server certificate. */
  public String getServerCertAlias() { return serverCertAlias; }

  private final String minProtocol;
  private final boolean needClientAuth;
  private final String serverCertAlias;
}
