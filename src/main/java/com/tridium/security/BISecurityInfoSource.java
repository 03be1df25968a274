package com.tridium.security;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BISecurityInfoSource is an interface that can be added to a component
 * to provide security information.  The security information is provided
 * within a BSecurityInfo component that includes:
 * <li>the name of the source ("sourceName")
 * <li>and a hyperlink to where the information can be found ("hyperlink")
 *
 * @see BSecurityInfo
 */
@NiagaraType
public interface BISecurityInfoSource
  extends BInterface
{
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * The type for the interface.
   */
  public static final Type TYPE = Sys.loadType(BISecurityInfoSource.class);
  
////////////////////////////////////////////////////////////////
// Method
////////////////////////////////////////////////////////////////
  /**
   * Return the security info for the component.
   */
  public BSecurityInfo getSecurityInfo();
}
