package com.tridium.sys.registry;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.RegistryException;

/**
 * RegistryChecksum records, for each module part the registry was
 * built from, the file holding it and that file's stamp, so a later
 * boot can tell whether the registry is stale.
 */
public class RegistryChecksum
{
  /**
   * Read the checksum file: a "profiles" line, then one
   * "name|path|stamp" line per module part.
   */
  public void read(File file)
    throws Exception
  {
    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    // The first line must start with "profiles=". An empty list splits into one empty entry, which
    // is skipped.
    for (String p : lines.get(0).substring("profiles=".length()).split(","))
      if (!p.isEmpty()) enabledRuntimeProfiles.add(RuntimeProfile.valueOf(p));
    for (String line : lines.subList(1, lines.size()))
    {
      // Fields are name, path and stamp, in the order write emits them.
      String[] f = line.split("\\|");
      modules.put(f[0], new ModuleSnapshot(f[0], f[1], Long.parseLong(f[2])));
    }
  }

  /**
   * Write the checksum file.
   */
  public void write(File file)
    throws Exception
  {
    try (PrintWriter out = new PrintWriter(file, "UTF-8"))
    {
      StringBuilder s = new StringBuilder("profiles=");
      for (int i = 0; i < enabledRuntimeProfiles.size(); ++i)
        s.append(i > 0 ? "," : "").append(enabledRuntimeProfiles.get(i));
      out.println(s);
      for (ModuleSnapshot m : modules.values())
        out.println(m.name + '|' + m.path + '|' + m.stamp);
    }
  }

  /**
   * Record the stamp of a module part's file.
   */
  public void add(String modulePartName, File file)
  {
    // Adding a second file for the same part name replaces the first.
    modules.put(modulePartName, new ModuleSnapshot(modulePartName, file.getPath(), stamp(file)));
  }

  /**
   * Check the module parts held in the file against their snapshots
   * and remove them from the map; throw RegistryException if the file
   * changed or holds no recorded module.
   */
  public void checkUpToDate(File file)
  {
    String path = file.getPath();
    // A path already checked returns at once. Otherwise a second call would find its entries
    // already removed and throw "Module added".
    if (!checked.add(path)) return;
    long stamp = stamp(file);
    boolean found = false;
    // Iterates a copy because matches are removed from the map. A file may hold several parts, and
    // every one must match its stamp. Entries left afterwards were not matched by any checked
    // file.
    for (ModuleSnapshot m : new ArrayList<>(modules.values()))
    {
      if (!m.path.equals(path)) continue;
      if (m.stamp != stamp) throw new RegistryException("Module changed \"" + m.name + '"');
      modules.remove(m.name);
      found = true;
    }
    if (!found) throw new RegistryException("Module added \"" + path + '"');
  }

  /**
   * The stamp of a file is its last modified time; that of a
   * directory is the latest one of the files under it.
   */
  static long stamp(File file)
  {
    // For a directory modified at 100 holding files modified at 150 and 120, the stamp is 150.
    // listFiles gives null for a plain file, which ends the recursion.
    long t = file.lastModified();
    File[] kids = file.listFiles();
    if (kids != null)
      for (File k : kids) t = Math.max(t, stamp(k));
    return t;
  }

  /**
   * The snapshot of one module part.
   */
  public static class ModuleSnapshot
  {
    ModuleSnapshot(String name, String path, long stamp)
    {
      this.name = name;
      this.path = path;
      this.stamp = stamp;
    }

    public final String name;
    final String path;
    final long stamp;
  }

  public final List<RuntimeProfile> enabledRuntimeProfiles = new ArrayList<>();
  public final Map<String, ModuleSnapshot> modules = new LinkedHashMap<>();
  private final Set<String> checked = new HashSet<>();
}
