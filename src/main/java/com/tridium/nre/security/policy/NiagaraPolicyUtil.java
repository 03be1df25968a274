package com.tridium.nre.security.policy;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Lookups on the installed policy.
 */
public final class NiagaraPolicyUtil
{
  private NiagaraPolicyUtil()
  {
  }

  /**
   * Turn a module file path into the canonical URL that keys its grants.
   */
  public static String canonicalizeCodeSource(String path)
    throws IOException
  {
    // The canonical form resolves relative parts and links, so one file always gives one key. For
    // example, "lib/../m.jar" and "m.jar" give the same file: URL.
    return new File(path).getCanonicalFile().toURI().toURL().toString();
  }

  /**
   * Get copies of the groups granted to the URL; empty without an installed store.
   */
  public static Set<NiagaraPermissionGroup> getAllPermissionGroups(String url)
  {
    AbstractPermissionGroupStore store = NiagaraPolicy.getStore();
    // Without a store nothing is granted: the result is empty, not null.
    if (store == null) return Collections.emptySet();
    Set<NiagaraPermissionGroup> copies = new HashSet<>();
    // Copies, so callers cannot change the groups the store holds.
    for (NiagaraPermissionGroup g : store.getAllPermissionGroups(url)) copies.add(g.copy());
    return copies;
  }
}
