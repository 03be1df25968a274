package javax.baja.rpc;

/**
 * The available transports the RPC framework uses to route requests to.
 *
 */
public enum TransportType
{
  web, box, fox
}
