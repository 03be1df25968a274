// Stand-in for the platform module's service of QNX controllers (com.tridium.platform.qnx).
package com.tridium.platform.qnx;

import com.tridium.platform.BSystemPlatformService;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSystemPlatformServiceQnx is the platform service of a QNX controller.
 */
public class BSystemPlatformServiceQnx
  extends BSystemPlatformService
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemPlatformServiceQnx.class);
}
