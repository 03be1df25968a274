/*
 * Backs a file with a local java.io.File: each getter asks the file system on every call, and both
 * streams wrap buffered file streams over that same file.
 */
package javax.baja.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLocalFileStore is a file store on the local file system.
 */
@NiagaraType
public class BLocalFileStore
  extends BObject
  implements BIFileStore
{
  /**
   * Make a store for the given local file.
   */
  public BLocalFileStore(File file)
  {
    this.file = file;
  }

  /**
   * Get the local file.
   */
  public File getLocalFile() { return file; }

  public String getFileName() { return file.getName(); }

  public boolean isDirectory() { return file.isDirectory(); }

  /**
   * File.length gives 0 for a file that does not exist.
   */
  public long getSize() { return file.length(); }

  public BAbsTime getLastModified() { return BAbsTime.make(file.lastModified()); }

  public void setLastModified(BAbsTime time)
  {
    file.setLastModified(time.getMillis());
  }

  public InputStream getInputStream()
    throws IOException
  {
    return new BufferedInputStream(new FileInputStream(file));
  }

  public OutputStream getOutputStream()
    throws IOException
  {
    // Parent folders are made first so a write to a new path can create the file; a bare name has
    // a null parent and is skipped.
    File dir = file.getParentFile();
    if (dir != null) dir.mkdirs();
    // FileOutputStream truncates any existing content, so the write replaces it.
    return new BufferedOutputStream(new FileOutputStream(file));
  }

  public String toString(Context cx) { return file.getPath(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalFileStore.class);

  private final File file;
}
