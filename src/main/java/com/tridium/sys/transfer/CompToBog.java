/*
 * Writes transferred components into a new zipped bog file in a target directory instead of a live
 * component space. It reuses the base class's transfer phases, overriding naming, handle
 * allocation, insertion and the result. insert must run before makeResult, which reports the
 * created file's name.
 */
package com.tridium.sys.transfer;

import java.io.OutputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.io.ValueDocEncoder;
import javax.baja.space.BComponentSpace;
import javax.baja.util.BUnrestrictedFolder;

/**
 * CompToBog implements "move" and "copy" of components to
 * zipped bog files.
 *
 **/
public class CompToBog extends CompToComp
{
  /**
   * Phase 1: name
   */
  protected void name()
    throws Exception
  {
    if (isDebugOn()) debug("CompToBog.name");
    // Suggested names are kept as-is, since each becomes a slot on a fresh folder rather than on
    // the target.
    insertNames = suggestedNames.clone();
  }

  protected BComponentSpace getTargetSpace()
  {
    // Handles for the bog's components come from a new, unattached space.
    return new BComponentSpace(null, null, null);
  }

//////////////////////////////////////////////////////////////////////////
// Phase 5: insert
//////////////////////////////////////////////////////////////////////////

  /**
   * Write the values into a new bog file in the target directory.
   */
  protected void insert()
    throws Exception
  {
    if (isDebugOn()) debug("CompToBog.insert");

    BDirectory dir = (BDirectory)target;
    BFileSpace fs = dir.getFileSpace();
    // The file name comes only from the first insert name, so at least one value is required; for
    // example, "Foo" becomes "Foo.bog", made unique within the directory.
    filename = FileToFile.getUniqueFilename(dir, insertNames[0] + ".bog");
    BIFile file = fs.makeFile(dir.getFilePath().merge(filename), getContext());

    BUnrestrictedFolder root = new BUnrestrictedFolder();
    for(int i=0; i<insertValues.length; ++i)
      root.add(insertNames[i], insertValues[i]);

    OutputStream out = file.getOutputStream();
    ValueDocEncoder encoder = new ValueDocEncoder(out);
    encoder.setZipped(true);
    encoder.encodeDocument(root);
    encoder.close();
  }

  public TransferResult makeResult()
  {
    // The result lists the written file, and undo is unsupported.
    return new TransferResult(new String[]{filename})
      {
        public void undo()
        {
          throw new UnsupportedOperationException();
        }
      };
  }

  /**
   * Set by insert and read by makeResult.
   */
  String filename;
}
