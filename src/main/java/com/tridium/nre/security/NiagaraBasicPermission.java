package com.tridium.nre.security;

import java.security.BasicPermission;

/**
 * A named permission checked by the runtime, e.g. "SET_ENCODING_KEY".
 */
public class NiagaraBasicPermission
  extends BasicPermission
{
  /**
   * Constructor.
   */
  public NiagaraBasicPermission(String name)
  {
    // BasicPermission rejects a null name and an empty one, so every permission needs a non-empty
    // name.
    super(name);
  }

  private static final long serialVersionUID = 1L;
}
