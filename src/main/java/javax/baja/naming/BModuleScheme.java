package javax.baja.naming;

import java.util.Optional;

import com.tridium.util.ModuleDev;

import javax.baja.file.FilePath;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModuleScheme resolves "module://name/path" ords: it loads the module
 * named by the authority and walks its nav children along the path.  In
 * module dev mode, a file found in the module's development directory wins.
 */
@NiagaraType(
  ordScheme = "module"
)
public final class BModuleScheme
  extends BOrdScheme
{
  public static final BModuleScheme INSTANCE = new BModuleScheme();

  private BModuleScheme()
  {
    super("module");
  }

  /**
   * Is module dev mode requested and licensed?
   */
  public static boolean isModuleDevEnabled()
  {
    return moduleDev.isEnabled();
  }

  public OrdQuery parse(String body)
  {
    return new FilePath("module", body);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    FilePath path = (FilePath)query;
    if (isModuleDevEnabled())
    {
      Optional<OrdTarget> dev = moduleDev.makeModuleDevOrdTarget(path);
      // The dev-mode result is rewrapped with this base, so the target chain continues from the
      // ord's own base.
      if (dev.isPresent()) return new OrdTarget(base, dev.get().get());
    }

    BINavNode node = Sys.loadModule(path.getAuthority());
    for (int i = 0; i < path.depth(); i++)
      node = node.resolveNavChild(path.nameAt(i));
    // The last node reached must be a BObject for this cast to hold.
    return new OrdTarget(base, (BObject)node);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleScheme.class);

  /**
   * A single ModuleDev is shared by every resolve.
   */
  private static final ModuleDev moduleDev = new ModuleDev();
}
