/*
 * Fetches an XML document over HTTP or HTTPS, follows 301 and 302 redirects, and parses the whole
 * body into an XElem tree. Each pass of the loop opens a connection with the provider's read and
 * connect timeouts, then either takes host, path and scheme from the Location header and loops
 * again, or checks for a 2xx status, reads the body as text lines and parses it. The connection is
 * closed on every exit path.
 */
package com.tridium.weather.nws;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.logging.Level;

import javax.baja.naming.BIpHost;
import javax.baja.net.HttpConnection;
import javax.baja.net.HttpsConnection;
import javax.baja.weather.BWeatherService;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Process the xml feeds for extracting relevant information
 */
public class FeedReader 
{
  /**
   * Redirects count against maxRedirects: with 5, the first four are followed and the fifth
   * throws. A non-2xx status and a body that fails to parse also surface as IOException.
   */
  public static XElem getFeed(String host, String uri, int maxRedirects, boolean isSecure) throws IOException
  {
    int nRedirect = 0;

    String urlHost = host;
    String urlUri = uri;
    boolean secure = isSecure;
    
    URL url = null;
    // savedUrl holds the URL just requested, so a Location equal to it is caught as a
    // self-redirect before another request is made.
    URL savedUrl = new URL((secure ? "https://" : "http://") + urlHost + urlUri);
    HttpConnection httpConnection = null;
    while (true)
    {
      // The port comes only from the scheme, 443 or 80; a port given in a redirect URL is not
      // used.
      if (secure)
        httpConnection = new HttpsConnection(new BIpHost(urlHost), 443, urlUri);
      else
        httpConnection = new HttpConnection(new BIpHost(urlHost), 80, urlUri);
      httpConnection.setTimeout(BNwsWeatherProvider.READ_TIMEOUT);
      httpConnection.connect(BNwsWeatherProvider.CONNECT_TIMEOUT);

      int code = httpConnection.getStatusCode();
      // Follow 301 and 302 redirects
      if (code == 301 || code == 302)
      {
        if (++nRedirect >= maxRedirects) {
          httpConnection.close();
          throw new IOException("Maximum number of redirects exceeded");
        }
        if (BWeatherService.log.isLoggable(Level.FINE))
          BWeatherService.log.log(Level.FINE, "Redirect to " + httpConnection.getResponseHeader("Location"));
        url = new URL(httpConnection.getResponseHeader("Location"));
        if (savedUrl.equals(url)) {
          httpConnection.close();
          throw new IOException("Redirect URL same as requested URL: " + urlHost + urlUri);
        }
        savedUrl = url;
        urlHost = url.getHost();
        String query = url.getQuery();
        // The query string is kept, so a redirected request still carries its parameters.
        urlUri = url.getPath() + (query == null ? "" : "?" + query);
        // The scheme can change on redirect: an http request sent on to an https URL uses
        // HttpsConnection on port 443 in the next pass.
        secure = url.getProtocol().equals("https");
      }
      else 
      {
        // Ensure that server didn't return error code
        if (code / 100 != 2) {
          httpConnection.close();
          throw new IOException("Bad Status Code: " + code);
        }
        
        // Attempt to parse contents
        XElem root;
        try
        {
          BufferedReader br = null;

          StringBuilder sb = new StringBuilder();

          try
          {
            String sCurrentLine;
            // The reader uses the platform default charset; each line gets a newline appended so
            // the parser sees the text with its line breaks restored.
            br =  new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));

            while ((sCurrentLine = br.readLine()) != null)
            {
              sb.append(sCurrentLine + "\n");
            }
          }
          catch (IOException e)
          {
            // A read error is printed rather than thrown, and the text read up to that point is
            // still handed to the parser below.
            httpConnection.close();
            e.printStackTrace();
          }
          finally
          {
            try
            {
              if (br != null)br.close();
            }
            catch (IOException ex)
            {
              httpConnection.close();
              ex.printStackTrace();
            }
          }
          XParser parser = XParser.make(sb.toString());
          root = parser.parse();
        }
        catch(Exception e)
        {
          httpConnection.close();
          throw new IOException("Could not parse response: " + e.getMessage(), e);
        }
        httpConnection.close();
        return root;
      }
      // Reached only after a redirect, closing that connection before the next pass opens one to
      // the new location.
      httpConnection.close();
    }
  }
}
