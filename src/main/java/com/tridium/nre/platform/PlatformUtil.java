package com.tridium.nre.platform;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

import com.tridium.nre.util.IPAddressUtil;

/**
 * PlatformUtil gives the provider of facts about the host platform. This host is a
 * plain workstation.
 */
public final class PlatformUtil
{
  private PlatformUtil()
  {
  }

  /**
   * The platform provider of this host.
   */
  public static PlatformProvider getPlatformProvider()
  {
    return PROVIDER;
  }

  /**
   * PlatformProvider answers questions about the host.
   */
  public static class PlatformProvider
  {
    /**
     * Print the stack of every thread to standard out.
     */
    public void dumpThreads()
    {
      // The stacks are a snapshot taken at this call; threads started later are not shown.
      for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
      {
        System.out.println("\"" + e.getKey().getName() + "\" " + e.getKey().getState());
        for (StackTraceElement f : e.getValue()) System.out.println("    at " + f);
        System.out.println();
      }
    }

    /**
     * The host id: the operating system name and a digest of the host name,
     * such as "Linux-1a2b3c4d5e6f7a8b".
     */
    public String getHostId()
    {
      try
      {
        // SHA-256 always gives 32 bytes, but only the first 8 are used below.
        byte[] d = MessageDigest.getInstance("SHA-256")
          .digest(IPAddressUtil.getHostName().getBytes(StandardCharsets.UTF_8));
        // Only the first word of os.name is used, so "Windows 10" gives "Windows".
        StringBuilder s = new StringBuilder(System.getProperty("os.name").split(" ")[0]).append('-');
        // Locale.ROOT keeps the hex digits locale independent; 8 bytes give 16 hex digits.
        for (int i = 0; i < 8; ++i) s.append(String.format(Locale.ROOT, "%02x", d[i]));
        return s.toString();
      }
      catch (NoSuchAlgorithmException e)
      {
        // Every Java platform must support SHA-256, so this is not expected to happen.
        throw new IllegalStateException(e);
      }
    }

    /**
     * The host model.
     */
    public String getHostModel()
    {
      return "Workstation";
    }

    /**
     * The host product.
     */
    public String getHostProduct()
    {
      return "Workstation";
    }

    /**
     * The directory for temporary files.
     */
    public String getTempDirPath()
    {
      return System.getProperty("java.io.tmpdir");
    }
  }

  private static final PlatformProvider PROVIDER = new PlatformProvider();
}
