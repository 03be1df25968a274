/*
 * Defines a frozen enumeration of three TLS protocol versions. Their ordinals are 1, 2 and 4
 * rather than 0, 1 and 2, so each is a distinct bit. The static factories resolve an ordinal or a
 * tag through the range of tlsv1 and return one of the three shared constants.
 */
package javax.baja.security.crypto;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSslTlsEnum represents the possible values for a set of TLS versions.
 */
public final class BSslTlsEnum extends BFrozenEnum
{
  public static final int TLSV_1 = 1;
  public static final int TLSV_1_1 = 2;
  public static final int TLSV_1_2 = 4;
  public static final BSslTlsEnum tlsv1 = new BSslTlsEnum(TLSV_1);
  public static final BSslTlsEnum tlsv1_1 = new BSslTlsEnum(TLSV_1_1);
  public static final BSslTlsEnum tlsv1_2 = new BSslTlsEnum(TLSV_1_2);

  private BSslTlsEnum(int ordinal)
  {
    super(ordinal);
  }

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSslTlsEnum.class);

  public static BSslTlsEnum make(int ordinal)
  {
    // The lookup can go through the range of any member because all members share it. For example,
    // make(4) yields tlsv1_2, while an ordinal of 3 names no member.
    return (BSslTlsEnum)tlsv1.getRange().get(ordinal, false);
  }

  public static BSslTlsEnum make(String tag)
  {
    return (BSslTlsEnum)tlsv1.getRange().get(tag);
  }

  /**
   * Default value for TLS version.
   */
  public static final BSslTlsEnum DEFAULT = BSslTlsEnum.tlsv1;
}
