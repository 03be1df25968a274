package javax.baja.nre.security;

/**
 * Parameters of a TLS server socket.
 */
public final class ServerTlsParameters
{
}
