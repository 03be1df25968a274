package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.space.BSpace;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFileSpace is a space of files and directories addressed by
 * FilePaths, kept on the local file system.
 */
@NiagaraType
public abstract class BFileSpace
  extends BSpace
{
  protected BFileSpace(String name, BOrd ordInSession)
  {
    super(name, null, ordInSession);
  }

  /**
   * Map a path of this space to its local file.
   */
  public abstract File pathToLocalFile(FilePath path);

////////////////////////////////////////////////////////////////
// Lookup
////////////////////////////////////////////////////////////////

  /**
   * Get the file or directory at the path, or null if there is none.
   */
  public BIFile findFile(FilePath path)
  {
    // Each lookup builds a new file object from the disk state. None are cached, so two calls give
    // distinct objects.
    File f = pathToLocalFile(path);
    if (!f.exists()) return null;
    BLocalFileStore store = new BLocalFileStore(f);
    // Directories always become BDirectory, whatever their name.
    if (f.isDirectory()) return new BDirectory(this, path, store);
    // a file type registered for the extension, e.g. file:BogFile for "bog"
    String name = f.getName();
    // Without a dot the whole name is taken as the extension, since lastIndexOf gives -1.
    TypeInfo t = Sys.getRegistry().getFileTypeForExtension(name.substring(name.lastIndexOf('.') + 1));
    if (t == null) return new BAbstractFile(this, path, store);
    try
    {
      // The registered type needs a public constructor taking (BFileSpace, FilePath, BIFileStore).
      // Any reflective failure is rethrown as BajaRuntimeException.
      return (BIFile)t.getInstance().getClass().getConstructor(BFileSpace.class, FilePath.class, BIFileStore.class)
        .newInstance(this, path, store);
    }
    catch (ReflectiveOperationException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Get the file or directory at the path, or throw UnresolvedException.
   */
  public BIFile resolveFile(FilePath path)
  {
    BIFile f = findFile(path);
    if (f == null) throw new UnresolvedException(path.toString());
    return f;
  }

  /**
   * List the files directly inside a directory, sorted by name.
   */
  public BIFile[] getChildren(BIFile dir)
  {
    // list() gives null when the path is not a readable directory, and that yields no children.
    String[] names = pathToLocalFile(dir.getFilePath()).list();
    if (names == null) return new BIFile[0];
    // Names sort by char value, so "B" precedes "a".
    Arrays.sort(names);
    BIFile[] kids = new BIFile[names.length];
    // An entry removed between listing and lookup leaves a null in the array.
    for (int i = 0; i < names.length; ++i)
      kids[i] = findFile(dir.getFilePath().merge(names[i]));
    return kids;
  }

////////////////////////////////////////////////////////////////
// Changes
////////////////////////////////////////////////////////////////

  /**
   * Make the directory at the path and any missing parents.
   */
  public BDirectory makeDir(FilePath path)
    throws IOException
  {
    return makeDir(path, null);
  }

  /**
   * Make the directory at the path and any missing parents.
   */
  public BDirectory makeDir(FilePath path, Context cx)
    throws IOException
  {
    File f = pathToLocalFile(path);
    // An existing directory is kept. A path taken by a plain file fails both checks and throws.
    if (!f.isDirectory() && !f.mkdirs()) throw new IOException("Cannot make directory " + path);
    return (BDirectory)findFile(path);
  }

  /**
   * Make an empty file at the path, or get it if it exists.
   */
  public BIFile makeFile(FilePath path)
    throws IOException
  {
    return makeFile(path, null);
  }

  /**
   * Make an empty file at the path, or get it if it exists.
   */
  public BIFile makeFile(FilePath path, Context cx)
    throws IOException
  {
    File f = pathToLocalFile(path);
    File dir = f.getParentFile();
    // Parents are made first and a failure is ignored here; createNewFile then throws IOException
    // if the parent is missing.
    if (dir != null) dir.mkdirs();
    // An existing file or directory is kept, so the result may be a directory.
    if (!f.exists() && !f.createNewFile()) throw new IOException("Cannot make file " + path);
    return findFile(path);
  }

  /**
   * Move a file or directory to a new path.
   */
  public void move(FilePath from, FilePath to, Context cx)
    throws IOException
  {
    File t = pathToLocalFile(to);
    if (t.getParentFile() != null) t.getParentFile().mkdirs();
    // Replaces an existing target. Moving onto a non-empty directory fails with an IOException.
    Files.move(pathToLocalFile(from).toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Delete a file, or a directory with all its content.
   */
  public void delete(FilePath path, Context cx)
    throws IOException
  {
    delete(pathToLocalFile(path));
  }

  private static void delete(File f)
    throws IOException
  {
    // Symbolic links are removed as links, and their targets' content is left alone.
    File[] kids = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
    if (kids != null) for (File k : kids) delete(k);
    // A path that does not exist is skipped, so deleting a missing path succeeds.
    if (f.exists() && !f.delete()) throw new IOException("Cannot delete " + f);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileSpace.class);
}
