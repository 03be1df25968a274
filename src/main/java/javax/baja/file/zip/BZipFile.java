/*
 * Marks a file in a file space as a zip archive; it passes space, path and store straight to
 * BAbstractFile and adds only its own type and a fixed zip.png icon.
 */
package javax.baja.file.zip;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BZipFile is a zip archive file.
 */
@NiagaraType
public class BZipFile
  extends BAbstractFile
{
  public BZipFile(BFileSpace space, FilePath path, BIFileStore store)
  {
    super(space, path, store);
  }

  public BZipFile()
  {
  }

  public BIcon getIcon() { return BIcon.std("zip.png"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BZipFile.class);
}
