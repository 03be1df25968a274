package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIFileStore holds the bytes and attributes behind a file.
 */
@NiagaraType
public interface BIFileStore
  extends BInterface
{
  /** Get the file name, the last name of the path. */
  public String getFileName();

  /** Is the store a directory? */
  public boolean isDirectory();

  /** Get the size in bytes. */
  public long getSize();

  /** Get the time of the last change. */
  public BAbsTime getLastModified();

  /** Set the time of the last change. */
  public void setLastModified(BAbsTime time);

  /** Open the content for reading. */
  public InputStream getInputStream()
    throws IOException;

  /** Open the content for writing, replacing it. */
  public OutputStream getOutputStream()
    throws IOException;

  /**
   * The type registered for this interface. A store carries only a name and no path, so the path
   * of a file comes from its BIFile.
   */
  public static final Type TYPE = Sys.loadType(BIFileStore.class);
}
