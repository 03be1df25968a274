package javax.baja.security.dashboard;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSecurityItemStatus represents the status of a security item.
 * <p>
 * The enumeration is ordered from least severe to most severe
 * for ease of comparison.
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range(value = "securityStatusInfo", ordinal = 0),
    @Range(value = "securityStatusOK" , ordinal = 1),
    @Range(value = "securityStatusWarning", ordinal = 2),
    @Range(value = "securityStatusAlert" , ordinal = 3)
  }
)
public final class BSecurityItemStatus extends BFrozenEnum
{
  // Ordinals rise with severity, so comparing ordinals orders statuses; new values must keep this
  // order.
  public static final int SECURITY_STATUS_INFO = 0;
  public static final int SECURITY_STATUS_OK = 1;
  public static final int SECURITY_STATUS_WARNING = 2;
  public static final int SECURITY_STATUS_ALERT = 3;

  /**
   * Indicate that this security item has the most informational type.
   */
  public static final BSecurityItemStatus securityStatusInfo = new BSecurityItemStatus(SECURITY_STATUS_INFO);

  /**
   * Indicate that this security item has a status that is OK.
   */
  public static final BSecurityItemStatus securityStatusOK = new BSecurityItemStatus(SECURITY_STATUS_OK);

  /**
   * Indicate that a security item has some issue that is not necessarily high risk, but is worth paying attention to.
   */
  public static final BSecurityItemStatus securityStatusWarning = new BSecurityItemStatus(SECURITY_STATUS_WARNING);

  /**
   * Indicate that this security item is has some security related problem that must be resolved immediately.
   */
  public static final BSecurityItemStatus securityStatusAlert = new BSecurityItemStatus(SECURITY_STATUS_ALERT);

  //region Range Methods

  public static BSecurityItemStatus make(int ordinal)
  {
    // Strict lookup through the frozen range; the constants here must match the @Range ordinals in
    // the annotation.
    return (BSecurityItemStatus)securityStatusInfo.getRange().get(ordinal, false);
  }
  
  public static BSecurityItemStatus make(String tag)
  {
    return (BSecurityItemStatus)securityStatusInfo.getRange().get(tag);
  }

  //endregion

  //region Constructor

  private BSecurityItemStatus(int ordinal)
  {
    super(ordinal);
  }

  //endregion

  public static final BSecurityItemStatus DEFAULT = securityStatusInfo;

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSecurityItemStatus.class);

  //endregion

}
