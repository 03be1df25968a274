package javax.baja.sys;

import javax.baja.user.BUser;

/**
 * BasicContext is a plain Context holding a user, a language and facets.
 */
public class BasicContext
  implements Context
{
  /**
   * Context with no user, the default language and no facets.
   */
  public BasicContext()
  {
    this(null, null, null);
  }

  /**
   * Context for the given user.
   */
  public BasicContext(BUser user)
  {
    this(user, null, null);
  }

  /**
   * Context with the user and language of base (if any) and
   * the facets of base merged with the given facets.
   */
  public BasicContext(Context base, BFacets facets)
  {
    // User and language are read from base now. A base without its own language pins the language
    // current at this moment. With no base, the given facets are used alone.
    this(base == null ? null : base.getUser(),
         base == null ? null : base.getLanguage(),
         base == null ? facets : BFacets.make(base.getFacets(), facets));
  }

  /**
   * Context with the given user, language and facets; a null
   * language means the default language, null facets mean none.
   */
  private BasicContext(BUser user, String language, BFacets facets)
  {
    this.user = user;
    this.language = language;
    this.facets = facets;
  }

  public BUser getUser() { return user; }

  /**
   * Null facets report as BFacets.NULL, keeping Context's never null rule.
   */
  public BFacets getFacets() { return facets == null ? BFacets.NULL : facets; }

  public BObject getFacet(String name) { return getFacets().get(name); }

  /**
   * The default language is looked up on each call, so later changes are seen.
   */
  public String getLanguage() { return language == null ? Sys.getLanguage() : language; }

  private final BUser user;
  private final String language;
  private final BFacets facets;
}
