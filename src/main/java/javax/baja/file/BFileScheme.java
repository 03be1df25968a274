package javax.baja.file;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFileScheme resolves "file:" ords: "file:" alone is the local file
 * system, a rooted path is a file in it, and a relative path is taken
 * from the directory (or the directory of the file) it is resolved
 * against.
 */
@NiagaraType(
  ordScheme = "file"
)
public final class BFileScheme
  extends BOrdScheme
{
  public static final BFileScheme INSTANCE = new BFileScheme();

  private BFileScheme()
  {
    super("file");
  }

  public OrdQuery parse(String body)
  {
    return new FilePath("file", body);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    // Ords resolve in the local file system unless a relative path meets a file base, which
    // supplies its own space.
    FilePath path = (FilePath)query;
    BFileSpace space = BFileSystem.INSTANCE;
    BObject b = base == null ? null : base.get();
    if (path.isRelative() && b instanceof BIFile)
    {
      BIFile f = (BIFile)b;
      space = f.getFileSpace();
      // A directory base is the starting point. A file base starts from its parent, so the path
      // names a sibling of the base file.
      path = (f.isDirectory() ? f.getFilePath() : f.getFilePath().getParent()).merge(path);
    }
    else if (path.isRelative() && path.depth() == 0)
    {
      // With no file base, a relative path with no names, as in a bare "file:", resolves to the
      // file space itself.
      return new OrdTarget(base, space);
    }
    // Throws UnresolvedException when nothing exists at the path.
    return new OrdTarget(base, (BObject)space.resolveFile(path));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileScheme.class);
}
