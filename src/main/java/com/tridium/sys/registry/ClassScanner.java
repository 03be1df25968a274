package com.tridium.sys.registry;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.nre.util.ByteBuffer;

/**
 * ClassScanner quickly extracts the essential elements
 * of the class file without reflection.
 */
public class ClassScanner
{                
  /**
   * Read the class metadata.
   */
  public void scan(InputStream in)
    throws IOException
  {                                       
    // Closing the data stream also closes the caller's stream.
    try (DataInputStream dataIn = new DataInputStream(new BufferedInputStream(in))) {
      // Read file header.
      final int magic = dataIn.readInt();
      dataIn.readUnsignedShort();                // minor_version
      dataIn.readUnsignedShort();                // major_version
      final int cpcount = dataIn.readUnsignedShort();
      // The magic is checked only after cpcount is read, so a short non-class stream fails with
      // EOF rather than this message.
      if (magic != 0xcafebabe) throw new IOException("Invalid magic");
      // Arrays are sized cpcount and indexed from 1, since constant pool slot 0 is unused.
      cpClass = new int[cpcount];
      cpUtf = new byte[cpcount][];
      for (int i=1; i<cpcount; ++i)
      {
        // Long and Double take two slots, so the loop skips the next index; the skipped slot stays
        // null and 0.
        if (readCpInfo(dataIn, i)) i++;  // long and double take two entries
      }

      // Read header.
      modifiers = dataIn.readUnsignedShort();
      // Index 0, as for java/lang/Object's super class, maps through cpClass[0]=0 to cpUtf[0],
      // which is null and fails in toClass.
      thisClass = toClass(dataIn.readUnsignedShort());
      superClass = toClass(dataIn.readUnsignedShort());
      final int interfaceCount = dataIn.readUnsignedShort();

      if (interfaceCount == 0)
      {
        interfaces = noInterfaces;
      }
      else
      {
        interfaces = new String[interfaceCount];
        for (int i=0; i<interfaceCount; ++i)
          interfaces[i] = toClass(dataIn.readUnsignedShort());
      }
    }
  }

  /**
   * Read constant pool entry.  Return true for Long or Double (2 cp slots).
   */
  private boolean readCpInfo(DataInputStream in, int index)
    throws IOException
  {
    // Any tag not listed, including those newer than InvokeDynamic, throws rather than being
    // skipped, since entry lengths are unknown.
    final int tag = in.readUnsignedByte();
    switch (tag)
    {            
      case  1:                             // Utf8
      {
        final int len = in.readUnsignedShort();
        final byte[] utf = new byte[len];
        in.readFully(utf, 0, len);
        cpUtf[index] = utf;
        checkLoadType(utf);
        return false;
      }
      case  3: skip(in, 4); return false;  // Integer
      case  4: skip(in, 4); return false;  // Float
      case  5: skip(in, 8); return true;   // Long
      case  6: skip(in, 8); return true;   // Double
      case  7:                             // Class
        cpClass[index] = in.readUnsignedShort();
        return false;
      case  8: skip(in, 2); return false;  // String
      case  9: skip(in, 4); return false;  // Fieldref
      case 10: skip(in, 4); return false;  // Methodref
      case 11: skip(in, 4); return false;  // InterfaceMethodref
      case 12: skip(in, 4); return false;  // NameAndType
      case 15: skip(in, 3); return false;  // MethodHandle
      case 16: skip(in, 2); return false;  // MethodType
      case 18: skip(in, 4); return false;  // InvokeDynamic
      default: throw new IOException("Invalid cp tag 0x" + Integer.toHexString(tag));
    }
  }

  /**
   * Map index to cpClass[index] to cpUtf[cpClass[index]] to UTF string.
   */
  private String toClass(int clsIndex)
    throws IOException
  {
    // Class names are stored in internal form with '/', converted to '.' on return, e.g.
    // java/lang/String becomes java.lang.String.
    final byte[] utf = cpUtf[cpClass[clsIndex]];
    // name is encoded as modified UTF-8, UTF reader will expect
    // 16 bit prefix for the length followed by utf bytes
    final ByteBuffer buf = new ByteBuffer(utf.length + 4);
    buf.writeShort(utf.length);
    buf.write(utf, 0, utf.length);
    return buf.readUTF().replace('/', '.');
  }

  /**
   * Check for the 'loadType' UTF string.
   */
  private void checkLoadType(byte[] utf)
  {
    if (hasLoadType)
      return;
    // Length test first, so the byte checks below never index past the array.
    if (utf.length != "loadType".length())
      return;
    // Once set, stays true for the rest of the scan; later Utf8 entries are not checked.
    hasLoadType =
      utf[0] == 'l' &&
      utf[1] == 'o' &&
      utf[2] == 'a' &&
      utf[3] == 'd' &&
      utf[4] == 'T' &&
      utf[5] == 'y' &&
      utf[6] == 'p' &&
      utf[7] == 'e';
  }

  /**
   * Utility to skip bytes.
   */
  private static void skip(InputStream in, int num)
    throws IOException
  {
    int n = 0;
    // skip may move fewer bytes than asked, so this loops until num bytes are consumed.
    while (n < num)
    {
      int s = (int)in.skip(num-n);
      if (s <= 0)
      {
        if (in.read() < 0) throw new EOFException();
        s = 1;
      }
      n += s;
    }
  }

  private static final String[] noInterfaces = new String[0];

  public int modifiers;
  public String thisClass;
  public String superClass;
  public String[] interfaces;
  /**
   * True when any Utf8 constant equals "loadType" exactly.
   */
  public boolean hasLoadType;

  // map of cp index to cpUtf index
  private int[] cpClass;

  // map of cp index to UTF bytes
  private byte[][] cpUtf;
  
}
