package com.tridium.security;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class represents a whitelist of URLs which a client is allowed to navigate to.
 */
public class UrlWhitelist implements Predicate<String>
{
  public UrlWhitelist(String... patterns)
  {
    // Null, empty and whitespace-only entries are skipped.
    // A malformed pattern makes the constructor throw IllegalArgumentException.
    urlMatchers = Arrays.stream(patterns)
      .filter(s -> s != null && !s.trim().isEmpty())
      .map(s -> makeUrlMatcher(s.trim()))
      .collect(Collectors.toList());
  }

  /**
   * If a whitelist is not enabled, no navigation from the browser should be prevented
   */
  public boolean isEnabled()
  {
    return !urlMatchers.isEmpty();
  }

  /**
   * @return true if the requested url is allowed by this whitelist. This method should return False
   * if no whitelist patterns exist.
   */
  @Override
  public boolean test(String url)
  {
    if (url == null)
    {
      return false;
    }

    for (Predicate<String> matcher : urlMatchers)
    {
      if (matcher.test(url))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString()
  {
    return urlMatchers.toString();
  }

  /**
   * Get the default server-level whitelist which is derived from the niagara.webbrowser.urlWhitelist
   * system property.  Additionally, URL patterns may be supplied directly in code.
   * @param urls Optional URL parameters to add to the default instance
   * @return The default UrlWhitelist which includes system property patterns as well as provided
   *         parameters.
   */
  public static UrlWhitelist getDefaultInstance(String...urls)
  {
    // The property is read in a privileged block so that callers with fewer permissions can still
    // read it.
    String urlWhitelist = AccessController.doPrivileged(
      (PrivilegedAction<String>)() ->
        System.getProperty("niagara.webbrowser.urlWhitelist",
                           "maker.example,forum.example"));

    // The entries from the property come first, followed by the extra urls, and both pass the same
    // filtering. For example, "a.example,b.example" plus "c.example" gives three matchers.
    return new UrlWhitelist(Stream.of(urlWhitelist.split(","), urls).flatMap(Stream::of).toArray(String[]::new));
  }

  private static Predicate<String> makeUrlMatcher(String str)
  {
    // A pattern such as "regex:foo" becomes a RegexMatcher for "foo", and any other pattern is
    // parsed as a URL.
    if (str.startsWith(REGEX_PREFIX))
    {
      return new RegexMatcher(str.substring(REGEX_PREFIX.length()));
    }

    return new UrlMatcher(str);
  }

  /**
   * An implementation of Predicate<String> that matches urls by origin and path prefix.
   */
  public static class UrlMatcher implements Predicate<String>
  {
    private UrlMatcher (String pattern) {
      this.pattern = pattern;
      Matcher m = URL_PATTERN.matcher(pattern);
      if (!m.matches())
      {
        throw new IllegalArgumentException("Invalid URL " + pattern);
      }

      String protocol = m.group(2);
      String hostname = m.group(4);
      String port = m.group(6);
      String path = m.group(7);

      originMatcher = new OriginMatcher(protocol, hostname, port);
      this.path = path;
    }

    public boolean test(String url)
    {
      // The candidate url goes through the same parse, so a url that URL_PATTERN cannot match
      // makes test throw IllegalArgumentException instead of returning false.
      UrlMatcher matcher = new UrlMatcher(url);

      if (!originMatcher.matches(matcher.originMatcher))
      {
        return false;
      }

      // A missing path on either side is treated as a match. Otherwise this is a plain prefix
      // test, so the path "/a" also accepts "/ab".
      if (path == null || matcher.path == null)
      {
        return true;
      }

      return matcher.path.startsWith(path);
    }

    public String toString()
    {
      return pattern;
    }

    private final String pattern;
    private final OriginMatcher originMatcher;
    private final String path;

    private static final Pattern URL_PATTERN = Pattern.compile(
      "((\\w+)(://))?([\\w-.]+)?(:(\\d+))?(.*)?"
    );
  }

  private static class OriginMatcher {
    private OriginMatcher(String protocol, String host, String port)
    {
      this.protocol = protocol;
      this.host = host;
      // Group 6 holds digits only, but a very long number still makes Integer.valueOf throw
      // NumberFormatException.
      this.port = port == null ? null : Integer.valueOf(port);
    }

    private boolean matches(OriginMatcher origin)
    {
      if (protocol != null && !protocol.equalsIgnoreCase(origin.protocol))
      {
        return false;
      }

      // A host is only checked when both sides have one, so a candidate that has no host passes
      // this check.
      if (host != null && origin.host != null  && !hostsMatch(origin.host, host))
      {
        return false;
      }

      Integer portToCheck = origin.port == null ? defaultPortForProtocol(origin.protocol) : origin.port;
      if (port != null && !port.equals(portToCheck))
      {
        return false;
      }

      return true;
    }

    /**
     * Get default port for  http, https.
     */
    private static Integer defaultPortForProtocol(String protocol)
    {
      // String.valueOf turns a null protocol into "null", which falls through to the default case
      // instead of throwing.
      switch (String.valueOf(protocol).toLowerCase()) {
        case "http":  return 80;
        case "https": return 443;
        default:      return null;
      }
    }

    /**
     * Test if toCheck which is the one to check consists of  parent host and subdomain. If so, return true.
     * eg. toCheck is www.google.com and toCheckAgainst is google.com, the method will return true.
     * but toCheck can't be parent host and subdomain for toCheckAgainst.  will return false
     */
    private static boolean hostsMatch(String toCheck, String toCheckAgainst)
    {
      //www.google.com
      String[] partsToCheck = toCheck.split("\\.");
      //google.com
      String[] partsToCheckAgainst = toCheckAgainst.split("\\.");


      // Labels are compared from the right. The candidate must have at least as many labels, and
      // every label of the pattern must match, so "a.b.com" is accepted for "b.com" but "xb.com"
      // is not.
      if (partsToCheck.length < partsToCheckAgainst.length)
      {
       return false;
      }
      for (int i = 0; i < partsToCheckAgainst.length; i++)
      {
        if (!partsToCheckAgainst[partsToCheckAgainst.length - 1 - i].equalsIgnoreCase(partsToCheck[partsToCheck.length - 1 - i]))
        {
          return false; // once you find a difference in Host
        }
      }
      return true;
    }

    private final String protocol;
    private final String host;
    private final Integer port;
  } // OriginMatcher


  /**
   * An implementation of Predicate<String> that matches Java regular expressions to URLs.
   */
  public static class RegexMatcher implements Predicate<String>
  {
    private RegexMatcher(String pattern)
    {
      // The pattern is wrapped in ".*", so it only has to occur somewhere in the url instead of
      // matching all of it.
      this.pattern = Pattern.compile(".*" + pattern + ".*");
    }

    public boolean test(String url)
    {
      return pattern.matcher(url).matches();
    }

    public String toString()
    {
      return pattern.toString();
    }

    private final Pattern pattern;
  }

  private static final String REGEX_PREFIX = "regex:";

  private final Collection<Predicate<String>> urlMatchers;

  /**
   * "regex:.*" accepts every string that is not null, and this whitelist also counts as enabled.
   */
  public static final UrlWhitelist ALLOW_ALL = new UrlWhitelist("regex:.*");
}
