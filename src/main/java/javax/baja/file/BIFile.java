package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BIProtected;
import javax.baja.space.BISpaceNode;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIFile is a file or directory in a file space.
 */
@NiagaraType
public interface BIFile
  extends BINavNode, BISpaceNode, BIProtected
{
  /** Get the store holding the file's content. */
  public BIFileStore getStore();

  /** Get the space the file lives in. */
  public BFileSpace getFileSpace();

  /** Get the path of the file in its space. */
  public FilePath getFilePath();

  /** Get the file name. */
  public String getFileName();

  /** Get the text after the last dot of the name, or "" if none. */
  public String getExtension();

  /** Is this a directory? */
  public boolean isDirectory();

  /** Get the size in bytes. */
  public long getSize();

  /** Get the time of the last change. */
  public BAbsTime getLastModified();

  /** Open the content for reading. */
  public InputStream getInputStream()
    throws IOException;

  /** Open the content for writing, replacing it. */
  public OutputStream getOutputStream()
    throws IOException;

  /** Delete the file, or the directory with all its content. */
  public void delete()
    throws IOException;

  /**
   * The type registered for this interface. BIComponentFile and BIDeployable extend BIFile, so
   * their files match this type as well. The store returned by getStore holds the bytes and
   * attributes behind the file.
   */
  public static final Type TYPE = Sys.loadType(BIFile.class);
}
