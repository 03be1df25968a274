package javax.baja.nre.util;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * ByteBuffer is a growable byte array that is written at its end and read from a
 * position that starts at 0, in the DataOutput and DataInput formats.
 */
public class ByteBuffer
  implements DataInput, DataOutput
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make an empty buffer.
   */
  public ByteBuffer()
  {
    this(64);
  }

  /**
   * Make an empty buffer with the given initial capacity.
   */
  public ByteBuffer(int initialCapacity)
  {
    // A zero or negative capacity gives a one-byte array rather than failing.
    this(new byte[Math.max(initialCapacity, 1)], 0);
  }

  /**
   * Make a buffer holding the given bytes, ready to read.
   */
  public ByteBuffer(byte[] buf)
  {
    this(buf, buf.length);
  }

  /**
   * Make a buffer holding the first len of the given bytes, ready to read.
   */
  public ByteBuffer(byte[] buf, int len)
  {
    // The array is kept, not copied, so writes land in the caller's array until growth replaces
    // it. len is not checked against its length.
    this.buf = buf;
    this.count = len;
  }

////////////////////////////////////////////////////////////////
// Buffer
////////////////////////////////////////////////////////////////

  /**
   * The number of bytes written.
   */
  public int getLength()
  {
    return count;
  }

  /**
   * Empty the buffer and move the read position back to 0.
   */
  public void reset()
  {
    count = 0;
    pos = 0;
  }

  /**
   * A copy of the bytes written.
   */
  public byte[] toByteArray()
  {
    return Arrays.copyOf(buf, count);
  }

  /**
   * Write all the bytes to out.
   */
  public void writeTo(DataOutput out)
    throws IOException
  {
    out.write(buf, 0, count);
  }

  /**
   * Write len bytes from offset off to out.
   */
  public void writeTo(DataOutput out, int off, int len)
    throws IOException
  {
    out.write(buf, off, len);
  }

////////////////////////////////////////////////////////////////
// DataOutput
////////////////////////////////////////////////////////////////

  @Override public void write(int b)
  {
    // Doubling plus one makes room even when count is 0; a full 64-byte buffer grows to 129.
    if (count == buf.length) buf = Arrays.copyOf(buf, count * 2 + 1);
    buf[count++] = (byte)b;
  }
  @Override public void write(byte[] b) { write(b, 0, b.length); }
  @Override public void write(byte[] b, int off, int len)
  {
    // Grows to at least count + len. With count 10 in a 16-byte array, writing 30 grows it to
    // max(40, 21) = 40.
    if (count + len > buf.length) buf = Arrays.copyOf(buf, Math.max(count + len, count * 2 + 1));
    System.arraycopy(b, off, buf, count, len);
    count += len;
  }
  /**
   * Typed writes go through out, whose stream calls back into the write methods above, so growth
   * stays in one place.
   */
  @Override public void writeBoolean(boolean v) throws IOException { out.writeBoolean(v); }
  @Override public void writeByte(int v) throws IOException { out.writeByte(v); }
  @Override public void writeShort(int v) throws IOException { out.writeShort(v); }
  @Override public void writeChar(int v) throws IOException { out.writeChar(v); }
  @Override public void writeInt(int v) throws IOException { out.writeInt(v); }
  @Override public void writeLong(long v) throws IOException { out.writeLong(v); }
  @Override public void writeFloat(float v) throws IOException { out.writeFloat(v); }
  @Override public void writeDouble(double v) throws IOException { out.writeDouble(v); }
  @Override public void writeBytes(String s) throws IOException { out.writeBytes(s); }
  @Override public void writeChars(String s) throws IOException { out.writeChars(s); }
  @Override public void writeUTF(String s) throws IOException { out.writeUTF(s); }

////////////////////////////////////////////////////////////////
// DataInput
////////////////////////////////////////////////////////////////

  @Override public void readFully(byte[] b) throws IOException { readFully(b, 0, b.length); }
  @Override public void readFully(byte[] b, int off, int len) throws IOException
  {
    // The range is checked before copying, so a short read throws with nothing copied and pos
    // unchanged.
    if (pos + len > count) throw new EOFException();
    System.arraycopy(buf, pos, b, off, len);
    pos += len;
  }
  @Override public int skipBytes(int n) { int k = Math.max(0, Math.min(n, count - pos)); pos += k; return k; }
  /**
   * Typed reads take bytes one at a time through in. Running out midway throws EOFException after
   * pos has passed the bytes taken.
   */
  @Override public boolean readBoolean() throws IOException { return in.readBoolean(); }
  @Override public byte readByte() throws IOException { return in.readByte(); }
  @Override public int readUnsignedByte() throws IOException { return in.readUnsignedByte(); }
  @Override public short readShort() throws IOException { return in.readShort(); }
  @Override public int readUnsignedShort() throws IOException { return in.readUnsignedShort(); }
  @Override public char readChar() throws IOException { return in.readChar(); }
  @Override public int readInt() throws IOException { return in.readInt(); }
  @Override public long readLong() throws IOException { return in.readLong(); }
  @Override public float readFloat() throws IOException { return in.readFloat(); }
  @Override public double readDouble() throws IOException { return in.readDouble(); }
  @SuppressWarnings("deprecation")
  @Override public String readLine() throws IOException { return in.readLine(); }
  @Override public String readUTF() throws IOException { return in.readUTF(); }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private byte[] buf;
  private int count;
  /**
   * Read position, from 0 to count. Reads never drop bytes, and writes append at count without
   * moving it.
   */
  private int pos;

  // The data formats come from the JDK streams, run over this buffer.
  private final DataOutputStream out = new DataOutputStream(new OutputStream()
  {
    @Override public void write(int b) { ByteBuffer.this.write(b); }
    @Override public void write(byte[] b, int off, int len) { ByteBuffer.this.write(b, off, len); }
  });
  private final DataInputStream in = new DataInputStream(new InputStream()
  {
    // Masking keeps byte 0xff as 255, so it is not mistaken for the -1 end of stream.
    @Override public int read() { return pos < count ? buf[pos++] & 0xff : -1; }
  });
}
