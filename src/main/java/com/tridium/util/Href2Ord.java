/*
 * Resolves hrefs found in documents against a base ord. Hrefs that are not ords become file paths
 * in the base's file scheme, then are joined to a base that points at the directory of an html,
 * css or bajadoc document. The base and scheme are computed lazily from the last FilePath in the
 * base ord and cached.
 */
package com.tridium.util;

import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.Sys;

public class Href2Ord
{

  public Href2Ord(BOrd rawBase)
  {
    if (rawBase.toString().endsWith("spy:"))
    {
      rawBase = BOrd.make(rawBase.toString() + "/");
    }
    this.rawBase = rawBase;
  }

  public BOrd hrefToOrd(String href)
  {
    // hrefs that are already ords are used as they are
    if (!isAlreadyOrd(href))
    {
      href = new FilePath(this.fileScheme(), href).toString();
    }

    return BOrd.make(baseOrd(), href).normalize();
  }

  public boolean isAlreadyOrd(String href)
  {
    // Only the text before the first colon is checked against the registered ord schemes.
    int colon = href.indexOf(':');
    if (colon == -1)
    {
      return false;  // no scheme, must not be an ord
    }
    return Sys.getRegistry().isOrdScheme(href.substring(0, colon));
  }

  public BOrd baseOrd()
  {
    if (baseOrd == null)
    {
      FilePath path = filePath();

      if (path != null && path.depth() > 0)
      {
        String file = path.nameAt(path.depth() - 1);
        String ext = "";
        int dot = file.lastIndexOf('.');
        // Because dot must be greater than zero, a name such as .css has no extension and is not
        // treated as a document.
        if (dot > 0)
        {
          ext = file.substring(dot + 1);
        }

        if (ext.equals("html") || ext.equals("css") || ext.equals("bajadoc"))
        {
          baseOrd = BOrd.make(rawBase, path.getParent().toString()).normalize();
          return baseOrd;
        }
      }

      if (baseOrd == null)
      {
        baseOrd = rawBase;
      }
    }

    return baseOrd;
  }

  public String fileScheme()
  {
    if (fileScheme == null)
    {
      fileScheme = "file";
      FilePath path = filePath();
      if (path != null)
      {
        fileScheme = path.getScheme();
      }
    }
    return fileScheme;
  }

  public FilePath filePath()
  {
    OrdQuery[] q = rawBase.parse();
    // Scans from the end so the last FilePath in the ord wins; the ord is reparsed on every call.
    for (int i = q.length - 1; i >= 0; --i)
    {
      if (q[i] instanceof FilePath)
      {
        return (FilePath)q[i];
      }
    }
    return null;
  }

  // //////////////////////////////////////////////
  // Constructor Parameters
  // //////////////////////////////////////////////

  BOrd rawBase;

  // //////////////////////////////////////////////
  // Internal Data
  // //////////////////////////////////////////////

  BOrd baseOrd;
  String fileScheme;

}
