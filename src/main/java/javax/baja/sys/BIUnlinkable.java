package javax.baja.sys;

/**
 * BIUnlinkable marks values that links may not carry.
 */
public interface BIUnlinkable
  extends BInterface
{
  /**
   * A marker with no methods; implementing it is its whole meaning.
   */
  public static final Type TYPE = Sys.loadType(BIUnlinkable.class);
}
