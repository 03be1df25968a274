package javax.baja.file;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.Mark;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIComponentFile is a file holding components, such as a .bog file,
 * which can be transferred into a component tree.
 */
@NiagaraType
public interface BIComponentFile
  extends BIFile
{
  /**
   * Read the components of the file as a mark of named values.
   */
  public Mark readComponents()
    throws Exception;

  /**
   * The type registered for this interface, through which the type system recognizes component
   * files.
   */
  public static final Type TYPE = Sys.loadType(BIComponentFile.class);
}
