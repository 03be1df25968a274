package javax.baja.nre.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * FileUtil holds stream and file helpers.
 */
public final class FileUtil
{
  private FileUtil()
  {
  }

  /**
   * Copy everything from in to out. Neither stream is closed.
   */
  public static void pipe(InputStream in, OutputStream out)
    throws IOException
  {
    in.transferTo(out);
    // Flushed because out stays open and may still hold buffered bytes.
    out.flush();
  }
}
