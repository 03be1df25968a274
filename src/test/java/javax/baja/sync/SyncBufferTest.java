/*
 * Copies a folder tree from space "one" to space "two" by encoding it to BOG bytes and decoding
 * them. It then records four changes inside a transaction on the original and replays the encoded
 * transaction on the copy. The copy keeps the original's handles, and the replayed changes must
 * reach the matching component there.
 */
package javax.baja.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.Test;

/**
 * J11: changes recorded in a transaction on one space are encoded,
 * decoded and committed to a copy of it in another space.
 */
public class SyncBufferTest
{
  private static BComponent mount(String name, BComponent root)
  {
    // Mounting gives the tree an ord scheme named after the space.
    new BComponentSpace(name, null, BOrd.make(name + ":")).setRootComponent(root);
    return root;
  }

  @Test
  public void replaysChangesOnAnotherSpace()
    throws Exception
  {
    BFolder rootA = new BFolder();
    BFolder a = new BFolder();
    a.add("v", BInteger.make(1));
    a.add("old", BString.make("o"));
    a.add("gone", BString.make("g"));
    rootA.add("a", a);
    mount("one", rootA);

    ByteArrayOutputStream bog = new ByteArrayOutputStream();
    ValueDocEncoder enc = new ValueDocEncoder(bog);
    enc.encodeDocument(rootA);
    enc.close();
    BComponent rootB = mount("two", (BComponent)new ValueDocDecoder(new ByteArrayInputStream(bog.toByteArray())).decodeDocument());
    BComponent b = (BComponent)rootB.get("a");
    assertEquals(a.getHandle(), b.getHandle());

    Context tx = Transaction.start(a, null);
    a.set("v", BInteger.make(7), tx);
    a.add("added", BString.make("x"), 0, null, tx);
    a.rename(a.getProperty("old"), "renamed", tx);
    a.remove("gone", tx);
    // Inside the transaction the set is only recorded, so v still reads 1 until the transaction
    // ends.
    assertEquals(1, ((BInteger)a.get("v")).getInt());
    Transaction.end(a, tx);
    assertEquals(7, ((BInteger)a.get("v")).getInt());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    SyncEncoder out = new SyncEncoder(bytes, null);
    ((SyncBuffer)tx).encode(out);
    out.close();
    SyncBuffer buffer = new SyncBuffer(rootB.getComponentSpace(), false);
    buffer.decode(new SyncDecoder(new ByteArrayInputStream(bytes.toByteArray())));
    // The decoded buffer holds four entries, one each for the set, add, rename and remove.
    assertEquals(4, buffer.list().length);
    buffer.commit();

    // Running the same checks on the original and on the copy shows that both agree after commit.
    for (BComponent c : new BComponent[] { a, b })
    {
      assertEquals(7, ((BInteger)c.get("v")).getInt());
      assertEquals("x", c.get("added").toString());
      assertEquals("o", c.get("renamed").toString());
      assertNull(c.get("old"));
      assertNull(c.get("gone"));
    }
  }
}
