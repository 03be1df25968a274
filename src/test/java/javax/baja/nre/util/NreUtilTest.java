/*
 * Exercises small utility rules through their public calls: splitting keeps empty fields, hex text
 * converts both ways, an int-keyed map stores and removes values, a paired sort moves values with
 * their keys, and a byte buffer reads back in the order it was written.
 */
package javax.baja.nre.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * J9, J22: the text, hex, map and sort rules that encodings and password storage rest on.
 */
public class NreUtilTest
{
  @Test
  public void textRules()
  {
    // "a||b|" holds three separators, so four fields come back, including the empty field between
    // the pair and the empty trailing one.
    assertArrayEquals(new String[] { "a", "", "b", "" }, TextUtil.split("a||b|", '|'));
    assertEquals("x-y-z", TextUtil.replace("x.y.z", ".", "-"));
    assertEquals("Max Value", TextUtil.toFriendly("maxValue"));
    assertEquals("Ping", TextUtil.capitalize("ping"));
  }

  @Test
  public void hexBothWays()
  {
    byte[] b = { 0, (byte)0xff, 0x7f, (byte)0xa0 };
    assertEquals("00ff7fa0", ByteArrayUtil.toHexString(b));
    // Parsing accepts upper- and lower-case hex digits alike, while toHexString writes lower case.
    assertArrayEquals(b, ByteArrayUtil.hexStringToBytes("00FF7fA0"));
  }

  @Test
  public void intHashMapAndSort()
    throws Exception
  {
    IntHashMap m = new IntHashMap();
    m.put(5, "five");
    assertEquals("five", m.get(5));
    assertEquals("five", m.remove(5));
    assertNull(m.get(5));

    String[] keys = { "c", "a", "b" };
    Integer[] values = { 3, 1, 2 };
    SortUtil.sort(keys, values);
    // Sorting the keys c, a, b into a, b, c carries their values 3, 1, 2 along to 1, 2, 3.
    assertArrayEquals(new Integer[] { 1, 2, 3 }, values);

    ByteBuffer buf = new ByteBuffer();
    buf.writeInt(7);
    buf.writeUTF("text");
    ByteBuffer in = new ByteBuffer(buf.toByteArray());
    assertEquals(7, in.readInt());
    assertEquals("text", in.readUTF());
  }
}
