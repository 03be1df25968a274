package com.tridium.sys;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Gives each test JVM (one per test class) a user home of its own, so
 * stations, alarm databases, registries and log settings of one test
 * class are not seen by another.
 */
public class FreshUserHome
  implements LauncherSessionListener
{
  public void launcherSessionOpened(LauncherSession session)
  {
    try
    {
      // Each launcher session gets a fresh run directory under the configured or default base; a
      // failure stops the run as IllegalStateException.
      String base = System.getProperty("niagara.user.home", "target/userhome");
      Files.createDirectories(Paths.get(base));
      System.setProperty("niagara.user.home", Files.createTempDirectory(Paths.get(base), "run").toString());
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }
}
