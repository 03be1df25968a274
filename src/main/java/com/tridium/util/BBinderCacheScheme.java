package com.tridium.util;

import java.util.Optional;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBinderCacheScheme is an ORD scheme used to mark ords as cacheable.
 * Resolving it simply passes the base target through unchanged.
 */
@NiagaraType(
  ordScheme = "cache"
)
public class BBinderCacheScheme
  extends BOrdScheme
{
  /**
   * This is the shared instance. The public constructors remain for registration and for
   * subclasses that use another scheme id.
   */
  public static final BBinderCacheScheme INSTANCE = new BBinderCacheScheme();
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBinderCacheScheme.class);

  public BBinderCacheScheme()
  {
    super("cache");
  }

  public BBinderCacheScheme(String id)
  {
    super(id);
  }

  ///////////////////////////////////////////////////////////////////
  // Resolve 
  ///////////////////////////////////////////////////////////////////

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query) throws SyntaxException, UnresolvedException
  {
    // The cache query only marks the ord, so resolving passes the base target through.
    return base;
  }
  
  /**
   * Returns true if the given BOrd is a cacheable ord.
   * Cacheable ords are ord chains whose last query
   * uses a BBinderCacheScheme.
   */
  public static boolean isCacheableOrd(BOrd ord)
  {
    if (ord == null || ord.isNull()) return false;
    
    try
    {
      // Any failure in parsing or in the scheme lookup is caught below and treated as not
      // cacheable.
      OrdQuery[] query = ord.parse();
      if (query.length <= 0) return false;
      
      // Only the last query counts. Subclasses of this scheme also qualify through instanceof.
      Optional<BOrdScheme> scheme = BOrdScheme.find(query[query.length-1].getScheme());
      return scheme.isPresent() && scheme.get() instanceof BBinderCacheScheme;
    }
    catch (Exception e)
    {
      return false;
    }
  }
}
