/*
 * Writes a small jar and reads it through ModuleFile: an entry's bytes, its resource URL and
 * stream, a missing entry, and a reopen once the jar changes on disk. A second test walks the baja
 * module's nav tree down to a type node. It then builds a palette node from a palette file in a
 * temporary directory. writeJar rewrites the jar with one text entry each time it is called, which
 * is how the first test changes the file under an open ModuleFile.
 */
package com.tridium.sys.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.sys.Nre;
import com.tridium.util.jar.ModuleEntry;
import com.tridium.util.jar.ModuleFile;

/**
 * J19: module jars read through ModuleFile, its entries and their URLs;
 * the module nav tree and a module's palette.
 */
public class ModuleFilesTest
{
  @Test
  public void readsModuleJar(@TempDir Path dir)
    throws Exception
  {
    File jar = dir.resolve("demo.jar").toFile();
    writeJar(jar, "one");
    try (ModuleFile mf = new ModuleFile(jar))
    {
      // The entry is read whole with read; a missing name gives null rather than throwing.
      ModuleEntry e = mf.getJarEntry("doc/readme.txt");
      assertEquals("one", new String(e.read(), StandardCharsets.UTF_8));
      // The URL has the jar form: the archive path, then !/ and the entry name.
      assertTrue(mf.getResource("doc/readme.txt").toString().endsWith(".jar!/doc/readme.txt"));
      try (InputStream in = mf.getResource("doc/readme.txt").openStream())
      {
        assertEquals("one", new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      assertNull(mf.getJarEntry("missing"));

      // a jar changed on disk is reopened on the next lookup
      boolean[] reopened = new boolean[1];
      // The handler only sets a flag, so the test can see that a reopen happened.
      mf.addReopenHandler(z -> reopened[0] = true);
      writeJar(jar, "two");
      // The modification time is pushed five seconds ahead so it differs from the time of the
      // first write, even on file systems with coarse timestamps.
      jar.setLastModified(jar.lastModified() + 5000);
      assertEquals("two", new String(mf.getJarEntry("doc/readme.txt").read(), StandardCharsets.UTF_8));
      assertTrue(reopened[0]);
    }
  }

  @Test
  public void navAndPaletteNodes(@TempDir Path dir)
    throws Exception
  {
    Nre.init();
    // After Nre.init, the node for baja gives a types child. Each type appears under it by name,
    // with an ord that extends the types ord by /Folder.
    BModuleNavNode nav = new BModuleNavNode("baja");
    BINavNode types = nav.getNavChild("types");
    assertTrue(types instanceof BModuleTypesContainer);
    BINavNode folder = types.getNavChild("Folder");
    assertTrue(folder instanceof BTypeNavNode);
    assertEquals(types.getNavOrd() + "/Folder", folder.getNavOrd().toString());

    Path bog = dir.resolve("baja.palette");
    // The palette root is a folder holding one Folder and a displayNames map that shows Folder as
    // Box.
    Files.writeString(bog, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<bajaObjectGraph version=\"4.0\">\n"
      + "<p m=\"b=baja\" t=\"b:Folder\">\n  <p n=\"Folder\" t=\"b:Folder\"/>\n"
      + "  <p n=\"displayNames\" t=\"b:NameMap\" v=\"Folder=Box\"/>\n</p>\n</bajaObjectGraph>\n");
    // The local file is turned into a file-system path and looked up, giving the BIFile the
    // palette reads.
    BIFile file = BFileSystem.INSTANCE.findFile(BFileSystem.INSTANCE.localFileToPath(bog.toFile()));
    BModulePaletteNode palette = BModulePaletteNode.make(Sys.loadModule("baja"), new BIFile[] { file },
      BOrd.make("module://baja/baja.palette"));
    BComponent root = palette.getRootComponent();
    assertTrue(root.get("Folder") instanceof BFolder);
    // The NameMap property is not a folder, so exactly one BFolder child is counted.
    assertEquals(1, root.getChildren(BFolder.class).length);
    assertEquals("Box", root.get("Folder").asComponent().getDisplayName(null));
    // A second make for the same module, with no files and no ord, returns the node made first.
    assertSame(palette, BModulePaletteNode.make(Sys.loadModule("baja"), new BIFile[0], null));
  }

  private static void writeJar(File jar, String text)
    throws Exception
  {
    // The stream replaces any earlier content of the file, and closing it at the end of the try
    // writes the jar's directory.
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
    {
      out.putNextEntry(new JarEntry("doc/readme.txt"));
      out.write(text.getBytes(StandardCharsets.UTF_8));
      out.closeEntry();
    }
  }
}
