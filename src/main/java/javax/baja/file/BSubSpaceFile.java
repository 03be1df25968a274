package javax.baja.file;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSubSpaceFile is a file whose content is opened as a space of its
 * own, such as a component file or an archive.
 */
@NiagaraType
public abstract class BSubSpaceFile
  extends BAbstractFile
{
  protected BSubSpaceFile(BFileSpace space, FilePath path, BIFileStore store)
  {
    super(space, path, store);
  }

  protected BSubSpaceFile()
  {
  }

  /**
   * Release the opened space, so that the file can be moved or changed;
   * it is opened again on next use.
   */
  public synchronized void close()
  {
    // Only the reference is dropped; nothing else is done with the space here.
    subSpace = null;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSubSpaceFile.class);

  /**
   * Cleared by close under this object's lock.
   */
  private BSpace subSpace;
}
