// Stand-in for the platform module's service of embedded controllers (com.tridium.platform.npsdk).
package com.tridium.platform.npsdk;

import com.tridium.platform.BSystemPlatformService;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSystemPlatformServiceNpsdk is the platform service of an embedded controller.
 */
public class BSystemPlatformServiceNpsdk
  extends BSystemPlatformService
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemPlatformServiceNpsdk.class);
}
