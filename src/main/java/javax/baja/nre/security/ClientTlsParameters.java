package javax.baja.nre.security;

/**
 * Parameters of a TLS client socket: the lowest protocol accepted (e.g. "TLSv1.2").
 */
public final class ClientTlsParameters
{
  /**
   * Constructor.
   */
  public ClientTlsParameters(String minProtocol)
  {
    // The protocol name is stored unchecked. null and unknown names are accepted.
    this.minProtocol = minProtocol;
  }

  private final String minProtocol;
}
