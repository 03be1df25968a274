package com.tridium.sys.transfer;

import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.BSubSpaceFile;
import javax.baja.file.FilePath;

/**
 * IntraFileSpaceMove strategy is used to move files within the context
 * of one file space.
 */
public class IntraFileSpaceMove
  extends FileToFile
{

  /**
   * This method performs a move of the file within the file space.
   * @see FileToFile#transfer()
   */
  public TransferResult transfer() throws Exception
  {
    init();
    name();
    move();
    // There is no result for a move within one space, so nothing can be undone.
    return null;
  }
  
  public void move()
    throws Exception
  {
    if (isDebugOn()) debug("IntraFileSpaceMove.move");

    BFileSpace fs = targetDir.getFileSpace();
    FilePath targetPath = targetDir.getFilePath();
      
    for (int i=0; i<sourceFiles.length; ++i)
    {
      BIFile source = sourceFiles[i];
      FilePath from = source.getFilePath();
      
      // Subspace files are closed before the move so the file space can relocate them.
      if (source instanceof BSubSpaceFile)
      {
        ((BSubSpaceFile) source).close();
      }

      FilePath to = targetPath.merge(insertNames[i]);
      if (isDebugOn()) debug(" " + from + " -> " + to);

      if (!targetDir.toString(null).equals("file:~trash") && 
        !targetDir.toString(null).startsWith("file:~trash/"))
          updateStatus(lexMoving + " \"" + from.getName() + "\"...");
      else
        updateStatus(lexDeleting + " \"" + from.getName() + "\"...");

      fs.move(from, to, getContext());
    }
  }

}
