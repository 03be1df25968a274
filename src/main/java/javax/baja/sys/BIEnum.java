package javax.baja.sys;

/**
 * BIEnum is implemented by objects that have an enum value.
 */
public interface BIEnum
  extends BInterface
{
  /**
   * Get the enum value.
   */
  public BEnum getEnum();

  /**
   * The Type by which the system knows this interface.
   */
  public static final Type TYPE = Sys.loadType(BIEnum.class);
}
