/*
 * Represents one file of a file space. Content, size and times are delegated to a store, and
 * deletion is delegated to the space. Permission checks take the user's permissions for the
 * applied category mask, which here is the empty mask unless a subclass overrides getCategoryMask.
 * For navigation, the file hangs under the file at its parent path, or under the space at the top,
 * and has no children. Its absolute ord joins the space's ord with its path.
 */
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPermissions;
import javax.baja.space.BSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbstractFile is a file in a file space whose content is kept
 * by a file store.
 */
@NiagaraType
public class BAbstractFile
  extends BObject
  implements BIFile
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make a file on the given store, at the path in the space.
   */
  public BAbstractFile(BFileSpace space, FilePath path, BIFileStore store)
  {
    // These package-visible fields are left null by the no-argument constructor, and most methods
    // below read them directly.
    this.space = space;
    this.path = path;
    this.store = store;
  }

  /**
   * Make a file that is not yet bound to a store.
   */
  public BAbstractFile()
  {
  }

////////////////////////////////////////////////////////////////
// BIFile
////////////////////////////////////////////////////////////////

  public BIFileStore getStore() { return store; }

  public BFileSpace getFileSpace() { return space; }

  public FilePath getFilePath() { return path; }

  public String getFileName() { return path.getName(); }

  public String getExtension()
  {
    String n = getFileName();
    // lastIndexOf takes only the text after the final dot, so "a.tar.gz" gives "gz", while a name
    // without a dot, or ending in one, gives an empty string.
    int dot = n.lastIndexOf('.');
    return dot < 0 ? "" : n.substring(dot + 1);
  }

  public boolean isDirectory() { return store.isDirectory(); }

  public long getSize() { return store.getSize(); }

  public BAbsTime getLastModified() { return store.getLastModified(); }

  /**
   * Set the time of the last change.
   */
  public void setLastModified(BAbsTime time) { store.setLastModified(time); }

  public InputStream getInputStream()
    throws IOException
  {
    return store.getInputStream();
  }

  public OutputStream getOutputStream()
    throws IOException
  {
    return store.getOutputStream();
  }

  public void delete()
    throws IOException
  {
    // Deleting through the space rather than the store means the space's recursive delete also
    // removes a directory's whole content.
    space.delete(path, null);
  }

////////////////////////////////////////////////////////////////
// Security
////////////////////////////////////////////////////////////////

  public BCategoryMask getCategoryMask() { return BCategoryMask.NULL; }

  public BCategoryMask getAppliedCategoryMask() { return getCategoryMask(); }

  /**
   * Get the user's permissions on this file; a context without a
   * user is the system itself and has all permissions.
   */
  public BPermissions getPermissions(Context cx)
  {
    if (cx == null || cx.getUser() == null) return BPermissions.all;
    return cx.getUser().getPermissions().getCategoryPermissions(getAppliedCategoryMask());
  }

  /**
   * Each check reads the context from the ord target, so the same file can answer differently for
   * different users.
   */
  public boolean canRead(OrdTarget target) { return getPermissions(target.getContext()).hasOperatorRead(); }

  public boolean canWrite(OrdTarget target) { return getPermissions(target.getContext()).hasOperatorWrite(); }

  public boolean canInvoke(OrdTarget target) { return getPermissions(target.getContext()).hasOperatorInvoke(); }

////////////////////////////////////////////////////////////////
// Space and navigation
////////////////////////////////////////////////////////////////

  public BSpace getSpace() { return space; }

  public BOrd getOrdInSpace() { return BOrd.make(path); }

  /**
   * Get the ord of the file from the root of its host.
   */
  public BOrd getAbsoluteOrd()
  {
    // Without a space the in-space ord is returned unchanged; otherwise it is appended to the
    // space's absolute ord and normalized.
    return space == null ? getOrdInSpace() : BOrd.make(space.getAbsoluteOrd(), getOrdInSpace()).normalize();
  }

  public BOrd getNavOrd() { return getAbsoluteOrd(); }

  public String getNavName() { return getFileName(); }

  public String getNavDisplayName(Context cx) { return getFileName(); }

  public String getNavDescription(Context cx) { return path.toString(); }

  public BINavNode getNavParent()
  {
    FilePath parent = path.getParent();
    // A path with no parent is at the top of the space, so the space is the nav parent. Otherwise
    // findFile is used, which returns null if that directory no longer exists.
    return parent == null ? space : space.findFile(parent);
  }

  public boolean hasNavChildren() { return false; }

  public BINavNode getNavChild(String name) { return null; }

  public BINavNode resolveNavChild(String name)
  {
    // Here getNavChild always returns null, so this throws UnresolvedException for any name;
    // BDirectory overrides the lookup.
    BINavNode kid = getNavChild(name);
    if (kid == null) throw new UnresolvedException(name);
    return kid;
  }

  public BINavNode[] getNavChildren() { return new BINavNode[0]; }

  public BIcon getNavIcon() { return getIcon(); }

  public BIcon getIcon() { return BIcon.std("file.png"); }

  /**
   * String.valueOf yields "null" instead of failing when no path is bound.
   */
  public String toString(Context cx) { return String.valueOf(path); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractFile.class);

  BFileSpace space;
  FilePath path;
  BIFileStore store;
}
