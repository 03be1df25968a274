package javax.baja.rpc;

import javax.baja.nre.annotations.Facet;

/**
 * Configures a possible transport for a given RPC method. A list of transports
 * are supplied to the @NiagaraRpc annotation in order to configure which
 * protocols on the network will be allowed to access the annotated method.
 * You can additionally specify if the methods need to be invoked from a
 * HTTPS/SOX channel(SSL) by adding the {@code Facet} {@code "secureChannel=true"}
 * to the list of available {@code facets()}
 *
 */
public @interface Transport
{

  /**
   * The type of transport that is allowed for a particular method.
   */
  TransportType type();

  /**
   * Facets which need to be specified for a method call.  The only valid facet currently
   * specified by the system is "secureChannel=true" facet which tells the protocol to
   * require the request to be sent over a SSL enabled channel.
   */
  Facet[] facets() default {};
}
