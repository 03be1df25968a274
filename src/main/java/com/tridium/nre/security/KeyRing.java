package com.tridium.nre.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

/**
 * KeyRing keeps the 256-bit AES keys of the runtime by alias in a file under the user home
 * (security/keyring.properties). A key is generated the first time its alias is asked for.
 */
public final class KeyRing
{
  /**
   * Make a key ring kept in the given file.
   */
  public KeyRing(File file)
  {
    this.file = file;
  }

  /**
   * Get a copy of the key of the alias, generating and storing it at first use.
   * Requires the {@link KeyRingPermission} of the alias.
   */
  public synchronized SecretBytes getKey(String alias)
    throws IOException
  {
    SecurityManager sm = System.getSecurityManager();
    // The permission is checked on every call, including for keys that are already cached.
    if (sm != null) sm.checkPermission(new KeyRingPermission(alias));

    // Once loaded, a key is served from this cache and the file is not read again.
    byte[] key = keys.get(alias);
    if (key == null)
    {
      Properties props = new Properties();
      // A missing file is treated as an empty ring.
      if (file.exists())
      {
        try (InputStream in = new FileInputStream(file)) { props.load(in); }
      }
      String hex = props.getProperty(alias);
      if (hex == null)
      {
        // A new 32-byte key from SecureRandom gives AES-256.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        hex = HexFormat.of().formatHex(bytes);
        props.setProperty(alias, hex);
        file.getParentFile().mkdirs();
        // This rewrites the whole file with every alias loaded above plus the new one.
        try (OutputStream out = new FileOutputStream(file)) { props.store(out, null); }
      }
      key = HexFormat.of().parseHex(hex);
      keys.put(alias, key);
    }
    // A copy is returned, so whatever the caller does with it leaves the cached key as it is.
    return new SecretBytes(key.clone());
  }

  private final File file;
  private final Map<String, byte[]> keys = new HashMap<>();
}
