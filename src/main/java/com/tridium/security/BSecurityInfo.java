package com.tridium.security;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSecurityInfo is provided by a BISecurityInfoSource to give
 * security information such as the source name and a hyperlink
 * that shows where the information can be found.
 */
@NiagaraType
@NiagaraProperties({@NiagaraProperty(name = "sourceName", type = "String", defaultValue = ""),
        @NiagaraProperty(name = "hyperlink", type = "baja:Ord", defaultValue = "BOrd.NULL")})
public class BSecurityInfo
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /*
   Name that indicates the source for the BSecurityInfo.
  */  
  public static final Property sourceName = newProperty(0, "", null);
  // The source name defaults to the empty string, so a source that never sets it reports "".
  public String getSourceName() { return getString(sourceName); }
  public void setSourceName(String v) { setString(sourceName, v, null); }
  
  /*
   Ord to where the permissions information can be found by a user.
  */  
  public static final Property hyperlink = newProperty(0, BOrd.NULL, null);
  // The cast relies on the hyperlink slot always holding a BOrd, which starts as BOrd.NULL.
  public BOrd getHyperlink() { return (BOrd)get(hyperlink); }
  public void setHyperlink(BOrd v) { set(hyperlink, v, null); }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * The type for the component.
   */
  public static final Type TYPE = Sys.loadType(BSecurityInfo.class);
  
  // This constant is a bare key string. Nothing in this class reads it.
  public static final String CERTIFICATE_ALIAS = "alias";
}
