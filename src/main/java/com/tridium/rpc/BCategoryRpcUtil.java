package com.tridium.rpc;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.baja.category.BCategory;
import javax.baja.category.BCategoryService;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.security.BPermissionsMap;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A class holding a series of helper RPCs related to BCategories.
 * <p>
 *   These are intended to be run over Fox.
 * </p>
 *
 */
@NiagaraType
public class BCategoryRpcUtil
  extends BObject
{

///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

  /**
   * @return {@link #TYPE}
   */
  public Type getType() { return TYPE; }

  /**
   * Type.
   */
  public static final Type TYPE = Sys.loadType(BCategoryRpcUtil.class);

  /**
   * Get the categories in the station the current session user has read
   * permissions on, each paired with the user's encoded permissions for it.
   */
  @NiagaraRpc(permissions="unrestricted",
              transports=@Transport(type=TransportType.fox))
  public static java.util.List<String> getCategoryPermissionsForUser(Context cx)
  {
    BCategoryService categoryService = (BCategoryService)Sys.getService(BCategoryService.TYPE);
    BPermissionsMap userPermissions = cx.getUser().getPermissions();

    // Categories without operator read are left out entirely. Each kept entry is the category's
    // display text, a "|" and its encoded permissions, so a caller splitting on "|" must expect
    // the display text to contain one too.
    return Arrays.stream(categoryService.getChildren(BCategory.class))
                 .filter(category -> userPermissions.getPermissions(category.getIndex()).hasOperatorRead())
                 .map(category -> category.toString(cx) + "|" + userPermissions.getPermissions(category.getIndex()).encodeToString())
                 .collect(Collectors.toList());
  }

  /**
   * Returns the whole permissions map of the session user, encoded, not one entry per category.
   */
  @NiagaraRpc(permissions="unrestricted",
    transports=@Transport(type=TransportType.fox))
  public static String getUserPermissions(Context cx)
  {
    return cx.getUser().getPermissions().encodeToString();
  }
}
