/*
 * Builds the security spy directory. It always adds the policy spy and adds the HSM spy only when
 * the HSM manager reports an engine; each entry is keyed by its title. Building the policy spy
 * requires VIEW_NIAGARA_POLICY under a security manager.
 */
package com.tridium.security;

import javax.baja.nre.security.HsmManager;
import javax.baja.spy.SpyDir;
import javax.baja.sys.Sys;

public final class SecuritySpyDir
  extends SpyDir
{

  public SecuritySpyDir()
  {
    PolicySpy policySpy=new PolicySpy();
    add(policySpy.getTitle(),policySpy);

    HsmManager mgr = Sys.getHsmManager();
    if(mgr.hasHsmEngine())
    {
      HsmSpy hsmSpy=new HsmSpy(mgr);
      add(hsmSpy.getTitle(),hsmSpy);
    }
  }

}
