package com.tridium.file;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIComponentFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.io.ValueDocDecoder;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Stand-in for the file module's BogFile: a .bog file whose component
 * tree can be read, for pasting into a component (FileToComp).
 */
public class BBogFile
  extends BAbstractFile
  implements BIComponentFile
{
  public BBogFile(BFileSpace space, FilePath path, BIFileStore store)
  {
    super(space, path, store);
  }

  public BBogFile()
  {
  }

  /**
   * Read the document and mark the child components of its root.
   */
  public Mark readComponents()
    throws Exception
  {
    BComponent root;
    try (ValueDocDecoder decoder = new ValueDocDecoder(this)) { root = (BComponent)decoder.decodeDocument(); }
    BComponent[] kids = root.getChildComponents();
    String[] names = new String[kids.length];
    for (int i = 0; i < kids.length; ++i) names[i] = kids[i].getName();
    return new Mark(kids, names);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBogFile.class);
}
