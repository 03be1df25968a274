/*
 * Copies, moves, deploys and deletes components and files through TransferStrategy, Mark and
 * DeleteOp, checking the result in the target space or on disk. space builds a started root folder
 * mounted in its own component space, and sample adds a folder "a" holding v=5 and an empty "b".
 * transfer runs the strategy that TransferStrategy.make builds for a Mark. BTestDeployable
 * supplies a deploy target: its single step places a copy of its template under the target's
 * "apps" slot. postDeploy keeps the results so the test can compare them with the value returned
 * by copyTo.
 */
package com.tridium.sys.transfer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIDeployable;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.io.ValueDocDecoder;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BLink;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J10: components and files are copied, moved, deployed and deleted
 * through the transfer strategies and delete ops.
 */
public class TransferTest
{
  /** A file that deploys a copy of its template into a folder's "apps" child. */
  public static class BTestDeployable extends BAbstractFile implements BIDeployable
  {
    public BTestDeployable() {}

    /**
     * The file is wrapped in a local file store so the object has a path in the file system.
     */
    BTestDeployable(File file, BComponent template)
    {
      super(BFileSystem.INSTANCE, BFileSystem.INSTANCE.localFileToPath(file), new BLocalFileStore(file));
      this.template = template;
    }

    /**
     * Only targets that already have an "apps" slot accept the deployment.
     */
    public boolean isDeployable(BComponent target) { return target.get("apps") != null; }

    public Step[] getSteps(Object owner, BComponent target, String name)
    {
      // One step: the template marked under the requested name, placed at slot:apps relative to
      // the target.
      return new Step[] { new Step(new Mark(template, name), BOrd.make("slot:apps")) };
    }

    /**
     * The results are kept so the test can check that they are the ones copyTo returned.
     */
    public void postDeploy(TransferResult[] results, TransferStrategy strategy, Context cx) { deployed = results; }

    BComponent template;
    TransferResult[] deployed;

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestDeployable.class);
  }

  /** A running root folder mounted in its own space. */
  private static BFolder space(String name)
  {
    BFolder root = new BFolder();
    // The space ord is the name followed by a colon, such as "st:".
    new BComponentSpace(name, null, BOrd.make(name + ":")).setRootComponent(root);
    // Starting the root makes the tree running, so links added under it propagate.
    root.start();
    return root;
  }

  /** Add a:{v=5, b:{}} to the root. */
  private static BFolder sample(BFolder root)
  {
    BFolder a = new BFolder();
    a.add("v", BInteger.make(5));
    a.add("b", new BFolder());
    root.add("a", a);
    return a;
  }

  private static TransferResult transfer(int action, BObject value, String name, BObject target)
    throws Exception
  {
    // Both trailing arguments of make are null in every test here.
    return TransferStrategy.make(action, new Mark(value, name), target, null, null).transfer();
  }

  @Test
  public void copiesAndMovesComponents()
    throws Exception
  {
    BFolder root = space("st");
    BFolder a = sample(root);
    BFolder x = new BFolder();
    x.add("o", BInteger.make(1));
    a.add("x", x);
    ((BComponent)a.get("b")).add("i", BInteger.make(0));
    ((BComponent)a.get("b")).add("link", new BLink(x.getHandleOrd(), "o", "i", true));

    // "a" is already taken in root, so the copy is inserted as "a1".
    transfer(TransferStrategy.ACTION_COPY, a, "a", root);
    BComponent copy = (BComponent)root.get("a1");
    assertEquals(5, ((BInteger)copy.get("v")).getInt());
    ((BComponent)copy.get("x")).set("o", BInteger.make(42));
    assertEquals(42, ((BInteger)((BComponent)copy.get("b")).get("i")).getInt());
    assertEquals(1, ((BInteger)((BComponent)a.get("b")).get("i")).getInt());

    BFolder d = new BFolder();
    root.add("d", d);
    // A move keeps the component's handle, unlike a copy.
    Object handle = a.getHandle();
    transfer(TransferStrategy.ACTION_MOVE, a, "a", d);
    assertNull(root.get("a"));
    BComponent moved = (BComponent)d.get("a");
    assertEquals(handle, moved.getHandle());
    assertEquals(5, ((BInteger)moved.get("v")).getInt());
  }

  @Test
  public void copiesToBogAndBack(@TempDir Path tmp)
    throws Exception
  {
    BFolder src = space("src");
    sample(src);
    BDirectory dir = (BDirectory)BFileSystem.INSTANCE.findFile(BFileSystem.INSTANCE.localFileToPath(tmp.toFile()));

    // Copying a component into a directory writes it to a.bog, with the component under the name
    // "a" inside the bog's root.
    TransferResult r = transfer(TransferStrategy.ACTION_COPY, src.get("a"), "a", dir);
    File bog = tmp.resolve("a.bog").toFile();
    assertTrue(bog.isFile(), String.valueOf(r));
    try (ValueDocDecoder decoder = new ValueDocDecoder(bog))
    {
      BComponent root = (BComponent)decoder.decodeDocument();
      assertEquals(5, ((BInteger)((BComponent)root.get("a")).get("v")).getInt());
    }

    BFolder dst = space("dst");
    BIFile file = dir.getFileSpace().findFile(dir.getFilePath().merge("a.bog"));
    // Copying the bog file into a component space decodes it and inserts "a" with v=5.
    transfer(TransferStrategy.ACTION_COPY, (BObject)file, "a.bog", dst);
    assertEquals(5, ((BInteger)((BComponent)dst.get("a")).get("v")).getInt());
  }

  @Test
  public void copiesAndMovesFiles(@TempDir Path tmp)
    throws Exception
  {
    Files.createDirectories(tmp.resolve("src/sub"));
    Files.createDirectories(tmp.resolve("dst"));
    Files.writeString(tmp.resolve("src/a.txt"), "new");
    Files.writeString(tmp.resolve("src/sub/b.txt"), "deep");
    Files.writeString(tmp.resolve("dst/a.txt"), "old");
    BFileSystem fs = BFileSystem.INSTANCE;
    BDirectory dst = (BDirectory)fs.findFile(fs.localFileToPath(tmp.resolve("dst").toFile()));

    // A copy onto an existing name keeps the old file and writes the new one as a1.txt.
    new Mark((BObject)fs.findFile(fs.localFileToPath(tmp.resolve("src/a.txt").toFile())), "a.txt").copyTo(dst, null, null);
    assertEquals("old", Files.readString(tmp.resolve("dst/a.txt")));
    assertEquals("new", Files.readString(tmp.resolve("dst/a1.txt")));

    BObject sub = (BObject)fs.findFile(fs.localFileToPath(tmp.resolve("src/sub").toFile()));
    // Moving a directory carries its contents and removes the source.
    transfer(TransferStrategy.ACTION_MOVE, sub, "sub", dst);
    assertEquals("deep", Files.readString(tmp.resolve("dst/sub/b.txt")));
    assertFalse(Files.exists(tmp.resolve("src/sub")));
  }

  @Test
  public void refusesCopyIntoOwnSubdirectory(@TempDir Path tmp)
    throws Exception
  {
    Files.createDirectories(tmp.resolve("src/sub"));
    BFileSystem fs = BFileSystem.INSTANCE;
    BObject src = (BObject)fs.findFile(fs.localFileToPath(tmp.resolve("src").toFile()));
    BObject sub = (BObject)fs.findFile(fs.localFileToPath(tmp.resolve("src/sub").toFile()));

    // Copying a directory into its own subdirectory throws, and nothing is created.
    assertThrows(IllegalStateException.class, () -> transfer(TransferStrategy.ACTION_COPY, src, "src", sub));
    assertFalse(Files.exists(tmp.resolve("src/sub/src")));
  }

  @Test
  public void deleteKeepsFilesBehindLink(@TempDir Path tmp)
    throws Exception
  {
    Files.createDirectories(tmp.resolve("dir"));
    Files.createDirectories(tmp.resolve("outside"));
    Files.writeString(tmp.resolve("outside/keep.txt"), "kept");
    Files.createSymbolicLink(tmp.resolve("dir/link"), tmp.resolve("outside"));
    BFileSystem fs = BFileSystem.INSTANCE;

    // Deleting the directory removes the symbolic link but leaves the files it points to.
    fs.delete(fs.localFileToPath(tmp.resolve("dir").toFile()), null);
    assertFalse(Files.exists(tmp.resolve("dir")));
    assertEquals("kept", Files.readString(tmp.resolve("outside/keep.txt")));
  }

  @Test
  public void deploysIntoComponent(@TempDir Path tmp)
    throws Exception
  {
    BFolder root = space("st");
    root.add("apps", new BFolder());
    BFolder template = new BFolder();
    template.add("v", BInteger.make(7));
    File file = tmp.resolve("app.dep").toFile();
    Files.writeString(file.toPath(), "");
    BTestDeployable deployable = new BTestDeployable(file, template);

    // root has an "apps" folder, so it accepts the deployment; the template is copied there under
    // "app".
    TransferResult r = new Mark(deployable, "app").copyTo(root, null, null);
    BComponent app = (BComponent)((BComponent)root.get("apps")).get("app");
    assertEquals(7, ((BInteger)app.get("v")).getInt());
    // postDeploy received the same result object that copyTo returned.
    assertSame(r, deployable.deployed[0]);
    assertEquals("app", r.getInsertNames()[0]);
  }

  @Test
  public void deletesAndUndeletes()
  {
    BFolder root = space("st");
    BFolder a = sample(root);
    BFolder other = new BFolder();
    other.add("w", BInteger.make(0));
    root.add("other", other);
    // The link runs from a.v to other.w, so deleting a must also deal with a link that lives
    // outside it.
    other.add("link", new BLink(a.getHandleOrd(), "v", "w", true));

    // Deleting a also removes the link that pointed at it.
    DeleteOp op = DeleteOp.make(new Mark(a, "a"), null).delete();
    assertNull(root.get("a"));
    assertNull(other.get("link"));

    // undelete brings back a with its handle and the link; setting v to 9 then reaches other.w
    // through the restored link.
    op.undelete();
    BComponent back = (BComponent)root.get("a");
    assertEquals(5, ((BInteger)back.get("v")).getInt());
    assertEquals(a.getHandle(), back.getHandle());
    assertNotNull(other.get("link"));
    back.set("v", BInteger.make(9));
    assertEquals(9, ((BInteger)other.get("w")).getInt());
  }
}
