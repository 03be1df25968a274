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
   * Get facets holding the "range" of the enum.
   */
  public BFacets getEnumFacets();

  public static final Type TYPE = Sys.loadType(BIEnum.class);
}
