package com.tridium.util;

import javax.baja.sys.Context;

/**
 * A thread that carries a Context.
 *
 */
public interface ContextThread
{
  /** 
   * get Context
   */
  public Context getContext();
}
