package com.tridium.nav;

import javax.baja.naming.BIAlias;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A nav node that is also an alias for another object.
 */
public interface BIAliasNavNode
  extends BINavNode, BIAlias
{

////////////////////////////////////////////////////////////////
// BIAliasNavNode
////////////////////////////////////////////////////////////////

  /**
   * Get the referenced object for this node.
   *
   * @return referenced object
   */
 public BObject get();
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Type.
   */
  public static final Type TYPE = Sys.loadType(BIAliasNavNode.class);

}
