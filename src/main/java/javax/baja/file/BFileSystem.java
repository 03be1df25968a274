package javax.baja.file;

import com.tridium.sys.Nre;
import com.tridium.util.FilePathUtil;

import java.io.File;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFileSystem is the file space of the local machine: "!" paths are
 * under the system home, "~" paths under the user home, "^" and
 * relative paths under the station home (the user home when no
 * station runs), and "/" paths from the root of the file system.
 */
@NiagaraType
public class BFileSystem
  extends BFileSpace
{
  /** The one local file system. */
  public static final BFileSystem INSTANCE = new BFileSystem();

  private BFileSystem()
  {
    super("file", BOrd.make("file:"));
  }

  public File pathToLocalFile(FilePath path)
  {
    // "!" and "~" map to the system and user homes, and any root starting with "/" starts from the
    // file system root. Any other root, "^" or relative, starts from the station home, or from the
    // user home when no station runs.
    String root = path.getRoot();
    File f;
    if (root.equals("!")) f = Nre.niagaraHome;
    else if (root.equals("~")) f = Nre.niagaraUserHome;
    else if (root.startsWith("/")) f = new File("/");
    else f = Sys.getStationHome() != null ? Sys.getStationHome() : Nre.niagaraUserHome;
    // Each name is appended as a child, so a path of depth 0 is the root directory itself.
    for (int i = 0; i < path.depth(); ++i) f = new File(f, path.nameAt(i));
    return f;
  }

  /**
   * Get the path of a local file, relative to the station, user or
   * system home when it lies under one of them.
   */
  public FilePath localFileToPath(File file)
  {
    String abs = file.getAbsolutePath();
    // The station home is tried first, so a file under both it and the user home gets a "^" path.
    // A missing station home is skipped.
    Object[][] homes = { { Sys.getStationHome(), "^" }, { Nre.niagaraUserHome, "~" }, { Nre.niagaraHome, "!" } };
    for (Object[] h : homes)
    {
      if (h[0] == null) continue;
      String home = ((File)h[0]).getAbsolutePath();
      if (abs.equals(home)) return new FilePath((String)h[1]);
      // The separator check keeps "/home2" from matching "/home". Separators become '/': home "/n"
      // and file "/n/a/b" give "^a/b".
      if (abs.startsWith(home + File.separator))
        return new FilePath(h[1] + abs.substring(home.length() + 1).replace(File.separatorChar, '/'));
    }
    // Files outside all homes get an absolute path.
    return FilePathUtil.makeFromPathAbsolute(file.toPath());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileSystem.class);
}
