package javax.baja.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.baja.naming.BHost;

/**
 * HttpConnection makes one HTTP GET request to a host and gives the
 * response.  Redirects are not followed; the caller reads the status
 * code and the Location header.
 */
public class HttpConnection
{
  /**
   * Make a connection for the request uri (path and query) on the host and port.
   */
  public HttpConnection(BHost host, int port, String uri)
  {
    this.host = host;
    this.port = port;
    this.uri = uri;
  }

  /**
   * Set the read timeout in milliseconds.
   */
  public void setTimeout(int millis)
  {
    this.timeout = millis;
  }

  /**
   * Send the request, waiting at most connectTimeout milliseconds to connect,
   * and read the response status and headers.
   */
  public void connect(int connectTimeout)
    throws IOException
  {
    // The URL scheme comes from getScheme, so a subclass changes only the protocol. The host name
    // and the explicit port form the authority.
    conn = (HttpURLConnection)new URL(getScheme(), host.getHostname(), port, uri).openConnection();
    // With redirects off, a 3xx response reaches the caller with its status and Location header.
    conn.setInstanceFollowRedirects(false);
    conn.setConnectTimeout(connectTimeout);
    // Until setTimeout is called the timeout is 0, which HttpURLConnection treats as no read
    // timeout. It must be set before connect to apply.
    conn.setReadTimeout(timeout);
    // getResponseCode sends the request and reads the status and headers. It throws IOException
    // when the connection fails and gives -1 for a response that is not valid HTTP.
    statusCode = conn.getResponseCode();
  }

  /**
   * Get the response status code.
   */
  public int getStatusCode()
  {
    return statusCode;
  }

  /**
   * Get a response header, or null if absent.
   */
  public String getResponseHeader(String name)
  {
    // Valid only after connect(), because conn is null until then.
    return conn.getHeaderField(name);
  }

  /**
   * Get the response body; an error response gives its error body.
   */
  public InputStream getInputStream()
    throws IOException
  {
    // getErrorStream is null when there is no error body. The fallback getInputStream then throws
    // IOException for a 4xx or 5xx status.
    if (statusCode >= 400 && conn.getErrorStream() != null) return conn.getErrorStream();
    return conn.getInputStream();
  }

  /**
   * Close the connection.
   */
  public void close()
  {
    // Can be called before connect. disconnect may close the socket rather than leave it for
    // reuse.
    if (conn != null) conn.disconnect();
  }

  /**
   * Get the URL scheme used.
   */
  protected String getScheme()
  {
    return "http";
  }

  private final BHost host;
  private final int port;
  private final String uri;
  private int timeout;
  private int statusCode;
  private HttpURLConnection conn;
}
