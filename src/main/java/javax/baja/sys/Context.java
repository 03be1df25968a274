package javax.baja.sys;

import javax.baja.user.BUser;

/**
 * Context carries information about the caller of an operation:
 * the user, the language and facets such as units or formats.
 */
public interface Context
{
  /**
   * Get the user of this context, or null.
   */
  public BUser getUser();

  /**
   * Get the facets of this context, never null.
   */
  public BFacets getFacets();

  /**
   * Get the facet of the given name, or null.
   */
  public BObject getFacet(String name);

  /**
   * Get the language code of this context.
   */
  public String getLanguage();

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /** The absence of a context. */
  public static final Context NULL = null;

  /** Passed when a change is committed from a sync buffer. */
  public static final Context commit = new BasicContext();

  /** Passed while a value is copied. */
  public static final Context copying = new BasicContext();

  /** Passed while a value is decoded from a stream or file. */
  public static final Context decoding = new BasicContext();

  /** Passed to force validation of a set. */
  public static final Context forceValidate = new BasicContext();

  /** Passed to skip validation of a set. */
  public static final Context skipValidate = new BasicContext();
}
