package com.tridium.sys.transfer;

import com.tridium.util.ObjectUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.BObject;
import javax.baja.util.Lexicon;

/**
 * FileToFile strategy is used to transfer files to other file spaces.
 *
 * <p>
 * The following implementation is currently provided:
 * <ul>
 *   <li>Generate unique names for duplicates</li>
 *   <li>Can't move/copy a file to itself</li>
 *   <li>Update status as we move/copy files</li>
 *   <li>Use recursion for directories</li>
 * </ul>
 *
 */
public class FileToFile
  extends TransferStrategy
{

  /**
   * This method is used to configure the transfer.
   */
  protected void init() throws Exception
  {
    if (isDebugOn()) debug("init");
    
    targetDir = (BDirectory)target;
    
    BObject[] values = mark.getValues();
    sourceFiles = new BIFile[values.length];

    for (int i=0; i<values.length; ++i)
    {    
      BIFile src = (BIFile)values[i];
      sourceFiles[i] = src;
      
      // A source that is the target directory itself, or a directory containing the target, is rejected.
      if (src == targetDir)
        throw new IllegalStateException("Source == destination: " + targetDir.getFilePath());
      if (src instanceof BDirectory && src.getFileSpace() == targetDir.getFileSpace() &&
          targetDir.getFilePath().toString().startsWith(src.getFilePath().toString() + "/"))
        throw new IllegalStateException("Destination inside source: " + targetDir.getFilePath());
    }

    lex = Lexicon.make("baja", context);
    lexCopying = lex.getText("file.copying");
    lexMoving = lex.getText("file.moving");
    lexDeleting = lex.getText("file.deleting");
  }
  
  /**
   * This method generates the target names.
   */
  protected void name() throws Exception
  {
    if (isDebugOn()) debug("name");

    HashMap<String, String> names = namesToHashMap(targetDir);
    String[] suggestedNames = mark.getNames();
    insertNames = new String[suggestedNames.length];
    
    for (int i=0; i<insertNames.length; ++i)
    {
      // Each chosen name is added to the set before the next one is picked, so two sources with
      // the same suggested name still get distinct names.
      insertNames[i] = getUniqueFilename(names, suggestedNames[i]);
      if (isDebugOn())
      {
        debug("  " + suggestedNames[i] + " -> " + insertNames[i]);
      }
      names.put(insertNames[i], "x");
    }
  }

  public static HashMap<String, String> namesToHashMap(BDirectory dir)
  {
    HashMap<String, String> names = new HashMap<>();
    BIFile[] files = dir.listFiles();
    // The map is used as a set; "x" is just a non-null marker that contains() checks against.
    for(BIFile f : files) names.put(f.getFileName(), "x");
    return names;
  }

  /**
   * Generate a unique name, keeping the extension,
   * for the specified target directory.
   */
  public static String getUniqueFilename(BDirectory dir, String suggestedName)
  {
    HashMap<String, String> names = namesToHashMap(dir);
    return getUniqueFilename(names, suggestedName);
  }

  /**
   * Return true if the given name is unique for the specified
   * target directory.
   */
  public static boolean isUniqueFilename(BDirectory dir, String name)
  {
    HashMap<String, String> names = namesToHashMap(dir);
    return names.get(name) == null;
  }

  public static String getUniqueFilename(HashMap<String, String> names, String suggestedName)
  {
    // A free name is returned unchanged. Otherwise the extension is kept and only the base name is
    // varied.
    if (!names.containsKey(suggestedName)) return suggestedName;
    
    // parse file name
    String ext = "";
    int dot = suggestedName.lastIndexOf('.');
    // If the dot is at index 0, as in ".kr", the whole name is treated as the base and there is no
    // extension.
    if (dot > 0)
    {
      ext = suggestedName.substring(dot);
      suggestedName = suggestedName.substring(0, dot);
    }
    
    // delegate to ObjectUtil
    String name = ObjectUtil.generateUniqueName(suggestedName, new MapNameContainer(names, ext));
    return name + ext;
  }

  static class MapNameContainer implements ObjectUtil.NameContainer
  {
    MapNameContainer(Map<String, String> map, String ext) { this.map = map; this.ext = ext; }
    /**
     * Candidates are tested together with the extension, so the uniqueness check matches how the
     * name is finally built.
     */
    public boolean contains(String n) { return map.get(n + ext) != null; }
    Map<String, String> map;
    String ext;
  }

  //////////////////////////////////////////////////////////////////////////
  // Transfer
  //////////////////////////////////////////////////////////////////////////
  
  /**
   * Copy the files to the target, removing the sources if this is a move.
   */
  public TransferResult transfer() throws Exception
  {
    init();
    name();
    // In a move, the sources are deleted only after every copy has succeeded; a failure partway
    // through leaves all the sources in place.
    copy();
    remove();
    return makeResult();
  }
  
  protected void copy() throws Exception
  {
    if (isDebugOn()) debug("copy");
    
    for (int i=0; i<sourceFiles.length; ++i)
    {
      copy(sourceFiles[i], targetDir, insertNames[i]);
    }
  }
  
  private void copy(BIFile src, BDirectory destDir, String nameInDest)
    throws Exception
  {
    if (src instanceof BDirectory)
      copyDir((BDirectory)src, destDir, nameInDest);    
    else
      copyFile(src, destDir, nameInDest);
  }
  
  private void copyDir(BDirectory srcDir, BDirectory destDir, String nameInDest)
    throws Exception
  {
    if (isDebugOn()) debug("  copyDir: " + srcDir.getFilePath());

    BFileSpace fs = destDir.getFileSpace();    
    BDirectory dest = fs.makeDir(destDir.getFilePath().merge(nameInDest), getContext());
    
    BIFile[] srcFiles = srcDir.listFiles();
    for(BIFile srcFile : srcFiles) copy(srcFile, dest, srcFile.getFileName());

    // The modified time is set after the children are written, since writing them could change the
    // directory's time.
    dest.setLastModified(srcDir.getLastModified());
  }
  
  private void copyFile(BIFile src, BDirectory destDir, String nameInDest)
    throws Exception
  {    
    if (isDebugOn())
    {
      debug("    copyFile: " + src.getFilePath());
      debug("       isMove: " + isMove());
      debug("       dest: " + destDir);
    }

    // A destination inside ~trash is reported as a delete, even though the operation is a copy or
    // move.
    if (destDir.toString(null).equals("file:~trash") || destDir.toString(null).startsWith("file:~trash/"))
      updateStatus(lexDeleting + " \"" + nameInDest + "\"...");
    else if (isMove())
      updateStatus(lexMoving + " \"" + nameInDest + "\"...");
    else
      updateStatus(lexCopying + " \"" + nameInDest + "\"...");

    // create a new file in destDir with nameInDest
    BFileSpace fs = destDir.getFileSpace();
    BIFile dest = fs.makeFile(destDir.getFilePath().merge(nameInDest), getContext());

    // for ".bog" or ".kr" files we just copy the raw bytes

    if ("bog".equalsIgnoreCase(src.getExtension()) || ".kr".equalsIgnoreCase(src.getFileName()))
    {
      // copy from src to dest
      try (InputStream in = src.getInputStream();
           OutputStream out = dest.getOutputStream()) {
        FileUtil.pipe(in, out);
      }
    }
    else
    {
      // copy from src to dest
      BajaFileUtil.pipe(src, dest);
    }

    // then propagate last modified time
    if (dest instanceof BAbstractFile)
    {
      ((BAbstractFile)dest).setLastModified(src.getLastModified());
    }
    
  }
  
  protected void remove() throws Exception
  {
    if (!isMove())
      return;

    if (isDebugOn()) debug("remove");

    for (BIFile file : sourceFiles)
    {
      BFileSpace fs = file.getFileSpace();
      FilePath path = file.getFilePath();
      
      if (targetDir.toString(null).startsWith("file:~trash"))
        updateStatus(lexDeleting + " \"" + path.getName() + "\"...");
      else 
        updateStatus(lexMoving + " \"" + path.getName() + "\"...");
      
      fs.delete(path, getContext());
    }
  }
  
  protected TransferResult makeResult() throws Exception
  {
    // The base strategy returns no result, so callers must accept null.
    return null;
  }

  BIFile[] sourceFiles;
  BDirectory targetDir;
  String[] insertNames;

  // status messages  
  Lexicon lex;
  String lexCopying;
  String lexMoving;
  String lexDeleting;

}
