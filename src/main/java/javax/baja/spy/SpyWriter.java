package javax.baja.spy;

import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.baja.io.HtmlWriter;
import javax.baja.sys.Context;

/**
 * SpyWriter writes a spy page: HTML tables of properties and rows. Cell
 * values are written as given, so they may hold markup. Links that act
 * carry a CSRF token: the name, CSRF_TOKEN_PREFIX and this run's secret.
 */
public class SpyWriter
  extends HtmlWriter
{
  /** Write the page to out for the context's user. */
  public SpyWriter(Writer out, Context cx)
  {
    super(out);
    this.cx = cx;
  }

  /** The context of the request. */
  public Context getContext() { return cx; }

////////////////////////////////////////////////////////////////
// Markup
////////////////////////////////////////////////////////////////

  public SpyWriter w(Object s)
  {
    super.w(s);
    return this;
  }

  /** Write text with the HTML special characters escaped. */
  public SpyWriter safe(Object s)
  {
    super.safe(s);
    return this;
  }

  /** A new line. */
  public SpyWriter nl() { return w("\n"); }

  /** A non-breaking space. */
  public SpyWriter nbsp() { return w("&nbsp;"); }

  /** A table cell. */
  public SpyWriter td(Object s) { return w("<td class='td'>").w(s).w("</td>"); }

  /** A header cell. */
  public SpyWriter th(Object s) { return w("<th class='th' align='left'>").w(s).w("</th>"); }

  /** A header cell. */
  public SpyWriter thTitle(Object s) { return w("<th class='th' align='left'>").w(s).w("</th>"); }

  /** The path as a link target, with its segments URL-encoded. */
  public String href(String path)
  {
    StringBuilder s = new StringBuilder();
    // The limit of -1 keeps trailing empty segments, so "a/" stays "a/".
    String[] segs = path.split("/", -1);
    for (int i = 0; i < segs.length; ++i)
    {
      if (i > 0) s.append('/');
      // "." and ".." stay raw so relative links still work. URLEncoder writes a space as "+", so
      // it is turned into "%20": "my spy" becomes "my%20spy".
      if (segs[i].equals("..") || segs[i].equals(".")) s.append(segs[i]);
      else s.append(URLEncoder.encode(segs[i], StandardCharsets.UTF_8).replace("+", "%20"));
    }
    return s.toString();
  }

  /** Start a table, with borders if border. */
  public SpyWriter startTable(boolean border)
  {
    return w("<table class='table' cellspacing='0' cellpadding='3' border='" + (border ? 1 : 0) + "'>\n");
  }

  /** End a table. */
  public SpyWriter endTable() { return w("</table>\n"); }

  /** A title row spanning span columns. */
  public SpyWriter trTitle(Object title, int span)
  {
    // span is written as the colspan number.
    return w("<tr><th class='th' align='left' colspan='" + span + "'>").w(title).w("</th></tr>\n");
  }

  /** A row of cells. */
  public SpyWriter tr(Object... cells)
  {
    w("<tr>");
    for (Object c : cells) td(c);
    return w("</tr>\n");
  }

  /** Start a two-column table of properties. */
  public SpyWriter startProps() { return startTable(true); }

  /** Start a table of properties under a title. */
  public SpyWriter startProps(String title) { return startTable(true).trTitle(title, 2); }

  /** A property row. */
  public SpyWriter prop(Object name, Object value) { return tr(name, value); }

  /** End a table of properties. */
  public SpyWriter endProps() { return endTable(); }

////////////////////////////////////////////////////////////////
// CSRF
////////////////////////////////////////////////////////////////

  /** The name with this run's CSRF token appended. */
  public static String addCsrfToken(String name)
  {
    // For example, "reset" becomes "reset~csrf~" followed by this run's token.
    return name + CSRF_TOKEN_PREFIX + TOKEN;
  }

  /** True if name is expected with this run's CSRF token. */
  public static boolean verifyNameAndCsrfToken(String name, String expected)
  {
    // A null name is never accepted.
    return name != null && name.equals(addCsrfToken(expected));
  }

  /** The name without its CSRF token, or "" if the name does not carry this run's token. */
  public static String getNameWithoutCsrfToken(String name)
  {
    // The last prefix is the one used, so a name that itself holds "~csrf~" still splits before
    // the token. A missing or wrong token gives "", which cannot be told apart from an empty name.
    int idx = name.lastIndexOf(CSRF_TOKEN_PREFIX);
    if (idx < 0 || !name.substring(idx + CSRF_TOKEN_PREFIX.length()).equals(TOKEN)) return "";
    return name.substring(0, idx);
  }

  /** Separates a name from its CSRF token. */
  public static final String CSRF_TOKEN_PREFIX = "~csrf~";

  /**
   * The token is made once per class load and kept non-negative by the mask, so tokens from an
   * earlier run no longer verify.
   */
  private static final String TOKEN = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);

  private final Context cx;
}
