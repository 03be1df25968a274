// Stand-in for the platform module's system platform service (com.tridium.platform.BSystemPlatformService):
// runtime directories in the station home and archives as folders under the user home's archive/.
package com.tridium.platform;

import com.tridium.platform.archive.FileArchive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSystemPlatformService tells where a runtime part (e.g. "alarm")
 * keeps its files, and archives them for a later restore.
 */
public class BSystemPlatformService
  extends BComponent
  implements BIService
{
  /** True if runtime parts are archived. */
  public static final Property archive = newProperty(0, false, null);
  public boolean getArchive() { return getBoolean(archive); }
  public void setArchive(boolean v) { setBoolean(archive, v, null); }

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
  public void serviceStarted() {}
  public void serviceStopped() {}

  /** The file path of the directory of the part: the folder of its name in the station home. */
  public String getRuntimeDirectory(String id) { return "^" + id; }

  public boolean archiveEnabled(String id) { return getArchive(); }

  /** A new archive of the part, replacing the old one. */
  public FileArchive createFileArchive(String id) { return new FileArchive(archiveDir(id)); }

  /** Copy the archived files of the part back into its directory. */
  public void extractArchive(String id)
    throws IOException
  {
    File[] files = archiveDir(id).listFiles();
    if (files == null) return;
    File dir = new File(Sys.getStationHome(), id);
    dir.mkdirs();
    for (File f : files)
      Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  private static File archiveDir(String id)
  {
    return new File(new File(Sys.getNiagaraUserHome(), "archive"), id);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemPlatformService.class);
}
