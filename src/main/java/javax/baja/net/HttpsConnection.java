package javax.baja.net;

import javax.baja.naming.BHost;

/**
 * HttpsConnection is an HttpConnection over TLS.
 */
public class HttpsConnection
  extends HttpConnection
{
  public HttpsConnection(BHost host, int port, String uri)
  {
    super(host, port, uri);
  }

  protected String getScheme()
  {
    // Only the URL scheme changes. URL.openConnection picks the TLS handler from it.
    return "https";
  }
}
