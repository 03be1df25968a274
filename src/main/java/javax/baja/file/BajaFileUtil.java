package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.nre.util.FileUtil;

/**
 * BajaFileUtil holds file helpers.
 */
public final class BajaFileUtil
{
  private BajaFileUtil() {}

  /**
   * Copy the content of one file into another.
   */
  public static void pipe(BIFile src, BIFile dest)
    throws IOException
  {
    // Both streams are closed, output first, even when the copy throws.
    try (InputStream in = src.getInputStream();
         OutputStream out = dest.getOutputStream())
    {
      FileUtil.pipe(in, out);
    }
  }
}
