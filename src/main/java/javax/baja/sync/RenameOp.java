/*
 * Renames one property of a component as a sync operation. Ops are built either with the component
 * and both names, or empty and then filled by decode from the attributes "o" and "n" that encode
 * writes. Commit applies the rename to the live component.
 */
package javax.baja.sync;

import com.tridium.nre.util.IElement;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * RenameOp renames a property of a component.
 *
 */
public class RenameOp
  extends SyncOp
{ 

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  public RenameOp(BComponent c, String oldName, String newName)
  {
    super(c);
    this.oldName = oldName;
    this.newName = newName;
  }

  /**
   * Leaves both names null until decode fills them.
   */
  public RenameOp() {}

////////////////////////////////////////////////////////////////
// SyncOp
////////////////////////////////////////////////////////////////

  public int getId() { return 114; }
  
  public String getOldName() { return oldName; }
  public String getNewName() { return newName; }

  void commit (SyncBuffer parent, BComponentSpace space, Context context)
    throws Exception
  {
    // If no property has the old name, commit changes nothing and raises no error.
    Property prop = component.getProperty(oldName);
    if (prop != null) { component.rename(prop, newName, context); }
  }
  
  void encode (SyncEncoder out) throws Exception
  {
    // The base fields go first; decode reads them back in the same order before the names.
    super.encode(out);
    out.attr("o", oldName);
    out.attr("n", newName).end().newLine();
  }
  
  void decode (SyncBuffer buffer, BComponentSpace space, SyncDecoder in) throws Exception
  {
    super.decode(buffer, space, in);

    IElement elem = in.elem();
    oldName = elem.get("o");
    newName = elem.get("n");
  }

  public String toString() 
  { 
    return "Rename: " + componentToString() + "." + oldName + " -> " + newName; 
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  String oldName;
  String newName;
}
