package javax.baja.status;

import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIStatusValue is an interface implemented on all
 * concrete BStatusValue implementations.  This interface models
 * the notion of a control value that has an associated status
 * and facets.
 *
 */
public interface BIStatusValue
  extends BIStatus
{

////////////////////////////////////////////////////////////////
// BIStatusValue
////////////////////////////////////////////////////////////////

  /** Return this object as a BStatusValue. */
  public BStatusValue getStatusValue();
  
  /** 
   * Get this StatusValue's default facets (also known as "conversion" facets). That is, the facets with
   * which to interpret and convert a StatusValue. 
   */
  public BFacets getStatusValueFacets();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIStatusValue.class);

}
