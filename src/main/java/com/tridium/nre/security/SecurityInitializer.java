package com.tridium.nre.security;

import java.io.File;

/**
 * SecurityInitializer holds the runtime's security set-up: the key ring under the user home
 * (the "niagara.user.home" system property) and whether FIPS mode is on ("niagara.fips").
 */
public final class SecurityInitializer
{
  private SecurityInitializer()
  {
    // niagara.user.home wins, and user.home is used only without it; the key ring file is
    // <home>/security/keyring.properties.
    String home = System.getProperty("niagara.user.home", System.getProperty("user.home"));
    KeyRing keyRing = new KeyRing(new File(new File(home, "security"), "keyring.properties"));
    // The provider always hands out the one key ring made when this class loads.
    provider = () -> keyRing;
  }

  /**
   * Get the single instance.
   */
  public static SecurityInitializer getInstance()
  {
    return INSTANCE;
  }

  /**
   * Get the provider of the key ring.
   */
  public ISecurityInfoProvider getSecurityInfoProvider()
  {
    return provider;
  }

  /**
   * Return true if the runtime runs in FIPS mode.
   */
  public boolean isFips()
  {
    // Read on every call, so a later property change counts. Only "true", in any case, gives true;
    // a missing value gives false.
    return Boolean.getBoolean("niagara.fips");
  }

  private final ISecurityInfoProvider provider;
  private static final SecurityInitializer INSTANCE = new SecurityInitializer();
}
