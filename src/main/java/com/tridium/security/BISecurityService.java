package com.tridium.security;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BISecurityService is an interface that is implemented by security
 * services.
 */
@NiagaraType
public interface BISecurityService
    extends BIService
{
    /**
     * The type for the interface.
     */
    public static final Type TYPE = Sys.loadType(BISecurityService.class);
    
////////////////////////////////////////////////////////////////
// Method
////////////////////////////////////////////////////////////////
  
    /**
     * Register a security info source with the service.
     */
    public void register(BISecurityInfoSource infoSource);
    
    /**
     * Unregister a security info source from the service.
     */
    public void unregister(BISecurityInfoSource infoSource);
}
