package javax.baja.file;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIScopedFileSpace is a file space limited to one part of a larger
 * space; paths are taken relative to the root of its scope.
 */
@NiagaraType
public interface BIScopedFileSpace
  extends BInterface
{
  /**
   * Get the file at the path within the scope, or null if there is none.
   */
  public BIFile findFile(FilePath path);

  /**
   * The type registered for this interface; paths given to findFile are relative to the scope's
   * root.
   */
  public static final Type TYPE = Sys.loadType(BIScopedFileSpace.class);
}
