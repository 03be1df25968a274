package javax.baja.sys;

/**
 * CopyHints tells a copy of a value what to do.
 */
public class CopyHints
{
  /** Copy handles of components too. */
  public boolean swizzleHandles;

  /** Reset properties flagged DEFAULT_ON_CLONE to their defaults. */
  public boolean defaultOnClone;

  /** Reset status values to their defaults. */
  public boolean defaultStatus;

  /** Context of the copy. */
  public Context cx;
}
