package javax.baja.naming;

import com.tridium.authn.AuthenticationClient;

import java.util.Optional;

import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOrdScheme models an ORD scheme.  An ORD scheme is a "dialect" of the ORD
 * which provides scheme-specific syntax for the part of the ORD after the
 * colon.  ORD schemes also provide a factory for Java objects which represent 
 * "handles" to resolved ORDs.
 *
 */
public abstract class BOrdScheme extends BSingleton
{

///////////////////////////////////////////////////////////////
// Static
///////////////////////////////////////////////////////////////

  /**
   * Lookup the BOrdScheme instance for given ORD scheme
   * id string.
   */
  public static BOrdScheme lookup(String schemeId)
  {
    // Fails when the id is not registered; find returns an empty Optional instead.
    return (BOrdScheme)Sys.getRegistry().getOrdScheme(schemeId).getInstance();
  }

  public static Optional<BOrdScheme> find(String schemeId)
  {
    TypeInfo schemeType = Sys.getRegistry().findOrdScheme(schemeId);
    if (schemeType == null)
    {
      return Optional.empty();
    }
    return Optional.of((BOrdScheme)schemeType.getInstance());
  }

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  protected BOrdScheme(String id)
  {
    // The id is stored lowercased, so a scheme built as "Station" reports getId() "station" and
    // matches ORDs by that form.
    this.id = TextUtil.toLowerCase(id);
  }
  
///////////////////////////////////////////////////////////////
// Identity
///////////////////////////////////////////////////////////////

  /**
   * Get the lower case scheme identifier for this scheme.
   * This will be used to match the scheme of an ORD to this
   * scheme.
   */
  public final String getId()
  { 
    return id;
  }

///////////////////////////////////////////////////////////////
// Operations
///////////////////////////////////////////////////////////////

  public OrdQuery parse(String queryBody)
  {
    // The default returns a BasicQuery holding the raw body under this scheme id; schemes that
    // need their own syntax override it.
    return new BasicQuery(id, queryBody);
  }
  
  /**
   * Resolve an ORD that was parsed by this scheme.  
   * {@code base} is the containing handle we are resolving 
   * this ORD relative to.  Always returns one or exception.
   * Resolution should be capable of resolving synchronously
   * such that a remote resolution may throw UnresolvedException.
   */
  public abstract OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException;

  /**
   * Resolve an ORD that was parsed by this scheme.  If user consent needs to be explicitly granted
   * this method returns ''OrdTarget.NOT_RESOLVED'' after taking actions to request user permission.
   *
   * @param authenticationClient The Authentication Client used to authenticate against a parent service.
   */
  public OrdTarget resolve(OrdTarget base, OrdQuery query, AuthenticationClient authenticationClient)
    throws SyntaxException, UnresolvedException
  {
    return resolve(base, query);
  }

///////////////////////////////////////////////////////////////
// Baja
///////////////////////////////////////////////////////////////

  /**
   * Returns BOrdScheme.TYPE
   */
  public Type getType() { return TYPE; }

  /**
   * Type for BOrdScheme
   */
  public static final Type TYPE = Sys.loadType(BOrdScheme.class);

///////////////////////////////////////////////////////////////
// Attribute
///////////////////////////////////////////////////////////////
  
  private String id;

}
