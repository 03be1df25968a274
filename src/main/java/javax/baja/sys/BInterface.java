package javax.baja.sys;

/**
 * BInterface is the base of the interfaces that are Types.
 */
public interface BInterface
  extends BIObject
{
}
