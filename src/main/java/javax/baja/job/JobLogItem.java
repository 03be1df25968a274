package javax.baja.job;

import com.tridium.util.ThrowableUtil;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.util.BFormat;

/**
 * JobLogItem is one entry of a job log: its kind (id), time, message and
 * optional details. A message made from a lexicon key is kept as a
 * BFormat pattern and localized when read.
 */
public final class JobLogItem
{
  public JobLogItem(int id, String message)
  {
    this(id, message, (String)null);
  }

  public JobLogItem(int id, String message, Throwable exception)
  {
    // The exception is kept only as text, so the item can be encoded as one string.
    this(id, message, exception == null ? null : ThrowableUtil.dumpToString(exception));
  }

  public JobLogItem(int id, String module, String key, String[] args)
  {
    // Only the pattern is stored. It is localized later, each time getMessage is called.
    this(id, BFormat.getLexiconPattern(module, key, args), (String)null);
  }

  public JobLogItem(int id, String module, String key, String[] args, Throwable exception)
  {
    this(id, BFormat.getLexiconPattern(module, key, args), exception);
  }

  private JobLogItem(int id, String message, String details)
  {
    this.id = id;
    // The time is taken at construction. decode replaces it afterwards.
    this.timestamp = BAbsTime.make();
    this.message = message;
    this.details = details;
  }

  /** The message in the context's language. */
  public String getMessage(Context cx)
  {
    // The pattern is formatted on every call, with no target object, so the language comes from
    // the context.
    return BFormat.make(message).format(null, cx);
  }

  /** The details (such as a stack trace), or null. */
  public String getDetails(Context cx)
  {
    return details;
  }

  /**
   * One line: id, time, message and details separated by "|", with "\",
   * "|" and line breaks escaped.
   */
  public String encode()
  {
    StringBuilder s = new StringBuilder().append(id).append('|').append(timestamp.encodeToString()).append('|');
    escape(s, message);
    s.append('|');
    if (details != null) escape(s, details);
    else s.append('\\').append('0');
    return s.toString();
  }

  /** Decode what encode gave. */
  public static JobLogItem decode(String s)
    throws Exception
  {
    String[] f = new String[4];
    StringBuilder cur = new StringBuilder();
    int n = 0;
    boolean nul = false;
    for (int i = 0; i < s.length(); ++i)
    {
      char c = s.charAt(i);
      // Only the first three unescaped "|" separate fields. Any later one is kept as part of the
      // details.
      if (c == '|' && n < 3) { f[n++] = cur.toString(); cur.setLength(0); continue; }
      // A backslash at the very end of the string is kept literally.
      if (c == '\\' && i + 1 < s.length())
      {
        // Any escape other than n, r and 0 keeps the next character as is, so "\|" gives "|" and
        // "\\" gives "\".
        c = s.charAt(++i);
        if (c == 'n') c = '\n';
        else if (c == 'r') c = '\r';
        else if (c == '0') { nul = true; continue; }
      }
      cur.append(c);
    }
    // A line with fewer than three separators cannot hold id, time, message and details.
    if (n != 3) throw new IllegalArgumentException("Invalid job log item: " + s);
    JobLogItem item = new JobLogItem(Integer.parseInt(f[0]), f[2], nul ? null : cur.toString());
    // The constructor stamps the current time, so the decoded time is put back here.
    item.timestamp = (BAbsTime)BAbsTime.DEFAULT.decodeFromString(f[1]);
    return item;
  }

  private static void escape(StringBuilder s, String text)
  {
    for (int i = 0; i < text.length(); ++i)
    {
      char c = text.charAt(i);
      if (c == '\n') s.append("\\n");
      else if (c == '\r') s.append("\\r");
      else
      {
        // Backslash and "|" are escaped so decode can split on bare "|" and undo every escape.
        if (c == '\\' || c == '|') s.append('\\');
        s.append(c);
      }
    }
  }

  public String toString() { return id + " " + timestamp + " " + message; }

  /** The kind of item: 0 message, 1 start, 3 success, 4 failed. */
  public int id;
  /** When it was logged. */
  public BAbsTime timestamp;
  /** The message, possibly a BFormat pattern. */
  public String message;
  /** The details, or null. */
  public String details;
}
