package com.tridium.timezone;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Logger;

import javax.baja.nre.util.Array;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.TimeZoneDatabase;

/**
 * Utility class for dealing with Time Zones in jars.
 * 
 */
public class TzJarUtil {
   
  /**
   * Get the time zones in the given jar file input stream.
   * 
   * @param jarIs The incoming Jar InputStream
   * @return an array of time zones found in the stream, null if
   *         an error occurred
   */
  public static synchronized Array<BTimeZone> getTimeZones(InputStream jarIs)
  {
    // get all the time zones in the jar
    logger.fine("entered TzJarUtil::getTimeZoneIds()");
    // Null is returned instead of a partial list if any IOException occurs.
    Array<BTimeZone> tzs = new Array<BTimeZone>(BTimeZone.class);
    JarDataInputStream jdis = null;
    try
    {
      // create a JarInputStream to read the entries contained in the jar
      jdis = new JarDataInputStream(jarIs);
      JarEntry je = null;

      // iterate all the entries in the file
      while ((je = jdis.getNextJarEntry()) != null)
      {
        // skip class, properties and manifest entries
        if (!(je.getName().endsWith(".class")) && 
            !(je.getName().endsWith(".properties")) &&
            !je.getName().startsWith("META-INF") &&
            !je.getName().startsWith("meta-inf"))
        {
          // Backslashes are turned into forward slashes before the zone id lookup.
          if(TimeZoneDatabase.isZoneIdSupported(je.getName().replace('\\', '/')))
          {
            BTimeZone current = BTimeZone.getTimeZone(je.getName().replace('\\', '/'));
            tzs.add(current);
          }
          else
          {
            // Zones the local database does not support are skipped with a warning, not treated as
            // errors.
            logger.warning("remote time zone "+
                           "\"" + je.getName().replace('\\', '/')+"\" is not "+
                           "supported locally, ignoring");
          }
        }
        // Every entry is closed, skipped ones included, before the next one is read.
        jdis.closeEntry();
      }
    }
    catch(IOException ioe)
    {
      logger.severe("error occurred in TzJarUtil::getTimeZoneIds(): " + ioe.getMessage());
      tzs = null;
    }
    finally
    {
      if (jdis != null)
      {
        try { jdis.closeEntry(); } catch (IOException ioe) {}
  
        // Ensure the stream is completely read.
        try { jdis.readFully(); } catch (IOException ioe) {}
  
        try { jdis.close(); } catch (IOException ioe) {}
      }
    }
    
    return tzs;
  }
  
  /**
   * A class encapsulating a jar input stream with added convenience methods
   * for reading data.
   */
  public static class JarDataInputStream extends JarInputStream
  {
    private static final int SIZE_OF_CHAR = 2,
                             SIZE_OF_SHORT = 2,
                             SIZE_OF_INT = 4,
                             SIZE_OF_LONG = 8;
    
///////////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////////
    
    private int entryBytesRead = 0;

///////////////////////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////////////////////
    
    /**
     * Constructor.
     * @param is The input stream to enhance
     */
    public JarDataInputStream(InputStream is) throws IOException
    {
      super(is);
    }

///////////////////////////////////////////////////////////////////////////////
// JarDataInputStream Implementation
///////////////////////////////////////////////////////////////////////////////
    
    /**
     * Read the next jar file entry.
     * 
     * Resets the count of bytes read data before calling super.getNextJarEntry().
     */
    @Override
    public JarEntry getNextJarEntry() throws IOException
    {
      // The counter applies only to the entry that is currently open.
      entryBytesRead = 0;
      return super.getNextJarEntry();
    }
    
    /**
     * Read a byte from the stream.
     * 
     * Increments entry bytes read
     */
    byte readByte() throws IOException
    {
      byte[] buf = new byte[1];
      // A return of -1 at end of stream lowers the count and leaves the byte as zero.
      entryBytesRead+=super.read(buf, 0, 1);
      return buf[0];
    }
    
    char readChar() throws IOException
    {
      return new ByteBuffer(read(SIZE_OF_CHAR)).readChar();
    }
    
    short readShort() throws IOException
    {
      return new ByteBuffer(read(SIZE_OF_SHORT)).readShort();
    }
    
    int readInt() throws IOException
    {
      return new ByteBuffer(read(SIZE_OF_INT)).readInt();
    }
    
    long readLong() throws IOException
    {
      return new ByteBuffer(read(SIZE_OF_LONG)).readLong();
    }
    
    byte[] read(int nBytes) throws IOException
    {
      byte[] buf = new byte[nBytes];
      for(int i=0; i<nBytes; i++)
      {
        // At end of stream, read returns -1, which is stored as the byte 0xFF and still counted.
        buf[i] = (byte)super.read();
      }
      entryBytesRead += nBytes;
      return buf;
    }
    
    /** Return the number of bytes read from the current entry */
    int getEntryBytesRead()
    {
      return entryBytesRead;
    }
    
    /** Read to the end of the input stream */
    void readFully() throws IOException
    {
      byte[] buf = new byte[1024];
      // Reads the raw stream past the jar entry parsing until it returns 0 or less.
      while(in.read(buf, 0, buf.length)>0){}
    }
    
  }

///////////////////////////////////////////////////////////////////////////////
// Static
///////////////////////////////////////////////////////////////////////////////
  
  private static final Logger logger = Logger.getLogger("timezone.jarUtil");
}
