package javax.baja.file;

import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDirectory is a directory in a file space.
 */
@NiagaraType
public class BDirectory
  extends BAbstractFile
{
  /**
   * Make a directory on the given store, at the path in the space.
   */
  public BDirectory(BFileSpace space, FilePath path, BIFileStore store)
  {
    super(space, path, store);
  }

  /**
   * Make a directory that is not yet bound to a store.
   */
  public BDirectory()
  {
  }

  /**
   * List the files and directories directly inside this directory.
   */
  public BIFile[] listFiles()
  {
    // Sorted by name and looked up through the space. An unreadable directory gives an empty
    // array.
    return getFileSpace().getChildren(this);
  }

  /**
   * True without asking the store, so this class alone makes the object a directory.
   */
  public boolean isDirectory() { return true; }

  public boolean hasNavChildren() { return true; }

  public BINavNode getNavChild(String name)
  {
    // Null when no file of that name exists, and resolveNavChild then throws.
    return getFileSpace().findFile(getFilePath().merge(name));
  }

  public BINavNode[] getNavChildren() { return listFiles(); }

  public BIcon getIcon() { return BIcon.std("folder.png"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDirectory.class);
}
