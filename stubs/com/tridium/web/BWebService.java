// Stand-in for the station's web server (a host program): while started, it serves the spy
// tree (Spy.ROOT) over HTTP on the loopback address only, e.g. GET /spy/sysManagers/serviceManager.
package com.tridium.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.baja.spy.ISpyDir;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.owasp.encoder.Encode;

/**
 * BWebService serves the spy pages of the station on the loopback address.
 */
public class BWebService
  extends BComponent
  implements BIService
{
  /** The TCP port the server listens on. */
  public static final Property port = newProperty(0, 80, null);
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /** Start serving /spy/ on the loopback address at the port. */
  public void serviceStarted()
    throws Exception
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), getPort()), 0);
    server.createContext("/spy", this::handle);
    server.start();
  }

  /** Stop the server. */
  public void serviceStopped()
  {
    if (server != null) server.stop(0);
    server = null;
  }

////////////////////////////////////////////////////////////////
// HTTP
////////////////////////////////////////////////////////////////

  /**
   * Walk the request path from Spy.ROOT and write the page found. Every page is
   * served under a trailing slash, so that its relative links resolve below it;
   * links written as "spy:/path" are served as "/spy/path".
   */
  private void handle(HttpExchange x)
    throws IOException
  {
    String path = x.getRequestURI().getRawPath();
    Spy spy = Spy.ROOT;
    String stale = null;
    for (String seg : path.substring("/spy".length()).split("/"))
    {
      if (seg.isEmpty()) continue;
      String name = URLDecoder.decode(seg, StandardCharsets.UTF_8);
      ISpyDir dir = spy instanceof ISpyDir ? (ISpyDir)spy : null;
      spy = dir == null ? null : dir.find(name);
      if (spy == null)
      {
        if (dir != null && name.contains(SpyWriter.CSRF_TOKEN_PREFIX)) stale = dir.regenerateNameWithCsrfToken(name);
        break;
      }
    }
    if (spy != null && !path.endsWith("/"))
    {
      x.getResponseHeaders().set("Location", path + "/");
      x.sendResponseHeaders(301, -1);
      x.close();
      return;
    }

    StringWriter page = new StringWriter();
    int code = 200;
    try (SpyWriter out = new SpyWriter(page, null))
    {
      out.w("<html><head><title>").safe(path).w("</title></head><body>\n");
      if (spy != null) spy.write(out);
      else if (stale != null) out.w("<p>This link has expired: ").a(out.href(stale), "run it again").w("</p>\n");
      else out.w("<p>Not found: ").safe(path).w("</p>\n");
      out.w("</body></html>\n");
      if (spy == null) code = stale == null ? 404 : 403;
    }
    catch (Exception e)
    {
      page = new StringWriter().append("<pre>").append(Encode.forHtml(String.valueOf(e))).append("</pre>");
      code = 500;
    }
    byte[] bytes = page.toString().replace("'spy:/", "'/spy/").getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    x.sendResponseHeaders(code, bytes.length);
    x.getResponseBody().write(bytes);
    x.close();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebService.class);

  private HttpServer server;
}
